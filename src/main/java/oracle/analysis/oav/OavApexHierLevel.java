/*
 * Describes one level of a hierarchy: its name, type, member name, caption, description and sort
 * columns, skip flag, key and alternate key attributes, classifications and attribute details.
 * Column getters fall back to other fields when unset, and the NULL_STRING marker makes them
 * return null instead. diff compares raw fields line by line, while toString(level) writes a
 * JSON-style object using the getters for most columns.
 */
package oracle.analysis.oav;

import java.util.ArrayList;
import java.util.List;

import oracle.schema.analysis.util.StringHelper;

public class OavApexHierLevel {

    /**
     * Marker a column setter can receive to mean no column; the getters turn it into null rather
     * than falling back to the level name.
     */
    public static String NULL_STRING = "NULLIFY_COLUMN_SPECIAL_CODE";

    private String levelName;
    private String levelType;
    private String memberNameColumn;
    private String memberCaptionColumn;
    private String memberDescriptionColumn;
    private boolean skipLevel;
    private String sortColumn;
    private List<String> levelKeyAttribute;
    private List<String> levelAlternateKeyAttribute;
    private List<OavApexClassification> classifications;
    private OavApexLevelAttrsDetails levelAttrsDetails;

    public OavApexHierLevel() {
    }

    /**
     * Each list is copied into a new ArrayList so the copy's lists change independently, though
     * their elements are shared; levelAttrsDetails is always passed to the
     * OavApexLevelAttrsDetails copy constructor.
     */
    public OavApexHierLevel(OavApexHierLevel src) {
        classifications = (src.classifications == null) ? null :
                new ArrayList<>(src.classifications);
        levelName = src.levelName;
        levelType = src.levelType;
        memberNameColumn = src.memberNameColumn;
        memberCaptionColumn = src.memberCaptionColumn;
        memberDescriptionColumn = src.memberDescriptionColumn;
        skipLevel = src.skipLevel;
        levelKeyAttribute = (src.levelKeyAttribute == null) ? null :
                new ArrayList<>(src.levelKeyAttribute);
        levelAlternateKeyAttribute = (src.levelAlternateKeyAttribute == null) ? null :
                new ArrayList<>(src.levelAlternateKeyAttribute);
        sortColumn = src.sortColumn;
        levelAttrsDetails = new OavApexLevelAttrsDetails(src.levelAttrsDetails);
    }

    public void setLevelType(String levelType) {

        this.levelType = levelType;
    }

    public String getLevelType() {
        return this.levelType;
    }

    public List<OavApexClassification> getClassifications() {
        return classifications;
    }

    public void setClassifications(List<OavApexClassification> classifications) {
        this.classifications = classifications;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    /**
     * An unset name column defaults to the level name and the marker yields null; e.g. levelName
     * "CITY" with no name column gives "CITY".
     */
    public String getMemberNameColumn() {
        if (memberNameColumn != null && memberNameColumn.equals(NULL_STRING)) return null;
        if (memberNameColumn == null) return this.levelName;
        return memberNameColumn;
    }

    public void setMemberNameColumn(String memberNameColumn) {
        this.memberNameColumn = memberNameColumn;
    }

    /**
     * Fallback chain: caption column, else the raw name column, else the level name. The name
     * column is read directly, so if it holds the marker, the marker itself is returned, not null.
     */
    public String getMemberCaptionColumn() {
        if (memberCaptionColumn != null && memberCaptionColumn.equals(NULL_STRING)) return null;
        if (memberCaptionColumn == null) {
            return (memberNameColumn == null) ?
                    this.levelName : memberNameColumn;
        } else return this.memberCaptionColumn;
    }

    public void setMemberCaptionColumn(String memberCaptionColumn) {
        this.memberCaptionColumn = memberCaptionColumn;
    }

    /**
     * Same fallback chain as the caption column.
     */
    public String getMemberDescriptionColumn() {
        if (memberDescriptionColumn != null && memberDescriptionColumn.equals(NULL_STRING)) return null;
        if (memberDescriptionColumn == null) {
            return (memberNameColumn == null) ?
                    this.levelName : memberNameColumn;
        } else return this.memberDescriptionColumn;
    }

    public void setMemberDescriptionColumn(String memberDescriptionColumn) {
        this.memberDescriptionColumn = memberDescriptionColumn;
    }

    public List<String> getLevelKeyAttribute() {
        return levelKeyAttribute;
    }

    public void setLevelKeyAttribute(List<String> levelKeyAttribute) {
        this.levelKeyAttribute = levelKeyAttribute;
    }

    /**
     * Falls back the same way: sort column, else raw name column, else level name; e.g. no sort or
     * name column and levelName "YEAR" gives "YEAR".
     */
    public String getSortColumn() {
        if (sortColumn != null && sortColumn.equals(NULL_STRING)) return null;
        if (sortColumn == null) return (this.memberNameColumn == null) ? this.levelName : this.memberNameColumn;
        else
            return this.sortColumn;
    }

    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    public OavApexLevelAttrsDetails getLevelAttrsDetails() {
        return levelAttrsDetails;
    }

    public void setLevelAttrsDetails(OavApexLevelAttrsDetails levelAttrsDetails) {
        this.levelAttrsDetails = levelAttrsDetails;
    }

    public List<String> getLevelAlternateKeyAttribute() {
        return levelAlternateKeyAttribute;
    }

    public void setLevelAlternateKeyAttribute(List<String> levelAlternateKeys) {
        this.levelAlternateKeyAttribute = levelAlternateKeys;
    }

    public boolean isSkipLevel() {
        return skipLevel;
    }

    public void setSkipLevel(boolean skipLevel) {
        this.skipLevel = skipLevel;
    }

    /**
     * Booleans are compared as the strings "true" and "false" through the String overload.
     */
    private static String comp(boolean s1, String name, boolean s2) {
        return comp(s1 ? "true" : "false", name, s2 ? "true" : "false");
    }

    /**
     * Compares lists as sets, ignoring order and repeat counts, with one line per extra value:
     * ["A","B"] against ["B","C"] gives "name not in second list->A" and "name not in first
     * list->C". If exactly one list is null, a single line shows both.
     */
    private String comp(List<String> s1, String name, List<String> s2) {
        String diff = "";
        if (s1 == null && s2 == null) return "";
        if (s1 == null || s2 == null)
            diff = diff + s1 + "<-" + name + "->" + s2 + "\n";
        else {
            for (String s : s1) {
                if (!s2.contains(s)) {
                    diff = diff + name + " not in second list->" + s + "\n";
                }
            }
            for (String s : s2) {
                if (!s1.contains(s)) {
                    diff = diff + name + " not in first list->" + s + "\n";
                }
            }
        }
        return diff;
    }

    /**
     * Empty when both values are null or equal; otherwise one line of the form
     * first<-name->second, e.g. "X<-levelType->Y".
     */
    private static String comp(String s1, String name, String s2) {
        if (s1 == null && s2 == null) return "";
        if (s1 != null && s2 != null && s1.equals(s2)) return "";
        else
            return s1 + "<-" + name + "->" + s2 + "\n";
    }

    /**
     * Works on raw fields, not getter results, so an unset column and one set to its fallback
     * value differ. A null argument yields one "does not exist" line, an empty result means no
     * differences, and classifications are not compared.
     */
    public String diff(OavApexHierLevel hierLevelDif) {

        String diff = "";
        if (hierLevelDif == null) {
            return "OavApexHierLevel (" + this.levelName + ") does not exist\n";
        }
        diff = diff + comp(this.levelName, "levelName", hierLevelDif.levelName);
        diff = diff + comp(this.levelType, "levelType", hierLevelDif.levelType);
        diff = diff + comp(this.memberNameColumn, "memberNameColumn", hierLevelDif.memberNameColumn);
        diff = diff + comp(this.memberCaptionColumn, "memberCaptionColumn", hierLevelDif.memberCaptionColumn);
        diff = diff + comp(this.memberDescriptionColumn, "memberDescriptionColumn",
                hierLevelDif.memberDescriptionColumn);
        diff = diff + comp(this.skipLevel, "skipLevel", hierLevelDif.skipLevel);
        diff = diff + comp(this.levelKeyAttribute, "levelKeyAttribute", hierLevelDif.levelKeyAttribute);
        diff = diff + comp(this.levelAlternateKeyAttribute, "levelAlternateKeyAttribute",
                hierLevelDif.levelAlternateKeyAttribute);
        diff = diff + comp(this.sortColumn, "sortColumn", hierLevelDif.sortColumn);
        // Detail comparison is delegated when this side has details; when only the other side has
        // them, a null<- line is written.
        if (this.levelAttrsDetails != null)
            diff = diff + this.levelAttrsDetails.diff(hierLevelDif.levelAttrsDetails);
        else if (hierLevelDif.levelAttrsDetails != null)
            diff = diff + "null<-levelAttrsDetails->" + hierLevelDif.levelAttrsDetails + "\n";
        return diff;
    }

    /**
     * Debug form of the raw fields; levelKeyAttribute must be non-null here, since toString() is
     * called on it.
     */
    @Override
    public String toString() {
        return "OavApexHierLevel{" +
                "levelName=" + levelName +
                ", levelType=" + levelType +
                ", memberNameColumn=" + memberNameColumn +
                ", memberCaptionColumn=" + memberCaptionColumn +
                ", memberDescriptionColumn=" + memberDescriptionColumn +
                ", skipLevel=" + skipLevel +
                "\n, levelKeyAttribute=" + levelKeyAttribute.toString() +
                "\n, levelAlternateKeyAttribute=" + levelAlternateKeyAttribute +
                "\n, sortColumn=" + sortColumn +
                ", levelAttrsDetails=" + levelAttrsDetails +
                '}' + "\n";
    }

    /**
     * levelName comes first and levelType only when set. Caption, description and sort columns go
     * through their getters, so defaults are filled in, while the name column is written raw.
     */
    public String toString(int level) {
        int count = 0;
        StringBuilder res = new StringBuilder();

        res.append(" {\n");
        res.append(StringHelper.genLine("levelName", levelName, level));
        if (levelType != null) res.append(StringHelper.genLine("levelType", levelType, level));

        // Rendering clears a marker stored in the name column, so this call changes the object:
        // afterwards the getters fall back to the level name instead of returning null.
        if (NULL_STRING.equals(memberNameColumn)) {
            memberNameColumn = null;
        }

        res.append(StringHelper.genLine("memberNameColumn", memberNameColumn, level));
        res.append(StringHelper.genLine("memberCaptionColumn", getMemberCaptionColumn(), level));
        res.append(StringHelper.genLine("memberDescriptionColumn", getMemberDescriptionColumn(), level));
        res.append(StringHelper.genLine("skipLevel", skipLevel, level));
        res.append(StringHelper.genLine("sortColumn", getSortColumn(), level));
        // Key attributes are left out when null; alternate keys and classifications are written
        // with a null value instead.
        if (levelKeyAttribute != null) {
            count = levelKeyAttribute.size();
            res.append(StringHelper.genLine("levelKeyAttribute", level) + "[ ");
            for (String levelKey : levelKeyAttribute) {
                // Values are separated by ", " with none after the last, so two keys give one
                // separator between the brackets.
                res.append(StringHelper.genVal(levelKey) + (--count == 0 ? "" : ", "));
            }
            res.append(" ],\n");
        }
        if (levelAlternateKeyAttribute != null) {
            count = levelAlternateKeyAttribute.size();
            res.append(StringHelper.genLine("levelAlternateKeyAttribute", level) + "[ ");
            for (String alternateKey : levelAlternateKeyAttribute) {
                res.append(StringHelper.genVal(alternateKey) + (--count == 0 ? "" : ", "));
            }
            res.append(" ],\n");
        } else res.append(StringHelper.genLine("levelAlternateKeyAttribute", null, level));
        if (classifications != null) {
            count = classifications.size();
            res.append(StringHelper.genLine("classifications", level) + "[");
            for (OavApexClassification classification : classifications) {
                res.append(classification.toString(level + 1) + (--count == 0 ? "" : ","));
            }

            res.append(StringHelper.genIndent("],\n", level));
        } else res.append(StringHelper.genLine("classifications", null, level));
        // Details come last with no trailing comma; the newline and the level-1 brace then close
        // the object.
        if (levelAttrsDetails != null) {
            res.append(StringHelper.genLine("levelAttrsDetails", level) + levelAttrsDetails.toString(level + 1));
        }
        res.append("\n");
        res.append(StringHelper.genIndent("}", level - 1));
        return res.toString();
    }
}
