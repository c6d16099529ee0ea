/*
 * Names the owner and source of an analytic view element, can hold a nested view, and prints
 * itself in the shared indented format.
 */
package oracle.analysis.oav;

import oracle.schema.analysis.util.StringHelper;

public class OavApexSource {
    private String owner;
    private String source;
    private OavApexView view;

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

    public OavApexView getView() {
        return view;
    }

    public void setView(OavApexView view) {
        this.view = view;
    }

    public String toString(int level) {
        StringBuilder res = new StringBuilder();
        res.append(" {\n");
        res.append(StringHelper.genLine("owner", owner, level));
        // Whichever field is printed last takes no comma: source when there is no view, otherwise
        // the view, which is printed one level deeper and followed by a newline.
        if (view == null) {
            res.append(StringHelper.genLineNoComma("source", source, level));
        } else {
            res.append(StringHelper.genLine("source", source, level));
            res.append(StringHelper.genLine("view", level) + view.toString(level + 1) + "\n");
        }
        res.append(StringHelper.genIndent("}", level - 1));
        return res.toString();
    }
}
