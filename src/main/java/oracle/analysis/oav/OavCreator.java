/*
 * Builds the JSON text for an analytic view from a finished schema analysis: hierarchies,
 * measures, joins, sources, extension settings and aggregate cache tuples. getJson hands off to
 * createJson, which fills an OavApex object in a fixed order. Hierarchy building runs first,
 * because it resets the fields that later steps read: sourcesTableList, usedHierarchyNames,
 * hierType, currentAttrSuffix and hierSourceView. Measures, joins, sources and extensions follow.
 * Cache tuples are then gathered per query hash from the schema's columns, deduplicated,
 * reconciled by TupleManager, run through OavPostProcessor and serialized with toString.
 */
package oracle.analysis.oav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.analysis.jdbc.JDBCAnalyzer;
import oracle.analysis.relational.HierAndLevel;
import oracle.analysis.relational.SchemaBrowse;
import oracle.analysis.relational.TupleManager;
import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.AutoCubeDim;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.queryanalysis.Table;
import oracle.schema.analysis.queryanalysis.TraverseHierarchies;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.SQLOperations;

public class OavCreator {
	   /**
	    * Appended to projectName to name the single view that fixTimeExpansion builds for an
	    * expanded date column.
	    */
	   private static final String _EXPAND =  "_EXPAND";
	   
	   /**
	    * Suffixes added to every level key, member name and attribute name. The empty one is used
	    * for hierarchies built only from dimension tables, and "_ATTR" when the column chain
	    * includes the fact table.
	    */
	   private static final String ATTR_SUFFIX_DIM_COLUMNS = "";
	   private static final String ATTR_SUFFIX_FACT_COLUMNS = "_ATTR";
	   
	   /**
	    * Shared state that every attribute-name builder reads. It must be set before each
	    * hierarchy is processed so that its keys, member names and attributes all carry the same
	    * suffix.
	    */
	   private String currentAttrSuffix = ATTR_SUFFIX_DIM_COLUMNS;
	   
	   private AutoCubeData autoCubeData;
	   private SchemaBrowse schemaBrowse;
	   private Schema				schema;
	   private List<String> 		sourcesTableList;
	   /**
	    * Raw join strings taken from the analyzer. This stays null when the AutoCubeBuild
	    * constructor is used, and createJoinList then returns an empty list.
	    */
	   private ArrayList<String> joins = null;
	   /**
	    * Reset at the start of each hierarchy pass. A hierarchy whose name is already listed is
	    * dropped rather than emitted twice.
	    */
	   private ArrayList<String> usedHierarchyNames;
	   /**
	    * Receives "table.alias" for each alias attribute that fillAlternateList adds.
	    */
	   private ArrayList<String> aliasColumns = new ArrayList<String>();
	   private String plsqlProducerVersion;
	   private String javaProducerVersion;
	   /**
	    * Maps "source.column" of each level's first attribute to its hierarchy and level name. A
	    * later hierarchy that uses the same key replaces the earlier entry.
	    */
	   private HashMap<String, HierAndLevel> tableDotColToHierLevelMap  =  new HashMap<String, HierAndLevel>();
	   /**
	    * Keyed by query hash while tuples are collected. After cleanupCachesFromDuplicates the
	    * keys are the numbers parsed from each tuple name.
	    */
	   HashMap<Integer,OavApexCacheTuple> caches = new HashMap<Integer,OavApexCacheTuple>();   //key is query hash code
	   /**
	    * Created at most once, by fixTimeExpansion. createJsonSourcesFromJoins attaches it to the
	    * source whose name equals hierSourceViewSourceName.
	    */
	   private OavApexView hierSourceView = null; 
	   private String hierSourceViewSourceName = "";
	   /**
	    * Read from the analyzer config. It is consulted only on the createHierarchiesNew3 path.
	    */
	   private boolean expandTimeDimensions = false;
	   /**
	    * The project name with spaces turned into underscores. It is set in createJson and used
	    * for the view name and the analytic view name.
	    */
	   private String projectName;
	   private final String HIER_TYPE_STANDARD = "STANDARD";
	   private final String HIER_TYPE_TIME = "TIME";
	   /**
	    * Chosen per dimension by the callers and switched to TIME during level building when the
	    * source table is a time dimension. It is copied onto each hierarchy as it is named.
	    */
	   private String hierType;
	   private HashMap<String, String> dimGenColNameToColType;
	   /**
	    * Read once, when the object is created. It picks snowflake hierarchies or plain table
	    * hierarchies in processJsonDim(Table, ...).
	    */
	   private boolean analyzeSnowFlake = GlobalEnv.getBoolean("AnalyzeSnowFlake");
	   /**
	    * Records each table's levels as hierarchies are built, and later reconciles and extracts
	    * the cache tuples.
	    */
	   private TupleManager tupleManager = new TupleManager();


	/**
	 * Only autoCubeData is set here. schemaBrowse, schema and joins stay null, so the paths that
	 * read them depend on the JDBCAnalyzer constructor.
	 */
	public OavCreator(AutoCubeBuild autoCubeBuild) {
		this.autoCubeData = autoCubeBuild.autoCubeData;
	}

	/**
	 * Takes the analysis results, the schema, the matched join strings and both producer versions
	 * from the analyzer. The time-expansion flag comes from its config.
	 */
	public OavCreator(JDBCAnalyzer jdbcAnalyzer) {
		this.autoCubeData = jdbcAnalyzer.getAutoCubeData();
		this.schemaBrowse = jdbcAnalyzer.getSchemaBrowse();
		this.joins = jdbcAnalyzer.getSavedMatchedList();
		this.plsqlProducerVersion = jdbcAnalyzer.getPlSqlProducerVersion();
		this.schema = jdbcAnalyzer.getSchema();
		jdbcAnalyzer.getConn();
		
		System.out.println ("Schema:");
		if(schema != null)
			schema.toString();
		
		this.javaProducerVersion = jdbcAnalyzer.getJavaProducerVersion();
		this.expandTimeDimensions = jdbcAnalyzer.getConfig().isExpandTimeDimensions();
	}

	/**
	 * Joins the elements with commas and trims the last comma. ["A","B"] gives "A,B", and an empty
	 * list gives "".
	 */
	private String getCommaListStringFromArrayList(ArrayList<String> lst) {
	    StringBuilder sb = new StringBuilder();
	    for (String elem : lst) {
	        sb.append(elem+",");
	    }
	    if (lst.size()> 0)
	        sb.setLength(sb.length() - 1);
	    return sb.toString();
	}
	
	/**
	 * Array-based key extraction. Generation column indexes are read in order, and each one
	 * becomes a key column. Every attribute column whose parent chain in attribute[] ends at that
	 * generation column, and which is not an alias of it, is listed in attribsOfLevel. Afterwards
	 * every wasAlias link is inverted into aliasesOfColumn, keyed by header name. Index 0 of both
	 * arrays is never read.
	 */
	private void getKeyColumnsOfDim (int[] attribute, int[] wasAlias,
                                     ArrayList<Integer> dimGenColumns, ArrayList<String> headerText, ArrayList<String> colNames,
                                     ArrayList<String> keyColumnsStartWithBase,
                                     HashMap<String, String> attribsOfLevel, HashMap<String, ArrayList<String>> aliasesOfColumn)
    {
        int nf = attribute.length;
        int currGenNum = 0;
        // A zero generation index ends the walk, so 0 works as a terminator as well as the list
        // end.
        while ((currGenNum <dimGenColumns.size()) && (dimGenColumns.get(currGenNum)!=0)) {
            String baseColOfGen = headerText.get(dimGenColumns.get(currGenNum));
            keyColumnsStartWithBase.add(baseColOfGen);
            ArrayList<String> attribsOfCurrCol = new ArrayList<String>();
            for (int currAttribNum = 1; currAttribNum < nf; currAttribNum++) {
                // The chain is resolved through getfirstColumnInChain. With attribute[5]=3,
                // attribute[3]=2 and attribute[2]=0, column 5 resolves to 2, so it is listed under
                // generation column 2.
                if ((getfirstColumnInChain(attribute, currAttribNum) == dimGenColumns.get(currGenNum))&&(
                        (wasAlias[currAttribNum] != dimGenColumns.get(currGenNum))))
                    attribsOfCurrCol.add(colNames.get(currAttribNum));
            }
            String commaList = getCommaListStringFromArrayList(attribsOfCurrCol);
            if ((commaList != null) && !commaList.isEmpty())
                attribsOfLevel.put(baseColOfGen, commaList);
            currGenNum++;
        }

        // collect all aliases of each column
        HashMap<Integer,ArrayList<Integer>> colIdToAliasesIdHash = new HashMap<Integer,ArrayList<Integer>>();
        // Every index from 1 to nf-1 gets an empty list first, so the lookup in the next loop
        // always finds one.
        for (int col=1;col<nf;col++)
            colIdToAliasesIdHash.put(col, new ArrayList<Integer>());
        // wasAlias[i]=c with c>0 means column i is an alias of column c. For example,
        // wasAlias[7]=4 adds 7 to the list of column 4.
        for (int currAliasNum = 1; currAliasNum < nf; currAliasNum++) {
            int col = wasAlias[currAliasNum];
            if(col>0)
                colIdToAliasesIdHash.get(col).add(currAliasNum);
        }
        for(int col : colIdToAliasesIdHash.keySet()) {
            ArrayList<String>aliasNames = new ArrayList<String>();
            for(int alias : colIdToAliasesIdHash.get(col)) {
                String aliasName = headerText.get(alias);
                aliasNames.add(aliasName);
            }
            String colName = headerText.get(col);
            // Only columns that have at least one alias get an entry, so an absent key means no
            // aliases.
            if(!aliasNames.isEmpty())
                aliasesOfColumn.put(colName, aliasNames);
        }
    }


	/**
	 * Table-based key extraction for the hierNum-th hierarchy of the table. It returns false when
	 * the table has too few hierarchies, and the caller then produces no hierarchy.
	 */
	private boolean getKeyColumnsOfDim (Table table, int hierNum,
                                        ArrayList<String> keyColumnsStartWithBase,
                                        HashMap<String, String> attribsOfLevel,
                                        HashMap<String, ArrayList<String>> aliasesOfColumn)
	{
		if(table.getHierarchies().size() <= hierNum)  //the number of hierarchies available is less than requested
			return false;

		ArrayList<Column> columns = table.getHierarchies().get(hierNum);

		// This list is created once, outside the loop, so it keeps growing. The entry stored for
		// the second column lists the attributes of the first and the second column, and so on.
		ArrayList<String> attribsOfCurrCol = new ArrayList<String>();
		for(Column c: columns) {
			keyColumnsStartWithBase.add(c.getName());

			if(c.getAttributeColumns()!=null)
				for(Column a: c.getAttributeColumns())
					attribsOfCurrCol.add(a.getName());
			String commaList = getCommaListStringFromArrayList(attribsOfCurrCol);
			if ((commaList != null) && !commaList.isEmpty())
				attribsOfLevel.put(c.getName(), commaList);

			ArrayList<Column> aliasColumnList = c.getAliasColumns();
			// Alias names are merged only into a list the map already holds for this column. A
			// column with no stored list gets no alias entry here.
			if (aliasColumnList != null && aliasColumnList.size() > 0)  {
				ArrayList<String> aliasList =  aliasesOfColumn.get(c.getName());
				if (aliasList != null) {
					for (Column a : aliasColumnList) {
						if (!aliasList.contains(a.getName())) {
							aliasList.add(a.getName());
						}
					}
					aliasesOfColumn.put(c.getName(), aliasList);
				}
			}
		}
		return true;
	}

	/**
	 * Column-list key extraction used for snowflake chains. Each column, in chain order, becomes
	 * one key column with its own fresh attribute list. Its alias names are merged without
	 * duplicates, and a list is created when the column has none yet.
	 */
	private void getKeyColumnsOfDim (ArrayList<Column> hier,
			ArrayList<String> keyColumnsStartWithBase,
			HashMap<String, String> attribsOfLevel, 
			HashMap<String, ArrayList<String>> aliasesOfColumn) 
	{
		ArrayList<String> attribsOfCurrCol;		
		for(Column c: hier) {
			attribsOfCurrCol = new ArrayList<String>();
			keyColumnsStartWithBase.add(c.getName());
			
			if(c.getAttributeColumns()!=null)
				for(Column a: c.getAttributeColumns())
					attribsOfCurrCol.add(a.getName());				
			String commaList = getCommaListStringFromArrayList(attribsOfCurrCol);
			if ((commaList != null) && !commaList.isEmpty()) 
				attribsOfLevel.put(c.getName(), commaList);	
			
			ArrayList<Column> aliasColumnList = c.getAliasColumns();
			if (aliasColumnList != null && aliasColumnList.size() > 0) {
				ArrayList<String> aliasNameList = aliasesOfColumn.get(c.getName());
				if (aliasNameList == null) {
					aliasNameList = new ArrayList<String>();
				}
				for (Column a : aliasColumnList) {
					if (!aliasNameList.contains(a.getName())) {
						aliasNameList.add(a.getName());
					}
				}
				aliasesOfColumn.put(c.getName(), aliasNameList);
			}			
		}
	}
	
	/**
	 * Follows attribute[] parent links from index until reaching a column whose entry is zero or
	 * negative, and returns that column. A start with no parent returns 0. The counter allows at
	 * most nf steps, so a cycle such as attribute[2]=3, attribute[3]=2 is logged and yields 0
	 * instead of looping forever.
	 */
	private int getfirstColumnInChain(int[] attribute, int index) {
		int value = index;
		int nonFailCounter = autoCubeData.nf;
		if (attribute[value] ==0)
			return 0;
		while (attribute[value]>0)
		{
			value = attribute[value];
			if (--nonFailCounter < 0){ //failSafe
				AnalysisLogger.log("problem detecting attributes of generation for AVJson. checking column index "+index+" on dim "+autoCubeData.getTableName());			
				return 0;			
			}
		}
		return value;
	}

	/**
	 * Public entry point. It logs the start and returns the complete JSON string. Any exception
	 * from join parsing or building propagates to the caller.
	 */
	public String getJson(
			String projectName,
			String projectCaption,
			String projectDescription, 
			String projectCode)
			throws Exception {
		
		AnalysisLogger.log("Generating JSON:");		
		return createJson(projectName, projectCaption, projectDescription, projectCode);
	}

	private String createJson(
			String projectName,
			String projectCaption, 
			String projectDescription, 
			String projectCode)
			throws Exception {
		
		// The field gets the underscored form, while setName below receives the parameter
		// unchanged.
		this.projectName = projectName.replace(" ", "_");
		OavApex oavApex = new OavApex();
		oavApex.setName(projectName);
		oavApex.setCaption(projectCaption);
		oavApex.setDescription(projectDescription);
		oavApex.setAvjson(createAVJSON());
		oavApex.setProject_code(projectCode);
		// This must run before sources and extensions, which read its joins. It also runs
		// createHierarchies, which may set hierSourceView for createJsonSourcesFromJoins.
		oavApex.setAnalyticViews(createAnalyticViews(projectCaption, projectDescription, projectCode));
		oavApex.setSources(createJsonSourcesFromJoins(oavApex.getAnalyticViews().getJoins()));
		// When the joins use more than one fact source, the query-transform extension is forced to
		// DISABLED.
		oavApex.setAvExtensions(createAvExtensions(isSnowFlake(oavApex.getAnalyticViews().getJoins())));
		

		// Collects tuples into caches from the schema columns. The reconciled list then replaces
		// the empty cache list that createAnalyticViews set.
		prepareCacheMap();	
		caches = tupleManager.fixSimilarTuplesToUseLowestLevelCombinations(caches);

        oavApex.getAnalyticViews().setCaches(tupleManager.extractListOfCaches(caches));
		debugPrintCacheMap();
				
        // Post-processing may return a different object, so the result is reassigned before it is
        // serialized.
        OavPostProcessor postProcessor = new OavPostProcessor(oavApex);
        oavApex = postProcessor.processForComposite(autoCubeData); 
        
		String json = oavApex.toString();
				
		return json;
	}

	/**
	 * Takes the first join's fact source as the reference and returns true at the first join whose
	 * fact source differs. Fact sources S.F1, S.F1, S.F2 return true at the third join. An empty
	 * list, or a single fact source, gives false.
	 */
	private boolean isSnowFlake(List<OavApexJoin> joins) 
	{
		String factSource=null;
		for(OavApexJoin join: joins) {
			if (factSource == null) {
				factSource = join.getFactSource();
				continue;
			} 
			if (!factSource.equals(join.getFactSource())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts with every fact table name, then adds each join's hierarchy source with the "schema."
	 * text and quotes removed, skipping names already present. Each name becomes an OavApexSource
	 * owned by the analyzed schema.
	 */
	private List<OavApexSource> createJsonSourcesFromJoins(List<OavApexJoin> joins) {
		ArrayList<String> sourceNames = new ArrayList<String>();
		sourceNames.addAll(schemaBrowse.data.factTableName);
		
		for (OavApexJoin join : joins) {
			String sourceName = SQLOperations.removeDoubleQuoteForPrepareStatement(join.getHierarchySource().replace(schemaBrowse.data.schemaStringName + ".", ""));
			if(!sourceNames.contains(sourceName)) 
				sourceNames.add(sourceName);
		}
		// The sorted result gives an alphabetical source order that does not depend on join order.
		Collections.sort(sourceNames);
		
		List<OavApexSource> sources = new ArrayList<OavApexSource>();
		for(String sourceName: sourceNames) {
			OavApexSource source = new OavApexSource();
			source.setSource(sourceName);
			source.setOwner(schemaBrowse.data.schemaStringName);
			// The expanded-time view, when one exists, is attached to the source it was built
			// from.
			if(sourceName.equals(hierSourceViewSourceName)) {
				source.setView(hierSourceView);
			}
			
			sources.add(source);
		}
		return sources;
	}

	/**
	 * Always returns the same three extensions in a fixed order. Values come from GlobalEnv with
	 * the defaults shown, except that the query transform is DISABLED whenever
	 * forceQueryTransformOff is true.
	 */
	private List<OavApexAvExtension> createAvExtensions(boolean forceQueryTransformOff) {
		
		    String AV_BASETABLE_QUERY_TRANSFORM = forceQueryTransformOff? "DISABLED" : 
		    	GlobalEnv.getString("AV_BASETABLE_QUERY_TRANSFORM", "DISABLED");
			String AV_AUTONOMOUS_AGGREGATE_CACHE = GlobalEnv.getString ("AV_AUTONOMOUS_AGGREGATE_CACHE", "ENABLED");
			String AV_TRANSPARENCY_VIEWS = GlobalEnv.getString ("AV_TRANSPARENCY_VIEWS", "ENABLED");

			List<OavApexAvExtension> extensions = new ArrayList<OavApexAvExtension>();

			OavApexAvExtension cache = new OavApexAvExtension();
			OavApexAvExtension rerouteQueries = new OavApexAvExtension();
			OavApexAvExtension transparencyViews = new OavApexAvExtension();
			
			cache.setName("AV_AUTONOMOUS_AGGREGATE_CACHE");
			cache.setValue(AV_AUTONOMOUS_AGGREGATE_CACHE);
			rerouteQueries.setName("AV_BASETABLE_QUERY_TRANSFORM");
			rerouteQueries.setValue(AV_BASETABLE_QUERY_TRANSFORM);
			transparencyViews.setName("AV_TRANSPARENCY_VIEWS");
			transparencyViews.setValue(AV_TRANSPARENCY_VIEWS);
			extensions.add(cache);
			extensions.add(rerouteQueries);
			extensions.add(transparencyViews);
			return extensions;
		}

	protected final String ENV_UNITESTS = "ANALYSIS_UNITESTING"; 

	
	/**
	 * The JSON version "7" and the producer label are fixed. The PL/SQL producer version is
	 * written only when the analyzer supplied one.
	 */
	private OavApexAvJson createAVJSON() {
		OavApexAvJson avjson = new OavApexAvJson();
		avjson.setJsonversion("7");
		avjson.setProducer("Auto AV");
		
		avjson.setProducerVersion(javaProducerVersion);
		if (plsqlProducerVersion != null) {
			avjson.setPlsqlProducerVersion(plsqlProducerVersion);
		}
		return avjson;
	}

	private OavApexAnalyticView createAnalyticViews(String projectCaption,
			String projectDescription, String projectCode) throws Exception {
		OavApexAnalyticView aViews = new OavApexAnalyticView();
		// "_AV" is appended unless it already appears anywhere in the name. "SALES" becomes
		// "SALES_AV", while "MY_AV_X" is kept as it is.
		String newProjectName = projectName.contains("_AV") ? projectName : projectName + "_AV";
		aViews.setAnalyticViewName(newProjectName);
		// Hierarchies must be built before measures, because createHierarchies creates the
		// sourcesTableList that createMeasures appends to.
		aViews.setHierarchies(createHierarchies());

		aViews.setMeasures(createMeasures());
		// create all joins
		aViews.setJoins(createJoinList());
		// put all caches
		aViews.setCaches(createJsonCaches());
		return aViews;
	}

	/**
	 * Always empty at this point. The real cache list is set later in createJson, after
	 * prepareCacheMap.
	 */
	private List<OavApexCacheTuple> createJsonCaches() {
		return new ArrayList<OavApexCacheTuple>();
	}

	/**
	 * Each raw join string is split on the lowercase " and " into single-column joins. For
	 * example, "F.A=D.A and F.B=D.B" gives two joins. Joins that isSameAs an earlier one are
	 * dropped, and a null join list gives an empty result.
	 */
	private List<OavApexJoin> createJoinList() throws Exception {
		List<OavApexJoin> joinList = new ArrayList<OavApexJoin>();
		
		if(joins!= null)
		for (String rawJoin : joins) {
			
			if (rawJoin.contains(" and ")) {
				String[] compositeJoins = rawJoin.split(" and ");
				
				for (String internalJoin : compositeJoins) {
					OavApexJoin apexJoin = convertRawJoinToApexJoin(internalJoin);
					addToListIfDoesntExist(apexJoin, joinList);
				}
			} else {
				OavApexJoin apexJoin = convertRawJoinToApexJoin(rawJoin);
				addToListIfDoesntExist(apexJoin, joinList);
				
			}
		}									
		return joinList;
	}

	/**
	 * A linear scan using isSameAs, so the first occurrence of a join is the one kept.
	 */
	private void addToListIfDoesntExist(OavApexJoin newJoin, List<OavApexJoin> existingJoinList) {
		for(OavApexJoin currJoin: existingJoinList) {
			if (newJoin.isSameAs(currJoin))
				return;
		}
		existingJoinList.add(newJoin);
	}
	
	private OavApexJoin convertRawJoinToApexJoin(String rawJoin)
			throws Exception {
		// A part with no "=" throws, which aborts the whole createJson call.
		if(!rawJoin.contains("=")) {
			throw new Exception("Error: Analysis join not in correct format, expected '=' sign not found");
		}
		OavApexJoin join = new OavApexJoin();		
		// The first table and column of the join become the fact side, and the second become the
		// hierarchy side, each qualified with the schema name and unquoted.
		join.setFactSource(schemaBrowse.data.schemaStringName + "."+ SQLOperations.removeDoubleQuoteForPrepareStatement(JoinString.getTable1(rawJoin)));		
		join.setFactKeyColumn(SQLOperations.removeDoubleQuoteForPrepareStatement(JoinString.getColumn1(rawJoin)));
		join.setHierarchySource(schemaBrowse.data.schemaStringName +"."+SQLOperations.removeDoubleQuoteForPrepareStatement(JoinString.getTable2(rawJoin)));			
		join.setHierarchyKeyColumn(SQLOperations.removeDoubleQuoteForPrepareStatement(JoinString.getColumn2(rawJoin)));
		return join;
	}

	/**
	 * Each column from 1 to nf inclusive that is flagged as a measure becomes a SUM measure with
	 * its own name. If none is flagged, a COUNT of the expression "1" named MEASURE_CALC is added,
	 * so the result always holds at least one measure.
	 */
	private List<OavApexMeasure> createMeasures() {
		OavApexMeasure measure;
		List<OavApexMeasure> measureList = new ArrayList<OavApexMeasure>();
		String factTable = autoCubeData.getTableName();
		factTable = SQLOperations.removeDoubleQuoteForPrepareStatement( factTable);
		for (int i = 1; i <= autoCubeData.nf; i++) {
			if (autoCubeData.measure[i]) {
				String meas = autoCubeData.getDimensionColName(i);
				meas = SQLOperations.removeDoubleQuoteForPrepareStatement(meas);
				measure = new OavApexMeasure();
				measure.setMeasureName(meas);
				measure.setSourceColumn(meas);
				measure.setOwner(schemaBrowse.data.schemaStringName);
				measure.setSource(factTable);
				measure.setAggregateBy("SUM");
				addClassificationToMeasure(measure);
				measureList.add(measure);
			}
		}
		if (measureList.size() == 0){		
			measure = new OavApexMeasure();
			measure.setMeasureName("MEASURE_CALC");
			measure.setSourceColumn(null);
			measure.setOwner(schemaBrowse.data.schemaStringName);
			measure.setSource(factTable);
			measure.setAggregateBy("COUNT");
			measure.setExpression("1");
			addClassificationToMeasureless(measure);			
			measureList.add(measure);
		}
		// sourcesTableList must already exist here; createHierarchies creates it.
		if(!sourcesTableList.contains(factTable)) {
			sourcesTableList.add(factTable);
		}
		return measureList;
	}

	/**
	 * Dimension-driven hierarchy building. It is reached only when debugOld is set. Dimensions 1
	 * to dimcnt are visited, and each builds its hierarchies either from an external dimension
	 * table found through the joins or from the fact table itself. Every table used is added to
	 * sourcesTableList.
	 */
	private List<OavApexHierarchy> createHierarchiesNew3() {
		AutoCubeDim acd = null;
		List<OavApexHierarchy> hiers = new ArrayList<OavApexHierarchy>();
		sourcesTableList = new ArrayList<String>();

		ArrayList<AutoCubeDim> backendDims = autoCubeData.autoCubeDimList;
		if (backendDims == null){//this is a legacy analysis that was not done through sql producer
			backendDims = generateFactDims();
		}
		usedHierarchyNames = new ArrayList<String>();


		List<OavApexHierarchy> newHiers = null;
		int factDimId = 0;
		ArrayList<Table> tables = new ArrayList<Table>();
		newHiers = traverseTableAndGetHierarchies(schema.getTable(autoCubeData.getTableName()));

		for (int dimId = 1; dimId <= autoCubeData.dimcnt; dimId++) {
			Table table = null;
			ArrayList<Integer> dimGenColumns =  autoCubeData.dimGenColumns.get(dimId);
			if ((dimGenColumns == null) || (dimGenColumns.size()==0)) continue; //(optimized skipped dim)
			int baseColumnId = autoCubeData.dimbase[dimId];
			// The top column is the last entry of the generation list, and the base column comes
			// from dimbase.
			int topColumnId = dimGenColumns.get(dimGenColumns.size()-1);
			String dimName = autoCubeData.getDimensionName(dimId);
			String tableName = autoCubeData.getTableName();
			String topColumnName = autoCubeData.headerText.get(topColumnId);
				// A non-null result means the base column joins to a separate dimension table,
				// whose Table is used instead of the fact table.
				acd = autoCubeData.findExternalDim(baseColumnId, joins);
				table = schema.getTable( acd!=null? acd.getTableName() : tableName );
				
				if (table == null)
					System.out.println("cant ind table "+tableName);

				newHiers = null;
				hierType = HIER_TYPE_STANDARD;
				System.out.println("** OavCreator->CreateHierarchies(): autoCubeData dimId=" + dimId
						+ "/" + autoCubeData.dimcnt + " dim name:" + dimName + " tableName:" 
						 + table.getName() + " Creating Hier from " + (acd==null? "fact" : "dim") + " table");
			if (acd!=null) {			  
				// dimension analysis
				if (!acd.isDuplicateDim()) { //optimize, dont process secondary names
					dimGenColNameToColType = new HashMap<String, String>();		
					// A time dimension with more than one generation list maps each column of list
					// 1 to its date-dimension type.
					if ( (acd.getAutoCubeDateDim()!=null) && 
							(acd.dimGenColumns.size()>1) ) { //this is a time dim that was de normalized, we need to fix it
						hierType = HIER_TYPE_TIME;
						ArrayList<String> dimColNames =  acd.headerText;
						for(int genId : acd.dimGenColumns.get(1))  { 
							dimGenColNameToColType.put(dimColNames.get(genId), acd.getStringOAVTypeOfDateDimColumn(genId));
						} 
					}					
					// This method is called only while debugOld is true, so the AutoCubeDim
					// overload is the branch taken here.
					newHiers = debugOld ? processJsonDim(acd, sourcesTableList) :  
								processJsonDim(table, dimId-1, tables);
				}
			} else {
				// fact analysis		
				ArrayList<String> alternateList = new ArrayList<String>(); //legacy, not used in new path		
				alternateList.add(topColumnName);
				Map<String, Boolean> colContainsNulls =  getListOfNullColumns(autoCubeData);
				// Time expansion applies only when the config enables it and the base column is
				// marked as a time-expand column.
				boolean timeExpand =  !expandTimeDimensions ? false :	autoCubeData.isTimeExpandColumn(baseColumnId);
				
				newHiers = debugOld ? processJsonDim(tableName, dimName, 
					autoCubeData.attribute, autoCubeData.wasAlias,  
					dimGenColumns, autoCubeData.headerText, autoCubeData.colNames,
					sourcesTableList, alternateList, null, colContainsNulls, false, timeExpand, false, null)
					: processJsonDim(table, factDimId++, tables);
					
				if ( (newHiers != null) && timeExpand)
					fixTimeExpansion(newHiers);
			}
			
			if(!sourcesTableList.contains(SQLOperations.removeDoubleQuoteForPrepareStatement(table.getName()))) {
				sourcesTableList.add(SQLOperations.removeDoubleQuoteForPrepareStatement(table.getName()));
			}
	

			if(newHiers!= null)
				hiers.addAll(newHiers);
		}
	
		return hiers;
	}

	/**
	 * Default hierarchy building. The fact table is traversed into column chains, possibly
	 * spanning joined tables, and each chain becomes one hierarchy. Per chain it records the
	 * tables as sources, picks the attribute suffix and hierarchy type, builds the levels, and
	 * optionally expands a date base level.
	 */
	private List<OavApexHierarchy> createHierarchiesNew4() {
		List<OavApexHierarchy> hiers = new ArrayList<OavApexHierarchy>();
		sourcesTableList = new ArrayList<String>();
		usedHierarchyNames = new ArrayList<String>();
		List<OavApexHierarchy> newHiers = null;
		int dimId = 0;
	    Table table = null;

			
		String tableName = autoCubeData.getTableName();
			table = schema.getTable(tableName);
			Table baseTable = table;
			ArrayList<ArrayList<Column>>  snowHierchies = TraverseHierarchies.traverseTableAndGetHierarchies(table);
			debugPrint(snowHierchies);
			for (ArrayList<Column> snowHierachy: snowHierchies) {		

				// Every table the chain touches becomes a source, listed once.
				ArrayList<String> tmp = getTableList(snowHierachy);
				for(String t: tmp) {
					if(!sourcesTableList.contains(t)) {
						sourcesTableList.add(t);
					}
				}
				// dimName joins the chain's table names. Below it is replaced by the top column
				// name when it equals the fact table name, and it is used only in the printed
				// trace.
				String dimName = SQLOperations.removeDoubleQuoteForPrepareStatement(generateNameFromSnowHirarchy(snowHierachy));
				String topColumnName = SQLOperations.removeDoubleQuoteForPrepareStatement(snowHierachy.get(snowHierachy.size()-1).getName());
				
				if (dimName.equals(baseTable.getName())) {
					dimName = topColumnName;
				}
				table = schema.getTable(tableName);
				if (table == null)
					System.out.println("cant ind table "+tableName);
				newHiers = null;
				// hierType starts from the fact table's time flag and may still be switched to
				// TIME while levels are built.
				hierType = table.isTimeDim() ? HIER_TYPE_TIME : HIER_TYPE_STANDARD;
				System.out.println("** OavCreator->CreateHierarchies(): autoCubeData dimId=" + dimId
						+ "/" + autoCubeData.dimcnt + " dim name:" + dimName + " tableName:" 
						+ table.getName() + " Creating Hier from " + (tmp.size()==1? "fact" : "dim") + " table");
				
				String factTable = table.getName();
				// Chains that include the fact table get the "_ATTR" suffix, and chains that do
				// not get the empty suffix.
				if( getTableList(snowHierachy).contains(removeDoubleQuotesIfExist(factTable))) {
					currentAttrSuffix = ATTR_SUFFIX_FACT_COLUMNS;
				} else {
					currentAttrSuffix = ATTR_SUFFIX_DIM_COLUMNS;
				}
					
				newHiers =  processJsonDim (snowHierachy);
				dimId++;
				
				String type = snowHierachy.get(0).getType();
				// Expansion needs the USE_TIME_EXPANSION flag and a TIMESTAMP or DATE base column,
				// which is the first column of the chain.
				boolean timeExpand =  GlobalEnv.getBoolean("USE_TIME_EXPANSION") && (type.equals("TIMESTAMP") || type.equals("DATE"));
				if ( (newHiers != null) && timeExpand)
					fixTimeExpansion(newHiers);
				
				if(!sourcesTableList.contains(SQLOperations.removeDoubleQuoteForPrepareStatement(table.getName()))) {
					sourcesTableList.add(SQLOperations.removeDoubleQuoteForPrepareStatement(table.getName()));
				}
		

				if(newHiers!= null)
					hiers.addAll(newHiers);
			}
		
		
		return hiers;
	}
	/**
	 * Prints each chain as table.column steps and shows the table name only when it changes. A
	 * chain F.A, D.B, D.C prints "F.A->D.B->...C".
	 */
	private void debugPrint(ArrayList<ArrayList<Column>> snowHierchies) {
		System.out.println("------------------------------------");
		System.out.println("DBG->TraverseHierarchies:");
		for(ArrayList<Column> hier: snowHierchies) {
			String arrow = "";
			Table t = null;
			ArrayList<String>tmp = getTableList(hier); 
			System.out.println("Tables:"+tmp);
			for (Column c: hier) {
				String name = arrow+(t==null? c.getTable().getName() : 
												t!= c.getTable() ? t.getName() : "..")+"."+c.getName();
				System.out.print(name);
				t = c.getTable();
				arrow = "->";
			}
			System.out.println();
		}
		
		System.out.println("------------------------------------");
	}

	/**
	 * Joins the distinct unquoted table names with "_" in order of first appearance. Columns from
	 * SALES, PRODUCTS, PRODUCTS and CATEGORY give "SALES_PRODUCTS_CATEGORY". An empty chain gives
	 * null.
	 */
	private String generateNameFromSnowHirarchy(ArrayList<Column> snowHierachy) {
		String hierarchyName = null;
		ArrayList<String> tableNames = new ArrayList<String>();
		for (Column c: snowHierachy) {
			String tableName = SQLOperations.removeDoubleQuoteForPrepareStatement( c.getTable().getName());
			if(!tableNames.contains(tableName)) {
				tableNames.add(tableName);
				if(hierarchyName==null) {
					hierarchyName = tableName;
				} else {
					hierarchyName=hierarchyName+"_"+tableName;
				}
			}
		}
		return hierarchyName;
	}
	
	/**
	 * Returns the distinct unquoted table names in order of first appearance.
	 */
	private ArrayList<String> getTableList(ArrayList<Column> snowHierachy) {
		ArrayList<String> tableNames = new ArrayList<String>();
		for (Column c: snowHierachy) {
			String tableName = SQLOperations.removeDoubleQuoteForPrepareStatement( c.getTable().getName());
			if(!tableNames.contains(tableName)) {
				tableNames.add(tableName);
				}
			}
		return tableNames;
	}
	
	private List<OavApexHierarchy> traverseTableAndGetHierarchies(
			Table table) 
	{
		ArrayList<ArrayList<Column> >hiers = TraverseHierarchies.traverseTableAndGetHierarchies(table);
		List<OavApexHierarchy> res = new ArrayList<OavApexHierarchy>();				
		for(ArrayList<Column> hier: hiers) {
			new OavApexHierarchy();
		}
		return res;
	}

	/**
	 * Chooses between the two hierarchy builders. false selects createHierarchiesNew4.
	 */
	boolean debugOld = false;
	private List<OavApexHierarchy> createHierarchies() {
		List<OavApexHierarchy> res = null;	
		if (debugOld)	
			res = createHierarchiesNew3();
		else
			res = createHierarchiesNew4();
		// Prints the per-hierarchy trace text that the shared builder stored in dbg.
		printDBG();
		
		return res;
	}

	private void fixTimeExpansion(List<OavApexHierarchy> newHiers) {
		// in case we had a time dim that was expanded
		//(YYYYMMDD is a big number that exists in a dim table joined with a hierarchy)
		// we need to build a view and normalize tha attributes
		// since we can support building time dim on hierarchies which are
		// date columns we will pick the column from heir source
		
		if(newHiers.size() != 1 || newHiers.get(0).getLevelsDetails().getHierLevels().size() != 1) {
			System.out.println("ERROR: Time expansion heirarchy analysis should only contain one hierarchy and one level");
			return;
		}
		
		for(OavApexHierarchy hier: newHiers) {
			String viewName = projectName+_EXPAND; // view name will have to be the same
			// The view is shared by every expansion. Its source name is the first source of the
			// hierarchy that first triggers it, and each later call only adds a column.
			if(hierSourceView == null) { // only one needed				
				hierSourceView = new OavApexView();
				hierSourceViewSourceName=(String) hier.getSource().get(0); 
				hierSourceView.setViewOwner(schemaBrowse.data.schemaStringName);
				viewName = projectName+_EXPAND;
				hierSourceView.setViewName(viewName );
				hierSourceView.setColumns(new ArrayList<>());
			}
			 // a view column for each hier
			OavApexViewColumn viewCol = new OavApexViewColumn();
			viewCol.setExpansion(new ArrayList<OavApexViewExpansion>());
			
			// since there is only one hier (and only one hier level - our copy
			//will have to be taken 3 times)
			OavApexHierLevel hierOrigLevel = hier.getLevelsDetails().getHierLevels().get(0);
			// The copies are made before the original level is renamed, so all three start from
			// the same level name.
			OavApexHierLevel hierYearLevel  = new OavApexHierLevel(hierOrigLevel);
			OavApexHierLevel hierMonthLevel = new OavApexHierLevel(hierOrigLevel);
			String origHierSourceColName = hier.getHierName();
			// transform hier level
			convertExpandedTimeLevel(hierOrigLevel, "DAY", "DD-MON-YYYY", viewCol, viewName);
			convertExpandedTimeLevel(hierMonthLevel, "MONTH", "MON-YYYY", viewCol, viewName);
			convertExpandedTimeLevel(hierYearLevel, "YEAR", "YYYY", viewCol, viewName);
			hier.getLevelsDetails().getHierLevels().add(hierMonthLevel);
			hier.getLevelsDetails().getHierLevels().add(hierYearLevel);

			// The hierarchy name serves as the view column's source column.
			viewCol.setSourceColumn(origHierSourceColName);
			hierSourceView.getColumns().add(viewCol);
		}
	}

	/**
	 * Renames the level to levelName_expandedElement, adds an expansion with the given date format
	 * to viewCol, and points the sort, member, key and first attribute at the view. For level D
	 * with MONTH and suffix "_ATTR", this gives level D_MONTH, attribute D_MONTH_ATTR and format
	 * MON-YYYY.
	 */
	private void convertExpandedTimeLevel(OavApexHierLevel hierLevel,
			String expandedElement, String format, OavApexViewColumn viewCol, String viewName) {
		
		// a view expansion for each level
		String levelName = hierLevel.getLevelName();
		String levelFullName = SQLOperations.removeDoubleQuoteForPrepareStatement(levelName)+
				"_"+expandedElement;
		hierLevel.setLevelName(levelFullName);
		OavApexViewExpansion expansion = new OavApexViewExpansion();
		expansion.setFormat(format);
		expansion.setName(levelFullName);
		viewCol.getExpansion().add(expansion);
		//fix column to use the expanded level
		
		String attrName = SQLOperations.removeDoubleQuoteForPrepareStatement(levelFullName)+currentAttrSuffix;
		hierLevel.setSortColumn(attrName);
		hierLevel.setMemberNameColumn(attrName);
		hierLevel.setMemberDescriptionColumn(attrName);
		hierLevel.setMemberCaptionColumn(attrName);
		// The level is expected to hold exactly one key attribute, which is replaced by the new
		// name.
		hierLevel.getLevelKeyAttribute().remove(0);
		hierLevel.getLevelKeyAttribute().add(attrName);
		// fix Level attr name ,distinct flag
		hierLevel.getLevelAttrsDetails().
				  getHierLevelAttributes().get(0).setSource(SQLOperations.removeDoubleQuoteForPrepareStatement(viewName));
		hierLevel.getLevelAttrsDetails().
				  getHierLevelAttributes().get(0).setSourceColumn(levelFullName);
		hierLevel.getLevelAttrsDetails().
				  getHierLevelAttributes().get(0).setAttrName(attrName);
		hierLevel.getLevelAttrsDetails().
				  getHierLevelAttributes().get(0).getClassifications().get(0).setValue(attrName);
		hierLevel.getLevelAttrsDetails().
				  getHierLevelAttributes().get(0).getClassifications().get(1).setValue(attrName);
	}

	/**
	 * Builds one AutoCubeDim on the fact table for each non-empty generation list except the
	 * first. Its dimGenColumns keeps an empty list at index 0 so the real list sits at index 1,
	 * where processJsonDim(AutoCubeDim, ...) starts reading. The dimension name is the header of
	 * its first generation column.
	 */
	private ArrayList<AutoCubeDim> generateFactDims() {
		int dimNumber = 0;
		ArrayList<AutoCubeDim> factDims = new ArrayList<AutoCubeDim>();
		for (ArrayList<Integer> dimGenerations : autoCubeData.dimGenColumns) {
			dimNumber++;
			if ((dimNumber == 1) || (dimGenerations.size()==0)) //skip fact dim, skip optimized empty dims
				continue;
			AutoCubeDim dim = new AutoCubeDim();
			dim.setTableName(autoCubeData.getTableName());
			dim.headerText = autoCubeData.headerText;
			dim.dimGenColumns = new ArrayList<>();
			dim.dimGenColumns.add(new ArrayList<>());//artificial placeholder, to be used by the attribute columns
			dim.dimGenColumns.add(dimGenerations);
			dim.attribute = autoCubeData.attribute;
			dim.dimName = autoCubeData.headerText.get(dimGenerations.get(0));
			factDims.add(dim);
		}
		return factDims;
	}

	private List<OavApexHierarchy> processJsonDim(AutoCubeDim acd, List<String> sourcesList) {
		ArrayList<String> alternateList = null;
		
		// With a known key column, the alternate keys are the dimension key plus each foreign-key
		// alternate ending in ".dimTable", cut before its first dot. For example,
		// "CUST_CODE.CUSTOMERS" gives "CUST_CODE". Duplicates are skipped.
		if(acd.FKColumnNumber[0] > 0) { //check if we have a proper dim with known pk
			
			String joinStr = acd.getDimJoin();
			int fKId = schemaBrowse.data.findFKId(acd.getDimJoin());
			String dimTable = JoinString.getTable2(joinStr);
			String dimKey = JoinString.getColumn2(joinStr);
			if (fKId>=0) {
				alternateList = new ArrayList<String>();
				alternateList.add(SQLOperations.removeDoubleQuoteForPrepareStatement(dimKey));
				if(schemaBrowse.data.fk[fKId].getAlternateList() != null)
				for(String alternate: schemaBrowse.data.fk[fKId].getAlternateList()) {
					if (alternate.endsWith("."+dimTable)) {
						String columnName = alternate.substring(0, alternate.indexOf("."));
						columnName =  SQLOperations.removeDoubleQuoteForPrepareStatement(columnName);
						if(!alternateList.contains(columnName)) {
							alternateList.add(columnName);
						}
					}
				}
			}
					
		}
		List<OavApexHierarchy> allHiers = new ArrayList<OavApexHierarchy>();
		// Index 0 is skipped, and each non-empty generation list from index 1 yields hierarchies
		// through the array overload. The suggested name, when available, is the top member name
		// plus "_H" and the list index.
		for (int i=1;i<acd.dimGenColumns.size();i++)
		{
			if (acd.dimGenColumns.get(i).size()==0) continue;
			String essbaseSuggestedHierName = acd.essbaseTopDimensionMemberName==null?null: acd.essbaseTopDimensionMemberName+"_H"+i;
			Map<String,Boolean> colContainsNulls =  getListOfNullColumns(acd);
			System.out.println("*** OavCreator->processJsonDim() loop i=" + i + "/" + acd.dimGenColumns.size() + " current dimGenColumns are:" + acd.dimGenColumns.get(i).toString() );
			List<OavApexHierarchy> currentHiers = processJsonDim(acd.getTableName(), acd.getDimName(), 
					acd.attribute, acd.wasAlias,  
					acd.dimGenColumns.get(i), acd.headerText, acd.colNames,
					sourcesList, alternateList, essbaseSuggestedHierName, colContainsNulls, true, false, acd.isCompositeJoin(), acd.getDimJoin());
			if (currentHiers!=null) {
				allHiers.addAll(currentHiers);
				System.out.println("*** OavCreator->processJsonDim() allHiers size="+allHiers.size());
			}
		}
		return allHiers;
	}

	

	/**
	 * Maps each non-empty header name to whether the column contains nulls. Levels use this as
	 * their skip flag.
	 */
	private Map<String,Boolean> getListOfNullColumns(AutoCubeDim acd) {
		Map<String,Boolean> colContainsNulls = new HashMap<String,Boolean>();

		for(String colName: acd.headerText) {
			if ((colName != null) && !colName.isEmpty()) {
				colContainsNulls.put(colName, acd.isColumnWithNulls(colName));
			}
		}
		return colContainsNulls;
	}
	
	/**
	 * Same mapping built from the fact data instead of a dimension.
	 */
	private Map<String,Boolean> getListOfNullColumns(AutoCubeData acd) {
		Map<String,Boolean> colContainsNulls = new HashMap<String,Boolean>();

		for(String colName: acd.headerText) {
			if ((colName != null) && !colName.isEmpty()) {
				colContainsNulls.put(colName, acd.isColumnWithNulls(colName));
			}
		}
		return colContainsNulls;
	}


	/**
	 * Builds one hierarchy on sourceTableName from the generation indexes. The table is registered
	 * in sourcesList, key columns, attributes and aliases are extracted, and the shared builder
	 * finishes the job. No key columns gives null.
	 */
	private List<OavApexHierarchy> processJsonDim(
			String sourceTableName,
			String dimName, 
			int[] attribute, 
			int[] wasAlias, 
			ArrayList<Integer> dimGenColumns,
			ArrayList<String> headerText, 
			ArrayList<String> colNames, 
			List<String> sourcesList,
			ArrayList<String> alternateList, 
			String essbaseSuggestedHierName, 
			Map<String, Boolean> colContainsNulls,
			boolean dimFromDimTable,
			boolean expand,
			boolean isCompositeDim,
			String dimFactJoinString
			) {
		List<OavApexHierarchy> hiers = new ArrayList<OavApexHierarchy>();
		OavApexHierarchy hier = new OavApexHierarchy();
		String lastLevelName = "";
		hier.setOwner(schemaBrowse.data.schemaStringName);
		String tableName = SQLOperations.removeDoubleQuoteForPrepareStatement(sourceTableName);
		hier.setSource(tableName);
		if(!sourcesList.contains(tableName)) {
			sourcesList.add(tableName);
		}
		OavApexLevelsDetails levelsDetails = new OavApexLevelsDetails();
		hier.setLevelsDetails(levelsDetails);
		List<OavApexHierLevel> hierLevels = new ArrayList<OavApexHierLevel>();
		levelsDetails.setHierLevels(hierLevels);	
		ArrayList<String> keyColumnsStartWithBase = new ArrayList<String>();		
		HashMap<String, String> attribsOfLevel = new HashMap<String, String>();
		HashMap <String,ArrayList<String>> aliasesOfColumn = new HashMap <String,ArrayList<String>>();

		getKeyColumnsOfDim(attribute, wasAlias,  
				dimGenColumns, headerText, colNames,
				keyColumnsStartWithBase, 				
				attribsOfLevel, aliasesOfColumn); 		
		if (keyColumnsStartWithBase.size()==0)
		{//dim table will very rarely contain a single column, probably an issue
			return null;
		}
		
		return processJsonDim(essbaseSuggestedHierName,
				colContainsNulls, dimFromDimTable, hiers, hier, lastLevelName,
				tableName, hierLevels, keyColumnsStartWithBase, null,
				attribsOfLevel, aliasesOfColumn, null);
	}

	/**
	 * Builds a hierarchy from the hierNum-th hierarchy of a table. Null flags come from all of the
	 * table's columns, and a non-fact table counts as a dimension.
	 */
	private List<OavApexHierarchy> processJsonDim(
			Table table, int hierNum, 
			ArrayList<Table> tables) {
		
		
		String essbaseSuggestedHierName = null;
		Map<String,Boolean> colContainsNulls = new HashMap<String,Boolean>();
		for(Column c: table.getColumns()) {
			colContainsNulls.put(c.getName(), c.getContainsNulls());
		}
		boolean dimFromDimTable = !table.isFact();

		List<OavApexHierarchy> hiers = new ArrayList<OavApexHierarchy>();		
		OavApexHierarchy hier = new OavApexHierarchy();
		hier.setOwner(table.getSchema().getName());		
		String lastLevelName = "";
		String tableName = SQLOperations.removeDoubleQuoteForPrepareStatement(table.getName());
		hier.setSource(tableName);

		OavApexLevelsDetails levelsDetails = new OavApexLevelsDetails();
		hier.setLevelsDetails(levelsDetails);
		List<OavApexHierLevel> hierLevels = new ArrayList<OavApexHierLevel>();
		levelsDetails.setHierLevels(hierLevels);		
		ArrayList<String> keyColumnsStartWithBase = new ArrayList<String>();

		ArrayList<Table> tablesCopy = new ArrayList<Table>();
		for(Table t: tables)
			tablesCopy.add(t);
		
		ArrayList<ArrayList<Column> > hierarchiesToCheck = analyzeSnowFlake ? 
				table.getSnowFlakeHierarchies(tablesCopy):
				table.getHierarchies();
		// Clamps hierNum to the range 0 to size-1. With 3 hierarchies a request for 5 becomes 2,
		// and an empty list gives 0.
		hierNum = Math.min(hierNum,Math.max(hierarchiesToCheck.size()-1,0));
		ArrayList<Column> columnsStartWithBase = null;
		HashMap<String, String> attribsOfLevel = new HashMap<String, String>();
		HashMap <String,ArrayList<String>> aliasesOfColumn = new HashMap <String,ArrayList<String>>();	
		List<OavApexHierarchy> res = null;
		// Extraction indexes table.getHierarchies(), not the list chosen above. When that list is
		// too short it returns false and the result stays null.
		if (getKeyColumnsOfDim(table, hierNum,  
				keyColumnsStartWithBase, 				
				attribsOfLevel, aliasesOfColumn)) {

			res = processJsonDim(essbaseSuggestedHierName,
					colContainsNulls, dimFromDimTable, hiers, hier, lastLevelName,
					tableName, hierLevels, keyColumnsStartWithBase, 
					columnsStartWithBase, attribsOfLevel, aliasesOfColumn, null);
		}
		return res;
	}
	
	
	/**
	 * Builds one hierarchy from a column chain that may span several tables. The owner and main
	 * table come from the first column, and every table in the chain is listed as a source.
	 */
	private List<OavApexHierarchy> processJsonDim(
			ArrayList<Column> snowFlakeHierarchy) {	
		
		String essbaseSuggestedHierName = null;
		Map<String,Boolean> colContainsNulls = new HashMap<String,Boolean>();
		for(Column c: snowFlakeHierarchy) {
			colContainsNulls.put(c.getName(), c.getContainsNulls());
		}
		

		List<OavApexHierarchy> hiers = new ArrayList<OavApexHierarchy>();		
		OavApexHierarchy hier = new OavApexHierarchy();
		hier.setOwner(snowFlakeHierarchy.get(0).getTable().getSchema().getName());
		String lastLevelName = "";
		String tableName = SQLOperations.removeDoubleQuoteForPrepareStatement(snowFlakeHierarchy.get(0).getTable().getName());
		hier.setSource(getTableList(snowFlakeHierarchy));

		OavApexLevelsDetails levelsDetails = new OavApexLevelsDetails();
		hier.setLevelsDetails(levelsDetails);
		List<OavApexHierLevel> hierLevels = new ArrayList<OavApexHierLevel>();
		levelsDetails.setHierLevels(hierLevels);		
		ArrayList<String> keyColumnsStartWithBase = new ArrayList<String>();


		ArrayList<Column> columnsStartWithBase = null;
		HashMap<String, String> attribsOfLevel = new HashMap<String, String>();
		HashMap <String,ArrayList<String>> aliasesOfColumn = new HashMap <String,ArrayList<String>>();	
		// if snowFlake will be calculated if fact table only
		// since all dims are normalized in snowFlake scenario
		// fact will also be a dim
		// there is a scenario of a duplicate column in the first level,
		// which is probably a time dim that was not normalized
		boolean dimFromDimTable = (countTablesInHierarchy(snowFlakeHierarchy)>1) || !snowFlakeHierarchy.get(0).getTable().isFact() ; 
		
		getKeyColumnsOfDim(snowFlakeHierarchy, keyColumnsStartWithBase,
					attribsOfLevel, aliasesOfColumn);

		// A multi-table chain is suggested the joined table names as its hierarchy name, for
		// example SALES_PRODUCTS.
		if (countTablesInHierarchy(snowFlakeHierarchy)>1) {
			essbaseSuggestedHierName = generateNameFromSnowHirarchy(snowFlakeHierarchy); 
		}
		List<OavApexHierarchy> res = null;

		res = processJsonDim(essbaseSuggestedHierName,
					colContainsNulls, dimFromDimTable, hiers, hier, lastLevelName,
					tableName, hierLevels, keyColumnsStartWithBase, 
					columnsStartWithBase, attribsOfLevel, aliasesOfColumn,
					snowFlakeHierarchy);
		return res;

	}

	/**
	 * Counts distinct Table objects, so several columns from one table count once.
	 */
	private int countTablesInHierarchy(ArrayList<Column> snowFlakeHierarchy) {
		HashSet<Table> tables = new HashSet<Table>();
		for (Column c: snowFlakeHierarchy) {
			tables.add(c.getTable());			
		}
		return tables.size();
	}

	/**
	 * Trace text keyed by the first key column. A later hierarchy with the same first column
	 * replaces the earlier text.
	 */
	HashMap<String, String> dbg = new HashMap<String, String>();
	
	
	/**
	 * Prints the stored trace texts in HashMap iteration order.
	 */
	private void printDBG() {
		Set<String>keys = dbg.keySet();
		for(String key: keys) {
			System.out.println(dbg.get(key));
		}
		
	}
	
	
	/**
	 * Shared level builder. Each chain column becomes one level, base first, with a skip flag, a
	 * suffixed key and member name, and attributes for its aliases, its own column and its extra
	 * attributes. The levels are registered with tupleManager and reversed so the top comes first.
	 * The hierarchy is named, and null is returned if the name is already taken.
	 */
	private List<OavApexHierarchy> processJsonDim(
			String essbaseSuggestedHierName,
			Map<String, Boolean> colContainsNulls, 
			boolean dimFromDimTable,
			List<OavApexHierarchy> hiers, 
			OavApexHierarchy hier,
			String lastLevelName, 
			String tableName, 
			List<OavApexHierLevel> hierLevels,
			ArrayList<String> keyColumnsStartWithBase, 
			ArrayList<Column> columnsStartWithBase,
			HashMap<String, String> attribsOfLevel,
			HashMap<String, ArrayList<String>> aliasesOfColumn,			
			ArrayList<Column> snowFlakeHierarchy) {
		String dbgStr = "";
		
		dbgStr += "----------------------------------------------------\n"; 
		dbgStr += "dimFromDimTable:" + (dimFromDimTable ? "dim" : "fact")+"\n";
		dbgStr += "essbaseSuggestedHierName:" + essbaseSuggestedHierName+"\n";
		dbgStr += "keyColumnsStartWithBase:" + keyColumnsStartWithBase.toString()+"\n";
		dbgStr += "columnsStartWithBase" + (columnsStartWithBase!=null? columnsStartWithBase.toString() : "null")+"\n";
		dbgStr += "attribsOfLevel:" + attribsOfLevel.toString() +"\n";
		dbgStr += "aliasesOfColumn:" + aliasesOfColumn.toString() +"\n";
		// The key column list must be non-empty, because its first entry keys the trace map.
		dbg.put(keyColumnsStartWithBase.get(0), dbgStr);
		

		ArrayList<String> levelColumnsFromBase = new ArrayList<String>();

		Column baseColumn = null;
		int columnsStartWithBaseId = 0;
		// The chain's column names are collected first, so an attribute named like any level
		// column can be skipped later.
		ArrayList<String> hierarchyColumnNameList = new ArrayList<String>();
		for (Column hierColumn : snowFlakeHierarchy) {
			hierarchyColumnNameList.add(hierColumn.getName());
		}

		//generate hierarchy
		for (Column hierColumn : snowFlakeHierarchy) {
			String hierColumnName = SQLOperations.removeDoubleQuoteForPrepareStatement(hierColumn.getName());
			if (columnsStartWithBase!=null)
				baseColumn = columnsStartWithBase.get(columnsStartWithBaseId++);
			OavApexHierLevel hierLevel = new OavApexHierLevel();
			lastLevelName = hierColumnName;
			
			String levelName = hierColumnName;

			hierLevel.setLevelName(levelName);
			// When the level's table is a time dimension, the level type comes from the column's
			// semantic type. Setting hierType here also changes the type of this hierarchy.
			Table table = schema.getTable(tableName);
			if ((table!=null) && table.isTimeDim()) {
				hierType = HIER_TYPE_TIME;
				Column column = table.getColumn(hierColumnName);
				String levelType = column!=null? column.getSemanticType() : null;
				hierLevel.setLevelType(levelType);
			} else {
				hierLevel.setLevelType(null);
			}

			// A column missing from the map is not skipped. A column known to contain nulls is
			// marked as a skip level.
			boolean skipThisLevel = colContainsNulls.get(hierColumnName)==null? false : colContainsNulls.get(hierColumnName);
			hierLevel.setSkipLevel(skipThisLevel);
			
			List<String> hierColumnList = new ArrayList<String>();
			// With suffix "_ATTR", column REGION gets key attribute and member name REGION_ATTR.
			hierColumnList.add(hierColumnName + currentAttrSuffix);
			hierLevel.setLevelKeyAttribute(hierColumnList);
			hierLevel.setMemberNameColumn(hierColumnName+ currentAttrSuffix);
	
			hierLevels.add(hierLevel);
			
			OavApexLevelAttrsDetails levelAttrsDetails = new OavApexLevelAttrsDetails();
			List<OavApexHierLevelAttribute> hierLevelAttributes = new ArrayList<OavApexHierLevelAttribute>();
			levelAttrsDetails.setHierLevelAttributes(hierLevelAttributes);
			hierLevel.setLevelAttrsDetails(levelAttrsDetails);
			OavApexHierLevelAttribute hierLevelAttribute;
			
			// Attributes point at the column's own table, so levels from a snowflaked table source
			// from that table.
			String snowTableName =  hierColumn==null? tableName : hierColumn.getTable().getName();
			// Alias attributes are added before the level's own column attribute, so they come
			// first in its attribute list when they exist.
			fillAlternateList(snowTableName, aliasesOfColumn,  hierColumnName, 
					hierLevel, hierLevelAttributes);
		
			hierLevelAttribute = createLevelAttrDetails(hierColumnName,snowTableName);
			hierLevelAttributes.add(hierLevelAttribute);
			String attrCommaString;			
			if (attribsOfLevel.containsKey(hierColumnName) && (attribsOfLevel.get(hierColumnName) != null)) {
				attrCommaString = attribsOfLevel.get(hierColumnName);
				if ((attrCommaString!=null) && !attrCommaString.isEmpty()) {
					// The comma list is split back into names. "NAME,DESC" adds two attributes
					// unless a name is an alias of this column or names another level column.
					String[] attrs = attrCommaString.split(",");
						
					for (String attr : attrs) {
						if (aliasesOfColumn.get(hierColumnName) != null &&
								aliasesOfColumn.get(hierColumnName).contains(attr))
							continue;
						if (!hierarchyColumnNameList.contains(attr)) {
							hierLevelAttribute = createLevelAttrDetails(attr,snowTableName);
							hierLevelAttributes.add(hierLevelAttribute);
						} else {
							System.out.println("Warrning: Attribute "+attr+" skipped since same name exists at a different level");
						}
					}
				}
			}
			levelColumnsFromBase.add(hierColumnName);
		}
		// Levels are recorded base first, before the reversal below.
		tupleManager.addNewTableLevels(tableName, levelColumnsFromBase);
		// Reversing puts the top level first. A chain DAY, MONTH, YEAR yields levels YEAR, MONTH,
		// DAY.
		Collections.reverse(hierLevels);
		String hierName;
		
		// A dimension hierarchy takes the suggested name or the table name. A fact hierarchy takes
		// the last level processed, which is the top column's name.
		if (dimFromDimTable)
			hierName = (essbaseSuggestedHierName == null) ? tableName: essbaseSuggestedHierName;
		else
			hierName = (lastLevelName != null) ? lastLevelName : essbaseSuggestedHierName;
		
		
		// A repeated name returns null, and callers add to their lists only when the result is
		// non-null.
		if (usedHierarchyNames.contains(hierName)) {
			System.out.println("===>> "+hierName+" already exists");
			return null;
		}
		usedHierarchyNames.add(hierName);
		hier.setHierName(hierName);
		hier.setHierType(hierType);
		addClassificationToHier(hier);
		addHierLevelsToTableColMap(hier);

		hiers.add(hier);
		return hiers;
	}


	/**
	 * Records, for each level, the source and source column of its first attribute against the
	 * hierarchy and level name.
	 */
	private void addHierLevelsToTableColMap(OavApexHierarchy hier) {
	    if(hier.getLevelsDetails()==null)
	        return;
        for(OavApexHierLevel level:hier.getLevelsDetails().getHierLevels()) {
            OavApexHierLevelAttribute levelAttr = level.getLevelAttrsDetails().getHierLevelAttributes().get(0);
            String table=levelAttr.getSource();
            String col = levelAttr.getSourceColumn();
            HierAndLevel newHierLevel = new HierAndLevel(hier.getHierName(),level.getLevelName());
            tableDotColToHierLevelMap.put(table+"."+col,newHierLevel);
            System.out.println("Added to tableDotColToHierLevelMap: "+table+"."+col+" : "+hier.getHierName()+","+ level.getLevelName());
        }
    }

	/**
	 * Caption and description are both the attribute name, in that order. convertExpandedTimeLevel
	 * depends on this order.
	 */
	private void addClassificationToLevelAttribute(OavApexHierLevelAttribute hierLevelAttribute) {
		OavApexClassification classification1 = new OavApexClassification("CAPTION",hierLevelAttribute.getAttrName());
		OavApexClassification classification2 = new OavApexClassification("DESCRIPTION",hierLevelAttribute.getAttrName());
		List<OavApexClassification> classifications = addClassificationIfNeeded(classification1,classification2);
		hierLevelAttribute.setClassifications(classifications );
	}
	
	private void addClassificationToHier(OavApexHierarchy hier) {
		OavApexClassification classification1 = new OavApexClassification("CAPTION",hier.getHierName());
		OavApexClassification classification2 = new OavApexClassification("DESCRIPTION",hier.getHierName());
		List<OavApexClassification> classifications = addClassificationIfNeeded(classification1,classification2);
		hier.setClassifications(classifications );
	}	
	/**
	 * The data type is looked up using the measure's source and its column name in double quotes.
	 * It is listed before caption and description.
	 */
	private void addClassificationToMeasure(OavApexMeasure measure) {
		String measureColumnType = schemaBrowse.data.getColumnType(measure.getSource(), 
				SQLOperations.addDoubleQuoteForOracle(measure.getSourceColumn()));
		OavApexClassification  classification0 = new OavApexClassification("AVX_DATA_TYPE", measureColumnType);
		OavApexClassification classification1 = new OavApexClassification("CAPTION",measure.getMeasureName());
		OavApexClassification classification2 = new OavApexClassification("DESCRIPTION",measure.getMeasureName());
		List<OavApexClassification> classifications = addClassificationIfNeeded(classification0,classification1,classification2);
		measure.setClassifications(classifications);
	}
	private void addClassificationToMeasureless(OavApexMeasure measure) {
		String measureColumnType = schemaBrowse.data.getColumnType(measure.getSource(), 
				SQLOperations.addDoubleQuoteForOracle(measure.getSourceColumn()));
		// The synthetic COUNT measure has no source column, so its type is set to NUMBER.
		measureColumnType = "NUMBER";
		OavApexClassification  classification0 = new OavApexClassification("AVX_DATA_TYPE", measureColumnType);
		OavApexClassification classification1 = new OavApexClassification("CAPTION",measure.getMeasureName());
		OavApexClassification classification2 = new OavApexClassification("DESCRIPTION",measure.getMeasureName());
		List<OavApexClassification> classifications = addClassificationIfNeeded(classification0,classification1,classification2);
		measure.setClassifications(classifications);
	}
	
	/**
	 * Delegates with a null third entry, which is then left out.
	 */
	private List<OavApexClassification> addClassificationIfNeeded(
			OavApexClassification classification1, OavApexClassification classification2) {
		return addClassificationIfNeeded(classification1, classification2,null);		
	}
	
	/**
	 * Keeps the given order and drops null entries.
	 */
	private List<OavApexClassification> addClassificationIfNeeded(
			OavApexClassification classification1,
			OavApexClassification classification2,
			OavApexClassification classification3) {
		List<OavApexClassification> classifications = new ArrayList<OavApexClassification>();
		if (classification1!=null)
			classifications.add(classification1);
		if (classification2!=null)
			classifications.add(classification2);
		if (classification3!=null)
			classifications.add(classification3);
		return classifications;
	}


	/**
	 * When the level column has aliases, their suffixed names become the level's alternate keys.
	 * Each alias also gets its own attribute on the given table and is recorded in aliasColumns.
	 */
	private void fillAlternateList(String tableName, HashMap<String, ArrayList<String>> aliasesOfLevel, 
			String hierColumn, OavApexHierLevel hierLevel, List<OavApexHierLevelAttribute> hierLevelAttributes) {
		OavApexHierLevelAttribute hierLevelAttribute;
        if (aliasesOfLevel.containsKey(hierColumn) && (aliasesOfLevel.get(hierColumn) != null)) {
					ArrayList<String> levelAlternateKeyAttribute = addUnderscoreAttrSufixToList(aliasesOfLevel.get(hierColumn));
					hierLevel.setLevelAlternateKeyAttribute(levelAlternateKeyAttribute);
					for (String alias : aliasesOfLevel.get(hierColumn)) {
						aliasColumns.add(tableName+"."+alias);
						hierLevelAttribute = createLevelAttrDetails(alias,tableName);						
						hierLevelAttributes.add(hierLevelAttribute);
					}										
		}							
	}

	/**
	 * Returns a new list with currentAttrSuffix added to each name. For example, ["CODE"] with
	 * "_ATTR" gives ["CODE_ATTR"].
	 */
	private ArrayList<String> addUnderscoreAttrSufixToList(
			ArrayList<String> arrayList) 
	{
		ArrayList<String> retVal = new ArrayList<String>();
		for(String s : arrayList) {
			retVal.add(s+currentAttrSuffix);
		}
		return retVal;
	}

	private OavApexHierLevelAttribute createLevelAttrDetails( String alias, String tableName) {

		OavApexHierLevelAttribute hierLevelAttribute = new OavApexHierLevelAttribute();

		// The name must be set before the classifications are added, because they copy the
		// attribute name.
		hierLevelAttribute.setAttrName(SQLOperations.removeDoubleQuoteForPrepareStatement(alias) + currentAttrSuffix);
		addClassificationToLevelAttribute(hierLevelAttribute);
		hierLevelAttribute.setSourceColumn(SQLOperations.removeDoubleQuoteForPrepareStatement(alias));
		hierLevelAttribute.setOwner(schemaBrowse.data.schemaStringName);
		hierLevelAttribute.setSource(SQLOperations.removeDoubleQuoteForPrepareStatement(tableName));

		return hierLevelAttribute;
	}
	
	/**
	 * Prints the key-to-level map, numbering the entries from 1.
	 */
	private void debugPrintTableDotColToHierLevelMap() {
		System.out.println("tableDotColToHierLevelMap:");
		int i = 1;
		for (String key : tableDotColToHierLevelMap.keySet()) {
			HierAndLevel hierLevel = tableDotColToHierLevelMap.get(key);
			System.out.printf("%d) [%s][Hier-Level: %s-%s]\n", 
					i++,
					key,
					hierLevel.hierName, hierLevel.levelName);
		}
		
	}
	
	/**
	 * Adds every column of every table, other than join-only columns, to the tuple of each query
	 * hash that generated it. A fact column stands in for its joined dimension column and is
	 * skipped when there is none. The tuple uses the table name as the hierarchy and the column as
	 * the level. No schema means no tuples.
	 */
	private void prepareCacheMap() {	
		System.out.println("\nCreating caches");
		if (schema == null)
			return;
		
		for (Table table : schema.getTables()) {
			for (Column col : table.getColumns()) {
				if (col.isJoinOnly())
					continue;
				for (Integer queryHash : col.getGeneratedByQuery().keySet()) {
					boolean colIsFactWithNoJoin = false;
					String tName = removeDoubleQuotesIfExist(table.getName());
					String cName = removeDoubleQuotesIfExist(col.getName()); 
					if (table.isFact()) { //if the current table is the fact, then this column should come from a dimension
											// which is joined to a hierarchy
						Column dimJoinedCol = col.getDimColumnIfJoin();
						if ((dimJoinedCol==null) || (dimJoinedCol.getTable()==null)) {
							continue;// it will be found anyway from the other direction
						}
						tName =  removeDoubleQuotesIfExist(dimJoinedCol.getTable().getName());
						cName = removeDoubleQuotesIfExist(dimJoinedCol.getName());
						// A joined column that is itself on a fact table is not added to the
						// tuple.
						if (dimJoinedCol.getTable().isFact())
							colIsFactWithNoJoin = true;
						
						//if we got here, it means the dim joined colum is a fact. this is acceptible if it has no parent join but causes problems
					}
					if (!colIsFactWithNoJoin)			
						addToToCacheTuples(tName, cName, queryHash);
				}
			}
		}
		tupleManager.print();
		//at this point we have a list of hashcode, each with a list of levels that add to a tuple.
		cleanupCachesFromDuplicates();
	}

	/**
	 * Keeps only tuples not already present in the new map by existsInList and re-keys them by
	 * their tuple name parsed as a number. Since names are the query hash text, a tuple named
	 * "-12345" gets key -12345. Non-numeric names share key 0, and HashMap order decides which
	 * duplicate survives.
	 */
	private void cleanupCachesFromDuplicates() {
		HashMap<Integer,OavApexCacheTuple> cachesNew = new HashMap<Integer,OavApexCacheTuple>();
		for(Integer queryHash: caches.keySet())  {
			OavApexCacheTuple tuple =  caches.get(queryHash);
			if (!tuple.existsInList(cachesNew)) {
				Integer tupleNumber;
				try {
					tupleNumber = Integer.valueOf(tuple.getTupleName());
				} catch (NumberFormatException e) {
					tupleNumber = 0;
				}
				cachesNew.put(tupleNumber, tuple);
			}
		}
		caches = cachesNew;
	}

	/**
	 * The first level seen for a query hash creates its tuple. A later level joins the tuple if
	 * its hierarchy is not there yet. Otherwise it replaces the existing level when tupleManager
	 * judges it lower.
	 */
	private void addToToCacheTuples(String hier, String  level, Integer queryHash) {
		OavApexCacheTuple oavApexCacheTuple = caches.get(queryHash);
		String cleanLevel = removeDoubleQuotesIfExist(level);
		OavApexCacheHierLevel oavApexHierLevel = new OavApexCacheHierLevel(hier,cleanLevel);
		if (oavApexCacheTuple == null) { //no cache for this query - create one
			ArrayList<OavApexCacheHierLevel> hierLevelList = new ArrayList<OavApexCacheHierLevel>();
			hierLevelList.add(oavApexHierLevel);			
			oavApexCacheTuple = new OavApexCacheTuple();
			// The tuple name is the query hash as text, which cleanupCachesFromDuplicates parses
			// back into a number.
			oavApexCacheTuple.setCacheTuple(queryHash.toString(),hierLevelList);
			caches.put(queryHash, oavApexCacheTuple);

			System.out.println("addToCacheTuples: CREATING NEW TUPLE ("+queryHash+") and adding to it(hier="+hier+" level="+level+")");
		    return;
		}
		List<OavApexCacheHierLevel> hierLevelList = oavApexCacheTuple.getCacheTuple();			
		if (!tupleManager.hierExistsInTuple(hier, hierLevelList))
			{	
			hierLevelList.add(oavApexHierLevel);
			System.out.println("addToCacheTuples: ADDING TO EXISTING TUPLE ("+queryHash+") (hier="+hier+" level="+level+")");
			}
		else if(tupleManager.replaceHierLevelIfLowerThanExisting(hier, level, hierLevelList)) {
			System.out.println("addToCacheTuples: REPLACING IN EXISTING TUPLE ("+queryHash+") (hier="+hier+" level="+level+")");
		}
		return;
	}
	//A caache tuple is a collection of hierarchies, each with a level.
	
	

	
	public static String removeDoubleQuotesIfExist(String level) {

		// Removes one pair of double quotes only when the text both starts and ends with one, so
		// "\"A\"" becomes "A" and "A" is returned as it is.
		String cleanLevel =level;
		if (cleanLevel.startsWith("\"") &&  cleanLevel.endsWith("\"")) {
			cleanLevel = cleanLevel.substring(1,cleanLevel.length()-1);
		}
		return cleanLevel;
	}
	
	/**
	 * Prints each tuple's hierarchy.level pairs under its key, or a notice when the map is empty.
	 */
	private void debugPrintCacheMap() {
		System.out.println("Cache Map:");
		if ((caches==null) || (caches.entrySet().size()==0))
			System.out.println("** NO CACHE **");
		else {
			for (Integer queryHash : caches.keySet()) {
				System.out.println("query hash ["+queryHash+"]");		
				OavApexCacheTuple tuple = caches.get(queryHash);
				for(OavApexCacheHierLevel hierLevel : tuple.getCacheTuple()) {
					System.out.println("   "+hierLevel.getHierName()+"."+hierLevel.getLevelName());
				}
			}
		}
	}
	
	
	
}
