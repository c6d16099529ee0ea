package oracle.analysis.oav;

import java.util.ArrayList;
import java.util.List;

import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.AutoCubeDim;

public class OavPostProcessor {

    private OavApex oavApex = null;

    /**
     * Inside this class, the name TableCol refers to this nested class, not the top-level one.
     */
    class TableCol {
        public String t; // table
        public String c; // col
    }

    public OavPostProcessor(OavApex oavApex) {
        this.oavApex = oavApex;
    }

    // Process Composite Dimensions

    public OavApex processForComposite(AutoCubeData autoCubeData) throws Exception {
        ArrayList<String> dimsThatWereProcessed = new ArrayList<>();

        // go through the dimension dimbase pointers and gather up their respective external dim definitions
        for (int dimId = 1; dimId <= autoCubeData.dimcnt; dimId++) {
            int baseColumnId = autoCubeData.dimbase[dimId];
            AutoCubeDim acd = autoCubeData.findExternalDim(baseColumnId);

            if (null == acd) {
                continue;
            }

            String dimName = acd.getDimName();
            // Each dimension name is processed at most once, and duplicate dims are never
            // processed.
            if (acd.isDuplicateDim() || dimsThatWereProcessed.contains(dimName)) {
                continue;
            }

            if (acd.isCompositeJoin()){
                System.out.println("JSON post processing composite dim " + dimName + " baseColumnId=autoCubeData.dimbase[" + dimId + "]=" + baseColumnId + " (acd=autoCubeData.findExternalDim(" + baseColumnId + ")");
                processDimensionForComposite(acd);
                // Only composite-join dims are recorded, so a name is blocked only after it has
                // been handled.
                dimsThatWereProcessed.add(dimName);
            }
        }

        return oavApex;
    }

    /**
     * Moves the composite-join key onto the base level, which is the last level listed in the
     * matching hierarchy. The base level's key attribute becomes every attribute whose table and
     * column appear in the dim's join.
     */
    private void processDimensionForComposite(AutoCubeDim acd) throws Exception {
        OavApexHierarchy sourceHier = findOavApexHierByAcd(acd);
        if (null == sourceHier) {
            System.out.println("Could not find hier on OAV that matches acd " + acd.getDimName());
            return;
        }

        String compositeJoinStr = acd.getDimJoin();
        JoinHandler joinHandler = new JoinHandler(compositeJoinStr);

        ArrayList<String> compositeAttrNames = new ArrayList<>();
        ArrayList<OavApexHierLevelAttribute> attrsToCopyToBase = new ArrayList<>();
        // the last level in the list is the base level
        OavApexHierLevel baseLevel = null;
        int numOfLevels = sourceHier.getLevelsDetails().getHierLevels().size();
        // Counts down as levels are walked and reaches 1 on the last level, the base. For example,
        // with three levels the values are 3, 2 and 1.
        int currLevel = numOfLevels;
        // walk levels in normal order (because the OAV hier's levels are listed from non-base to base)
        for (OavApexHierLevel level : sourceHier.getLevelsDetails().getHierLevels()) {
            List<OavApexHierLevelAttribute> levelAttrs = level.getLevelAttrsDetails().getHierLevelAttributes();
            // look for any levels with attrs that matches the composite join tablecol pairs
            for (OavApexHierLevelAttribute attr : levelAttrs) {
                // if this attr matches the composite join tablecol pair then if it is found on
                // a level other than the base level, it has to be flagged to be copied to the base
                // if it is found on the base level, just mark it as part of the composite attr list
                if (joinHandler.containsTableColumn(attr.getSource(), attr.getSourceColumn())) {
                    System.out.println("found attribute " + attr.getAttrName() + " of composite join");
                    compositeAttrNames.add(attr.getAttrName());
                    if (currLevel != 1) {
                        attrsToCopyToBase.add(attr);
                    }
                }
            }
            currLevel--;
            // After the loop this holds the last level in the list.
            baseLevel = level;
        }

        // add all the found attribute names to the levelKey attribute
        baseLevel.setLevelKeyAttribute(compositeAttrNames);
        // copy member attributes from upper level to base, if necessary
        for (OavApexHierLevelAttribute newAttrForBase : attrsToCopyToBase) {
            // The same attribute object is added to the base, so it also stays on its original
            // level.
            baseLevel.getLevelAttrsDetails().getHierLevelAttributes().add(newAttrForBase);
        }
        // clear the member and sort columns of the base level
        baseLevel.setMemberCaptionColumn(OavApexHierLevel.NULL_STRING);
        baseLevel.setMemberDescriptionColumn(OavApexHierLevel.NULL_STRING);
        baseLevel.setMemberNameColumn(OavApexHierLevel.NULL_STRING);
        baseLevel.setSortColumn(OavApexHierLevel.NULL_STRING);
    }

    /**
     * Exact, case-sensitive match of hierarchy name to dim name. The first match wins, and null is
     * returned when no name matches.
     */
    private OavApexHierarchy findOavApexHierByAcd(AutoCubeDim acd) {
        for (OavApexHierarchy hier : oavApex.getAnalyticViews().getHierarchies()) {
            if (hier.getHierName().equals(acd.dimName)) {
                return hier;
            }
        }

        return null;
    }
}
