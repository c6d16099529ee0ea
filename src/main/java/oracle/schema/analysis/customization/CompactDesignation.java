/*
 * Records how each column of an analysed spreadsheet or query table was designated, taken from an
 * AutoCubeData result, so that an equivalent AutoCubeData can be rebuilt later without
 * re-analysing. The constructor walks every dimension's columns first, chaining each column to the
 * previous one as its reference, then gives each remaining column a reference by role.
 * generateType and generateHeader encode each column as "reference.object[type]". autoCubeData()
 * feeds those headers into a fresh TableFormatScanner and then restores per-column hints from the
 * type codes. mergeIn pools columns from several designations and reorders them to follow the
 * select list of an SQL string. Column ids are 1-based throughout, so column cId sits at list
 * index cId - 1, and header lists keep an empty entry at index 0.
 */
package oracle.schema.analysis.customization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.AutoCubeData.DimDesignationMode;
import oracle.schema.analysis.core.AutoCubeData.NamingPriority;
import oracle.schema.analysis.core.AutoCubeDim;
import oracle.schema.analysis.core.HintType;
import oracle.schema.analysis.core.TableFormatScanner;
import oracle.schema.analysis.log.AnalysisLogger;

/**
 * Serializable, so every non-transient field, including the column list and the optional
 * sub-dimension list, is part of the stored form.
 */
public class CompactDesignation implements Serializable {
    private static final long serialVersionUID = 1L;
    private String file = "";
    private String excelSheetName = "";
    private int columnOffset = 0;
    private String badRowListString = "";
    /**
     * Copied from the analysis in the constructor; autoCubeData() hands nr + 1 to the scanner.
     */
    private long nr;
    private long nrh;
    /**
     * Entry cId - 1 describes column cId; an entry stays null when the constructor never reached
     * that column.
     */
    private ArrayList<CompactDesignationColumn> compactDesignationColumn;
    private boolean bsoLimitsExceeded, fastAnalysis;
    private String measureDimensionName;
    private DimDesignationMode dimDesignationMode;
    private NamingPriority namingPriority;
    private int dateColumnId = 0;
    private String dateFormatString = "";
    private String dateDimString = "";
    private ArrayList<String> dateDimensionLeaves;
    private Calendar maxDate, minDate;
    /**
     * Start of the chain that getExternalDim walks.
     */
    private CompactDesignation extended = null;
    /**
     * A one-slot default that the analysis-based constructor replaces with the analysis arrays.
     */
    private String[] pKColumnName = new String[1];
    private String[] fKColumnName = new String[1];
    private String dimName;
    private String tableName;
    private ArrayList<DimCompactDesignation> dimCompactDesignationList;
    private String query;


    /**
     * Carried across the round trip and logged by autoCubeData() when not null.
     */
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Null unless the source analysis had a non-empty sub-dimension list.
     */
    public ArrayList<DimCompactDesignation> getDimCompactDesignationList() {
        return dimCompactDesignationList;
    }

    public void setDimCompactDesignationList(ArrayList<DimCompactDesignation> dimCompactDesignationList) {
        this.dimCompactDesignationList = dimCompactDesignationList;
    }

    public NamingPriority getNamingPriority() {
        return namingPriority;
    }

    public void setNamingPriority(NamingPriority namingPriority) {
        this.namingPriority = namingPriority;
    }

    /**
     * Builds an empty designation with flat-attribute dimension mode and DIMENSIONS naming
     * priority; dimName, query, dates and the sub-dimension list remain null.
     */
    public CompactDesignation() {
        file = "";
        excelSheetName = "";
        columnOffset = 0;
        badRowListString = "";
        setMeasureDimensionName("");
        nr = 0;
        nrh = 0;
        dateColumnId = 0;
        compactDesignationColumn = new ArrayList<CompactDesignationColumn>();
        setBsoLimitsExceeded(false);
        setDimDesignationMode(DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS);
        namingPriority = NamingPriority.DIMENSIONS;
        tableName = "";
    }

    /**
     * Captures an analysis result; the dimension pass must run before the role pass because the
     * role pass skips columns the first pass marked in assigned.
     */
    public CompactDesignation(AutoCubeData autoCubeData) {
        nrh = autoCubeData.nrh;
        nr = autoCubeData.nr;
        columnOffset = autoCubeData.getColumnOffset();
        dateColumnId = autoCubeData.dateColumnId;
        // The "" defaults are kept when the analysis supplies null, so later string calls never
        // see null here.
        if (autoCubeData.getDateFormatString() != null)
            dateFormatString = autoCubeData.getDateFormatString();
        if (autoCubeData.dateDimString != null)
            dateDimString = autoCubeData.dateDimString;
        // Indexed by 1-based column id, hence nf + 1 slots with slot 0 unused.
        boolean assigned[] = new boolean[autoCubeData.nf + 1];
        setFile(autoCubeData.excelFile);
        setExcelSheetName(autoCubeData.excelSheetName);
        pKColumnName = autoCubeData.pKColumnName;
        fKColumnName = autoCubeData.fKColumnName;
        tableName = dimName = autoCubeData.getTableName();
        // Dimension 0 names the measure dimension, which also becomes the fallback reference for
        // measures with no explicit reference.
        measureDimensionName = autoCubeData.getDimensionName(0);
        compactDesignationColumn = new ArrayList<CompactDesignationColumn>();
        // Pre-filling nf nulls lets the two passes call set(cId - 1, ...) in any column order.
        for (int cId = 0; cId < autoCubeData.nf; cId++)
            compactDesignationColumn.add(null);
        badRowListString = autoCubeData.tableFormatScanner.getBadRowListString();

        String originalHeaderName = "";
        String objectType = "";
        String objectName = "";
        String referenceObjectName = "";
        String formula = "";
        String dimensionAlias = "";
        String externalDimName = "";
        // Excel analysis values override what was copied above; the date format is always
        // replaced, but a date column is only adopted when none was set (id <= 0), and its
        // dimension string then comes from that column's hint name.
        if (autoCubeData.tableFormatScanner.saxExcelAnalysis != null) {
            minDate = autoCubeData.tableFormatScanner.saxExcelAnalysis.getMinDate();
            maxDate = autoCubeData.tableFormatScanner.saxExcelAnalysis.getMaxDate();
            dateFormatString = autoCubeData.tableFormatScanner.saxExcelAnalysis.getDateFormatString();
            if (dateColumnId <= 0) {
                dateColumnId = autoCubeData.tableFormatScanner.saxExcelAnalysis.getDateColumnId();
                if (dateColumnId > 0)
                    dateDimString = autoCubeData.tableFormatScanner.hint[dateColumnId].getName();
            }
            fastAnalysis = (autoCubeData.tableFormatScanner.saxExcelAnalysis.isFastAnalysis());
        }
        // Dimension columns are recorded with -1, which generateSolveOrder treats as having no
        // solve order.
        int solveOrder = -1;
        query = autoCubeData.getQuery();
        for (int dId = 1; dId <= autoCubeData.dimcnt; dId++) {
            // The copy keeps dimGenColumns itself unchanged by the reverse below.
            ArrayList<Integer> dim = new ArrayList<Integer>(autoCubeData.dimGenColumns.get(dId));
            Collections.reverse(dim);  // Reverse the dimension order
            // Each dimension's chain restarts at the dimension name. Example: dimension "Product"
            // whose reversed columns are [3, 2] gives column 3 the reference "Product" and column
            // 2 the reference of column 3's object name.
            referenceObjectName = null; //this is set only for the first column
            if (referenceObjectName == null || referenceObjectName.isEmpty())
                referenceObjectName = autoCubeData.getDimensionName(dId);
            for (int cId : dim) {
                assigned[cId] = true;
                originalHeaderName = autoCubeData.headerText.get(cId);
                objectName = autoCubeData.tableFormatScanner.hint[0].getUniqueObjectName(cId, autoCubeData);
                objectType = generateType(autoCubeData, cId);
                formula = autoCubeData.tableFormatScanner.hint[cId].getFormula();
                dimensionAlias = autoCubeData.tableFormatScanner.hint[cId].getDimensionAlias();
                // Dimension columns also keep their formula and dimension alias, which
                // autoCubeData() reads back for formula and alias types.
                compactDesignationColumn.set(cId - 1, new CompactDesignationColumn(originalHeaderName, objectName, referenceObjectName, objectType, solveOrder, formula, dimensionAlias, externalDimName));
                referenceObjectName = objectName;
            }
        }
        // Receives the id stored in the attribute, alias or uda arrays; zero there means the
        // column lacks that role.
        int rId = 0;
        for (int cId = 1; cId <= autoCubeData.nf; cId++) {
            originalHeaderName = autoCubeData.headerText.get(cId);
            objectType = generateType(autoCubeData, cId);
            objectName = autoCubeData.tableFormatScanner.hint[0].getUniqueObjectName(cId, autoCubeData);
            // Uda columns carry no object name, so generateHeader emits just the reference and
            // type, with no dot.
            if (objectType.equals("[uda]"))
                objectName = "";
            if (!assigned[cId]) {
                // The order of these checks sets precedence when a column has several roles:
                // measure, then attribute, alias, uda, hard time hint, and finally removal.
                if (autoCubeData.measure[cId]) {
                    referenceObjectName = autoCubeData.tableFormatScanner.hint[0].getReferenceObjectName(cId);
                    if (referenceObjectName.isEmpty())
                        referenceObjectName = measureDimensionName;
                } else if ((rId = autoCubeData.attribute[cId]) != 0) {
                    referenceObjectName = autoCubeData.tableFormatScanner.hint[0].getObjectName(rId);
                } else if ((rId = autoCubeData.alias[cId]) != 0) {
                    referenceObjectName = autoCubeData.tableFormatScanner.hint[0].getReferenceObjectName(cId);
                } else if ((rId = autoCubeData.uda[cId]) != 0) {
                    referenceObjectName = autoCubeData.tableFormatScanner.hint[0].getObjectName(autoCubeData.uda[cId]);
                } else if (autoCubeData.tableFormatScanner.hint[0].isHardTimeHint(cId)) {
                    referenceObjectName = autoCubeData.tableFormatScanner.hint[0].getReferenceObjectName(cId);
                } else if (autoCubeData.remove[cId])
                    objectType = "[skip]";
                solveOrder = autoCubeData.tableFormatScanner.hint[cId].getSolveOrder();
                assigned[cId] = true;
                compactDesignationColumn.set(cId - 1, new CompactDesignationColumn(originalHeaderName, objectName, referenceObjectName, objectType, solveOrder));
            }
        }
        setBsoLimitsExceeded(autoCubeData.cubeExceedsBSOLimits());
        setDimDesignationMode(autoCubeData.dimDesignationMode);
        // Leaves are stored only when the date column id falls inside the hint array and a date
        // dimension exists; otherwise the field keeps its previous value.
        if ((autoCubeData.dateColumnId > 0) && (autoCubeData.dateColumnId < autoCubeData.tableFormatScanner.hint.length) && (autoCubeData.getDateDimension() != null))
            dateDimensionLeaves = autoCubeData.getDateDimension().toStringArray();
        // The list is created only for a non-empty source, so an empty analysis list yields null,
        // not an empty list.
        if (autoCubeData.autoCubeDimList != null && autoCubeData.autoCubeDimList.size() > 0) {
            dimCompactDesignationList = new ArrayList<DimCompactDesignation>();
            for (AutoCubeDim dim : autoCubeData.autoCubeDimList) {
                dimCompactDesignationList.add(new DimCompactDesignation(dim));
            }
        }
        this.namingPriority = autoCubeData.getNamingPriority();
    }

    /**
     * Builds the bracketed type code for a column. Example: a recurring measure gives
     * ",measure,recurring", the leading comma is cut, and the result is "[measure,recurring]"; a
     * column with no role and no recurrence stays "" and gets no brackets.
     */
    private String generateType(AutoCubeData autoCubeData, int cId) {
        String objectType = "";
        String name = autoCubeData.tableFormatScanner.hint[0].getName(cId);
        // For the date column the analysis date dimension string loses its outer characters here
        // and is re-bracketed at the end, so "[time]" comes back as "[time]".
        if (autoCubeData.dateColumnId == cId && autoCubeData.dateDimString != null && !autoCubeData.dateDimString.isEmpty()) {
            objectType = autoCubeData.dateDimString.substring(1);
            objectType = objectType.substring(0, objectType.length() - 1);
        } else if (autoCubeData.tableFormatScanner.hint[0].isHardFormulaHint(cId) || name.equals("[+]") || name.equals("[-]") || name.equals("[~]")) {
            // Formula hints and the "[+]", "[-]" and "[~]" names keep their inner text, e.g. "[+]"
            // becomes "+" before the closing brackets are added again.
            objectType += name.substring(1, name.length() - 1);
        } else if (autoCubeData.measure[cId])
            objectType += ",measure";
        else if (autoCubeData.parentColumnId == cId)
            objectType = "parent";
        else if (autoCubeData.alias[cId] != 0)
            objectType += ",alias";
        else if (autoCubeData.attribute[cId] != 0)
            objectType += ",attribute";
        else if (autoCubeData.uda[cId] != 0)
            objectType += ",uda";
        if (autoCubeData.tableFormatScanner.getRecurring(cId))
            objectType += ",recurring";
        if (objectType.startsWith(","))
            objectType = objectType.substring(1);
        if (!objectType.equals(""))
            objectType = "[" + objectType + "]";
        return objectType;
    }

    /**
     * Produces one header string per column after an empty slot 0. With forced set, a non-alias
     * column that has no reference names itself as reference: object "Sales" typed "[measure]"
     * gives "Sales.Sales[measure]", but "Sales[measure]" when not forced.
     */
    public ArrayList<String> generateHeader(boolean forced) {
        ArrayList<String> header = new ArrayList<String>();
        String referenceObjectName;
        header.add("");
        for (CompactDesignationColumn cdc : compactDesignationColumn) {
            // Unfilled columns still take a slot so header positions stay aligned with 1-based
            // column ids.
            if (cdc == null) {
                header.add("");
                continue;
            }
            // An empty object name drops the dot: reference "Region" with a uda column gives
            // "Region[uda]".
            String dot = cdc.getObjectName().isEmpty() ? "" : ".";
            referenceObjectName = cdc.getReferenceObjectName();
            if (referenceObjectName.isEmpty() && forced && !cdc.getObjectType().equalsIgnoreCase("[alias]"))
                referenceObjectName = cdc.getObjectName();
            if (!referenceObjectName.isEmpty())
                header.add(referenceObjectName + dot + cdc.getObjectName() + cdc.getObjectType());
            else
                header.add(cdc.getObjectName() + cdc.getObjectType());
        }
        return header;
    }

    /**
     * Slot 0 is left as it is. A name is cut only when its first "]" is its last character;
     * "Q1[x]y" keeps its text, and names without a hint code are not rewritten, so they are also
     * not trimmed.
     */
    private void stripBracketsFromHeader(ArrayList<String> headerText) {// remove a hint code at the end of the header, ex: "C1[measure]" becomes "C1".
        int hintIndex;
        int nf = headerText.size() - 1;
        for (int colId = 1; colId <= nf; colId++) {
            String name = (headerText.get(colId)).trim();
            hintIndex = name.indexOf("]");   // identifies hint code delimeter
            if (hintIndex == name.length() - 1)
                hintIndex = name.indexOf("[");
            else
                hintIndex = -1;
            if (hintIndex != -1)
                headerText.set(colId, name.substring(0, hintIndex));
        }
    }

    /**
     * Rebuilds an AutoCubeData from this designation. The steps depend on order: the scanner first
     * receives the forced bracketed header, hints are adjusted from type codes, original names are
     * recorded before brackets are stripped, and solve orders are applied last.
     */
    public AutoCubeData autoCubeData() throws Exception {
        TableFormatScanner tableFormatScanner = new TableFormatScanner(null);
        tableFormatScanner.nf = compactDesignationColumn.size();
        tableFormatScanner.nr = nr + 1;
        tableFormatScanner.nrh = nrh;
        tableFormatScanner.setColumnOffset(columnOffset);
        // forced = true gives every non-alias column a reference, so each header carries the full
        // "reference.object[type]" form.
        tableFormatScanner.setHeaderText(generateHeader(true));
        tableFormatScanner.setMergedRegionsColumns();
        tableFormatScanner.setDateFormatString(dateFormatString);
        tableFormatScanner.areAllHardHints(tableFormatScanner.nf);
        tableFormatScanner.setBadRowListFromString(badRowListString);
        for (int cId = 1; cId <= tableFormatScanner.nf; cId++) {
            // Recurrence is restored by a substring test, so any type code containing "recurring"
            // sets it.
            tableFormatScanner.setRecurring(cId, compactDesignationColumn.get(cId - 1).getObjectType().contains("recurring"));
        }
        tableFormatScanner.setFastAnalysis(fastAnalysis);
        AutoCubeData autoCubeData = new AutoCubeData(tableFormatScanner, null, getFile(), getExcelSheetName());
        autoCubeData.dimDesignationMode = dimDesignationMode;
        autoCubeData.setNamingPriority(namingPriority);
        autoCubeData.setGeneratedByCompactDesignations(true);
        autoCubeData.setDateFormatString(dateFormatString);
        autoCubeData.dateDimString = dateDimString;
        autoCubeData.setMinDate(minDate);
        autoCubeData.setMaxDate(maxDate);
        autoCubeData.setQuery(query);
        // Maps type codes back to hints: [skip] removes the column and clears its measure flag,
        // [alias] restores the dimension alias, formula codes restore the formula, and an empty
        // code means a plain dimension; skip and alias compare without case, while the formula
        // prefixes are case-sensitive.
        for (int cId = 1; cId <= tableFormatScanner.nf; cId++) {
            if (compactDesignationColumn.get(cId - 1) != null) {
                String objType = compactDesignationColumn.get(cId - 1).getObjectType();
                if (objType != null && objType.equalsIgnoreCase("[skip]")) {
                    autoCubeData.remove[cId] = true;
                    autoCubeData.measure[cId] = false;
                    tableFormatScanner.hint[cId].setType(HintType.IGNORE);
                } else if (objType != null && objType.equalsIgnoreCase("[alias]")) {
                    tableFormatScanner.hint[cId].setDimensionAlias(compactDesignationColumn.get(cId - 1).getDimensionAlias());
                } else if (objType != null && (objType.startsWith("[=formula") || objType.startsWith("[formula"))) {
                    tableFormatScanner.hint[cId].setFormula(compactDesignationColumn.get(cId - 1).getFormula());
                } else if (objType != null && objType.isEmpty()) {
                    tableFormatScanner.hint[cId].setType(HintType.DIMENSION);
                }
            }
        }
        // Rebuilt 1-based from the saved original names, with "" for columns that have no entry.
        ArrayList<String> origHeaderText = new ArrayList<String>();
        origHeaderText.add("");
        for (int cId = 1; cId <= tableFormatScanner.nf; cId++) {
            if (compactDesignationColumn.get(cId - 1) != null)
                origHeaderText.add(compactDesignationColumn.get(cId - 1).getOriginalHeaderName());
            else
                origHeaderText.add("");
        }
        autoCubeData.originalHeaderText = origHeaderText;
        // Done after the original names were saved, so originalHeaderText keeps the names as they
        // were captured.
        stripBracketsFromHeader(tableFormatScanner.getHeaderText());
        autoCubeData.dateColumnId = dateColumnId;
        autoCubeData.tableFormatScanner.setDateColumnId(dateColumnId);
        autoCubeData.setDateDimensionLeaves(dateDimensionLeaves);
        autoCubeData.generateHardHintedColumnsDesignation(true);
        //Setting the hint type of the date column
        if ((autoCubeData.dateColumnId > 0) && (autoCubeData.dateColumnId < autoCubeData.tableFormatScanner.hint.length)) {
            // A "[time]" hint name, in any case, gives TIME; every other hint name on the date
            // column gives TIME_EXPAND.
            String hint = autoCubeData.tableFormatScanner.hint[0].getName(dateColumnId);
            if (hint.equalsIgnoreCase("[time]"))
                autoCubeData.tableFormatScanner.hint[dateColumnId].setType(HintType.TIME);
            else
                autoCubeData.tableFormatScanner.hint[dateColumnId].setType(HintType.TIME_EXPAND);
        }
        autoCubeData.autoCubeBuild.generateColumnNames();
        autoCubeData.convertFlatMeasureToHierarchyMeasure();
        autoCubeData.setTableName(tableName);
        //create the subdimension after this step.
        if (this.dimCompactDesignationList != null && this.dimCompactDesignationList.size() > 0) {
            // A new list is built only when sub-dimensions were saved, each rebuilt through its
            // own generateAutoCubeDim.
            autoCubeData.autoCubeDimList = new ArrayList<AutoCubeDim>();
            for (DimCompactDesignation dim : this.dimCompactDesignationList)
                autoCubeData.autoCubeDimList.add(dim.generateAutoCubeDim());
        }
        generateSolveOrder(tableFormatScanner);
        if (query != null){
            AnalysisLogger.log(query);
        }
        return autoCubeData;
    }

    /**
     * -1 marks a column with no saved solve order, so that hint keeps whatever value it already
     * had.
     */
    private void generateSolveOrder(TableFormatScanner tableFormatScanner) {
        for (int cId = 1; cId <= compactDesignationColumn.size(); cId++) {
            int solveOrder = compactDesignationColumn.get(cId - 1).getSolveOrder();
            if (solveOrder != -1)
                tableFormatScanner.hint[cId].setSolveOrder(solveOrder);
        }
    }

    /* getters and setters */

    public String getFile() {
        return file;
    }

    public void setFile(String excelFile) {
        this.file = excelFile;
    }

    public String getExcelSheetName() {
        return excelSheetName;
    }

    public void setExcelSheetName(String excelSheetName) {
        this.excelSheetName = excelSheetName;
    }

    /**
     * Takes a 1-based column id, matching the ids used elsewhere here.
     */
    public CompactDesignationColumn getCompactDesignationColumn(int cId) {
        return compactDesignationColumn.get(cId - 1);
    }

    public int getColumnOffset() {
        return columnOffset;
    }

    public void setColumnOffset(int columnOffset) {
        this.columnOffset = columnOffset;
    }

    public String getBadRowListString() {
        return badRowListString;
    }

    public void setBadRowListString(String badRowListString) {
        this.badRowListString = badRowListString;
    }

    public long getNr() {
        return nr;
    }

    /**
     * Takes an int although the field is long, so values above the int range cannot be set here.
     */
    public void setNr(int nr) {
        this.nr = nr;
    }

    public long getNrh() {
        return nrh;
    }

    /**
     * Takes an int while the field and getter use long.
     */
    public void setNrh(int nrh) {
        this.nrh = nrh;
    }

    public ArrayList<CompactDesignationColumn> getCompactDesignationColumn() {
        return compactDesignationColumn;
    }

    public void setCompactDesignationColumn(ArrayList<CompactDesignationColumn> compactDesignationColumn) {
        this.compactDesignationColumn = compactDesignationColumn;
    }

    public boolean getBsoLimitsExceeded() {
        return bsoLimitsExceeded;
    }

    public void setBsoLimitsExceeded(boolean bsoLimitsExceeded) {
        this.bsoLimitsExceeded = bsoLimitsExceeded;
    }

    /**
     * Multi-line dump; a column whose external dimension name resolves through getExternalDim is
     * printed by the nested toString(1), any other column by its own toString.
     */
    @Override
    public String toString() {
        String str = "CompactDesignation{";
        str += "\n serialVersionUID=1";
        str += "\n file=" + file;
        str += "\n excelSheetName=" + excelSheetName;
        if (pKColumnName != null)
            str += "\n pKColumnName=" + pKColumnName;
        if (fKColumnName != null)
            str += "\n fKColumnName=" + fKColumnName;
        str += "\n measureDimensionName=" + measureDimensionName ;
        str += "\n columnOffset=" + columnOffset;
        str += "\n badRowListString=" + badRowListString;
        str += "\n nr=" + nr;
        str += "\n nrh=" + nrh;
        str += "\n bsoLimitsExceeded=" + bsoLimitsExceeded;
        str += "\n fastAnalysis=" + fastAnalysis;
        str += "\n dimDesignationMode=" + dimDesignationMode;
        str += "\n namingPriority=" + namingPriority;
        for (int cId = 0; cId < compactDesignationColumn.size(); cId++) {
            String extDimName = compactDesignationColumn.get(cId).getExternalDimName();
            CompactDesignation dim = getExternalDim(extDimName);
            if (extDimName != null && !extDimName.isEmpty() && dim != null) {
                str += dim.toString(1);
                str += " }";
            } else {
                str += "\n compactDesignationColumn " + cId + " ";
                str += compactDesignationColumn.get(cId).toString();
            }
        }
        str += "\n dateColumnId=" + dateColumnId;
        str += "\n dateFormatString=" + dateFormatString;
        str += "\n minDate=" + minDate;
        str += "\n maxDate=" + maxDate;
        str += "\n dateDimString=" + dateDimString;
        str += "\n timeDimension={";
        str += (dateDimensionLeaves != null) ? dateDimensionLeaves.toString() : "";
        str += "}";
        str += "\n}";
        return str;
    }

    /**
     * Padding source for the nested dump; depth d uses d * 2 - 1 leading spaces, so depth 2
     * indents by 3.
     */
    private static String SPACES = "                                              ";

    private String toString(int depth) {
        String str = SPACES.substring(0, depth * 2 - 1) + "Dimension " + dimName + " {";
        for (int cId = 0; cId < compactDesignationColumn.size(); cId++) {
            String extDimName = compactDesignationColumn.get(cId).getExternalDimName();
            CompactDesignation dim = getExternalDim(extDimName);
            if (extDimName != null && !extDimName.isEmpty() && dim != null) {
                str += dim.toString(depth + 1);
                str += " }";
            } else {
                str += "\n compactDesignationColumn " + cId + " ";
                str += compactDesignationColumn.get(cId).toString();
            }
        }
        str = SPACES.substring(0, depth * 2 - 1) + "}";
        return str;
    }

    public String getMeasureDimensionName() {
        return measureDimensionName;
    }

    public void setMeasureDimensionName(String measureDimensionName) {
        this.measureDimensionName = measureDimensionName;
    }

    public DimDesignationMode getDimDesignationMode() {
        return dimDesignationMode;
    }

    public void setDimDesignationMode(DimDesignationMode dimDesignationMode) {
        this.dimDesignationMode = dimDesignationMode;
    }

    public String getDateFormatString() {
        return dateFormatString;
    }

    public void setDateFormatString(String dateFormatString) {
        this.dateFormatString = dateFormatString;
    }

    public boolean isFastAnalysis() {
        return fastAnalysis;
    }

    public void setFastAnalysis(boolean fastAnalysis) {
        this.fastAnalysis = fastAnalysis;
    }

    public int getDateColumnId() {
        return dateColumnId;
    }

    public void setDateColumnId(int dateColumnId) {
        this.dateColumnId = dateColumnId;
    }

    public String getDateDimString() {
        return dateDimString;
    }

    public void setDateDimString(String dateDimString) {
        this.dateDimString = dateDimString;
    }

    public ArrayList<String> getDateDimensionLeaves() {
        return dateDimensionLeaves;
    }

    public void setDateDimensionLeaves(ArrayList<String> dateDimensionLeaves) {
        this.dateDimensionLeaves = dateDimensionLeaves;
    }

    public Calendar getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Calendar maxDate) {
        this.maxDate = maxDate;
    }

    public Calendar getMinDate() {
        return minDate;
    }

    public void setMinDate(Calendar minDate) {
        this.minDate = minDate;
    }

    /**
     * Merges column designations for a query table. Columns of every non-null array entry are
     * pooled, then ordered by the SQL select list, the SQL text takes the sheet-name slot and the
     * file is tagged as a connection.
     */
    public void mergeIn(CompactDesignation[] compactDesignationArray, String sql, String measurDimName) {
        // first merge all CompactDesignationColumn into a single ArrayList
        ArrayList<CompactDesignationColumn> tmp = new ArrayList<CompactDesignationColumn>();
        for (CompactDesignation cd : compactDesignationArray)
            if (cd != null)
                tmp.addAll(cd.compactDesignationColumn);
        // This object's own columns go last, and the search returns the first match, so an equal
        // match in the array entries is chosen before them.
        tmp.addAll(compactDesignationColumn);
        // Both arrays come from the same select list, so index i of fields pairs with index i of
        // alias.
        String[] fields = getFieldList(sql, false);
        String[] alias = getFieldList(sql, true);

        tmp = matchFields(fields, alias, tmp, measurDimName);
        compactDesignationColumn = tmp;
        setExcelSheetName(sql);  // Setting the query as excel sheet;
        // The prefix test keeps repeated merges from stacking "jdbcConnection:" twice.
        if ((file != null) && (!file.startsWith("jdbcConnection:")))
            file = "jdbcConnection:" + file; //marking the file as connection;
    }

    /**
     * Returns one column per select field, in select order, each renamed to its alias. Example:
     * "Product.Sku as SKU" selects the column whose object is "Sku" under "Product" and sets its
     * original header to "SKU".
     */
    private ArrayList<CompactDesignationColumn> matchFields(String[] fields, String[] alias, ArrayList<CompactDesignationColumn> tmp, String measurDimName) {
        ArrayList<CompactDesignationColumn> newOrder = new ArrayList<CompactDesignationColumn>();
        for (int cId = 0; cId < fields.length; cId++) {
            CompactDesignationColumn cdc = findCompactDesignationColumn(fields[cId], tmp, measurDimName);
            cdc.setOriginalHeaderName(alias[cId]);
            newOrder.add(cdc);
        }
        return newOrder;
    }

    private CompactDesignationColumn findCompactDesignationColumn(String field, ArrayList<CompactDesignationColumn> list, String measurDimName) {
        // Splits at the first dot: "Market.Region" gives ref "Market" and obj "Region".
        int dot = field.indexOf(".");
        String obj = field.substring(dot + 1);
        String ref = field.substring(0, dot);
        for (CompactDesignationColumn cdc : list) {
            if (obj.equals(cdc.getObjectName()) && isfAncestor(ref, obj, list, measurDimName))
                return cdc;
        }
        return null;
    }

    /**
     * True when a column named obj has ref as its reference, or when that reference is itself
     * reachable from ref by the same search, or when obj resolves under the measure dimension and
     * ref is not the measure dimension. Example: Region referencing Market and City referencing
     * Region make "Market.City" match, through "Market.Region".
     */
    public boolean isfAncestor(String ref, String obj, ArrayList<CompactDesignationColumn> list, String measurDimName) {
            for (CompactDesignationColumn cdc : list) {
                if (obj.equals(cdc.getObjectName())) {
                    String parent = cdc.getReferenceObjectName();
                    if (ref.equals(parent))
                        return true;
                    else if (findCompactDesignationColumn(ref + "." + parent, list, measurDimName) != null)
                        return true;
                    else if (!ref.equals(measurDimName) && findCompactDesignationColumn(measurDimName + "." + obj, list, measurDimName) != null)
                        return true;
                }
            }
        return false;
    }

    /**
     * Reads the text between the first "select " and the first " from ", which are matched
     * case-sensitively, and splits it on commas. Example: "select a.x as X, a.y as Y from t" gives
     * fields ["a.x", "a.y"] with alias false and ["X", "Y"] with alias true.
     */
    private String[] getFieldList(String sql, boolean alias) {
        int splt, cId = 0;
        String nameStr = sql.substring(sql.indexOf("select ") + "select ".length(), sql.indexOf(" from "));
        String tmp[] = nameStr.split(","), name[] = new String[tmp.length];
        for (String s : tmp) {
            if (s != null && !s.isEmpty()) {
                // Leading and trailing spaces are removed one at a time before the " as " split.
                while (s.startsWith(" "))
                    s = s.substring(1);
                while (s.endsWith(" "))
                    s = s.substring(0, s.length() - 1);
                splt = s.indexOf(" as ");
                if (alias)
                    name[cId++] = s.substring(splt + " as ".length());
                else
                    name[cId++] = s.substring(0, splt);
            }
        }
        return name;
    }

    /**
     * Returns null whenever there is no extended designation.
     */
    private CompactDesignation getExternalDim(String externalDimName) {
        CompactDesignation next = this.extended;
        while (next != null && next.dimName.equals(externalDimName))
            next = next.extended;
        return next;
    }

    /**
     * Set from the analysis table name in the constructor and passed back to the rebuilt
     * AutoCubeData.
     */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
