/*
 * Describes one level attribute of a hierarchy: its name, owner, source table and column, and its
 * classifications. It prints them in the shared indented format, fields in name order, with
 * sourceColumn last and no trailing comma.
 */
package oracle.analysis.oav;

import java.util.ArrayList;
import java.util.List;

import oracle.schema.analysis.util.StringHelper;

public class OavApexHierLevelAttribute {
    private String attrName;
    private String owner;
    private String source;
    private String sourceColumn;
    private List<OavApexClassification> classifications;

    public OavApexHierLevelAttribute() {
    }

    /**
     * The classifications list and each of its entries are copied, so changing the copy's
     * classifications leaves the source alone; a null list stays null.
     */
    public OavApexHierLevelAttribute(OavApexHierLevelAttribute src) {
        attrName = src.attrName;
        owner = src.owner;
        source = src.source;
        sourceColumn = src.sourceColumn;
        if (src.classifications != null) {
            classifications = new ArrayList<>(src.classifications.size());
            for (OavApexClassification classification : src.classifications) {
                classifications.add(new OavApexClassification(classification));
            }
        }
    }

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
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

    public List<OavApexClassification> getClassifications() {
        return classifications;
    }

    public void setClassifications(List<OavApexClassification> classifications) {
        this.classifications = classifications;
    }

    @Override
    public String toString() {
        return "OavApexHierLevelAttribute{attrName=" + attrName + ", owner=" + owner + ", source=" + source
                + ", sourceColumn=" + sourceColumn + ", classifications=" + classifications + "}";
    }

    /**
     * level indents the fields and the closing brace sits one level out. Classifications go
     * through OavApexClassification.genLine, which also covers a null list.
     */
    public String toString(int level) {
        StringBuilder res = new StringBuilder();
        res.append(" {\n");
        res.append(StringHelper.genLine("attrName", attrName, level));
        res.append(OavApexClassification.genLine(classifications, level));
        res.append(StringHelper.genLine("owner", owner, level));
        res.append(StringHelper.genLine("source", source, level));
        res.append(StringHelper.genLineNoComma("sourceColumn", sourceColumn, level));
        res.append(StringHelper.genIndent("}", level - 1));
        return res.toString();
    }
}
