/*
 * Holds one name and value pair and prints it in the nested, indented text format that the other
 * analytic view classes build through StringHelper. The static genLine prints a whole list of
 * pairs as one classifications entry.
 */
package oracle.analysis.oav;

import java.util.List;

import oracle.schema.analysis.util.StringHelper;

public class OavApexClassification {
    private String name;
    private String value;

    public OavApexClassification() {
    }

    public OavApexClassification(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public OavApexClassification(OavApexClassification src) {
        this(src.name, src.value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "OavApexClassification{name=" + name + ", value=" + value + "}";
    }

    /**
     * level is the indent of the fields, and the closing brace goes one level out. value is the
     * last field, so it is written without a trailing comma.
     */
    public String toString(int level) {
        StringBuilder res = new StringBuilder();
        res.append(" {\n");
        res.append(StringHelper.genLine("name", name, level));
        res.append(StringHelper.genLineNoComma("value", value, level));
        res.append(StringHelper.genIndent("}", level - 1));
        return res.toString();
    }

    /** A "classifications" line with its list, as the measures and level attributes print it. */
    static String genLine(List<OavApexClassification> classifications, int level) {
        // A null list is printed as a classifications line with a null value, not as an empty
        // array.
        if (classifications == null) {
            return StringHelper.genLine("classifications", null, level);
        }
        int count = classifications.size();
        StringBuilder res = new StringBuilder(StringHelper.genLine("classifications", level) + "[");
        for (OavApexClassification classification : classifications) {
            // count reaches zero only at the last element, so that element alone gets no comma;
            // elements are printed one level deeper than the entry.
            res.append(classification.toString(level + 1) + (--count == 0 ? "" : ","));
        }
        return res.append(" ],\n").toString();
    }
}
