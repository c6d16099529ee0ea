/*
 * Holds the ordered levels of one hierarchy, compares them with another instance's levels by level
 * name, and renders them as nested text.
 */
package oracle.analysis.oav;

import java.util.List;

import oracle.schema.analysis.util.StringHelper;

public class OavApexLevelsDetails {
    private List<OavApexHierLevel> hierLevels;

    public List <OavApexHierLevel> getHierLevels(){
        return this.hierLevels;
    }

    public void setHierLevels(List <OavApexHierLevel> hierLevels){
        this.hierLevels = hierLevels;
    }

    /**
     * Walks only this side's levels, pairing each with the first level in the other instance that
     * has the same name, or with null when none matches, and appends OavApexHierLevel.diff of that
     * pair. Levels found only in the other instance are not visited. Both level lists, and this
     * side's level names, must be non-null.
     */
    public String diff(OavApexLevelsDetails levelsDetails){
        String diff = "";
        
        for (OavApexHierLevel hierLevel : this.hierLevels) {
            String hierLevelName = hierLevel.getLevelName();
            OavApexHierLevel hierLevelDif = null;

            for (OavApexHierLevel hierLevel2 : levelsDetails.getHierLevels()) {
                if(hierLevelName.equals(hierLevel2.getLevelName())){
                    hierLevelDif = hierLevel2;
                    break;
                }
            }

            diff += hierLevel.diff(hierLevelDif);
        }
        
        return diff;
    }

    @Override
    public String toString() {
        return "OavApexLevelsDetails{" +
                "hierLevels=" + hierLevels +
                '}' + "\n";
    }

    public String toString(int level) {
        int count = 0;
        StringBuilder res = new StringBuilder();
        res.append("{\n");

        if(this.hierLevels != null) {
            count = hierLevels.size();
            res.append(StringHelper.genLine("hierLevels", level) + "[");

            for (OavApexHierLevel hierLevel : hierLevels) {
                res.append(hierLevel.toString(level + 1) + ((--count == 0)? "" : ","));
            }

            res.append(" ]\n");
        }

        // The closing brace and newline use a fixed indent argument of 3 whatever the level.
        res.append(StringHelper.genIndent("}\n", 3));

        return res.toString();
    }
}
