/*
 * Holds one view column's source column and its expansion list, and renders them in the same
 * nested text form that OavApexView uses for its columns.
 */
package oracle.analysis.oav;

import java.util.List;

import oracle.schema.analysis.util.StringHelper;

public class OavApexViewColumn {
    private String sourceColumn;
    private List<OavApexViewExpansion> expansion;

    public String getSourceColumn() {
        return sourceColumn;
    }

    public void setSourceColumn(String source) {
        this.sourceColumn = source;
    }

    public List<OavApexViewExpansion> getExpansion(){
        return expansion;
    }

    public void setExpansion(List<OavApexViewExpansion> expansion){
        this.expansion = expansion;
    }

    /**
     * Expansions render at level + 1, each followed by ",\n" except the last, which gets "\n". A
     * null expansion list leaves out the key and its brackets.
     */
    public String toString(int level){
        int count = 0;
        StringBuilder res = new StringBuilder();

        res.append(" {\n");
        res.append(StringHelper.genLine("sourceColumn", this.sourceColumn, level));

        if(this.expansion != null){
            count = this.expansion.size();
            res.append(StringHelper.genLine("expansion", level) + "[");

            for(OavApexViewExpansion expansion : this.expansion){
                res.append(expansion.toString(level + 1) + (--count == 0 ? "\n" : ",\n"));
            }

            res.append(StringHelper.genIndent("]", level));
        }

        res.append(StringHelper.genIndent("}", level));
        
        return res.toString();
    }
}
