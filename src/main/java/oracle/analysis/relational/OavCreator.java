/*
 * Turns the analysed cube data (fact columns, dimension generations, aliases, attribute chains and
 * fact-to-dimension joins) into an OavApex object tree and serializes it as pretty-printed JSON
 * with Jackson. createJson drives the flow: metadata and AV extensions first, then the analytic
 * view (hierarchies, then measures, then joins), and only then the source list. The order matters
 * because createHierarchies creates the shared sourcesTableList and usedHierarchyNames that
 * createMeasures and createJsonSources read. fixTimeExpansion records an expansion view that
 * createJsonSources later attaches to its source. Per-run state (alias columns, the table.column
 * to hierarchy/level map, the expansion view) lives in instance fields, so one instance serves one
 * JSON build.
 */
package oracle.analysis.relational;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.analysis.jdbc.JDBCAnalyzer;
import oracle.analysis.oav.OavApex;
import oracle.analysis.oav.OavApexAnalyticView;
import oracle.analysis.oav.OavApexAvExtension;
import oracle.analysis.oav.OavApexAvJson;
import oracle.analysis.oav.OavApexClassification;
import oracle.analysis.oav.OavApexHierLevel;
import oracle.analysis.oav.OavApexHierLevelAttribute;
import oracle.analysis.oav.OavApexHierarchy;
import oracle.analysis.oav.OavApexJoin;
import oracle.analysis.oav.OavApexLevelAttrsDetails;
import oracle.analysis.oav.OavApexLevelsDetails;
import oracle.analysis.oav.OavApexMeasure;
import oracle.analysis.oav.OavApexSource;
import oracle.analysis.oav.OavApexView;
import oracle.analysis.oav.OavApexViewColumn;
import oracle.analysis.oav.OavApexViewExpansion;
import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.AutoCubeDim;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.SQLOperations;

public class OavCreator {
  /**
   * Suffix appended to the project name to form the name of the generated time-expansion view.
   */
  private static final String _EXPAND = "_EXPAND";
  /**
   * Suffix turning a column name into its attribute name, e.g. REGION becomes REGION_ATTR; level
   * keys, member columns and alternate keys all use this form.
   */
  private static final String ATTR_SUFFIX = "_ATTR";
  private AutoCubeData autoCubeData;
  private SchemaBrowse schemaBrowse;
  /**
   * Unquoted names of every table a hierarchy or measure reads from, without duplicates; rebuilt
   * by createHierarchies and emitted as the JSON sources.
   */
  private List<String> sourcesTableList;
  /**
   * Raw fact-to-dimension join strings, each of which must contain '='; null means the view gets
   * an empty join list.
   */
  private String[] joins;
  /**
   * Hierarchy names already emitted in this build; a dimension whose chosen name is already here
   * is dropped.
   */
  private ArrayList<String> usedHierarchyNames;
  private HashMap<String, OavApexHierarchy> tableDotColToOavApexHier = new HashMap<String, OavApexHierarchy>();
  /**
   * Entries of the form table.alias, added by fillAlternateList for every alias column across all
   * dimensions processed.
   */
  private ArrayList<String> aliasColumns = new ArrayList<String>();
  private String plsqlProducerVersion;
  private String javaProducerVersion;
  /**
   * Maps table.column of each level's first attribute to its hierarchy and level names, filled by
   * addHierLevelsToTableColMap.
   */
  private HashMap<String, HierAndLevel> tableDotColToHierLevelMap = new HashMap<String, HierAndLevel>();
  /**
   * Single view shared by all time-expanded hierarchies; created on first use in fixTimeExpansion
   * and attached to the matching source in createJsonSources.
   */
  private OavApexView hierSourceView = null;
  private String hierSourceViewSourceName = "";
  private boolean expandTimeDimensions = false;
  private String projectName;

  /**
   * Takes only the cube data; schema browse, joins, producer versions and the time-expansion flag
   * keep their field defaults.
   */
  public OavCreator(AutoCubeBuild autoCubeBuild) {
    this.autoCubeData = autoCubeBuild.autoCubeData;
  }

  /**
   * Copies everything the JSON build needs from the analyzer, including the flag that allows time
   * columns to be split into day, month and year levels.
   */
  public OavCreator(JDBCAnalyzer jdbcAnalyzer) {
    this.autoCubeData = jdbcAnalyzer.getAutoCubeData();
    this.schemaBrowse = jdbcAnalyzer.getSchemaBrowse();
    this.joins = jdbcAnalyzer.getFactDimJoins();
    this.plsqlProducerVersion = jdbcAnalyzer.getPlSqlProducerVersion();
    this.javaProducerVersion = jdbcAnalyzer.getJavaProducerVersion();
    this.expandTimeDimensions = jdbcAnalyzer.getConfig().isExpandTimeDimensions();
  }

  /**
   * Joins with commas and trims the trailing one only when something was added, so ["A","B"] gives
   * "A,B" and an empty list gives "".
   */
  private String getCommaListStringFromArrayList(ArrayList<String> lst) {
    StringBuilder sb = new StringBuilder();
    for (String elem : lst) {
      sb.append(elem + ",");
    }
    if (lst.size() > 0) {
      sb.setLength(sb.length() - 1);
    }

    return sb.toString();
  }

  /**
   * Fills three outputs for one dimension: generation base columns in keyColumnsStartWithBase
   * (base first), a comma list of non-alias attributes per generation in attribsOfLevel, and the
   * alias names of each column in aliasesOfColumn. Column index 0 is skipped by every loop.
   * Example: generations [4,2], attribute chain of column 5 rooted at 4, wasAlias[6]=4 gives keys
   * [h4,h2], attribsOfLevel{h4:"c5", h2:""} and aliasesOfColumn{h4:[h6]}, where h and c are
   * headerText and colNames.
   */
  private void getKeyColumnsOfDim(int[] attribute, int[] wasAlias, ArrayList<Integer> dimGenColumns,
      ArrayList<String> headerText, ArrayList<String> colNames, ArrayList<String> keyColumnsStartWithBase,
      HashMap<String, String> attribsOfLevel, HashMap<String, ArrayList<String>> aliasesOfColumn) {

    int nf = attribute.length;

    for (int currGenNum = 0; currGenNum < dimGenColumns.size(); currGenNum++) {
      // A zero generation entry ends the list; anything after it is ignored.
      if (dimGenColumns.get(currGenNum) == 0)
        break;

      String baseColOfGen = headerText.get(dimGenColumns.get(currGenNum));
      keyColumnsStartWithBase.add(baseColOfGen);
      ArrayList<String> attribsOfCurrCol = new ArrayList<String>();
      // A column counts as an attribute of this generation when its attribute chain ends at the
      // generation column; aliases of that same column are kept out because they are listed
      // separately.
      for (int currAttribNum = 1; currAttribNum < nf; currAttribNum++) {
        if (getfirstColumnInChain(attribute, currAttribNum) == dimGenColumns.get(currGenNum) && // currAttribNum's
                                                                                               // parent is
                                                                                               // currGen
            wasAlias[currAttribNum] != dimGenColumns.get(currGenNum)) { // he is not an alias
          attribsOfCurrCol.add(colNames.get(currAttribNum));
        }
      }
      // Attribute names are stored as colNames entries, while keys and aliases use headerText
      // entries.
      attribsOfLevel.put(baseColOfGen, getCommaListStringFromArrayList(attribsOfCurrCol));
    }

    // Reverse index of wasAlias: real column index to the indices that alias it; a wasAlias value
    // of 0 or less means the column is not an alias.
    HashMap<Integer, ArrayList<Integer>> colIdToAliasesIdHash = new HashMap<Integer, ArrayList<Integer>>();
    // init alias hash with empty arrays
    for (int col = 1; col < nf; col++) {
      colIdToAliasesIdHash.put(col, new ArrayList<Integer>());
    }
    for (int currAliasNum = 1; currAliasNum < nf; currAliasNum++) {
      int col = wasAlias[currAliasNum];

      if (col > 0)
        colIdToAliasesIdHash.get(col).add(currAliasNum);

    }

    for (int col : colIdToAliasesIdHash.keySet()) {
      ArrayList<String> aliasNames = new ArrayList<String>();
      for (int alias : colIdToAliasesIdHash.get(col)) {
        String aliasName = headerText.get(alias);
        aliasNames.add(aliasName);
      }
      String colName = headerText.get(col);
      // Columns with no aliases get no map entry, so callers can test with containsKey or a null
      // check.
      if (!aliasNames.isEmpty()){
        aliasesOfColumn.put(colName, aliasNames);
      }
    }
  }

  /**
   * Follows attribute[] links from index until it reaches a column whose own entry is zero or
   * negative, and returns that column as the chain root. For example, attribute[7]=3 and
   * attribute[3]=-1 gives 3. A zero entry at the start returns 0 at once. The counter bounds the
   * walk to nf+1 steps, so a cyclic chain is logged and also yields 0.
   */
  private int getfirstColumnInChain(int[] attribute, int index) {
    int value = index;
    int nonFailCounter = autoCubeData.nf;
    if (attribute[value] == 0) {
      return 0;
    }
    do {
      if (attribute[value] <= 0) {
        return value;
      }
      value = attribute[value];
    } while (--nonFailCounter >= 0);
    AnalysisLogger.log(
        "problem detecting attributes of generation for AVJson. " +
            "checking column index " + index + " on dim " + autoCubeData.getTableName());

    return 0;
  }

  /**
   * Public entry point that logs the step and delegates to createJson.
   */
  public String getJson(String projectName, String projectCaption, String projectDescription,
      String projectCode) throws Exception {
    String json = null;

    AnalysisLogger.log("Generating JSON:");
    json = createJson(projectName, projectCaption, projectDescription, projectCode);

    return json;
  }

  private String createJson(String projectName, String projectCaption, String projectDescription,
      String projectCode) throws Exception {
    // Spaces become underscores only for the names built from the project name, e.g. "Sales Q1"
    // gives the view AV_Sales_Q1; the top-level name below keeps the raw value.
    this.projectName = projectName.replace(" ", "_");

    OavApex oavApex = new OavApex();
    oavApex.setName(projectName);
    oavApex.setCaption(projectCaption);
    oavApex.setDescription(projectDescription);
    oavApex.setAvjson(createAVJSON());
    oavApex.setProject_code(projectCode);
    oavApex.setAvExtensions(createAvExtensions());
    // Must run before createJsonSources, since building hierarchies and measures fills
    // sourcesTableList and may create the expansion view.
    oavApex.setAnalyticViews(createAnalyticViews(projectCaption, projectDescription, projectCode));
    oavApex.setSources(createJsonSources());
    String json = getJacksonJson(oavApex);

    return json;
  }


  /**
   * Always emits the same three extension settings: aggregate cache enabled, base-table query
   * transform disabled, transparency views enabled.
   */
  private List<OavApexAvExtension> createAvExtensions() {
    List<OavApexAvExtension> avExtensions = new ArrayList<OavApexAvExtension>();
    OavApexAvExtension cache =  new OavApexAvExtension();
    OavApexAvExtension rerouteQueries = new OavApexAvExtension();
    OavApexAvExtension transparencyViews = new OavApexAvExtension();

    cache.setName("AV_AUTONOMOUS_AGGREGATE_CACHE");
    cache.setValue("ENABLED");
    rerouteQueries.setName("AV_BASETABLE_QUERY_TRANSFORM");
    rerouteQueries.setValue("DISABLED");
    transparencyViews.setName("AV_TRANSPARENCY_VIEWS");
    transparencyViews.setValue("ENABLED");

    avExtensions.add(cache);
    avExtensions.add(rerouteQueries);
    avExtensions.add(transparencyViews);

    return avExtensions;
  }


  /**
   * Properties are written in alphabetical order and pretty-printed, so the output is stable for
   * the same object tree. Any serialization failure is logged and yields an empty string instead
   * of an exception.
   */
  protected String getJacksonJson(OavApex oavApex) {
    String json = "";
    try {
      
      AnalysisLogger.log("Using Jackson serialization");
      ObjectMapper mapper = new ObjectMapper();
      mapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
      json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(oavApex)    ;   
    
     
      
    } catch (Exception x) {
      AnalysisLogger.log("Problem with JSON generation: " + x.getMessage());
    }
    return json;
  }


  protected final String ENV_UNITESTS = "ANALYSIS_UNITESTING";

  /**
   * Header block with format version 2; the PL/SQL producer version is written only when the
   * analyzer supplied one.
   */
  private OavApexAvJson createAVJSON() {
    OavApexAvJson avjson = new OavApexAvJson();
    avjson.setJsonversion("2");
    avjson.setProducer("Auto AV");
    avjson.setProducerVersion(javaProducerVersion);
    if (plsqlProducerVersion != null)
      avjson.setPlsqlProducerVersion(plsqlProducerVersion);
    return avjson;
  }

  /**
   * One source per collected table, owned by the browsed schema. Only the source whose unquoted
   * name equals the one recorded by fixTimeExpansion carries the expansion view.
   */
  private List<OavApexSource> createJsonSources() {
    List<OavApexSource> sources = new ArrayList<OavApexSource>();

    for (String sourceTable : sourcesTableList) {
      OavApexSource source = new OavApexSource();
      source.setOwner(schemaBrowse.data.schema);
      String sourceName = SQLOperations.removeDoubleQuoteForPrepareStatement(sourceTable);
      source.setSource(sourceName);
      if (sourceName.equals(this.hierSourceViewSourceName)) {
        source.setView(hierSourceView);
      }
      sources.add(source);
    }

    return sources;
  }

  /**
   * The hierarchies have to be built before the measures, because createHierarchies creates the
   * sourcesTableList that createMeasures appends the fact table to.
   */
  private OavApexAnalyticView createAnalyticViews(String projectCaption, String projectDescription, String projectCode)
      throws Exception {

    OavApexAnalyticView aViews = new OavApexAnalyticView();
    aViews.setAnalyticViewName("AV_" + this.projectName);
    aViews.setHierarchies(createHierarchies());
    aViews.setMeasures(createMeasures());
    aViews.setJoins(createJoinList());

    return aViews;
  }

  /**
   * A null join array gives an empty list; otherwise there is one join per raw string, in the same
   * order.
   */
  private List<OavApexJoin> createJoinList() throws Exception {
    List<OavApexJoin> joinList = new ArrayList<OavApexJoin>();
    if (joins != null) {
      for (String rawJoin : joins) {
        OavApexJoin apexJoin = convertRawJoinToApexJoin(rawJoin);
        joinList.add(apexJoin);
      }

      return joinList;
    }
    return joinList;
  }

  /**
   * The first table and column of the join string become the fact side and the second become the
   * hierarchy side; both sources are qualified with the schema as SCHEMA.TABLE and all names lose
   * their double quotes.
   */
  private OavApexJoin convertRawJoinToApexJoin(String rawJoin) throws Exception {
    if (!rawJoin.contains("=")) {
      throw new Exception("Error: Analysis join not in correct format, expected '=' sign not found");
    }
    OavApexJoin join = new OavApexJoin();
    join.setFactSource(schemaBrowse.data.schema + "."
        + SQLOperations.removeDoubleQuoteForPrepareStatement(JoinString.getTable1(rawJoin)));
    join.setFactKeyColumn(
        SQLOperations.removeDoubleQuoteForPrepareStatement(JoinString.getColumn1(rawJoin)));
    join.setHierarchySource(schemaBrowse.data.schema + "."
        + SQLOperations.removeDoubleQuoteForPrepareStatement(JoinString.getTable2(rawJoin)));
    join.setHierarchyKeyColumn(
        SQLOperations.removeDoubleQuoteForPrepareStatement(JoinString.getColumn2(rawJoin)));
    return join;
  }

  /**
   * Columns 1 to nf inclusive that are flagged as measures each become a SUM measure named after,
   * and reading from, the same fact column. The fact table is then added to the sources if no
   * hierarchy added it already.
   */
  private List<OavApexMeasure> createMeasures() {
    List<OavApexMeasure> measureList = new ArrayList<OavApexMeasure>();
    String factTable = SQLOperations
        .removeDoubleQuoteForPrepareStatement(autoCubeData.getTableName());
    for (int i = 1; i <= autoCubeData.nf; i++) {
      if (autoCubeData.measure[i]) {
        String meas = SQLOperations
            .removeDoubleQuoteForPrepareStatement(autoCubeData.getDimensionColName(i));
        OavApexMeasure measure = new OavApexMeasure();
        measure.setMeasureName(meas);
        measure.setSourceColumn(meas);
        measure.setOwner(schemaBrowse.data.schema);
        measure.setSource(factTable);
        measure.setAggregateBy("SUM"); // TODO default
        addClassificationToMeasure(measure);
        measureList.add(measure);
      }
    }
    if (!sourcesTableList.contains(factTable))
      sourcesTableList.add(factTable);
    return measureList;
  }

  /**
   * Walks dimensions 1 to dimcnt. A dimension found as an external dimension table is built from
   * that table unless it is flagged as a duplicate, in which case it contributes nothing. Any
   * other dimension is built from the fact table's own generation columns and may be
   * time-expanded. This resets sourcesTableList and usedHierarchyNames, so it starts every build.
   */
  private List<OavApexHierarchy> createHierarchies() {
    AutoCubeDim acd = null;
    List<OavApexHierarchy> hiers = new ArrayList<OavApexHierarchy>();
    this.sourcesTableList = new ArrayList<String>();
    ArrayList<AutoCubeDim> backendDims = autoCubeData.autoCubeDimList;
    if (backendDims == null) {
      backendDims = generateFactDims();
    }
    this.usedHierarchyNames = new ArrayList<String>();
    List<OavApexHierarchy> newHiers = null;
    for (int dimId = 1; dimId <= autoCubeData.dimcnt; dimId++) {
      ArrayList<Integer> dimGenColumns = autoCubeData.dimGenColumns.get(dimId);
      // Dimensions without generation columns produce no hierarchy.
      if (dimGenColumns == null || dimGenColumns.size() == 0)
        continue;
      int baseColumnId = autoCubeData.dimbase[dimId];
      // The last generation entry is taken as the top of the dimension; the external-dimension
      // lookup uses the base column instead.
      int topColumnId = dimGenColumns.get(dimGenColumns.size() - 1);
      String dimName = autoCubeData.getDimensionName(dimId);
      String tableName = autoCubeData.getTableName();
      String topColumnName = autoCubeData.headerText.get(topColumnId);
      acd = autoCubeData.findExternalDim(baseColumnId);
      newHiers = null;
      if (acd != null) {
        if (!acd.isDuplicateDim())
          newHiers = processJsonDim(acd, sourcesTableList);
      } else {
        ArrayList<String> alternateList = new ArrayList<String>();
        alternateList.add(topColumnName);
        Map<String, Boolean> colContainsNulls = getListOfNullColumns(autoCubeData);
        // Expansion applies only when the configuration enables it and the base column is one the
        // cube data marks for time expansion.
        boolean timeExpand = !expandTimeDimensions ? false
            : autoCubeData.isTimeExpandColumn(baseColumnId);
        newHiers = processJsonDim(tableName, dimName, autoCubeData.attribute,
            autoCubeData.wasAlias, dimGenColumns, autoCubeData.headerText, autoCubeData.colNames,
            sourcesTableList, alternateList, null, colContainsNulls, false, timeExpand);
        if (newHiers != null && timeExpand)
          fixTimeExpansion(newHiers);

      }
      if (newHiers != null)
        hiers.addAll(newHiers);
    }

    return hiers;
  }

  /**
   * Splits a single-level date hierarchy into day, month and year levels read from a generated
   * view. Anything other than exactly one hierarchy with one level is reported and left unchanged.
   * The view is created once per build and shared, and each hierarchy adds one view column
   * carrying its three expansions.
   */
  private void fixTimeExpansion(List<OavApexHierarchy> newHiers) {
    if (newHiers.size() != 1 || newHiers.get(0).getLevelsDetails().getHierLevels().size() != 1) {
      System.out.println(
          "ERROR: Time expansion heirarchy analysis should only contain one hierarchy and one level");
      return;
    }
    for (OavApexHierarchy hier : newHiers) {
      String viewName = this.projectName + _EXPAND;
      if (this.hierSourceView == null) {
        this.hierSourceView = new OavApexView();
        this.hierSourceViewSourceName = hier.getSource();
        this.hierSourceView.setViewOwner(this.schemaBrowse.data.schema);
        this.hierSourceView.setViewName(viewName);
        this.hierSourceView.setColumns(new ArrayList<OavApexViewColumn>());
      }
      OavApexViewColumn viewCol = new OavApexViewColumn();
      viewCol.setExpansion(new ArrayList<OavApexViewExpansion>());
      OavApexHierLevel hierOrigLevel = hier.getLevelsDetails().getHierLevels().get(0);
      // The copies are made before the original level is renamed, so all three start from the same
      // unconverted level name.
      OavApexHierLevel hierYearLevel = new OavApexHierLevel(hierOrigLevel);
      OavApexHierLevel hierMonthLevel = new OavApexHierLevel(hierOrigLevel);
      // For a fact-table dimension the hierarchy name is the name of its last level column, so
      // this is the column the view expands.
      String origHierSourceColName = hier.getHierName();
      convertExpandedTimeLevel(hierOrigLevel, "DAY", "DD-MON-YYYY", viewCol, viewName);
      convertExpandedTimeLevel(hierMonthLevel, "MONTH", "MON-YYYY", viewCol, viewName);
      convertExpandedTimeLevel(hierYearLevel, "YEAR", "YYYY", viewCol, viewName);
      // The day level stays first and the month and year levels are appended after it, giving DAY,
      // MONTH, YEAR.
      hier.getLevelsDetails().getHierLevels().add(hierMonthLevel);
      hier.getLevelsDetails().getHierLevels().add(hierYearLevel);
      viewCol.setSourceColumn(origHierSourceColName);
      this.hierSourceView.getColumns().add(viewCol);
    }

  }

  /**
   * Renames the level by adding the time element and points every member column, the key and the
   * first level attribute at the expanded view column. For example, level ORDER_DATE with MONTH
   * becomes ORDER_DATE_MONTH, attribute ORDER_DATE_MONTH_ATTR, and view expansion ORDER_DATE_MONTH
   * in format MON-YYYY.
   */
  private void convertExpandedTimeLevel(OavApexHierLevel hierLevel, String expandedElement, String format,
      OavApexViewColumn viewCol, String viewName) {
    String levelName = hierLevel.getLevelName();
    String levelFullName = levelName + "_" + expandedElement;
    hierLevel.setLevelName(levelFullName);
    OavApexViewExpansion expansion = new OavApexViewExpansion();
    expansion.setFormat(format);
    expansion.setName(levelFullName);
    viewCol.getExpansion().add(expansion);
    String attrName = levelFullName + ATTR_SUFFIX;
    hierLevel.setSortColumn(attrName);
    hierLevel.setMemberNameColumn(attrName);
    hierLevel.setMemberDescriptionColumn(attrName);
    hierLevel.setMemberCaptionColumn(attrName);
    // Replaces the first key attribute; processJsonDim builds each level with exactly one key
    // attribute.
    hierLevel.getLevelKeyAttribute().remove(0);
    hierLevel.getLevelKeyAttribute().add(attrName);
    hierLevel.getLevelAttrsDetails().getHierLevelAttributes().get(0).setSource(viewName);
    hierLevel.getLevelAttrsDetails().getHierLevelAttributes().get(0).setSourceColumn(levelFullName);
    hierLevel.getLevelAttrsDetails().getHierLevelAttributes().get(0).setAttrName(attrName);
    // Indices 0 and 1 are the CAPTION and DESCRIPTION entries in the order
    // addClassificationToLevelAttribute creates them.
    hierLevel.getLevelAttrsDetails().getHierLevelAttributes().get(0).getClassifications().get(0).setValue(attrName);
    hierLevel.getLevelAttrsDetails().getHierLevelAttributes().get(0).getClassifications().get(1).setValue(attrName);
  }


  /**
   * Builds one AutoCubeDim per generation list of the fact data, skipping the first entry and
   * empty lists. Each result shares the fact table's headerText and attribute objects, puts an
   * empty placeholder at generation index 0 so the real list sits at index 1, and is named after
   * its first generation column.
   */
  private ArrayList<AutoCubeDim> generateFactDims() {
    ArrayList<AutoCubeDim> factDims = new ArrayList<>();
    int dimNumber = 0;
    for (ArrayList<Integer> dimGenerations : autoCubeData.dimGenColumns) {
      dimNumber++;
      if (dimNumber == 1 || dimGenerations.size() == 0)
        continue;
      AutoCubeDim dim = new AutoCubeDim();
      dim.setTableName(autoCubeData.getTableName());
      dim.headerText = autoCubeData.headerText;
      dim.dimGenColumns = new ArrayList<ArrayList<Integer>>();
      dim.dimGenColumns.add(new ArrayList<Integer>());
      dim.dimGenColumns.add(dimGenerations);
      dim.attribute = autoCubeData.attribute;
      dim.dimName = autoCubeData.headerText.get(dimGenerations.get(0));
      factDims.add(dim);
    }
    return factDims;
  }

  /**
   * For a dimension joined by foreign key, the alternate list starts with the dimension-side join
   * column and adds every FK alternate entry ending in .dimTable, taking the part before the first
   * dot without duplicates. For example, CUST_NO.CUSTOMERS with dimTable CUSTOMERS adds CUST_NO.
   * Each generation list from index 1 then becomes a hierarchy, never time-expanded.
   */
  private List<OavApexHierarchy> processJsonDim(AutoCubeDim acd, List<String> sourcesList) {
    ArrayList<String> alternateList = null;
    if (acd.FKColumnNumber > 0) {
      String joinStr = acd.getDimJoin();
      int fKId = schemaBrowse.data.findFKId(acd.getDimJoin());
      String dimTable = JoinString.getTable2(joinStr);
      String dimKey = JoinString.getColumn2(joinStr);
      if (fKId >= 0) {
        alternateList = new ArrayList<String>();
        alternateList.add(SQLOperations.removeDoubleQuoteForPrepareStatement(dimKey));
        if (schemaBrowse.data.fk[fKId].getAlternateList() != null) {
          for (String alternateName : schemaBrowse.data.fk[fKId].getAlternateList()) {
            if (alternateName.endsWith("." + dimTable)) {
              String columnName = alternateName.substring(0, alternateName.indexOf("."));
              columnName = SQLOperations.removeDoubleQuoteForPrepareStatement(columnName);
              if (!alternateList.contains(columnName))
                alternateList.add(columnName);
            }
          }
        }
      }
    }
    List<OavApexHierarchy> allHiers = new ArrayList<OavApexHierarchy>();
    List<OavApexHierarchy> currentHiers;
    for (int i = 1; i < acd.dimGenColumns.size(); i++) {
      // When a top member name is known, hierarchies are suggested as name_H1, name_H2 and so on
      // by generation index; otherwise the table name is used later.
      String essbaseSuggestedHierName = (acd.essbaseTopDimensionMemberName == null)
          ? null
          : acd.essbaseTopDimensionMemberName + "_H" + i;
      Map<String, Boolean> colContainsNulls = getListOfNullColumns(acd);

      currentHiers = processJsonDim(acd.getTableName(), acd.getDimName(), acd.attribute,
          acd.wasAlias, acd.dimGenColumns.get(i), acd.headerText, acd.colNames, sourcesList,
          alternateList, essbaseSuggestedHierName, colContainsNulls, true, false);
      if (currentHiers != null)
        allHiers.addAll(currentHiers);

    }
    return allHiers;
  }

  /**
   * Maps each non-empty header name to whether that column holds nulls; processJsonDim uses this
   * to mark levels as skip levels.
   */
  private Map<String, Boolean> getListOfNullColumns(AutoCubeDim acd) {
    Map<String, Boolean> colContainsNulls = new HashMap<String, Boolean>();
    for (String colName : acd.headerText) {
      if (colName != null && !colName.isEmpty()) {
        colContainsNulls.put(colName, acd.isColumnWithNulls(colName));
      }
    }
    return colContainsNulls;
  }

  private Map<String, Boolean> getListOfNullColumns(AutoCubeData acd) {
    Map<String, Boolean> colContainsNulls = new HashMap<String, Boolean>();
    for (String colName : acd.headerText) {
      if (colName != null && !colName.isEmpty()) {
        colContainsNulls.put(colName, acd.isColumnWithNulls(colName));
      }
    }
    return colContainsNulls;
  }

  /**
   * Builds one hierarchy from one generation list. Levels are created base first, each with key
   * and member name column_ATTR and attributes in this order: alias attributes, the column's own
   * attribute, then its remaining chain attributes. The levels are then reversed so the top comes
   * first. It returns null when there are no key columns or the chosen hierarchy name is already
   * used; callers skip null.
   */
  private List<OavApexHierarchy> processJsonDim(String dimTableName, String dimName, int[] attribute, int[] wasAlias,
      ArrayList<Integer> dimGenColumns, ArrayList<String> headerText, ArrayList<String> colNames,
      List<String> sourcesList, ArrayList<String> alternateList, String essbaseSuggestedHierName,
      Map<String, Boolean> colContainsNulls, boolean dimFromDimTable, boolean expand) {
    List<OavApexHierarchy> hiers = new ArrayList<OavApexHierarchy>();
    OavApexHierarchy hier = new OavApexHierarchy();
    ArrayList<OavApexHierarchy> attributeHiers = new ArrayList<OavApexHierarchy>();
    String lastLevelName="";
    hier.setOwner(schemaBrowse.data.schema);
    String tableName = SQLOperations.removeDoubleQuoteForPrepareStatement(dimTableName);
    hier.setSource(tableName);
    // Registers the table as a JSON source even when the hierarchy is later dropped for a
    // duplicate name.
    if (!sourcesList.contains(tableName))
      sourcesList.add(tableName);
    OavApexLevelsDetails levelsDetails = new OavApexLevelsDetails();
    hier.setLevelsDetails(levelsDetails);
    List<OavApexHierLevel> hierLevels = new ArrayList<OavApexHierLevel>();

    levelsDetails.setHierLevels(hierLevels);
    // both alias and real attributes of dim:
    ArrayList<String> keyColumnsStartWithBase = new ArrayList<String>();
    HashMap<String, String> attribsOfLevel = new HashMap<String, String>(); // fill up
                                                                           // connection
                                                                           // of each level
                                                                           // and it's
                                                                           // real
                                                                           // attributes
    HashMap<String, ArrayList<String>> aliasesOfLevel = new HashMap<String, ArrayList<String>>();

    getKeyColumnsOfDim(attribute, wasAlias, dimGenColumns, headerText, colNames,
        keyColumnsStartWithBase, attribsOfLevel, aliasesOfLevel);
    if (keyColumnsStartWithBase.size() == 0)
      return null;

    // Start parsing generations of dim
    boolean dimBaseColumnFound = false;
    for (String hierColumn : keyColumnsStartWithBase) {
      if (!dimBaseColumnFound)
        dimBaseColumnFound = true;
      OavApexHierLevel hierLevel = new OavApexHierLevel();
      lastLevelName = hierColumn;
      String levelName = hierColumn;

      hierLevel.setLevelName(levelName);

      // Columns missing from the null map are treated as having no nulls.
      boolean skipThisLevel = colContainsNulls.get(hierColumn) == null ? false
          : colContainsNulls.get(hierColumn);
      hierLevel.setSkipLevel(skipThisLevel);
      List<String> hierColumnList = new ArrayList<String>();
      hierColumnList.add(hierColumn + ATTR_SUFFIX);
      hierLevel.setLevelKeyAttribute(hierColumnList);
      hierLevel.setMemberNameColumn(hierColumn + ATTR_SUFFIX);
      hierLevels.add(hierLevel);

      OavApexLevelAttrsDetails levelAttrsDetails = new OavApexLevelAttrsDetails();
      List<OavApexHierLevelAttribute> hierLevelAttributes = new ArrayList<OavApexHierLevelAttribute>();
      levelAttrsDetails.setHierLevelAttributes(hierLevelAttributes);
      hierLevel.setLevelAttrsDetails(levelAttrsDetails);

      // Runs before the column's own attribute is added, so for a level with aliases the alias
      // attributes come first in the list.
      fillAlternateList(tableName, aliasesOfLevel, hierColumn, hierLevel, hierLevelAttributes);

      OavApexHierLevelAttribute hierLevelAttribute = createLevelAttrDetails(hierColumn, tableName);
      hierLevelAttributes.add(hierLevelAttribute); // add attribute of base member

      // add to levelAttrDetails also all of columns that came right after it
      if (attribsOfLevel.containsKey(hierColumn) && attribsOfLevel.get(hierColumn) != null) {
        String attrCommaString = attribsOfLevel.get(hierColumn);
        if (attrCommaString != null && !attrCommaString.isEmpty()) {
          String[] attrs = attrCommaString.split(",");
          for (String attr : attrs) {
            // Attributes that also appear among the level's aliases are skipped here because
            // fillAlternateList already added them.
            if (aliasesOfLevel.get(hierColumn) == null || !aliasesOfLevel.get(hierColumn).contains(attr)) {
              hierLevelAttribute = createLevelAttrDetails(attr, tableName);

              hierLevelAttributes.add(hierLevelAttribute);
            }
          }
        }
      }

    }
    // check for alias columns attributes that got to be an attributes list hier
    for (String tableDotColAlias : aliasColumns) {
      OavApexHierarchy hierToRemove = tableDotColToOavApexHier.get(tableDotColAlias);
      if (hierToRemove != null)
        attributeHiers.remove(hierToRemove);
    }

    // Key columns were gathered base first, so reversing puts the top generation first and the
    // base level last.
    Collections.reverse(hierLevels);
    String hierName;
    // Dimension-table hierarchies default to the table name and fact-table ones to the last column
    // processed, i.e. the top generation. Two unnamed hierarchies on the same table therefore
    // clash, and the second is dropped below.
    if (dimFromDimTable) {
      hierName = (essbaseSuggestedHierName == null) ? tableName : essbaseSuggestedHierName;
    } else {
      hierName = (essbaseSuggestedHierName == null) ? lastLevelName : essbaseSuggestedHierName;
    }

    if (usedHierarchyNames.contains(hierName)) {
      return null;
    }

    usedHierarchyNames.add(hierName);
    hier.setHierName(hierName);
    addClassificationToHier(hier);

    addHierLevelsToTableColMap(hier);

    hiers.add(hier);

    hiers.addAll(attributeHiers);

    return hiers;
  }


  /**
   * Maps each level by its first attribute only; with fillAlternateList running first, a level
   * with aliases is keyed by its first alias column rather than its own.
   */
  private void addHierLevelsToTableColMap(OavApexHierarchy hier) {
    if (hier.getLevelsDetails() == null)
      return;
    for (OavApexHierLevel level : hier.getLevelsDetails().getHierLevels()) {
      // only the first attribute of each level is mapped
      OavApexHierLevelAttribute levelAttr = level.getLevelAttrsDetails().getHierLevelAttributes().get(0);
      String table = levelAttr.getSource();
      String col = levelAttr.getSourceColumn();
      tableDotColToHierLevelMap.put(table + "." + col, new HierAndLevel(hier.getHierName(), level.getLevelName()));
    }
  }


  /**
   * Caption and description both take the attribute name, in this fixed order, which
   * convertExpandedTimeLevel depends on.
   */
  private void addClassificationToLevelAttribute(OavApexHierLevelAttribute hierLevelAttribute) {
    OavApexClassification classification1 = new OavApexClassification();
    OavApexClassification classification2 = new OavApexClassification();

    classification1.setName("CAPTION");
    classification1.setValue(hierLevelAttribute.getAttrName());
    classification2.setName("DESCRIPTION");
    classification2.setValue(hierLevelAttribute.getAttrName());
    List<OavApexClassification> classifications = new ArrayList<OavApexClassification>();
    classifications.add(classification1);
    classifications.add(classification2);
    hierLevelAttribute.setClassifications(classifications);

  }

  /**
   * Caption and description both take the hierarchy name, so it must be set before this call.
   */
  private void addClassificationToHier(OavApexHierarchy hier) {
    OavApexClassification classification1 = new OavApexClassification();
    OavApexClassification classification2 = new OavApexClassification();

    classification1.setName("CAPTION");
    classification1.setValue(hier.getHierName());
    classification2.setName("DESCRIPTION");
    classification2.setValue(hier.getHierName());
    List<OavApexClassification> classifications = new ArrayList<OavApexClassification>();
    classifications.add(classification1);
    classifications.add(classification2);
    hier.setClassifications(classifications);

  }

  /**
   * The data type is looked up with the column name double-quoted for Oracle and is written first,
   * ahead of caption and description, which both take the measure name.
   */
  private void addClassificationToMeasure(OavApexMeasure measure) {
    OavApexClassification classification0 = new OavApexClassification();

    OavApexClassification classification1 = new OavApexClassification();
    OavApexClassification classification2 = new OavApexClassification();
    String measureColumnType = schemaBrowse.data.getColumnType(measure.getSource(),
        SQLOperations.addDoubleQuoteForOracle(measure.getSourceColumn()));

    classification0.setName("AVX_DATA_TYPE");
    classification0.setValue(measureColumnType);
    classification1.setName("CAPTION");
    classification1.setValue(measure.getMeasureName());
    classification2.setName("DESCRIPTION");
    classification2.setValue(measure.getMeasureName());
    List<OavApexClassification> classifications = new ArrayList<OavApexClassification>();
    classifications.add(classification0);
    classifications.add(classification1);
    classifications.add(classification2);
    measure.setClassifications(classifications);

  }

  /**
   * For a level with aliases, sets the alternate key to the aliases with the _ATTR suffix, adds
   * one attribute per alias and records table.alias in aliasColumns. Levels without aliases are
   * left untouched.
   */
  private void fillAlternateList(String tableName, HashMap<String, ArrayList<String>> aliasesOfLevel, String hierColumn,
      OavApexHierLevel hierLevel, List<OavApexHierLevelAttribute> hierLevelAttributes) {
    if (aliasesOfLevel.containsKey(hierColumn) && aliasesOfLevel.get(hierColumn) != null) {
      ArrayList<String> levelAlternateKeyAttribute = addUnderscoreAttrSufixToList(
          aliasesOfLevel.get(hierColumn));
      hierLevel.setLevelAlternateKeyAttribute(levelAlternateKeyAttribute);
      for (String alias : aliasesOfLevel.get(hierColumn)) {
        aliasColumns.add(tableName + "." + alias); // used to remove hier of
                                                   // alias column
                                                   // attributes
        OavApexHierLevelAttribute hierLevelAttribute = createLevelAttrDetails(alias, tableName);
        hierLevelAttributes.add(hierLevelAttribute);
      }
    }
  }

  private ArrayList<String> addUnderscoreAttrSufixToList(ArrayList<String> arrayList) {
    ArrayList<String> retVal = new ArrayList<String>();
    for (String s : arrayList) {
      retVal.add(s + ATTR_SUFFIX);
    }
    return retVal;
  }

  /**
   * The attribute name is the column plus _ATTR and the source column is the bare column, owned by
   * the browsed schema. The attribute name is set before the classifications are built because
   * they copy it.
   */
  private OavApexHierLevelAttribute createLevelAttrDetails(String alias, String tableName) {
    OavApexHierLevelAttribute hierLevelAttribute;
    hierLevelAttribute = new OavApexHierLevelAttribute();
    hierLevelAttribute.setAttrName(alias + ATTR_SUFFIX);
    addClassificationToLevelAttribute(hierLevelAttribute);
    hierLevelAttribute.setSourceColumn(alias);
    hierLevelAttribute.setOwner(schemaBrowse.data.schema);
    hierLevelAttribute.setSource(tableName);
    return hierLevelAttribute;
  }

  @SuppressWarnings("unused")
  private void debugPrintTableDotColToHierLevelMap() {
    System.out.println("tableDotColToHierLevelMap:");
    int i = 1;
    for (String key : tableDotColToHierLevelMap.keySet()) {
      HierAndLevel hierLevel = tableDotColToHierLevelMap.get(key);
      System.out.printf("%d) [%s][Hier-Level: %s-%s]\n", i++, key, hierLevel.hierName,
          hierLevel.levelName);
    }
  }
}
