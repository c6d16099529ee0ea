/*
 * Holds the top-level description of an analytic-view export (naming fields, project identifiers,
 * a version block, extension and source lists, and one analytic view) and renders it through
 * toString as JSON-style text. Each nested object is written by its own toString(level), called
 * with level+1 so its members sit one indent step deeper, while StringHelper produces the key
 * lines and the indentation.
 */
package oracle.analysis.oav;

import java.util.List;

import oracle.schema.analysis.util.StringHelper;

public class OavApex {
    private String name;
    private String caption;
    private String description;
    private String project_code;
    private String project_id;
    private OavApexAvJson avjson;
    private List<OavApexAvExtension> avExtensions;
    private List<OavApexSource> sources;
    private OavApexAnalyticView analyticViews;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProject_code() {
        return project_code;
    }

    public void setProject_code(String project_code) {
        this.project_code = project_code;
    }

    public OavApexAnalyticView getAnalyticViews() {
        return analyticViews;
    }

    public void setAnalyticViews(OavApexAnalyticView analyticViews) {
        this.analyticViews = analyticViews;
    }

    public List<OavApexSource> getSources() {
        return sources;
    }

    public void setSources(List<OavApexSource> sources) {
        this.sources = sources;
    }

    public String getProject_id() {
        return project_id;
    }

    public void setProject_id(String project_id) {
        this.project_id = project_id;
    }

    public OavApexAvJson getAvjson() {
        return avjson;
    }

    public void setAvjson(OavApexAvJson avjson) {
        this.avjson = avjson;
    }

    public List<OavApexAvExtension> getAvExtensions() {
        return avExtensions;
    }

    public void setAvExtensions(List<OavApexAvExtension> avExtensions) {
        this.avExtensions = avExtensions;
    }


    /**
     * Renders the members in a fixed order; the lists and the analytic view are left out when
     * null, while avjson is always written.
     */
    @Override
    public String toString() {
        int count = 0;
        // Members sit at indent level 1 inside braces drawn at level 0.
        int level = 1;
        StringBuilder res = new StringBuilder();

        res.append(StringHelper.genIndent("{\n", level-1));
        res.append(StringHelper.genLine("name", name, level));
        res.append(StringHelper.genLine("caption", caption, level));
        res.append(StringHelper.genLine("description", description, level));
        res.append(StringHelper.genLine("project_code", project_code, level));
        res.append(StringHelper.genLine("project_id", project_id, level));
        // avjson is rendered at level+1 and closes with its own brace, so the comma and newline
        // are added here.
        res.append(StringHelper.genLine("avjson", level)+avjson.toString(level+1)+",\n");
        if (avExtensions!= null) {
            count = avExtensions.size();
            res.append(StringHelper.genLine("avExtensions", level)+"[");
            for (OavApexAvExtension avExtension : avExtensions) {
                // The pre-decrement puts a comma after every element but the last: with three
                // extensions count goes 2, 1, 0, giving ",", "," and "".
                res.append(avExtension.toString(level+1)+(--count== 0?"":","));
            }
            res.append(" ],\n");
        }
        // Same pattern as the extension list; an empty list still writes the key and an empty pair
        // of brackets.
        if (sources!= null) {
            count = sources.size();
            res.append(StringHelper.genLine("sources", level)+"[");
            for (OavApexSource source : sources) {
                res.append(source.toString(level+1)+(--count== 0?"":","));
            }
            res.append(" ],\n");
        }
        if (analyticViews!= null) {
            // The analytic view is the last member, so no comma follows it.
            res.append(StringHelper.genLine("analyticViews", level)+analyticViews.toString(level+1));
        }
        res.append(StringHelper.genIndent("}",level-1));
        return res.toString();
    }
}
