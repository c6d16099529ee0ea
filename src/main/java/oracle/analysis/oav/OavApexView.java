/*
 * Holds a view's owner, name and column list, and renders them as nested text in which each column
 * renders itself one level deeper.
 */
package oracle.analysis.oav;

import java.util.List;

import oracle.schema.analysis.util.StringHelper;

public class OavApexView {
    private String viewOwner;
    private String viewName;
    private List<OavApexViewColumn> columns;

    public String getViewOwner() {
        return viewOwner;
    }

    public void setViewOwner(String owner) {
        this.viewOwner = owner;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String name) {
        this.viewName = name;
    }

    public List<OavApexViewColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<OavApexViewColumn> arrayList) {
        this.columns = arrayList;
    }

    /**
     * When the column list is null, the "columns" key and its brackets are left out entirely. The
     * closing bracket and brace are both indented at level.
     */
    public String toString(int level){
        int count = 0;
        StringBuilder res = new StringBuilder();

        res.append(" {\n");
        res.append(StringHelper.genLine("viewOwner", this.viewOwner, level));
        res.append(StringHelper.genLine("viewName", this.viewName, level));

        if(this.columns != null){
            // count counts down so that each column is followed by ",\n" except the last, which
            // gets only "\n".
            count = this.columns.size();
            res.append(StringHelper.genLine("columns", level) + "[");

            for(OavApexViewColumn column : this.columns){
                res.append(column.toString(level + 1) + (--count == 0 ? "\n" : ",\n"));
            }

            res.append(StringHelper.genIndent("]", level));
        }
        
        res.append(StringHelper.genIndent("}", level));

        return res.toString();
    }
}
