/*
 * Builds one dimension's description from an AutoCubeData. The constructor takes over that
 * object's column lists and its type and count arrays by reference, aligns the hierarchies to a
 * common base column, and derives an ordered select statement. Each hierarchy in dimGenColumns is
 * a list of 1-based column ids into headerText, colNames and genNames, and attribute maps each
 * attribute column to the column it describes. The toString methods render the hierarchies
 * generation by generation. The joinList variant follows joins into sibling dimensions of
 * autoCubeDimList and nests their text. fixDuplicateNames later renames generation and attribute
 * names through a shared name manager.
 */
package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.Iterator;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.ReaderInterface;
import oracle.schema.analysis.readers.ReaderType;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.SQLOperations;

/**
 * Dimension description built from an {@link AutoCubeData}.
 */
public class AutoCubeDim {

    /**
     * Count of name slots that fixDuplicateNames walks; the constructor sets it to colNames.size()
     * + 1 so that 1-based ids up to the last column are covered.
     */
    private int nf = 0; // number of relevent fields

    public String query;
    public String essbaseQuery;
    public String essbaseConnection;
    public ArrayList<String> genNames;
    public ArrayList<String> colNames;
    /**
     * generateOrderedQuery includes entry 0, but toString and fixDimGenColumns skip it. Each later
     * entry is one hierarchy of column ids, and the toString methods stop reading an entry at the
     * first id 0.
     */
    public ArrayList<ArrayList<Integer>> dimGenColumns; // each column points to header name
    /**
     * Column aId is an attribute of column attribute[aId]; the loops here start at index 1, so
     * index 0 is never examined.
     */
    public int[] attribute;
    public int[] wasAlias;
    public String dimJoin;
    public String dimName;
    /**
     * Only element 0 is read here, as the table id passed to the name manager.
     */
    public int[] FKColumnNumber = new int[1];
    public ArrayList<String> attNames;
    public ColumnType[] columnTypes;
    public int[] uniqCount;
    public ArrayList<String> headerText;
    private String tableName;
    /**
     * 0 marks a regular dimension; any other value makes the toString output label it
     * Parent-Child.
     */
    public int parentColumnId = 0;
    /**
     * findExternalDim searches this list for the dimension whose join targets a given table.
     */
    public ArrayList<AutoCubeDim> autoCubeDimList; // link to top level group
    public boolean isConstarain = false;

    private boolean isDuplicateDim;

    public String essbaseTopDimensionMemberName;
    public long[] nulCount;
    public long nr;
    private double accuracy;
    private String[] columnType;
    private AutoCubeDateDim autoCubeDateDim;
    private ColumnDataAttribute[] cda;

    public AutoCubeDim(AutoCubeData autoCubeData, String join, int[] fkColumnNumbers, String qry) {
        // Falls back to the sheet name when no query is passed.
        query = (qry == null) ? autoCubeData.excelSheetName : qry;
        ReaderInterface reader = autoCubeData.tableFormatScanner.excelReader.getExcelReaderInternal();
        // For a JDBC source with no query, the reader's cleaned SQL is used with its owner prefix
        // removed.
        if (reader.getReaderType() == ReaderType.READER_JDBC && (query == null || query.isEmpty())) {
            query = reader.getCleanQuery();
            query = removeUserFromQuery(query);
        }
        nulCount = autoCubeData.nulCount;
        accuracy = autoCubeData.getAccuracy();
        nr = autoCubeData.nr;
        essbaseConnection = autoCubeData.excelFile;
        dimGenColumns = autoCubeData.dimGenColumns;
        // The lists are shared with autoCubeData, so this in-place realignment also changes the
        // caller's hierarchies.
        fixDimGenColumns();
        attribute = autoCubeData.attribute;
        wasAlias = autoCubeData.wasAlias;
        colNames = autoCubeData.colNames;
        headerText = autoCubeData.headerText; // only copy this header new columns can be added
        // for global dimension
        genNames = autoCubeData.genNames;
        dimName = autoCubeData.getTableName(); // default to table name but must change on
        // dup
        tableName = autoCubeData.getTableName();
        attNames = autoCubeData.getAttDimensionNames();
        dimJoin = join;
        FKColumnNumber = fkColumnNumbers;
        columnTypes = autoCubeData.columnTypes;
        uniqCount = autoCubeData.uniqCount;
        nf = colNames.size() + 1; // tmp: this will only return the exiting fields
        essbaseQuery = generateOrderedQuery();
        parentColumnId = autoCubeData.parentColumnId;
        autoCubeDimList = autoCubeData.autoCubeDimList; // link to top table
        isConstarain = autoCubeData.isConstarain();
        // Marks a duplicate when the join does not name the first FK column as a qualified column
        // before "=". For example, with FK column CUST_ID the join SALES.CUST_ID=CUSTOMERS.ID
        // contains ".CUST_ID=", so it is not a duplicate.
        isDuplicateDim = (!join.contains("." + autoCubeData.getFKColumn()[0] + "="));
        essbaseTopDimensionMemberName = autoCubeData.essbaseTopDimensionMemberName;
        columnType = autoCubeData.getColumnType();
        autoCubeDateDim = autoCubeData.getAutoCubeDateDim();
        cda = autoCubeData.getCda();
    }

    /**
     * Drops an owner prefix from the first name after a lower-case " from ": "select * from
     * SCOTT.EMP where x" becomes "select * from EMP where x". Only a dot that comes before the
     * next space counts, so dots further on in the statement are left alone.
     */
    private String removeUserFromQuery(String sqlText) {
        int from = sqlText.indexOf(" from ");
        if (from > 0) { // can be leading blanks '  select * from'
            int space = sqlText.indexOf(" ", from + 6);
            int dot = sqlText.indexOf(".", from + 6);
            if (dot > 0 && (space > dot || space < 0)) {
                sqlText = sqlText.substring(0, from + 6) + sqlText.substring(dot + 1);
            }
        }
        return sqlText;
    }

    public ColumnDataAttribute[] getCda() {
        return cda;
    }

    public AutoCubeDateDim getAutoCubeDateDim() {
        return autoCubeDateDim;
    }

    public boolean isAutoCubeDateDim() {
        if (autoCubeDateDim != null) {
            return true;
        }

        return false;
    }

    /**
     * Index 0 and out-of-range ids give null.
     */
    public String getColumnType(int columnId) {
        if (columnType != null && columnType.length > columnId && columnId > 0) {
            return columnType[columnId];
        }

        return null;
    }

    // test to see if a column is almost all null values
    public boolean isColumnWithNulls(String colName) {
        int colId = columnNameToId(colName);
        // 0 is the not-found result, because header ids start at 1.
        if (colId == 0) {
            AnalysisLogger.log("Did not match " + colName + " in " + headerText);
            return false;
        }
        // A column counts as mostly null when its null count exceeds the allowed share of rows.
        // With nr 1000 and accuracy 0.95 the bound is about 50, so 51 nulls returns true; an
        // accuracy of 0 or less disables the test.
        if (accuracy > 0 && (nulCount[colId] > nr * (1 - accuracy))) {
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive linear search over headerText from index 1; the first match wins.
     */
    private int columnNameToId(String colName) {
        int colId = 0;
        for (int cId = 1; cId < headerText.size(); cId++) {
            if (colName.equalsIgnoreCase(headerText.get(cId))) {
                colId = cId;
                break;
            }
        }
        return colId;
    }

    /**
     * Prepends the base column of hierarchy 1 to each later non-empty hierarchy that does not
     * start with it, so [[..],[3,5],[7]] becomes [[..],[3,5],[3,7]]. With fewer than three entries
     * there is at most one hierarchy, so nothing changes. A second run adds nothing, since every
     * hierarchy then starts with the base.
     */
    private void fixDimGenColumns() {
        if (dimGenColumns.size() < 3) {
            return;
        }
        int baseColId = (dimGenColumns.get(1).get(0)).intValue();
        for (int i = 1; i < dimGenColumns.size(); i++) {
            ArrayList<Integer> hierarchy = dimGenColumns.get(i);
            if (hierarchy.size() > 0 && (hierarchy.get(0)).intValue() != baseColId) {
                hierarchy.add(0, Integer.valueOf(baseColId));
            }
        }
    }

    public boolean isDuplicateDim() {
        return isDuplicateDim;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    // generate query with column ordering to generate rules correctly
    private String generateOrderedQuery() {

        String q = "select ";
        String comma = "";
        for (int h = 0; h < dimGenColumns.size(); h++) {
            for (int i = dimGenColumns.get(h).size() - 1; i >= 0; i--) {
                int cId = (dimGenColumns.get(h).get(i)).intValue();
                q += comma + headerText.get(cId);
                comma = ",";
                for (int aId = 1; aId < attribute.length; aId++) {
                    if (attribute[aId] == cId) {
                        q += comma + headerText.get(aId);
                    }
                }
            }
        }

        q += " from " + tableName;
        return q;
    }

    /**
     * Leaves every field at its default, so the lists and arrays must be filled in before toString
     * is used.
     */
    public AutoCubeDim() {
    }

    @Override
    public String toString() {
        String dim = "";
        // Shadows the field: attributes are scanned up to attribute.length rather than up to the
        // column count.
        int nf = attribute.length;
        dim += " (" + ((isDuplicateDim()) ? "Duplicate " : "") + dimName
                + ((parentColumnId == 0) ? "" : " Parent-Child") + ") Using Query: " + query + "  \n With join :" + dimJoin
                + " {\n";
        for (int h = 1; h < dimGenColumns.size(); h++) {
            // When hierFormat is set, each hierarchy is wrapped in its own braces.
            if (hierFormat) {
                dim += ((h == 1) ? "  {\n" : "  }{\n");
            }
            for (int j = 0; j < dimGenColumns.get(h).size()
                    && (dimGenColumns.get(h).get(j)).intValue() != 0; j++) {
                // Generation numbers count down along the list: in a three-column hierarchy, j
                // values 0, 1 and 2 give generations 2, 1 and 0.
                int gen = dimGenColumns.get(h).size() - j - 1;
                dim += ((hierFormat) ? " " : "") + "  generation" + gen + "("
                        + genNames.get((dimGenColumns.get(h).get(j)).intValue()) + ")" + " Column "
                        + PF(((dimGenColumns.get(h).get(j)).intValue()));
                // Attaches every attribute whose chain, as resolved by
                // AutoCubeBuild.getfirstColumnInChain, starts at this column. A non-zero wasAlias
                // entry labels the attribute with that alias value.
                for (int n = 1; n < nf; n++) {
                    if (AutoCubeBuild.getfirstColumnInChain(attribute, n) == (dimGenColumns
                            .get(h).get(j)).intValue()) {
                        dim += ((wasAlias != null && wasAlias[n] != 0) ? " Att(WasAlias("
                                + wasAlias[n] + ")) " : " attribute ")
                                + PF(n);
                    }
                }
                dim += "\n";
            }
            if (hierFormat && h == dimGenColumns.size() - 1) {
                dim += "  }\n";
            }
        }
        return dim;
    }

    public String toString(ArrayList<String> joinList) {
        return toString(joinList, "");
    }

    /**
     * Re-entry guard for the joinList rendering; it stays set on this object for the duration of
     * one call.
     */
    private boolean inCallStack = false;

    public String toString(ArrayList<String> joinList, String tab) {
        if (joinList == null) {
            return toString();
        }
        String dim = "";
        // A dimension that is already being rendered further up the call chain returns null,
        // instead of recursing forever through a cycle of joined dimensions.
        if (inCallStack) {
            return null;
        }
        inCallStack = true;
        int nf = attribute.length;
        dim += tab + " (" + ((isDuplicateDim()) ? "Duplicate " : "") + dimName
                + ((parentColumnId == 0) ? "" : " Parent-Child") + ") Using Query: "
                + cleanSeedFromQuery(query) + "  \n" + tab + " With join :" + dimJoin + " {\n";
        for (int h = 1; h < dimGenColumns.size(); h++) {
            if (hierFormat) {
                dim += tab + ((h == 1) ? "  {\n" : "  }{\n");
            }
            for (int j = 0; j < dimGenColumns.get(h).size()
                    && (dimGenColumns.get(h).get(j)).intValue() != 0; j++) {
                int gen = dimGenColumns.get(h).size() - j - 1;
                int colId = (dimGenColumns.get(h).get(j)).intValue();
                // A column joined to another dimension is replaced by that dimension's full text,
                // indented two more spaces.
                AutoCubeDim autoCubeDim = findExternalDim(colId, joinList);
                if (autoCubeDim == null) {
                    dim += tab + ((hierFormat) ? " " : "") + "  generation" + gen + "("
                            + genNames.get((dimGenColumns.get(h).get(j)).intValue()) + ")" + " Column "
                            + PF(((dimGenColumns.get(h).get(j)).intValue()));
                    for (int n = 1; n < nf; n++) {
                        if (AutoCubeBuild.getfirstColumnInChain(attribute, n) == (dimGenColumns
                                .get(h).get(j)).intValue()) {
                            dim += ((wasAlias != null && wasAlias[n] != 0) ? " Att(WasAlias("
                                    + wasAlias[n] + ")) " : " attribute ")
                                    + PF(n);
                        }
                    }
                } else {
                    dim += autoCubeDim.toString(joinList, tab + "  ");
                }
                dim += "\n";
            }
            if (hierFormat && h == dimGenColumns.size() - 1) {
                dim += tab + "  }\n";
            }
        }
        // Cleared so that later renderings of this dimension are allowed again.
        inCallStack = false;
        return dim;
    }

    /**
     * Cuts everything from the first " SEED(" onward, so the printed query omits that clause and
     * whatever follows it.
     */
    private String cleanSeedFromQuery(String sqlText) {
        int loc = sqlText.indexOf(" SEED(");
        if (loc > 0) {
            return sqlText.substring(0, loc);
        }
        return sqlText;
    }

    /**
     * Takes the first join in joinList that contains this table's quoted column followed by "="
     * and that lists the quoted column among its first-side columns. It then returns the dimension
     * in autoCubeDimList whose join targets that join's second table. The result is null when
     * there is no such join, no list, or no matching dimension.
     */
    public AutoCubeDim findExternalDim(int colId, ArrayList<String> joinList) {
        if (joinList == null) {
            return null;
        }
        String bColName = SQLOperations.addDoubleQuoteForOracle(headerText.get(colId));
        String tableColumn = SQLOperations.addDoubleQuoteForOracle(tableName) + "." + bColName;
        String dimTableName = null;
        for (String join : joinList) {
            if (join.contains(tableColumn + "=")) {
                String column1[] = JoinString.getColumn1s(join);
                for (int i = 0; i < column1.length; i++) {
                    if (column1[i].equals(bColName)) {
                        dimTableName = JoinString.getTable2(join);
                        break;
                    }
                }
            }
            if (dimTableName != null) {
                break;
            }
        }
        if (dimTableName == null || autoCubeDimList == null) {
            return null;
        }
        Iterator<AutoCubeDim> iterator = autoCubeDimList.iterator();
        while (iterator.hasNext()) {
            AutoCubeDim dim = iterator.next();
            String dimTableName1 = dim.getTableName();
            if (dimTableName.equals(dimTableName1)) {
                // Hands the list on so the found dimension can resolve its own joined columns when
                // it is rendered in turn.
                dim.autoCubeDimList = autoCubeDimList;
                return dim;
            }
        }
        return null;
    }

    /**
     * Formats a column label as a type letter plus the id, then the distinct count in brackets
     * when known, then the column name. For example, INTEGER column 4 with 12 distinct values
     * named QTY gives "n4[12](QTY)"; a missing type gives "?".
     */
    private String PF(int colId) {
        String tmp = new String();
        if (columnTypes != null && columnTypes[colId] != null) {
            switch (columnTypes[colId]) {
                case TEXT:
                    tmp = "t" + colId;
                    break;
                case INTEGER:
                    tmp = "n" + colId;
                    break;
                case FLOAT:
                    tmp = "f" + colId;
                    break;
                case DATE:
                    tmp = "D" + colId;
                    break;
                case BOOLEAN:
                    tmp = "B" + colId;
                    break;
                case EMPTY:
                    tmp = "E" + colId;
                    break;
                case UNKNOWN:
                    tmp = "U" + colId;
                    break;
                default: {
                    tmp = "?" + colId;
                }
            }
        } else {
            tmp = "?" + colId;
        }
        if (uniqCount != null) {
            tmp += "[" + uniqCount[colId] + "]";
        }

        return tmp + "(" + colNames.get(colId) + ")";
    }

    private boolean hierFormat = false;

    /** only use this method to fix names after generating universe 1st time **/
    public void fixDuplicateNames(AutoCubeUniqNameManager nameManager) {
        // Renames in place the name lists shared with AutoCubeData, using FK column number 0 as
        // the table id.
        updateNameArrayList(genNames, nf, FKColumnNumber[0], nameManager);
        updateNameArrayList(attNames, nf, FKColumnNumber[0], nameManager);
    }

    /**
     * Passes each non-empty name with an id from 1 through count to the name manager and stores
     * any different name it returns. Id 0 and ids past the end of the list are skipped.
     */
    private void updateNameArrayList(ArrayList<String> names, int count, int tableId,
                                     AutoCubeUniqNameManager nameManager) {
        for (int id = 1; id <= count && id < names.size(); id++) {
            String name = names.get(id);
            if (name != null && !name.isEmpty()) {
                String newName = nameManager.add(name, tableId, id);
                if (!newName.equals(name)) {
                    names.set(id, newName);
                }
            }
        }
    }

    public String getQuery() {
        return essbaseQuery;
    }

    public String getEssbaseConnection() {
        return essbaseConnection;
    }

    public ArrayList<String> getGenNames() {
        return genNames;
    }

    public ArrayList<String> getColNames() {
        return colNames;
    }

    public ArrayList<ArrayList<Integer>> getDimGenColumns() {
        return dimGenColumns;
    }

    public int[] getAttribute() {
        return attribute;
    }

    public String getDimJoin() {
        return dimJoin;
    }

    public String getDimName() {
        return dimName;
    }

    public ArrayList<String> getAttDimensionNames() {
        return attNames;
    }

    public int[] getFKColumnNumber() {
        return FKColumnNumber;
    }

    public ColumnType[] getColumnTypes() {
        return columnTypes;
    }

    public void setColumnTypes(ColumnType[] columnTypes) {
        this.columnTypes = columnTypes;
    }

    public int[] getUniqCount() {
        return uniqCount;
    }

    public void setUniqCount(int[] uniqCount) {
        this.uniqCount = uniqCount;
    }

    public boolean isCompositeJoin() {
        return JoinString.isCompositeJoin(dimJoin);
    }

    /**
     * Reads the second table of dimJoin, not the tableName field set by the constructor or
     * setTableName. Returns null when there is no join or the join has no "=".
     */
    public String getTableName() {
        String tableName = null; // table name
        if (dimJoin != null && dimJoin.contains("=")) {
            tableName = JoinString.getTable2(dimJoin);
        }
        return tableName;

    }

    /**
     * Returns null when there is no date dimension.
     */
    public String getStringOAVTypeOfDateDimColumn(int cId) {
        String type = null;
        if (autoCubeDateDim != null) {
            type = autoCubeDateDim.getStringOAVTypeOfDateDimColumn(cId);
        }
        return type;
    }

    /**
     * True only for a composite join whose first left-side column has the same content as
     * fkColName.
     */
    public boolean isCompositeFirstColumnJoin(String fkColName) {

        if (isCompositeJoin()) {
            return fkColName.contentEquals(JoinString.getColumn1(dimJoin, 0));
        } else {
            return false;
        }
    }

}
