/*
 * Carries the version and producer metadata of the exported JSON and renders it as a JSON-style
 * object through toString(level), with keys in a fixed order that differs from the field
 * declaration order.
 */
package oracle.analysis.oav;

import oracle.schema.analysis.util.StringHelper;

public class OavApexAvJson {
    private String jsonversion;
    private String producer;
    private String producerVersion;
    private String targetDBVersion;
    private String plsqlProducerVersion;

    public String getProducer() {
        return producer;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public String getProducerVersion() {
        return producerVersion;
    }

    public void setProducerVersion(String producerVersion) {
        this.producerVersion = producerVersion;
    }

    public String getTargetDBVersion() {
        return targetDBVersion;
    }

    public void setTargetDBVersion(String targetDBVersion) {
        this.targetDBVersion = targetDBVersion;
    }

    public String getJsonversion() {
        return jsonversion;
    }

    public void setJsonversion(String jsonversion) {
        this.jsonversion = jsonversion;
    }

    public String getPlsqlProducerVersion() {
        return plsqlProducerVersion;
    }

    public void setPlsqlProducerVersion(String plsqlProducerVersion) {
        this.plsqlProducerVersion = plsqlProducerVersion;
    }

    /**
     * The opening brace is bare because the caller writes the key first; the closing brace is
     * drawn at level-1 to line up with that key.
     */
    public String toString(int level) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append(StringHelper.genLine("jsonversion", jsonversion, level));
        sb.append(StringHelper.genLine("plsqlProducerVersion", plsqlProducerVersion, level));
        sb.append(StringHelper.genLine("producer", producer, level));
        sb.append(StringHelper.genLine("producerVersion", producerVersion, level));
        // targetDBVersion is the last key, so it is written without a trailing comma; the caller
        // adds the comma after the closing brace.
        sb.append(StringHelper.genLineNoComma("targetDBVersion", targetDBVersion, level));
        sb.append(StringHelper.genIndent("}",level-1));
        return sb.toString();
    }
}
