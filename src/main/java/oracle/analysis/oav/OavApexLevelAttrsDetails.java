/*
 * Wraps the attribute list of one hierarchy level. It supports a deep copy, a comparison against
 * another instance that matches attributes by name, and a text rendering in which the attributes
 * are sorted by name.
 */
package oracle.analysis.oav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.schema.analysis.util.StringHelper;

public class OavApexLevelAttrsDetails {
    private List <OavApexHierLevelAttribute> hierLevelAttributes;

    public OavApexLevelAttrsDetails() {
    }

    /**
     * The source list must be non-null. Each attribute goes through its own copy constructor into
     * a new list, so adding to or removing from the copy's list leaves src's list unchanged.
     */
    public OavApexLevelAttrsDetails(OavApexLevelAttrsDetails src){
        hierLevelAttributes = new ArrayList<>(src.hierLevelAttributes.size());
        for (OavApexHierLevelAttribute hierLevelAttribute : src.hierLevelAttributes) {
            hierLevelAttributes.add(new OavApexHierLevelAttribute(hierLevelAttribute));
        }
    }

    public List<OavApexHierLevelAttribute> getHierLevelAttributes() {
        return hierLevelAttributes;
    }

    public void setHierLevelAttributes(List<OavApexHierLevelAttribute> hierLevelAttributes) {
        this.hierLevelAttributes = hierLevelAttributes;
    }

    /**
     * Attributes match on getAttrName alone, so two attributes with the same name but different
     * other values count as equal. Each unmatched name gives one "not in first list" or "not in
     * second list" line.
     */
    private String comp(List<OavApexHierLevelAttribute> s1, String name, List<OavApexHierLevelAttribute> s2){
        String diff = "";
        boolean found = false;
        
        if(s1 == null && s2 == null){
            return "";
        }
        
        if(s1 == null || s2 == null){
            return diff + s1 + "<-" + name + "->" + s2 + "\n";
        }

        for (OavApexHierLevelAttribute s : s1) {
            for (OavApexHierLevelAttribute a : s2) {
                found = s.getAttrName().equals(a.getAttrName());
                if(found){break;}
            }
            if(!found) { diff += name + " " + s.getAttrName() + " not in second list\n"; }
        }

        for (OavApexHierLevelAttribute s : s2) {
            for (OavApexHierLevelAttribute a : s1) {
                found = s.getAttrName().equals(a.getAttrName());
                if(found){break;}
            }
            if(!found) { diff += name + " " + s.getAttrName() + " not in first list\n"; }
        }
        return diff;
    }
    
    public String diff(OavApexLevelAttrsDetails d){
        String diff = "";
        
        // d must be non-null. The comparison is skipped only when both lists are null.
        if(hierLevelAttributes != null || d.hierLevelAttributes != null) {
            diff = diff + comp(hierLevelAttributes, "OavApexHierLevelAttribute", d.hierLevelAttributes);
        }
        
        return diff;
    }
    
    @Override
    public String toString() {
        return hierLevelAttributes.toString();
    }

    public String toString(int level) {
        int count = 0;
        StringBuilder res = new StringBuilder();
        res.append("{\n");

        if(this.hierLevelAttributes != null) {
            count = this.hierLevelAttributes.size();
            res.append(StringHelper.genLine("hierLevelAttributes", level) + "[");

            // Sorts the stored list in place, so output order does not depend on input order, but
            // callers of getHierLevelAttributes also see the reordered list. Every attribute name
            // must be non-null for compareTo.
            Collections.sort(hierLevelAttributes,
                    (o1, o2) -> o1.getAttrName().compareTo(o2.getAttrName()) );

            for (OavApexHierLevelAttribute hierLevelAttribute : this.hierLevelAttributes) {
                res.append(hierLevelAttribute.toString(level + 1) + ((--count == 0)? "" : ","));
            }

            res.append(" ]\n");
        }

        // The closing brace is indented at level - 1, matching the enclosing object.
        res.append(StringHelper.genIndent("}", level - 1));

        return res.toString();
    }
}
