/*
 * Finds join conditions between a fact table and candidate dimension tables. Candidate primary-key
 * columns come from distinct-count statistics or from pLSQLResults, and foreign-key columns come
 * from the finished ParallelFactAnalysis threads. FK→PK pairs are then scored using Bloom-filter
 * bit masks, name distance and column types, merged with declared table constraints, and pruned of
 * conflicts. All intermediate state lives in the shared SchemaBrowseData `data`: the pk/fk arrays
 * and their counts, row and distinct counts, cached column names and the constraint list.
 * multiTableTest is the main entry and waits on the fact-analysis threads, so those must already
 * be started; joins are strings shaped "T1.C1=T2.C2".
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.MostCommonSubStr;
import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.upload.ParallelFactAnalysis;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.BloomFilter2;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JDBCScans;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;
import oracle.schema.analysis.util.WordDistance;

/**
 * Holds no analysis state of its own apart from `fa` and the two incremental FK cursors;
 * everything else is read from and written to `data`.
 */
public class SchemaBrowse {

	private static final int INIT_SIZE = 1;
	/**
	 * Created with an initial size of 1; the pk array doubles whenever it is full and the fk array
	 * is grown through data.increaseFKArrays, so no fixed capacity is assumed.
	 */
	public SchemaBrowseData data = new SchemaBrowseData(null, null, null, null, "", INIT_SIZE);

	/**
	 * One analysis per fact table; fa[0] is treated as the primary fact in
	 * estimateMaxDimSizeForAV, the empty-join fallback and findCompositeKeys, so it must be
	 * non-null there.
	 */
	private ParallelFactAnalysis[] fa;

	public SchemaBrowse(ParallelFactAnalysis f, Connection conn2, String projectName, String user) {
		this(new ParallelFactAnalysis[] {f}, conn2, projectName,
				 user);
	}

	public SchemaBrowse(ParallelFactAnalysis[] fa_, Connection conn2, String projectName, String user) {
		fa = fa_;
		// The database flag is set when the first analysis reports that database or when any
		// connection is supplied; fa[0] is checked for null before use.
		if (fa != null && fa[0] != null && (fa[0].isOracleDB() || conn2 != null))
			data.setOracleDB();

		data.conn = conn2;
		data.setProjectName(projectName);
		data.schemaStringName = user;

	}

	public long getMaxDimsRowCount() {
		return data.maxDimsRowCount;
	}

	/**
	 * Runs the whole join search and stores the result in data.joins. Returns null only when a
	 * connection closed by the pLSQLResults call cannot be reopened. A SQLException propagates to
	 * the caller; any other exception is logged and the joins reached so far are still returned.
	 */
	public String[] multiTableTest(String[] factTable, String[] dimTable, Schema dimAndColumnFilterSchema, boolean useNewFilter, PLSQLAVPackage pLSQLResults)
			throws SQLException {
		// Only factTable[0] is used by the pLSQLResults path and by constraint filtering; later
		// entries are only recorded.
		data.factTableName = new ArrayList(Arrays.asList(factTable));
		data.dimTable = dimTable;
		data.dimAndColumnFilterSchema = dimAndColumnFilterSchema;
		data.useNewFilter = useNewFilter;

		String[] res = null;
		//global init before active phase
		CubeToDot.displayInfoStatistics(data);
		try {
			data.initConnection();

			ArrayList<String[]> relTbl = null;

			// The flag combination selects the paths: usePLSQL4FKPK alone runs only this block,
			// neither flag runs only the Bloom-filter block at 137, and the DEBUG flag runs both,
			// with the Bloom-filter result overwriting res at 161.
			if (GlobalEnv.usePLSQL4FKPK || GlobalEnv.usePLSQL4FKPKDEBUG) {

				// The exclusive connection is handed back at 134 once the block completes.
				Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
				Connection conn = p.getKey();
				Statement stmt = p.getValue();
				DatabaseMetaData dbMetaData = conn.getMetaData();

				try {
					CollectPotentialPKInAllTables.generateFactTableNameList(data);
					dimTable = CollectPotentialPKInAllTables.generateTableList(data, dimTable, dbMetaData);

					//TODO: replace cycle -> ONLY collect columns for fact and dim tables
					//only necessary completely for dim tables
					for (String name : dimTable) {
						// Called only for its side effect of filling the data.columnNames cache
						// that fillClassValues reads at 152.
						data.getTableColumnNames(name); //stores in data.columnNames map too
					}

					//simulate fillTableCardinalities for fact only
					String[] columnName = data.getTableColumnNames(factTable[0]);
					// Only the fact table's distinct counts are stored here; dimension counts are
					// filled later by getBestCandidateForPK.
					long[] cnts = SQLOperations.getTableColumnDistinctCounts(conn, data.schemaStringName, factTable[0], columnName, -1L);
					data.columnDistinctCounts.put(factTable[0], cnts);

				
					try {
						// On failure, the package is switched off globally before rethrowing. A
						// SQLException then leaves multiTableTest; any other exception is logged
						// at 119, and relTbl stays null.
						relTbl = pLSQLResults.calculateJoins(conn, data.schemaStringName, factTable[0], dimTable, data.getProjectName());
					} catch (Exception expJoin) {
						AnalysisLogger.log("pLSQLResults.calculateJoins "+expJoin.getMessage());
						GlobalEnv.avoidPLSQLPackage();
						throw expJoin;
					}

					// A single reopen is tried; the second isClosed check aborts the whole test if
					// that attempt also yields a closed connection.
					if (conn.isClosed()) { //PEND - very rare case when conn is closed nevertheless
						AnalysisLogger.log("plsql code closed connection - trying to reopen it");
						p = data.getExclusiveRollingConnection();
						conn = p.getKey();
						stmt = p.getValue();
					}
					if (conn.isClosed()) {
						AnalysisLogger.log("attempt to reopen failed - aborting");
						return null;
					}

					// Reached only after calculateJoins returned. This step adds both statistical
					// PK candidates and every PK side named in relTbl to data.pk, so that
					// fillMasksInFK can later find their ids.
					fillPKListFromStatisticsAndPLSQL(dimTable, stmt, relTbl);

				} catch (SQLException e) {
					throw (e);
				} catch (Exception e) {
					AnalysisLogger.log("PLSQLPackage "+e.getMessage());
					e.printStackTrace();
				}

				// Each relationship row is written as its fields separated by single spaces, for
				// logging only.
				if (relTbl != null)
					for (String[] row : relTbl) { //for the record - output resulted relationships to log
						StringBuilder sbRows = new StringBuilder();
						for (int i = 0; i < row.length; i++) {
							sbRows.append(row[i]);
							sbRows.append(" ");
						}
						AnalysisLogger.log(sbRows.toString());
					}
				else
					AnalysisLogger.log("No relationshp found by PLSQL package");
				data.returnExclusiveConnection(p);
			}

			if (!GlobalEnv.usePLSQL4FKPK || GlobalEnv.usePLSQL4FKPKDEBUG) {
				// The constructor is used for its effect on `data`, collecting PK candidates for
				// dimTable. The loaded Bloom filter stored in data.bf bounds the bit scan in
				// getBestFKPKMatchDefault.
				new CollectPotentialPKInAllTables(data, dimTable);
				LoadAllPKColumnsToBloomFilter lpk = new LoadAllPKColumnsToBloomFilter(data);
				data.bf = lpk.loadAllPKColumnsToBloomFilter();
			}

			CubeToDot.displayInfoStatistics(data);

			//TBF - if fa was not calculated
			if (fa != null)
				multiTestFinishFactsExecution();

			CubeToDot.displayInfoStatistics(data);

			if (GlobalEnv.usePLSQL4FKPK || GlobalEnv.usePLSQL4FKPKDEBUG) {
				// fillClassValues turns relTbl into join strings; fillMasksInFK then records each
				// join as a set bit in the FK's mask so printJoinSelections can show it.
				res = pLSQLResults.fillClassValues(factTable[0], relTbl, data.columnNames, data.columnDistinctCounts);
				fillMasksInFK(res);
			}

			//to continue even if PLPSQL is enabled (PEND)
			if (!GlobalEnv.usePLSQL4FKPK || GlobalEnv.usePLSQL4FKPKDEBUG) { //TODO
				//after previous block data.FK is filled
				//checkAllFKColumnWithBloomFilter is going to call preliminary checkAllFKColumnWithBloomFilter(ArrayList<String> dimTableList)
				//It may be invoked from SchemaBrowse (CUBE SIC MAP BUILD state) and ParallelFactAnalysis (processing).
				res = checkAllFKColumnWithBloomFilter();
			}

			//PLSQL might not recognize possible joins over un-published dimensions => 
			res = fillDimTableConstrains(res);
			res = removeConflictingJoins(res); //elements that are already present in table constraints
			printJoinSelections("After constraint", res);
		} catch (SQLException e) {
			throw (e);
		} catch (Exception e) {
			AnalysisLogger.log("Schema analysis problem: " + e.getMessage());
			e.printStackTrace();
		}

		// Stored for findCompositeKeys, which skips tables already joined here.
		data.joins = res;

		//in case that method does not recognize any joins - notify ParallelFactAnalysis to do over data
		if (res != null && res.length == 0 && fa[0].autoCubeData.dimDesignationMode == AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV) {
			System.out.println("===>>> recalculate ===>>> fa[0].autoCubeData.dimDesignationMode=" + fa[0].autoCubeData.dimDesignationMode);

			//in future improve mode to keep trying
			fa[0].autoCubeData.dimDesignationMode = AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS;

			try {
				fa[0].autoCubeData.generateCubeData(null, null, useNewFilter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * Logs the label, each join, then for every non-null FK its table.column followed by the PK
	 * selection its mask encodes.
	 */
	private void printJoinSelections(String string, String[] res) {
		AnalysisLogger.log(string);

		if (res != null)
			for (String s : res) {
				AnalysisLogger.log(s);
			}
		for (int fKId = 0; fKId < data.fk.length; fKId++) {
			if (data.fk[fKId] != null) {
				String st = data.fk[fKId].FKTableName + "." + data.fk[fKId].FKColumnName + " -->: ";
				CheckFKColumnWithBloomFilter.printFK2PKSelection(st, data.fk[fKId].FKMasks, data);

			}
		}
	}

	/**
	 * Sets, for each join "fkT.fkC=pkT.pkC", the bit numbered by the PK id in that FK's mask of
	 * 64-bit words. The word count is ceil(PKColumnCount/64); for example 130 PK columns gives
	 * (129)/64+1 = 3 words, and zero PK columns still gives 1. FKs not yet listed are appended and
	 * flagged wasNotInOriginalList.
	 */
	private void fillMasksInFK(String[] joins) {
		int wordSizeBits = 8 * Long.BYTES;
		int maxBit = data.PKColumnCount;
		int words = (maxBit - 1) / wordSizeBits + 1;

		for (String join : joins) {
			if (join != null) {
				String tableName = JoinString.getTable1(join);
				String columnName = JoinString.getColumn1(join);
				int fKId = data.findFKId(tableName, columnName);
				int pKId = -1;
				if (fKId < 0) {
					AnalysisLogger.log("FK not found: " + join + " adding to list");
					data.increaseFKArrays();

					data.fk[data.FKColumnCount] = new FK(tableName, columnName);
					data.FKColumnCount++;
					// Looked up again so fKId indexes the entry just appended at FKColumnCount-1.
					fKId = data.findFKId(tableName, columnName);
					data.fk[fKId].wasNotInOriginalList = true;
				}

				// A mask is allocated only once per FK, sized by the PK count at the time of its
				// first join.
				if (data.fk[fKId].FKMasks == null)
					data.fk[fKId].FKMasks = new long[words];

				tableName = JoinString.getTable2(join);
				columnName = JoinString.getColumn2(join);

				pKId = data.findpKId(tableName, columnName);

				// For pKId 70 the word offset is 1 and the mask is 1L<<6. When the PK is not found
				// (pKId -1), no bit is set, but the FK is still marked idByPLSQL.
				long mask = 1L << (pKId % wordSizeBits); //however pKId is present in multiple PKs
				int offset = (pKId / wordSizeBits); //we may ignore multiple by wordSizeBits;
				if (pKId >= 0)
					data.fk[fKId].FKMasks[offset] |= mask;

				data.fk[fKId].idByPLSQL = true;
				if (pKId >= 0 && pKId < data.pk.length && data.pk[pKId] != null) //PEND (this error is strange)
					data.pk[pKId].idByPLSQL = true; //e.g. page with ACC_ID is in index, not in pk, thus not in primary keys list
				AnalysisLogger.log(join + ", fKId=" + fKId + ", pKId=" + pKId);
			}
		}

	}

	/**
	 * Finds the columns of one table whose distinct count nearly equals its row count and appends
	 * them to data.pk. It returns early for empty tables, tables with at most two columns, tables
	 * in skipNames, tables judged too large against the fact, and tables at or below
	 * data.minimalCd rows. Errors while counting are logged, and the method returns when no counts
	 * were stored.
	 */
	private void getBestCandidateForPK(String table, Statement stmt, double factRowCount) throws SQLException {
		int potentialPKs = 0;
		int columnCount = 0;
		long rowCount = -1L;
		if (table == null || table.isEmpty())
			return;
		String[] columnName = null;
		long[] cnts = null;
		try {

			//data.rowCounts
			if (data.rowCounts != null && data.rowCounts.containsKey(table))
				rowCount = data.rowCounts.get(table);
			// A cached count of zero or less is re-queried; only a freshly counted empty table is
			// skipped here.
			if (rowCount <= 0) {
				rowCount = SQLOperations.getRowCount(stmt, data.schemaStringName, table);
				if (!data.rowCounts.containsKey(table))
					data.rowCounts.put(table, rowCount);
				if (rowCount == 0) // ignore empty tables
					return;
			}
			columnName = data.getTableColumnNames(table, stmt);
			columnCount = columnName.length;
			if (columnCount <= 2) //| != 1 !!!
				return;

			Connection conn = stmt.getConnection();
			cnts = SQLOperations.getTableColumnDistinctCounts(conn, data.schemaStringName, table, columnName, rowCount);
			data.columnDistinctCounts.put(table, cnts);
			// removeEmptyColumns may drop columns, so names and counts are re-read from the maps
			// to keep cnts[i] aligned with columnName[i].
			data.removeEmptyColumns(stmt, table);
			cnts = data.columnDistinctCounts.get(table);
			columnName = data.columnNames.get(table);
			columnCount = columnName.length; //might be modified	
		} catch (Exception e) {
			AnalysisLogger.logError(e.getMessage());
		}

		if (cnts == null)
			return;

		if (data.skipNames.contains(table)) //these are the tables with too many rows to count for distinct values
			return;

		// A table is excluded when it exceeds dimAlwaysAllowedRows and also exceeds ratio × fact
		// rows. For example, with ratio 0.5 and a 1,000,000-row fact, a 600,000-row table above
		// the allowance goes to excludedDimTableList.
		if (data.dimAlwaysAllowedRows > 0 && rowCount > data.dimAlwaysAllowedRows && data.getFactDimRatio() > 0
				&& rowCount > data.getFactDimRatio() * factRowCount) //we still do not trust statistics and may perform DIST calculation on large table
		{
			data.excludedDimTableList.add(table);
			AnalysisLogger.log("getTableColumnsDistinctCount: Query CD from table " + table + " too large (" + rowCount + ")");
			return;
		}
		//counters excluding rowCounts
		rowCount = cnts[cnts.length - 1];

		if (!data.rowCounts.containsKey(table))
			data.rowCounts.put(table, rowCount);
		else {
			long r = data.rowCounts.get(table);
			if (r < rowCount)
				data.rowCounts.put(table, rowCount);
		}

		long distinctRowCount = 0; // will be a measure for unique rows; if
		// negative, then not applicable
		String[] resultColumnName = new String[columnCount + 1];
		{
			// A column qualifies when distinct/rows reaches data.getAccuracy(); for instance 995
			// of 1000 rows gives 0.995. Index 0 is not examined. With no qualifying column and a
			// largest non-unique count above 1, a second pass runs with rowCount unchanged, and
			// the else branch then returns. With a largest count of 1 or less, the loop ends with
			// no candidates.
			do {
				if (rowCount <= data.minimalCd)
					return;

				long mx = 0;
				for (int i = 1; i < columnCount; i++) {
					long cnt = cnts[i];
					if (cnt / (rowCount * 1.) >= data.getAccuracy()) {

						resultColumnName[potentialPKs++] = columnName[i];

					} else {
						if (mx < cnt)
							mx = cnt;
					}
				}
				if (potentialPKs <= 0 && distinctRowCount == 0) {
					if (mx > 1) { // no duplicates or at least one column, one pk

						long beg = System.nanoTime();
						distinctRowCount = rowCount; //TODO Remove duplicate elimination.

						if (distinctRowCount == mx) { //PEND
							//RFE - restore initial row numbers, though remember that tests look for data in scan statistics to decide CD details  
							//so array must contain correct row number
							cnts[0] = rowCount; //align data.columnDistinctCounts with rowCount and columns count
							rowCount = distinctRowCount; 														
							cnts[cnts.length - 1] = rowCount;
							AnalysisLogger.log("Table " + table + " has " + (cnts[0] - rowCount) + " duplicate rows: ignoring duplicates");
						}
					}
				} else if (potentialPKs <= 0) {
					return; // No unique column; perhaps table has duplicates?
				}
			} while (distinctRowCount > 0 && potentialPKs <= 0); // to be repeated if duplicate rows were introduced
			// as a possible key set
		}

		//data is scanned and potentialPKs contains candidates
		long maxDistinctMemberCount = 0;
		// Only column entries are scanned, skipping index 0 and the trailing row count; the
		// largest distinct count raises data.maxDimsRowCount, which getMaxDimsRowCount reports.
		for (int i = 1; i < cnts.length - 1; i++)
			//start only for columns
			if (maxDistinctMemberCount < cnts[i])
				maxDistinctMemberCount = cnts[i];

		synchronized (data.maxDimsRowCount) {
			if (data.maxDimsRowCount < maxDistinctMemberCount)
				data.maxDimsRowCount = maxDistinctMemberCount;
		}
		//TODO: should data.maxDistinctMemberCount be duplicated per dimension (for large dimensions)

		String[] pkColNameList = Arrays.copyOfRange(resultColumnName, 0, potentialPKs);
		AnalysisLogger.log("getTableColumnsDistinctCount: Query CD from table " + table + " (" + pkColNameList.length + " PKs) --> " + Arrays.toString(cnts));

		// Empty names are skipped; the pk array doubles when full, and each new PK is marked
		// idByPLSQL.
		for (int i = 0; i < pkColNameList.length; i++) {
			if (pkColNameList[i] == null || pkColNameList[i].isEmpty())
				continue;
			if (data.pk.length <= data.PKColumnCount) {
				data.pk = Arrays.copyOfRange(data.pk, 0, data.pk.length * 2);
			}
			data.pk[data.PKColumnCount] = new PK(table, pkColNameList[i], null, data); //TODO check if getCD can be removed here.			
			data.pk[data.PKColumnCount++].idByPLSQL = true; //PEND check - if column is PK then idByPLSQL
		}
	}

	/**
	 * Requires data.rowCounts to hold the first fact table, since its count is unboxed; relTbl
	 * must be non-null. A SQLException on one table is logged and the loop moves to the next
	 * table.
	 */
	private void fillPKListFromStatisticsAndPLSQL(String tbls[], Statement stmt, ArrayList<String[]> relTbl) {
		long factRowCount = data.rowCounts.get(data.factTableName.get(0));

		for (int tId = 0; tId < tbls.length; tId++) {
			String name = tbls[tId];
			try {
				getBestCandidateForPK(name, stmt, factRowCount);
			} catch (SQLException e) { //so far seems innocent - single table was lost
				AnalysisLogger.logError(e.getMessage());
			}
		}

		// Each relTbl row carries the PK table in row[1] and its column in row[2]; any pair not
		// already in data.pk is appended so later id lookups succeed.
		for (String[] row : relTbl) {

			int pKId = data.findpKId(row[1], row[2]);
			if (pKId < 0) {
				if (data.pk.length <= data.PKColumnCount) {
					data.pk = Arrays.copyOfRange(data.pk, 0, data.pk.length * 2);
				}
				data.pk[data.PKColumnCount++] = new PK(row[1], row[2], null, data);
			}
		}

	}

	/**
	 * Used when there are no dimension tables: only fact analysis is finished. The result is
	 * always null, and errors are logged, not thrown.
	 */
	public String[] noTableTest(String[] factTable) {

		data.factTableName = new ArrayList(Arrays.asList(factTable));
		//global init before active phase
		CubeToDot.displayInfoStatistics(data);

		try {
			data.initConnection();

			//TBF - if fa was not calculated
			if (fa != null)
				multiTestFinishFactsExecution();
		} catch (Exception e) {
			AnalysisLogger.log("Denorm schema analysis problem: " + e.getMessage());
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Waits for execution of all processes - prerequisite for next steps
	 *
	 * @throws InterruptedException
	 * @throws Exception
	 */
	private void multiTestFinishFactsExecution() throws InterruptedException, Exception {
		// Blocks until every fact thread has ended; the FK appends below read autoCubeBuild
		// results that exist only after that.
		for (ParallelFactAnalysis f : fa)
			if (f != null && f.thread != null)
				f.thread.join();
		AnalysisLogger.log("fact analysis threads joinned");
		// Every analysis with cube data overwrites the field, so the last one in `fa` wins.
		for (ParallelFactAnalysis f : fa) {
			if (f != null && f.autoCubeData != null)
				data.factColumnsValues = f.autoCubeData.columnsValues;
		}

		data.factAnalyzed.getAndIncrement(); // one more fact table analyzed

		// The field must hold a start timestamp beforehand; the subtraction turns it into elapsed
		// nanoseconds.
		data.timings.timeForFactAnalysis = System.nanoTime() - data.timings.timeForFactAnalysis;

		// Scan errors from all analyses are gathered into one message and thrown together, before
		// any FK is appended.
		String err = "";
		for (ParallelFactAnalysis f : fa)
			if (f.err != null && f.err.length() != 0)
				err += "Problem with " + f.getFactTable() + " table scan: " + f.err + "\n";
		if (err.length() > 0)
			throw (new Exception(err));

		AutoCubeBuild autoCubeBuild = fa[0].autoCubeBuild;

		if (autoCubeBuild != null)
			AnalysisLogger.log(autoCubeBuild.printCube(false));
		// Each fact with a non-empty dimension list contributes FK columns, filtered by
		// getFKNames/getFKColId against the maximum dimension size estimated for that fact.
		for (ParallelFactAnalysis f : fa) {
			if (f.emptyDimList == true || f == null) //Image or empty dim
				continue;
			long estMaxSize = estimateMaxDimSizeForAV(f);
			AutoCubeBuild ab = f.autoCubeBuild;
			if (ab != null)
				copyAndShrinkFKArrays(f.getFactTable(), ab.getFKNames(true, estMaxSize), ab.getFKColId(true, estMaxSize));
		}
	}

	/**
	 * constraint joins
	 *
	 * @param joins
	 * @return all joins from list
	 */
	private String[] fillDimTableConstrains(String[] joins) {

		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();

		ArrayList<String> tableList = new ArrayList();
		if (data.dimTable != null) //means NewFilter and PL/SQL are used
		{
			for (String tbl : data.dimTable)
				if (!tableList.contains(tbl))
					tableList.add(tbl);

		} else {
			for (String join : joins) {
				if (join != null) {
					String tbl = JoinString.getTable2(join);
					if (!tableList.contains(tbl))
						tableList.add(tbl);
				}
			}

			if (data.constrainsList != null) { //clumsy -  looks as an invocation for old setup
				for (String constr : data.constrainsList) {
					if (constr == null)
						continue;

					String tbl = JoinString.getTable2(constr);
					if (!tableList.contains(tbl)) {
						tableList.add(tbl);
						AnalysisLogger.log("Constraint(" + constr + ") table " + tbl + " was not identified by the analysis, adding it to the list");
					}
				}
			}
		}
		try {
			// Returned constraint strings are appended to data.constrainsList, then regrouped so
			// one string covers each table pair.
			ArrayList<String> constraints = JDBCScans.getTableConstraints(data.schemaStringName, p.getKey(), tableList);
			data.constrainsList.addAll(constraints);
			data.constrainsList = mergeComposite(data.constrainsList);

		} catch (SQLException e) {//fail to collect
			AnalysisLogger.logError(e.getMessage());
		}

		joins = mergeConstraintsWithJoins(tableList, joins);

		data.returnExclusiveConnection(p);

		return joins;

	}

	/**
	 * run through constrains, concatenate essentially identical constrains with different columns
	 *
	 * @param constraints
	 * @return
	 */
	private ArrayList<String> mergeComposite(ArrayList<String> constraints) {

		HashMap<String, String> mapConstr = new HashMap(); //string tbl1..tbl2 -> join string
		for (String constraint : constraints) {
			String table1 = JoinString.getTable1(constraint);
			String table2 = JoinString.getTable2(constraint);
			String key = table1 + ".." + table2;
			String curr = mapConstr.get(key);
			if (curr == null || curr.isEmpty()) {
				mapConstr.put(key, constraint);
			} else {
				mapConstr.put(key, curr + " and " + constraint);
			}
		}

		constraints.clear();
		constraints.addAll(mapConstr.values());
		return constraints;

	}

	/**
	 * Adds all remaining joins to plsql that are not in constrains list; If some constrain join is in fk table - drop duplicates
	 *
	 * @param tableList
	 * @param joins
	 * @return
	 */
	private String[] mergeConstraintsWithJoins(ArrayList<String> tableList, String[] joins) {

		HashMap<String, String> mergeHash = new HashMap(); //maps fact table and column pair -> join string
		HashMap<String, Boolean> hasConstrain = new HashMap();

		//compare and add constrains
		for (String cnstr : data.constrainsList) {

			if (cnstr == null)
				continue;
			JoinString.getTableColumn2(cnstr);
			String factAndColumn = JoinString.getTableColumn1(cnstr);

			String dimTableName = JoinString.getTable2(cnstr);
			String dimColumnName = JoinString.getColumn2(cnstr);
			int pKId = data.findpKId(dimTableName, dimColumnName);
			if (pKId >= 0 && data.pk[pKId] != null)
				data.pk[pKId].idByConstraint = true;

			String factTableName = JoinString.getTable1(cnstr);
			String factColumnName = JoinString.getColumn1(cnstr);
			int fKId = data.findFKId(factTableName, factColumnName);
			if (fKId >= 0 && data.fk[fKId] != null)
				data.fk[fKId].idByConstraint = true;

			if (!tableList.contains(dimTableName) || data.excludedDimTableList.contains(dimTableName) || !factTableName.equals(data.factTableName.get(0))) {
				continue;
			}

			if (!mergeHash.containsKey(factAndColumn)) {
				mergeHash.put(factAndColumn, cnstr);
				hasConstrain.put(factAndColumn, true);
			}

		}

		//compare and add only missing items in everything else
		for (String join : joins) {
			if (join != null) {
				String factAndColumn = JoinString.getTableColumn1(join);
				String curr = mergeHash.get(factAndColumn);
				// The && binds tighter than ||, so a constraint-backed entry is never replaced
				// while an empty slot always accepts the join.
				if (curr == null || !hasConstrain.containsKey(factAndColumn) && isBetterMatch(join, curr)) {
					mergeHash.put(factAndColumn, join);
				}

			}
		}

		//postprocessing : keep only composite join - blame it to be better than a set of many subjoins from same space
		//solve - multiple composite joins - keep what so far?
		ArrayList<String> keysToDelete = new ArrayList();
		// A simple join is dropped when either of its sides appears next to "=" inside a composite
		// join. For example, composite "F.A=D.X and F.B=D.Y" removes "F.A=E.Z" because it contains
		// "F.A=". Composite joins themselves are never removed here.
		for (String join : mergeHash.values()) {
			if (JoinString.isCompositeJoin(join)) {
				for (String key : mergeHash.keySet()) {
					String join2 = mergeHash.get(key);
					if (!JoinString.isCompositeJoin(join2)) {
						String c1 = JoinString.getTableColumn1(join2);
						String c2 = JoinString.getTableColumn2(join2);
						if (join.contains("=" + c1) || join.contains("=" + c2) || join.contains(c1 + "=") || join.contains(c2 + "=")) {
							keysToDelete.add(key);
						}
					}
				}
			}
		}

		for (String key : keysToDelete) {
			mergeHash.remove(key);
		}

		String[] res = new String[mergeHash.size()];
		int i = 0;
		for (String join : mergeHash.values())
			res[i++] = join;

		return res;

	}

	/**
	 * when both joins are present - keep one that looks more smart
	 *
	 * @param join
	 * @return
	 */
	private boolean isBetterMatch(String join, String curr) {
		String factTableName = JoinString.getTable1(curr);
		String factColumnName = JoinString.getColumn1(curr);
		String currTableName = JoinString.getTable2(curr);
		String currColumnName = JoinString.getColumn2(curr);

		String joinTableName = JoinString.getTable2(join);
		String joinColumnName = JoinString.getColumn2(join);

		double currDist = WordDistance.getbestOfTwoDist(factColumnName, currColumnName, factTableName, currTableName);
		double joinDist = WordDistance.getbestOfTwoDist(factColumnName, joinColumnName, factTableName, joinTableName);

		return currDist > joinDist;
	}

	/**
	 * Appends one FK per non-empty name, taking its type and nullability from the fact column at
	 * the matching index in fkColIdList, so both arrays must have the same length. Locking on
	 * data.syncFK serialises the append and FKColumnCount increment across callers.
	 */
	public void copyAndShrinkFKArrays(String tableName, String[] fkNameList, int[] fkColIdList) {
		synchronized (data.syncFK) {
			for (int i = 0; i < fkNameList.length; i++) {
				String[] fkTypeList = data.getTableColumnTypes(tableName);
				boolean[] fkNullAbleList = data.getTableColumnNullAbles(tableName);
				int cId = fkColIdList[i];
				if (fkNameList[i] == null || fkNameList[i].isEmpty())
					continue;
				data.increaseFKArrays(1);
				data.fk[data.FKColumnCount++] = new FK(tableName, fkNameList[i], fkColIdList[i], fkTypeList[cId], fkNullAbleList[cId]);
			}
		}
	}

	/**
	 * The base size is always fa[0]'s row count. It is scaled by the fact/dimension ratio only
	 * when f's own row count exceeds dimAlwaysAllowedRows; for example 2,000,000 rows with ratio
	 * 0.1 gives 200,000.
	 */
	public long estimateMaxDimSizeForAV(ParallelFactAnalysis f) {
		long maxDimRowCount = fa[0].factTableRowCount;

		if (data.getFactDimRatio() > 0 && f.factTableRowCount > data.dimAlwaysAllowedRows) //handling of large tables
			maxDimRowCount = (long) (maxDimRowCount * (data.getFactDimRatio())); //TODO: USE ONE common value of RowCount

		return maxDimRowCount;
	}

	public long estimateMaxDimSizeForAV() {

		return estimateMaxDimSizeForAV(fa[0]);

	}

	/**
	 * The view name is double-quoted, so its case is kept as given; sql is inserted verbatim after
	 * "as".
	 */
	public void generateViewFromSelect(String view, String sql) throws SQLException {
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		Statement stmt = p.getValue();
		String query = "create or replace view \"" + view + "\" as " + sql;
		stmt.executeUpdate(query);
		data.returnExclusiveConnection(p);
	}

	/**
	 *
	 * @param matched
	 *            array of equality statements
	 * @param factTable
	 * @return
	 */
	public String generateDeNormSQL(String[] matched, String factTable) {
		String coma = " ";

		String cols[] = null;
		String sql = "select ";
		for (String eq : matched) {
			if (eq == null || eq.isEmpty())
				continue;

			int start = eq.indexOf("=") + 1;
			String table = eq.substring(start, eq.lastIndexOf("."));
			cols = data.getTableColumnNames(table);
			for (String f : cols) {
				if (f == null || f.isEmpty())
					continue;
				String field = table + "." + f;
				sql += coma + field + " as \"" + legalAliasName(table, f) + "\"";
				coma = ", ";
			}
		}

		cols = data.getTableColumnNames(factTable);
		for (String f : cols) {
			if (f == null || f.isEmpty())
				continue;
			String field = factTable + "." + f;
			if (isContained(field, matched))
				continue;

			sql += coma + factTable + "." + f + " as \"" + legalAliasName(factTable, f) + "\"";
			coma = ", ";
		}

		sql += " from " + factTable + " ";
		for (String eq : matched) {
			if (eq == null || eq.isEmpty())
				continue;

			// Dimension tables join the FROM list as a comma list; the join conditions go into the
			// WHERE clause, joined with AND.
			sql += " ," + eq.substring(eq.indexOf("=") + 1, eq.lastIndexOf("."));
		}
		sql += " WHERE ";
		int start = 0;
		for (String eq : matched) {
			if (eq == null || eq.isEmpty())
				continue;
			sql += (((start++) == 0) ? "" : " AND ") + eq;
		}
		return sql;
	}

	private static String checkAndStripOne(String table, String perPostFix) {
		String newTable = table;
		if (table.toLowerCase().startsWith(perPostFix.toLowerCase()))
			newTable = table.substring(perPostFix.length() + 1);
		if (table.toLowerCase().endsWith(perPostFix.toLowerCase()))
			newTable = table.substring(0, table.length() - perPostFix.length());
		return newTable;
	}

	/**
	 * Case-insensitive prefix removal; for example "FK_CUST" with "fk_" becomes "CUST". An empty
	 * prefix leaves the name unchanged.
	 */
	private static String checkAndStripPreFix(String name, String perFix) {
		String newName = name;
		if (name.toLowerCase().startsWith(perFix.toLowerCase()))
			newName = name.substring(perFix.length());
		return newName;
	}

	/**
	 * Case-insensitive suffix removal; for example "CUST_ID" with "_id" becomes "CUST".
	 */
	private static String checkAndStripPostFix(String name, String postFix) {
		String newName = name;
		if (name.toLowerCase().endsWith(postFix.toLowerCase()))
			newName = name.substring(0, name.length() - postFix.length());
		return newName;
	}

	/**
	 * A matching suffix is cut at the last underscore of the original name, so "PRODUCT_DIM"
	 * becomes "PRODUCT". Without a match the lowercased name is returned, so "SALES" becomes
	 * "sales".
	 */
	private static String stripDimPrePostFix(String table) {
		String newTable = table.toLowerCase();
		if (newTable.endsWith("_tbl") || newTable.endsWith("_dim") || newTable.endsWith("_tab") || newTable.endsWith("_table") || newTable.endsWith("_dimension")
				|| newTable.endsWith("_d"))
			newTable = table.substring(0, table.lastIndexOf("_"));
		return newTable;

	}

	/**
	 *
	 * @param table
	 *            - name
	 * @param field
	 *            - subfield
	 * @return legal aliasname without complete table name
	 */
	private String legalAliasName(String table, String field) { //TODO enhance
		String alias = stripDimPrePostFix(table) + "." + field;
		if (alias.length() > 30)
			alias = alias.substring(0, 30);

		return alias;
	}

	private boolean isContained(String field, String[] matched) {
		for (String eq : matched) {
			if (eq == null || eq.isEmpty())
				continue;
			// A field counts as matched when some equality starts with it, meaning it is a left
			// side.
			if (eq.startsWith(field))
				return true;
		}
		return false;
	}

	//principle - if dim table is small, and column is in fact, then may be where clause in fact fkcd
	private double composedPKFKdistance(long fkcd, String fkc, String pkc, String fkt, String pkt, String pKtable, String fKColumnName) {
		long pkcd = data.getCD(pkc, pKtable);
		if (pkcd <= 0)
			return 1;

		String pkTableColumnPrefix = data.getPKTableColumnPrefix(pKtable);

		String npkc = "";

		double dist1 = WordDistance.getbestOfTwoDist(fkc, pkc, fkt, pkt) * (1. - 0.2 * fkcd / pkcd);

		double dist2 = 1;
		double dist3 = 1;
		if (WordDistance.getDist(fKColumnName, pkc) < 0.1)
			dist3 = 0.05;

		if (pkTableColumnPrefix.length() > 0 && pkc.startsWith(pkTableColumnPrefix)) {
			npkc = pkc.substring(pkTableColumnPrefix.length());
			dist2 = WordDistance.getbestOfTwoDist(fkc, npkc, fkt, pkt) * (1. - 0.2 * fkcd / pkcd);
		}
		double dist = Double.min(dist1, Double.min(dist2, dist3));
		if (fkcd * 100 < pkcd)
			dist = Math.pow(dist, (fkcd * 100.) / pkcd);

		return dist * ("MBR".equals(pkc) ? 0.9 : 1.);
	}

	/**
	 * Incremental cursors into data.fk: repeated calls handle only FKs appended since the previous
	 * call.
	 */
	int lastFKAnalyzed = 0, lastFKCollected = 0;

	public String[] checkAllFKColumnWithBloomFilter() throws SQLException, InterruptedException {
		return checkAllFKColumnWithBloomFilter(null);
	}

	/**
	 * Runs a Bloom-filter check for each new FK with nonzero distinct count, inline when the pool
	 * size is 1, otherwise as threads joined before scoring. It then scores matches from
	 * lastFKCollected and prunes conflicts, keeping only dimensions in notJoinedDimTableList when
	 * that list is given. totCD stays −1 when no FK was examined.
	 */
	public String[] checkAllFKColumnWithBloomFilter(ArrayList<String> notJoinedDimTableList) throws SQLException, InterruptedException {

		String[] res = new String[data.fk.length - lastFKAnalyzed];
		long cd, totCD = -1;

		ArrayList<CheckFKColumnWithBloomFilter> cFKCWBFList = new ArrayList();

		for (int fKId = lastFKAnalyzed; fKId < data.FKColumnCount; fKId++) {
			if (data.fk[fKId] == null)
				continue;

			cd = data.getCD(data.fk[fKId].FKColumnName, data.fk[fKId].FKTableName);
			totCD = (totCD == -1) ? cd : cd + totCD;

			if (cd == 0)
				continue;

			// The cursor advances only past FKs with values, so trailing zero-count FKs are
			// visited again on the next call.
			lastFKAnalyzed = fKId + 1;
			CheckFKColumnWithBloomFilter cFKCWBF = new CheckFKColumnWithBloomFilter(data, fKId);

			if (SchemaBrowseData.MaxThreadPoolSize == 1) {
				cFKCWBF.run();
			} else {
				cFKCWBF.start();
				cFKCWBFList.add(cFKCWBF);
			}
		}

		if (SchemaBrowseData.MaxThreadPoolSize > 1) {
			for (CheckFKColumnWithBloomFilter cFKCWBF : cFKCWBFList)
				cFKCWBF.join();
		}

		if (totCD == -1)
			AnalysisLogger.log("No FK columns found");
		if (totCD == 0)
			AnalysisLogger.log("No values found in FK columns, fact table may be empty");

		res = stripNulls(findBestSchemaMatch(lastFKCollected));

		lastFKCollected = lastFKAnalyzed;
		res = removeConflictingJoins(res, notJoinedDimTableList);

		return res;
	}

	public static String[] removeConflictingJoins(String[] res) {
		return removeConflictingJoins(res, null);
	}

	/**
	 * Many joins with same table mean that relationship may not be full Many joins with different tables refer to same column mean that it is harmful
	 *
	 * @param res
	 * @return clear list of joins
	 */
	public static String[] removeConflictingJoins(String[] res, ArrayList<String> notJoinedDimTableList) {

		HashMap<String, String> tbl2tbl = new HashMap();
		HashMap<String, String> rTbl2tbl = new HashMap();
		HashMap<String, String> fld2join = new HashMap();

		res = stripNulls(res);

		int removeId = -1;
		for (int j = 0; j < res.length; j++) {

			String join = res[j];

			if (JoinString.isCompositeJoin(join))
				continue;

			String tbl1 = JoinString.getTable1(join);
			String tbl2 = JoinString.getTable2(join);
			String field1 = JoinString.getTableColumn1(join);
			JoinString.getTableColumn2(join);

			String key1 = tbl1 + "." + tbl2;
			String key2 = tbl2 + "." + tbl1;

			String join1 = tbl2tbl.get(key1);
			String join2 = tbl2tbl.get(key2);

			String join3 = rTbl2tbl.get(tbl2);
			String join4 = fld2join.get(field1);

			//compare if duplicate table within FK range
			if (notJoinedDimTableList != null && !notJoinedDimTableList.contains(tbl2))
				removeId = j;
			else if (join2 != null)
				removeId = j;
			else if (join1 == null) {
				tbl2tbl.put(key1, join);
			} else {
				String rem = joinToRemove(join, join1);
				if (rem != null && !rem.isEmpty())
					removeId = Arrays.asList(res).indexOf(rem);
				if (removeId >= 0)
					removeId = removeIdFromAll(res, tbl2tbl, rTbl2tbl, fld2join, removeId, j, join, tbl2, field1, key1);
			}

			//compare if duplicate column refers to different dimension
			if (join3 == null && removeId != j) {
				rTbl2tbl.put(tbl2, join);
			} else {
				String rem = joinToRemove(join, join3);
				if (rem != null && !rem.isEmpty())
					removeId = Arrays.asList(res).indexOf(rem);
				if (removeId >= 0)
					removeId = removeIdFromAll(res, tbl2tbl, rTbl2tbl, fld2join, removeId, j, join, tbl2, field1, key1);
			}

			//compare if duplicate fact column refers to different dimension
			if (join4 != null) {
				if (!join4.equals(join)) {
					String rem = joinToRemove(join, join4);
					if (rem != null && !rem.isEmpty())
						removeId = Arrays.asList(res).indexOf(rem);
					if (removeId >= 0)
						removeId = removeIdFromAll(res, tbl2tbl, rTbl2tbl, fld2join, removeId, j, join, tbl2, field1, key1);
				}
			} else {
				fld2join.put(field1, join);
			}
		}
		res = stripNulls(res);

		//clean dups FIXME possible dups for FKTABL1->DIMTABL2 and FKTABL2->DIMTABL1
		ArrayList<String> cleanList = new ArrayList();
		for (int j = 0; j < res.length; j++) {
			String join = res[j];
			if (cleanList.contains(join) || cleanList.contains(JoinString.getReverseJoinString(join)))
				continue;
			cleanList.add(join);
		}

		res = new String[cleanList.size()];

		int ndx = 0;
		for (String join : cleanList) {
			res[ndx++] = join;
		}
		return res;
	}

	/**
	 * Removes the losing join from each index through values().remove, which drops one matching
	 * entry. When the loser is an earlier join, the current join takes over all three slots. It
	 * nulls the loser in res and returns −1 so the caller's marker is reset.
	 */
	private static int removeIdFromAll(String[] res, HashMap<String, String> tbl2tbl, HashMap<String, String> rTbl2tbl, HashMap<String, String> fld2join, int removeId,
			int j, String join, String tbl2, String field1, String key1) {
		rTbl2tbl.values().remove(res[removeId]);
		tbl2tbl.values().remove(res[removeId]);
		fld2join.values().remove(res[removeId]);

		if (removeId != j) { //removing duplicates with different table - only for a primary one
			tbl2tbl.put(key1, join);
			rTbl2tbl.put(tbl2, join);
			fld2join.put(field1, join);
		}
		res[removeId] = null;
		removeId = -1;
		return removeId;
	}

	/**
	 * Each join's distance is the smaller of fact-column-to-PK-column and fact-column-to-PK-table.
	 * On a tie, a fact column whose postfix hints at a key shifts the scores, and a remaining tie
	 * falls back to getCombinedDistance. The join with the larger distance is returned; when still
	 * equal, join2.
	 */
	private static String joinToRemove(String join1, String join2) {

		if (join1 == null || join2 == null)
			return null;
		JoinString js1 = new JoinString(join1);
		JoinString js2 = new JoinString(join2);

		double dist1 = getBestDistance(js1.getColumn1(0), js1.getColumn2(0), js1.getTable2(0));
		double dist2 = getBestDistance(js2.getColumn1(0), js2.getColumn2(0), js2.getTable2(0));

		if (dist1 == dist2) { //if identical - then prefer pk=fk, not PK=PK
			if (WordDistance.isPostFixHintsPKFK(js1.getColumn1(0))) {
				if (dist1 == 0)
					dist2 = 0.1;
				else
					dist1 *= 0.8;
			}
			if (WordDistance.isPostFixHintsPKFK(js2.getColumn1(0))) {
				if (dist1 == 0)
					dist1 = 0.1;
				else
					dist2 *= 0.8;
			}
		}

		if (dist1 == dist2) { //if not resolved - do complex dist c1|c1-table|c2-c2table
			dist1 = getCombinedDistance(js1.getColumn1(0), js1.getColumn2(0), js1.getTable2(0));
			dist2 = getCombinedDistance(js2.getColumn1(0), js2.getColumn2(0), js2.getTable2(0));
		}

		return dist1 > dist2 ? join1 : join2;

	}

	/**
	 * Column distance dominates, and table distance breaks ties; for example 0.3 and 0.5 give
	 * 0.35.
	 */
	private static double getCombinedDistance(String column1, String column2, String table2) {

		double currColumnDist = WordDistance.getDist(column1, column2);
		double currTableDist = WordDistance.getDist(column1, table2);
		return currTableDist * 0.1 + currColumnDist;
	}

	/**
	 * Same pass as checkAllFKColumnWithBloomFilter, including the cursor handling, but returns the
	 * scored matches without conflict pruning.
	 */
	public String[] checkAllFKColumnWithPLSQL() throws SQLException, InterruptedException {

		String[] res = new String[data.fk.length - lastFKAnalyzed];
		long cd, totCD = -1;

		ArrayList<CheckFKColumnWithBloomFilter> cFKCWBFList = new ArrayList();

		for (int fKId = lastFKAnalyzed; fKId < data.FKColumnCount; fKId++) {
			if (data.fk[fKId] == null)
				continue;

			cd = data.getCD(data.fk[fKId].FKColumnName, data.fk[fKId].FKTableName);
			totCD = (totCD == -1) ? cd : cd + totCD;

			if (cd == 0)
				continue;

			lastFKAnalyzed = fKId + 1;
			CheckFKColumnWithBloomFilter cFKCWBF = new CheckFKColumnWithBloomFilter(data, fKId);

			if (SchemaBrowseData.MaxThreadPoolSize == 1) {
				cFKCWBF.run();
			} else {
				cFKCWBF.start();
				cFKCWBFList.add(cFKCWBF);
			}
		}

		if (SchemaBrowseData.MaxThreadPoolSize > 1) {
			for (CheckFKColumnWithBloomFilter cFKCWBF : cFKCWBFList)
				cFKCWBF.join();
		}

		if (totCD == -1)
			AnalysisLogger.log("No FK columns found");
		if (totCD == 0)
			AnalysisLogger.log("No values found in FK columns, fact table may be empty");

		res = findBestSchemaMatch(lastFKCollected);

		lastFKCollected = lastFKAnalyzed;

		return stripNulls(res);
	}

	/**
	 * Compacts non-null entries to the front of the given array, overwriting it, then returns a
	 * trimmed copy; for example [a, null, b] returns [a, b] and leaves the input as [a, b, b].
	 */
	private static String[] stripNulls(String[] res) {
		int cId = 0;
		for (String join : res)
			if (join != null)
				res[cId++] = join;
		res = Arrays.copyOf(res, cId);
		return res;
	}

	private String getCommonFKPrefix(MostCommonSubStr mcs) { //FIXME: improve based on data.PKColumnNames and data.PKTableNames
		return mcs.getMostCommonPrefix();
	}

	private String getCommonFKPostfix(MostCommonSubStr mcs) {
		return mcs.getMostCommonPostfix();
	}

	/**
	 * Result slots are indexed by fKId − lastFKCollected. Common FK prefix/postfix come from all
	 * FK column names; common PK prefix/postfix come from the distinct PK table names, and are
	 * empty when there is only one table. FKs with zero distinct count leave their slot null.
	 */
	private String[] findBestSchemaMatch(int lastFKCollected) {
		String[] res1 = new String[this.data.fk.length - lastFKCollected];

		//while it is all about FKs, it might work fast.

		String names[] = this.data.getFKColumnNamesArray();
		MostCommonSubStr mcs = new MostCommonSubStr(names);
		this.data.fKprefix = getCommonFKPrefix(mcs);
		this.data.fKpostfix = getCommonFKPostfix(mcs);

		//pKprefix and pKpostfix are not equals FKprefix and FKpostfix
		names = new HashSet<String>(Arrays.asList(this.data.getPKTableNamesArray())).toArray(new String[0]);
		if (names.length > 1) {
			mcs = new MostCommonSubStr(names);
			this.data.pKpostfix = getCommonFKPostfix(mcs);
			this.data.pKprefix = getCommonFKPrefix(mcs);
		} else {
			data.pKprefix = data.pKpostfix = "";
		}

		double grade1 = 0;
		long cd;

		for (int fKId = lastFKCollected; fKId < this.data.FKColumnCount; fKId++) {
			cd = this.data.getCD(this.data.fk[fKId].FKColumnName, this.data.fk[fKId].FKTableName);
			if (cd == 0)
				continue;
			grade1 += getBestFKPKMatchDefault(this.data.fk[fKId].FKMasks, res1, cd, fKId, this.data.bf, lastFKCollected);

		}

		return res1;
	}

	/**
	 * Scans the PK ids whose bits are set in the FK's mask, below bf.getMaxBits(), skipping PKs in
	 * the FK's own table. Each candidate's score is typFKPK × composedPKFKdistance × 0.3 when it
	 * is the PK id looked up by name for this FK, else 1; it is doubled for views. Scores above
	 * 0.35 are rejected, and the lowest remaining one writes the join and FKGrade. For example 0.2
	 * × 0.5 × 1 gives 0.1 and is accepted.
	 */
	private double getBestFKPKMatchDefault(long[] mask, String[] res, long cd, int fKId, BloomFilter bf, int lastFKCollected2) {
		int bit = -1;

		String pkc, pkt;
		double lastDist = 2, currDist = 1, currDist1 = 1, currDist2 = 1, currDist3 = 1;

		int essbaseToAVExportPKId = data.findEssbaseToAVExportPKId(data.fk[fKId].FKColumnName);

		// Common FK affixes are stripped so that names like "FK_CUST_ID" are compared by their
		// core part.
		String fkc = checkAndStripPreFix(data.fk[fKId].FKColumnName, data.fKprefix);
		fkc = checkAndStripPostFix(fkc, data.fKpostfix);
		String fkt = data.fk[fKId].FKTableName;

		pkt = null;
		while ((bit = BloomFilter2.nextBitLocation(mask, bit)) >= 0 && bit < bf.getMaxBits()) {
			if (bit < 0 || data.pk[bit].PKTableName.equals(fkt))
				continue;

			pkc = data.pk[bit].PKColumnName;
			boolean pktIsView = data.isView(data.pk[bit].PKTableName);
			pkt = checkAndStripPostFix(data.pk[bit].PKTableName, data.pKpostfix);
			pkt = checkAndStripPreFix(pkt, data.pKprefix);
			data.fk[fKId].FKCompetitors++;

			String primaryKeyDefined = null;
			if (data.tablePrimaryKey != null)
				data.tablePrimaryKey.get(data.pk[bit].PKTableName);
			currDist1 = typFKPK(fKId, bit, primaryKeyDefined);
			currDist2 = composedPKFKdistance(cd, fkc, pkc, fkt, pkt, data.pk[bit].PKTableName, data.fk[fKId].FKColumnName);
			currDist3 = (essbaseToAVExportPKId == bit) ? 0.3 : 1;
			long pkcd = data.getCD(pkc, data.pk[bit].PKTableName);
			// The same cardinality penalty as in composedPKFKdistance is applied to the type and
			// bonus factors when the FK has far fewer values than the PK.
			if (cd * 100 < pkcd) {
				currDist1 = Math.pow(currDist1, (cd * 100.) / pkcd);
				currDist3 = Math.pow(currDist3, (cd * 100.) / pkcd);
			}

			currDist = currDist1 * currDist2 * currDist3;
			if (pktIsView)
				currDist *= 2;

			if (currDist > 0.35)
				continue;

			if (currDist < lastDist) {
				lastDist = currDist;
				res[fKId - lastFKCollected2] = getJoinOf(fKId, bit);
				data.fk[fKId].FKGrade = lastDist;
			}
		}
		// Returns the FK's stored grade, which keeps its earlier value when no candidate passed
		// the 0.35 limit.
		return data.fk[fKId].FKGrade;
	}

	/**
	 * Multiplies factors where lower means a better match. An exact declared constraint gives
	 * ×0.01; an FK constrained to another PK gives ×10; a PK targeted by another constraint gives
	 * ×0.5. Equal types, equal nullability, nullable FK, non-null PK, a matching defined key, and
	 * a PK column ending with the FK postfix each give ×0.75. For example, no constraints, equal
	 * types and both non-null gives 0.75³ ≈ 0.42. An unknown PK type overrides everything with 10.
	 */
	private double typFKPK(int fKId, int pKId, String pkd) {
		double match = 1;

		String pkColumnName = data.pk[pKId].PKColumnName;
		String fkColumnName = data.fk[fKId].FKColumnName;

		if (areConstraint(fkColumnName, data.fk[fKId].FKTableName, pkColumnName, data.pk[pKId].PKTableName))
			match *= 0.01;
		else if (hasConstraintFK(fkColumnName, data.fk[fKId].FKTableName))
			match *= 10;
		else if (hasConstraintPK(pkColumnName, data.pk[pKId].PKTableName))
			match *= 0.5;

		String pkType = data.pk[pKId].PKColumnType;
		boolean pkNullAble = data.pk[pKId].PKColumnNullAble;
		String fkType = data.fk[fKId].FKColumnType;
		boolean fkNullAble = data.fk[fKId].FKColumnNullAble;

		if (pkType != null && pkType.equals(fkType))
			match *= 0.75;

		if (fkNullAble == pkNullAble)
			match *= 0.75;

		if (fkNullAble)
			match *= 0.75;

		if (!pkNullAble)
			match *= 0.75;

		if (pkd != null && pkd.equals(data.pk[pKId].PKColumnName))
			match *= 0.75;

		if (data.fKpostfix != null && !data.fKpostfix.isEmpty() && pkColumnName.endsWith(data.fKpostfix))
			match *= 0.75;
		if (pkType == null)
			match = 10;
		return match;
	}

	/**
	 * Matches only a single-column constraint string exactly equal to "fkT.fkC=pkT.pkC"; merged
	 * composite strings contain " and " and never equal it.
	 */
	private boolean areConstraint(String fkColumnName, String fkTableName, String pkColumnName, String pkTableName) {
		if (data.constrainsList != null) {

			String r = fkTableName + "." + fkColumnName + "=" + pkTableName + "." + pkColumnName;
			for (String constraint : data.constrainsList) {
				if (constraint.equals(r))
					return true;
			}
		}

		return false;
	}

	/**
	 * True when any constraint ends with "=pkT.pkC", meaning the PK is the target of some declared
	 * constraint.
	 */
	private boolean hasConstraintPK(String pkColumnName, String pkTableName) {
		if (data.constrainsList != null) {

			String r = "=" + pkTableName + "." + pkColumnName;
			for (String constraint : data.constrainsList) {
				if (constraint.endsWith(r))
					return true;
			}
		}

		return false;
	}

	/**
	 * True when any constraint starts with "fkT.fkC=", meaning the FK column is already declared
	 * against some PK.
	 */
	private boolean hasConstraintFK(String fkColumnName, String fkTableName) {
		if (data.constrainsList != null) {
			String r = fkTableName + "." + fkColumnName + "=";
			for (String constraint : data.constrainsList) {
				if (constraint.startsWith(r))
					return true;
			}
		}
		return false;
	}

	/**
	 * Builds the canonical "fkTable.fkColumn=pkTable.pkColumn" string that JoinString parses
	 * elsewhere.
	 */
	private String getJoinOf(int fKId, int pKId) {

		return data.fk[fKId].FKTableName + "." + data.fk[fKId].FKColumnName + "=" + data.pk[pKId].PKTableName + "." + data.pk[pKId].PKColumnName;

	}

	private double getBestFKPKMatchTableColumnCombo(long[] mask, String[] res, long cd, int fKId, BloomFilter bf) {
		int bit = -1;

		String pkc, pkt;
		double lastDist = 2, currDist = 1;
		String fkc = data.fk[fKId].FKColumnName;
		String fkt = data.fk[fKId].FKTableName;
		int maxBits = bf.getMaxBits();
		while ((bit = BloomFilter2.nextBitLocation(mask, bit)) >= 0 && bit < maxBits) {
			if (bit < 0)
				continue;

			pkc = data.pk[bit].PKColumnName;
			pkt = data.pk[bit].PKTableName;

			String commonPrefix = WordDistance.greatestCommonPrefix(fkt, pkt);
			int start = commonPrefix.length();

			String strippedFKT = fkt.substring(start);
			String strippedPKT = pkt.substring(start);

			double maxLength = pkt.length();
			if (pkt.length() < fkt.length())
				maxLength = (double) fkt.length();
			double factor = (maxLength - start) / maxLength;

			if ((currDist = composedPKFKdistance(cd, fkc, pkc, strippedFKT, strippedPKT, pkt, data.fk[fKId].FKColumnName) * factor) < lastDist) {

				if (currDist > 0.5)
					continue;

				res[fKId] = fkt + "." + fkc + "=" + pkt + "." + pkc;
				lastDist = currDist;
				data.fk[fKId].FKCompetitors = 1;
				data.fk[fKId].FKGrade = currDist;

			} else if (currDist == lastDist)//what to do ?
			{
				data.fk[fKId].FKCompetitors++;

			}
		}
		return data.fk[fKId].FKGrade;
	}

	/**
	 * Takes the closer of the PK column name and the PK table name to the FK column.
	 */
	private static double getBestDistance(String fKColumn, String pKColumn, String pKTable) {

		double currColumnDist = WordDistance.getDist(fKColumn, pKColumn);
		double currTableDist = WordDistance.getDist(fKColumn, pKTable);
		double currDist = (currColumnDist > currTableDist) ? currTableDist : currColumnDist;
		return currDist;
	}

	@SuppressWarnings("unused")
	private void debugPrintPKData(int i, int bit) {

		if (!data.fk[i].FKColumnName.equals("INSTRUMENT_WID"))
			return;
		String fkc = data.fk[i].FKColumnName;
		String pkt = data.pk[bit].PKTableName;
		String pkc = data.pk[bit].PKColumnName;

		String[] cn = data.columnNames.get(pkt);
		long[] distincts = data.columnDistinctCounts.get(pkt);
		AnalysisLogger.log("==>> " + pkt + "." + pkc + " " + WordDistance.getDist(fkc, pkc) + " / " + WordDistance.getDist(fkc, pkt) + " ; distints: "
				+ distincts[Arrays.asList(cn).indexOf(pkc)]);

	}

	private void debugPrintFKData(int i) {

		String fkc = data.fk[i].FKColumnName;
		String fkt = data.fk[i].FKTableName;

		String[] cn = data.columnNames.get(fkt);
		long[] distincts = data.columnDistinctCounts.get(fkt);
		AnalysisLogger.log("FK = " + fkc + " " + distincts[Arrays.asList(cn).indexOf(fkc)]);
		for (String tbl : data.tableNameList) {
			cn = data.columnNames.get(tbl);
			distincts = data.columnDistinctCounts.get(tbl);
			for (String j : cn) {
				int cId = Arrays.asList(cn).indexOf(j);
				if (j == null || j.isEmpty() || distincts == null || distincts.length == 0 || cId < 0)
					continue;
				String arrow = "--->>> ";
				if (distincts[distincts.length - 1] == distincts[cId])
					arrow = "===>>> ";

				if (j != null && j.toUpperCase().contains("INSTRUMENT") || tbl.toUpperCase().contains("INSTRUMENT"))
					AnalysisLogger.log(arrow + tbl + "." + j + "  dist= " + WordDistance.getDist(fkc, tbl) + " / " + WordDistance.getDist(fkc, j) + " ,rows "
							+ distincts[distincts.length - 1] + ", distinct " + distincts[cId]);
			}
		}

	}

	private void addResToFK(String[] oldRes) {
		for (String join : oldRes) {
			if (join == null || join.isEmpty())
				continue;
			String table2 = JoinString.getTable2(join);
			String column2 = JoinString.getColumn2(join);
			if (data.skipNames.contains(table2))
				continue;
			for (String col : data.getTableColumnNames(table2)) {
				if (col == null || col.isEmpty() || col.equals(column2))
					continue;
				data.increaseFKArrays();
				data.fk[data.FKColumnCount] = new FK(table2, col);
				data.FKColumnCount++;
			}
			data.skipNames.add(table2);
		}

	}

	@SuppressWarnings("unused")
	private String getBetterStringMatch(String FK, String pk1, String pk2) {
		return (WordDistance.getDist(FK, pk1) > WordDistance.getDist(FK, pk2)) ? pk2 : pk1;
	}


	public void setEmptyDimList(boolean emptyDimList) {
		data.setEmptyDimList(emptyDimList);
	}

	/**
	 * Searches unjoined tables for two-column keys that match fact columns. A table is a candidate
	 * when it has at least four columns, a positive known row count, and is not the fact; a table
	 * with the fact's exact column set is skipped. Requires data.joins from multiTableTest. Any
	 * exception is logged and the keys found so far are returned.
	 */
	public ArrayList<ParallelCompositeSearch> findCompositeKeys() {
		ArrayList<ParallelCompositeSearch> compositeKeyList = new ArrayList();
		try{
		ArrayList<String> compositeList = new ArrayList();
		String factTable = fa[0].getFactTable();
		String[] factColumn = data.getTableColumnNames(factTable);
		for ( String tableName: data.tableNameList) {
			String[] tblColumn = data.getTableColumnNames(tableName);
			Long _rowCount = data.rowCounts.get(tableName);
			long rowCount = (_rowCount == null) ? -1 : _rowCount; 
			boolean skip = false;
			if (tblColumn == null || tblColumn.length < 4 || rowCount<1 || tableName.equals(factTable))
				continue;
			if (tblColumn.length == factColumn.length) {
				for (String colName : tblColumn)
					if (!Arrays.asList(factColumn).contains(colName)) {
						skip = true;
						break;
					}
				if (skip) continue;
			}
			compositeList.add(tableName);
		}
		//remove all tables that appear in joins
		for (String name : data.joins) {
			String tbl = JoinString.getTable2(name);
			compositeList.remove(tbl);
		}
		
		ArrayList<ParallelCompositeSearch> dimCompositeSearch = new ArrayList();
		for (String tableName : compositeList) {

			System.out.println("Analyze "+tableName+" for composite");
			ParallelCompositeSearch pcs = new ParallelCompositeSearch(tableName, data);
			// The skip flag is read right after start, so only searches not flagged by then are
			// joined and evaluated.
			pcs.start();
			if (!pcs.skip)
				dimCompositeSearch.add(pcs);
		}

		for (ParallelCompositeSearch da : dimCompositeSearch)
			try {
				da.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		// Column index 0 of both attribute arrays is skipped in the pairing loops below.
		ColumnDataAttribute[] factCda = data.getCDA();

		//analyze possible joins
		ArrayList<String> fkColumnNames = new ArrayList();
		// Fact columns already used by a join are excluded from composite matching.
		for (String join : data.joins) {
			String factColumnName = JoinString.getColumn1(join);
			if (factColumnName != null && !factColumnName.isEmpty() && !fkColumnNames.contains(factColumnName))
				fkColumnNames.add(factColumnName);
		}

		for (ParallelCompositeSearch pcs : dimCompositeSearch) {
			if (pcs==null || pcs.getCda() == null)
				System.out.println("Internal error");

			ColumnDataAttribute[] dimCda = pcs.getCda();
			if (dimCda == null)
				continue;
			String dimTable = pcs.dimTable;

			//dimensim values must contain fact values
			for (int dimColId = 1; dimColId < dimCda.length; dimColId++) {
				for (int factColId = 1; factColId < factCda.length; factColId++) {

					//if column in join skip
					String factColumnName = factCda[factColId].getColumnName();

					if (fkColumnNames.contains(factColumnName))
						continue;

					// A pair is a candidate when the dimension column's attributes contain the
					// fact column's.
					if (dimCda[dimColId].contains(factCda[factColId]))
						pcs.possibleMatchesList.add( new Pair(factColId,dimColId));
				}
			}
			//check results
			for (int pId = pcs.possibleMatchesList.size()-1; pId >= 0; pId --) { 
					Pair<Integer,Integer> j = pcs.possibleMatchesList.get(pId);
					if (!columnContains(dimTable, dimCda[j.getValue()].getColumnName(), factTable, factCda[j.getKey()].getColumnName()))
						pcs.possibleMatchesList.remove(pId);
			}

			if (pcs.possibleMatchesList.size() > 1 )
				if (hasValidCompositeKey(pcs, factTable, factCda))
					compositeKeyList.add(pcs);
		}

		
		}catch (Exception e) {
			e.printStackTrace();
			
		}
		return compositeKeyList;
	}

	/**
	 *
	 * @param pcs - 
	 * @param factTable
	 * @param factCda 
	 * @return true if according to values of dimension and values of fact there is a composite key
	 */
	
	public boolean hasValidCompositeKey(ParallelCompositeSearch pcs, String factTable, ColumnDataAttribute[] factCda)
	{
		ColumnDataAttribute[] cda = pcs.getCda();
								
		for (int pId1 = pcs.possibleMatchesList.size()-1; pId1 >= 0 ; pId1 --) {
			Pair<Integer,Integer> j1 = pcs.possibleMatchesList.get(pId1);

			for (int pId2 = pId1 -1; pId2 >= 0; pId2 --) {
				Pair<Integer,Integer> j2 = pcs.possibleMatchesList.get(pId2);

				if (!j1.getKey().equals(j2.getKey()) && !j1.getValue().equals(j2.getValue())) {	

					int cnt = SQLOperations.getNumberOfDuplicateRows(data.conn, data.schemaStringName, pcs.dimTable, cda[j1.getValue()].getColumnName(), cda[j2.getValue()].getColumnName());
					if (cnt == 0) { //check cd of dim with pairs of columns

						cnt = SQLOperations.getNumberOfMissingRows(data.conn, data.schemaStringName, pcs.dimTable, cda[j1.getValue()].getColumnName(), cda[j2.getValue()].getColumnName(), factTable, factCda[j1.getKey()].getColumnName(), factCda[j2.getKey()].getColumnName());

						if (cnt == 0)
							pcs.addCK(factTable, factCda[j1.getKey()].getColumnName(), factCda[j2.getKey()].getColumnName(), cda[j1.getValue()].getColumnName(), cda[j2.getValue()].getColumnName());
					}
				}

			}
		}
		return pcs.getcKList().size() > 0;
	}

	/**
	 * Zero from the count query means every value of the fact column appears in the dimension
	 * column.
	 */
	private boolean columnContains(String dimTable, String dimColumnName, String factTable, String factColumnName) {
		int ref = SQLOperations.columnValuesNotContained(data.conn, data.schemaStringName, dimTable, dimColumnName, factTable, factColumnName);

		return ref == 0;
	}


	
}
