/*
 * Holds one hierarchy's name, type, owner, source list, classifications and level details, and
 * exposes two operations over them. diff builds a text report of differences against another
 * hierarchy by appending one result per field, passing the levels to OavApexLevelsDetails.diff.
 * toString(level) renders the fields as nested brace-and-bracket text with StringHelper, and each
 * child object renders itself one level deeper.
 */
package oracle.analysis.oav;

import java.util.ArrayList;
import java.util.List;

import oracle.schema.analysis.util.StringHelper;

public class OavApexHierarchy {
    private String hierName;
    private String hierType;
    private String owner;
    private ArrayList<String> source;
    private List<OavApexClassification> classifications;
    private OavApexLevelsDetails levelsDetails;

    public List<OavApexClassification> getClassifications(){
        return classifications;
    }

    public void setClassifications(List<OavApexClassification> classifications){
        this.classifications = classifications;
    }

    public String getHierName(){
        return hierName;
    }

    public void setHierName(String hierName){
        this.hierName = hierName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner){
        this.owner = owner;
    }

    public ArrayList<String> getSource() {
        return source;
    }

    public void setSource(ArrayList<String> source) {
        this.source = source;
    }

    /**
     * Wraps the single string in a new one-element list, which replaces any earlier list rather
     * than adding to it.
     */
    public void setSource(String sourceStr) {
        ArrayList<String> sources = new ArrayList<String>();
        sources.add(sourceStr);
        source = sources;
    }

    public OavApexLevelsDetails getLevelsDetails() {
        return levelsDetails;
    }

    public void setLevelsDetails(OavApexLevelsDetails hierarchiesDetails) {
        this.levelsDetails = hierarchiesDetails;
    }

    public String getHierType(){
        return hierType;
    }
    public void setHierType(String hierType){
        this.hierType = hierType;
    }

    /**
     * Matches classifications by their toString text, so order and counts are ignored: [A, A]
     * against [A] reports nothing. Each item of s1 with no equal text in s2 gives a "not in second
     * list" line, and each item of s2 with no match in s1 gives a "not in first list" line.
     */
    private String comp(List<OavApexClassification> s1, String name, List<OavApexClassification> s2){
        String diff = "";
        boolean found = false;

        if(s1 == null && s2 == null){
            return "";
        }

        if(s1 == null || s2 == null){
            // When only one side is null, string concatenation prints it as "null", e.g.
            // "null<-classifications->[...]".
            return diff + s1 + "<-" + name + "->" + s2 + "\n";
        }

        for (OavApexClassification s : s1) {
            String r = s.toString();
            for (OavApexClassification a : s2) {
                found = r.equals(a.toString());
                if(found){break;}
            }
            if(!found) { diff += name + " " + r + " not in second list\n"; }
        }

        for (OavApexClassification s : s2) {
            String r = s.toString();
            for (OavApexClassification a : s1) {
                found = r.equals(a.toString());
                if(found){break;}
            }
            if(!found) { diff += name + " " + r + " not in first list\n"; }
        }
        return diff;
    }

    /**
     * Returns "" when both values are null or equal; otherwise returns one line of the form
     * "a<-name->b".
     */
    private static String comp(String s1, String name, String s2){
        if(s1 == null && s2 == null){ return ""; }
        if(s1 == null || s2 == null){return s1 + "<-" + name + "->" + s2 + "\n";}

        if(s1.equals(s2)){ return ""; }
        else{ return s1 + "<-" + name + "->" + s2 + "\n" ; }
    }

    /**
     * Uses ArrayList.equals, so unlike the classification comparison, order and duplicates count:
     * [x, y] against [y, x] is reported.
     */
    private static String comp(ArrayList<String> s1, String name, ArrayList<String> s2){
        if(s1 == null && s2 == null){ return ""; }
        if(s1 == null || s2 == null){return s1 + "<-" + name + "->" + s2 + "\n";}

        if(s1.equals(s2)){ return ""; }
        else{ return s1 + "<-" + name + "->" + s2 + "\n" ; }
    }


    /**
     * d must be non-null because its fields are read directly. Lines come out in a fixed order:
     * hierName, hierType, owner, source, levels, then classifications. An empty result means no
     * differences were found.
     */
    public String diff(OavApexHierarchy d){
        String diff = "";

        diff += comp(hierName, "hierName", d.hierName);
        diff += comp(hierType,"hierType", d.hierType);
        diff += comp(owner, "owner", d.owner);
        diff += comp(source, "source", d.source);

        // Delegates to the levels' own diff only when this side has levels; when only d has them,
        // a single "null<-levelsDetails->..." line is written instead.
        if(levelsDetails != null) {
            diff += levelsDetails.diff(d.levelsDetails);
        } else if(d.levelsDetails != null) {
            diff += levelsDetails + "<-" + "levelsDetails" + "->" + d.levelsDetails + "\n";
        }

        // Skips the comparison when both lists are null, which is the same case that comp treats
        // as no difference.
        if(classifications != null || d.classifications != null) {
            diff += comp(classifications, "classifications", d.classifications);
        }

        return diff;
    }

    @Override
    public String toString(){
        // Calls toString on classifications directly, so this form needs a non-null
        // classifications list, unlike toString(level).
        return "OavApexHierarchy{" +
                "hierName=" + hierName +
                ", hierType=" + hierType +
                ", owner=" + owner +
                ", source=" + source +
                "\nclassifications=" + classifications.toString() +
                "\nlevelsDetails=" + levelsDetails +
                "}\n";
    }

    /**
     * Renders scalar fields at the given level and child objects at level + 1; the closing brace
     * uses a fixed indent argument of 2 whatever the level.
     */
    public String toString(int level){
        int count = 0;

        StringBuilder res = new StringBuilder();
        res.append(" {\n");

        res.append(StringHelper.genLine("hierName", this.hierName, level));
        res.append(StringHelper.genLine("hierType", this.hierType, level));
        res.append(StringHelper.genLine("owner", this.owner, level));

        if(this.source != null){
            // count is decremented before each separator, so every item but the last gets a comma:
            // sources a, b, c become "a,b,c".
            count = this.source.size();
            res.append(StringHelper.genLine("source", level) + "[ ");

            for(String source : this.source){
                res.append(StringHelper.genVal(source) + (((--count) == 0) ? "" : ",") );
            }

            res.append(" ],\n");
        }

        if(this.classifications != null) {
            count = this.classifications.size();
            res.append(StringHelper.genLine("classifications", level) + "[");

            for (OavApexClassification classification : this.classifications) {
                res.append(classification.toString(level + 1) + (((--count) == 0) ? "" : ","));
            }

            res.append(" ],\n");
        }

        // No separator is appended after the levels details, so they end the body.
        if(this.levelsDetails != null){
            res.append(StringHelper.genLine("levelsDetails", level) + levelsDetails.toString(level + 1));
        }

        res.append(StringHelper.genIndent("}", 2));

        return res.toString();
    }
}
