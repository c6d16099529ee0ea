/*
 * Describes one measure of an analytic view: its name, owner, source table and column,
 * aggregation, optional expression and classifications. It prints them in the shared indented
 * format, fields in name order.
 */
package oracle.analysis.oav;

import java.util.List;

import oracle.schema.analysis.util.StringHelper;

public class OavApexMeasure {
    private String measureName;
    private String owner;
    private String source;
    private String sourceColumn;
    private String aggregateBy;
    private String expression;
    private List<OavApexClassification> classifications;

    public String getMeasureName() {
        return measureName;
    }

    public void setMeasureName(String measureName) {
        this.measureName = measureName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceColumn() {
        return sourceColumn;
    }

    public void setSourceColumn(String sourceColumn) {
        this.sourceColumn = sourceColumn;
    }

    public String getAggregateBy() {
        return aggregateBy;
    }

    public void setAggregateBy(String aggregateBy) {
        this.aggregateBy = aggregateBy;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public List<OavApexClassification> getClassifications() {
        return classifications;
    }

    public void setClassifications(List<OavApexClassification> classifications) {
        this.classifications = classifications;
    }

    /**
     * expression is left out entirely when it is null, while every other field is printed even
     * when null. sourceColumn comes last with no comma, and the closing brace is indented one
     * level less than the fields.
     */
    public String toString(int level) {
        StringBuilder res = new StringBuilder();
        res.append(" {\n");
        res.append(StringHelper.genLine("aggregateBy", aggregateBy, level));
        res.append(OavApexClassification.genLine(classifications, level));
        if (expression != null) {
            res.append(StringHelper.genLine("expression", expression, level));
        }
        res.append(StringHelper.genLine("measureName", measureName, level));
        res.append(StringHelper.genLine("owner", owner, level));
        res.append(StringHelper.genLine("source", source, level));
        res.append(StringHelper.genLineNoComma("sourceColumn", sourceColumn, level));
        res.append(StringHelper.genIndent("}", level - 1));
        return res.toString();
    }
}
