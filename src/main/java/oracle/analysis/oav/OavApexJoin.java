/*
 * Records one join between a fact source's key column and a hierarchy source's key column, with a
 * four-field sameness check and a nested text rendering.
 */
package oracle.analysis.oav;

import oracle.schema.analysis.util.StringHelper;

public class OavApexJoin {
    private String factSource;
    private String factKeyColumn;
    private String hierarchySource;
    private String hierarchyKeyColumn;

    public String getFactSource(){
        return factSource;
    }

    public void setFactSource(String factSource){
        this.factSource = factSource;
    }

    public String getFactKeyColumn(){
        return factKeyColumn;
    }

    public void setFactKeyColumn(String factKeyColumn) {
        this.factKeyColumn = factKeyColumn;
    }

    public String getHierarchySource() {
        return hierarchySource;
    }

    public void setHierarchySource(String hierarchySource){
        this.hierarchySource = hierarchySource;
    }

    public String getHierarchyKeyColumn(){
        return hierarchyKeyColumn;
    }

    public void setHierarchyKeyColumn(String hierarchyKeyColumn) {
        this.hierarchyKeyColumn = hierarchyKeyColumn;
    }

    /**
     * Compares all four fields with case-sensitive String.equals. Every getter on other must
     * return non-null, because equals is called on those values; a null field on this side only
     * makes the result false.
     */
    public boolean isSameAs(OavApexJoin other){
        return other.getFactSource().equals(this.factSource) &&
                other.getFactKeyColumn().equals(this.factKeyColumn) &&
                other.getHierarchySource().equals(this.hierarchySource) &&
                other.getHierarchyKeyColumn().equals(this.hierarchyKeyColumn);
    }

    /**
     * Keys are written in alphabetical order. The last key uses genLineNoComma so no separator
     * follows it, and the closing brace is indented at level - 1, the enclosing object's level.
     */
    public String toString(int level){
        StringBuilder res = new StringBuilder();
        res.append(" {\n");
        res.append(StringHelper.genLine("factKeyColumn", this.factKeyColumn, level));
        res.append(StringHelper.genLine("factSource", this.factSource, level));
        res.append(StringHelper.genLine("hierarchyKeyColumn", this.hierarchyKeyColumn, level));
        res.append(StringHelper.genLineNoComma("hierarchySource", this.hierarchySource, level));
        res.append(StringHelper.genIndent("}", level - 1));
        return res.toString();
    }
}
