/*
 * Holds process-wide settings in one static map, filled at class load from PropEnv with defaults.
 * The PL/SQL flags, the user and findCompositeKeys are also copied into static fields for fast
 * reads. Some defaults depend on earlier entries, so the put order in setGlobalEnv matters. Those
 * static fields are refreshed only by reGetUsePLSQL, so after put changes one of their keys that
 * method must be called, as avoidPLSQLPackage does. Typed getters cast the stored object and fall
 * back to a default when it is absent; a value of another type fails the cast.
 */
package oracle.schema.analysis.util;

import java.util.HashMap;

public class GlobalEnv {

  /**
   * Must be declared before the static block below, which fills it during class initialization.
   */
  private static HashMap<String, Object> globalEnv = new HashMap<String, Object>();
  /**
   * Read once at class load; nothing here reassigns it, and reGetUsePLSQL derives useGlossary from
   * it.
   */
  private static String useGlossaryType = PropEnv.getPropEnv("useGlossaryType", "useGlossaryTypeNone");
  public static String user;
  public static boolean usePLSQL;
  public static boolean usePLSQLDEBUG;
  public static boolean usePLSQL4O2M;
  public static boolean usePLSQL4O2MDEBUG;
  public static boolean usePLSQL4FKPK;
  public static boolean usePLSQL4FKPKDEBUG;
  public static boolean findCompositeKeys;

  static {
    setGlobalEnv();
  }

  public static void setGlobalEnv() {
    globalEnv.put("USER", PropEnv.getPropEnv("USER", "NA"));
    globalEnv.put("usePLSQL", PropEnv.getPropEnv("usePLSQL", true));
    // Debug is on only when the property and the usePLSQL entry stored on the line above are both
    // true.
    globalEnv.put("usePLSQLDEBUG", PropEnv.getPropEnv("usePLSQLDEBUG", false) && getBoolean("usePLSQL"));
    // These defaults follow entries already stored, so usePLSQL and usePLSQLDEBUG must be put
    // first.
    globalEnv.put("usePLSQL4O2M", PropEnv.getPropEnv("usePLSQL4O2M", getBoolean("usePLSQL")));
    globalEnv.put("usePLSQL4O2MDEBUG", PropEnv.getPropEnv("usePLSQL4O2MDEBUG", getBoolean("usePLSQLDEBUG")));
    globalEnv.put("usePLSQL4FKPK", PropEnv.getPropEnv("usePLSQL4FKPK", getBoolean("usePLSQL")));
    globalEnv.put("usePLSQL4FKPKDEBUG", PropEnv.getPropEnv("usePLSQL4FKPKDEBUG", getBoolean("usePLSQLDEBUG")));
    globalEnv.put("generateExceptioninCalculateRelationships", PropEnv.getPropEnv("generateExceptioninCalculateRelationships", false));
    globalEnv.put("generateExceptioninCalculateJoins", PropEnv.getPropEnv("generateExceptioninCalculateJoins", false));
    globalEnv.put("fallBackToJava", PropEnv.getPropEnv("fallBackToJava", false));
    globalEnv.put("sampleType", PropEnv.getPropEnv("sampleType", null));
    globalEnv.put("sampleSize", PropEnv.getPropEnv("sampleSize", 100000));
    globalEnv.put("sampleSeed", PropEnv.getPropEnv("sampleSeed", -1));
    globalEnv.put("preferNames", PropEnv.getPropEnv("preferNames", true));    
    globalEnv.put("acceptTextDate", PropEnv.getPropEnv("acceptTextDate", false));
    // Uses the USER entry stored at the top, so this line must stay after it.
    globalEnv.put("queryAnalysisJsonPath", PropEnv.getPropEnv("queryAnalysisJsonPath", "/scratch/"+globalEnv.get("USER")+"/jsons/"));
    globalEnv.put("findCompositeKeys", PropEnv.getPropEnv("findCompositeKeys", true));
    globalEnv.put("SchemaBrowseAccuracy", PropEnv.getPropEnv("SchemaBrowseAccuracy", 0.95));
    globalEnv.put("Accuracy", PropEnv.getPropEnv("Accuracy", 0.95));
    globalEnv.put("AnalyzeSnowFlake", PropEnv.getPropEnv("AnalyzeSnowFlake", false));
    globalEnv.put("SchemaToGenerateAV", PropEnv.getPropEnv("SchemaToGenerateAV", ""));    
    globalEnv.put("USE_TIME_EXPANSION", PropEnv.getPropEnv("USE_TIME_EXPANSION", false));
    globalEnv.put("generateDotData", PropEnv.getPropEnv("generateDotData", true));

    reGetUsePLSQL();
  }

  public static void reGetUsePLSQL() {
    user = getString("USER", "NA");
    usePLSQL = getBoolean("usePLSQL", true);
    // getUsePLSQL reads the field set on the line above, so this order must hold.
    usePLSQLDEBUG = getBoolean("usePLSQLDEBUG", false) && getUsePLSQL();
    // The extra && forces the O2M and FK/PK flags off whenever usePLSQL is false, even if set true
    // explicitly; the debug variants take usePLSQLDEBUG only as their default.
    usePLSQL4O2M = getBoolean("usePLSQL4O2M", getUsePLSQL()) && getUsePLSQL();
    usePLSQL4O2MDEBUG = getBoolean("usePLSQL4O2MDEBUG", usePLSQLDEBUG);
    usePLSQL4FKPK = getBoolean("usePLSQL4FKPK", getUsePLSQL()) && getUsePLSQL();
    usePLSQL4FKPKDEBUG = getBoolean("usePLSQL4FKPKDEBUG", usePLSQLDEBUG);
    // Falls back to false only when the entry is missing or is a String other than true/false.
    findCompositeKeys = getBoolean("findCompositeKeys", false);
    useGlossary = useGlossaryType != null && !useGlossaryType.isEmpty();
  }

  /**
   * Does not refresh the copied static fields; call reGetUsePLSQL after changing one of their
   * keys.
   */
  public static Object put(String key, Object obj) {
    Object old = globalEnv.get(key);
    globalEnv.put(key, obj);
    return old;
  }

  /**
   * Accepts Boolean entries or the strings true/false in any case, e.g. "TRUE" gives true and
   * "yes" gives b; any other type fails the Boolean cast.
   */
  public static boolean getBoolean(String key, boolean b) {
    if (globalEnv.get(key) instanceof String) {
        String r = (String) globalEnv.get(key);
        if (r.toLowerCase().equals("false") ) return false;
        else if (r.toLowerCase().equals("true")) return true;
        else return b;
    }
    else {
        Boolean res = (Boolean) globalEnv.get(key);
        return res == null ? b : res.booleanValue();
    }
  }

  /**
   * An absent key falls back to PropEnv without storing the result; the spaces around each word
   * let only whole tokens match, e.g. "Y" gives true but "ye" gives false. A String entry fails
   * the Boolean cast.
   */
  static public synchronized boolean getBoolean(String key) {
    Boolean res = (Boolean) globalEnv.get(key);
    if (res == null) {
      String val = PropEnv.getPropEnv(key, "");
      if (val != null && !val.isEmpty()) {
        return " 1 true t y yes ".contains(" " + val.toLowerCase() + " ");
      }
    }
    return res == null ? false : res.booleanValue();
  }
  
  /**
   * The entry must be a Long; an Integer stored under the key fails the cast.
   */
  public static long getLong(String key, int i) {
    Long res = (Long) globalEnv.get(key);
    return res == null ? i : res.longValue();
  }
  
  public static int getInteger(String key, int i) {
    Integer res = (Integer) globalEnv.get(key);
    return res == null ? i : res.intValue();
  }

  public static double getDouble(String key, double i) {
    Double res = (Double) globalEnv.get(key);
    return res == null ?  i : res.doubleValue();
  }
  
  /**
   * -1 marks an absent key here, while getDouble(String) uses 0.
   */
  static public synchronized int getInteger(String key) {
    Integer res = (Integer) globalEnv.get(key);
    return res == null ? (-1) : res.intValue();
  }

  static public synchronized long getLong(String key) {
    Long res = (Long) globalEnv.get(key);
    return res == null ? (-1L) : res.longValue();
  }
  
  static public synchronized double getDouble(String key) {
    Double res = (Double) globalEnv.get(key);
    return res == null ?  0 : res.doubleValue();
  }

  static public synchronized String getString(String key) {
    return getString(key, null);
  }

  /**
   * An absent key is looked up in PropEnv and the result stored, null included; a stored null
   * reads as absent, so such keys are looked up again on each call.
   */
  static public synchronized String getString(String key, String defVal) {
    String res = (String) globalEnv.get(key);
    if (res == null) {
      res = PropEnv.getPropEnv(key);
      globalEnv.put(key, res);
    }
    return res != null ? res : defVal;
  }

  public static void reGetParam(String param) {
  }
  
  public static boolean isUseGlossary() {
    return useGlossary;
  } 

  public static String getUseGlossaryType()
  {
    return useGlossaryType;
  }
  
  public static boolean getfindCompositeKeys() {
    return findCompositeKeys; 
  }

  public static boolean getUsePLSQL()
  {
    return usePLSQL;
  }

  public static void avoidPLSQLPackage() {
    // Turning usePLSQL off also turns off the debug, O2M and FK/PK flags through the && rules in
    // reGetUsePLSQL.
    if(GlobalEnv.getBoolean("fallBackToJava")) {
      System.out.println("avoidPLSQLPackage:==>> fallback to JAVA analysis mode");
      GlobalEnv.put("usePLSQL", false);
      // immediately disables the usePLSQL
      reGetUsePLSQL();
    }
    
  }

  public static String string() {
    return globalEnv.toString();
    
  }

  /**
   * Declared without an initializer after the static block, so the value set there by
   * reGetUsePLSQL is not reset when this declaration is reached.
   */
  private static boolean useGlossary;
  
}
