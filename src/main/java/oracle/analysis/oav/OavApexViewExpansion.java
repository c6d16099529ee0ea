/*
 * Holds a name and a format and prints them as one block of the shared indented format, format
 * first and name last with no comma.
 */
package oracle.analysis.oav;

import oracle.schema.analysis.util.StringHelper;

public class OavApexViewExpansion {
    private String name;
    private String format;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String toString(int level) {
        StringBuilder res = new StringBuilder();
        res.append(" {\n");
        res.append(StringHelper.genLine("format", format, level));
        res.append(StringHelper.genLineNoComma("name", name, level));
        res.append(StringHelper.genIndent("}", level - 1));
        return res.toString();
    }
}
