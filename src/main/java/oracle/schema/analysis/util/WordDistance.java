package oracle.schema.analysis.util;

public class WordDistance {
    /**
     * "key" has no leading underscore, so any name ending in those letters matches.
     */
    private static String[] columnNamePostFixHintsPKFKArray =      { "_wid", "_id","_tbl", "_table", "key", "_id1", "_id2", "_pk", "_fk" };

    /**
     * Returns true when the lowercased name ends with any listed suffix, or is exactly "id". A
     * null name gives false.
     */
    public static boolean isPostFixHintsPKFK(String name) {
        boolean res = false;
        if (name != null) {
            String lwr = name.toLowerCase();
            for (String post : columnNamePostFixHintsPKFKArray) {
                if (lwr.endsWith (post)) {
                    res = true;
                }
            }
            if (lwr.equals("id")) res = true;
            return res;
        }
        return res;
    }


    /**
     * Compares two names after suffix and prefix stripping. The result is a normalized edit
     * distance from 0 (identical) to 1.
     */
    public static double getDist(String s_, String t_) {
        String s = stripCommonPKFKPrePostFix(s_);
        String t = stripCommonPKFKPrePostFix(t_);
        double res = levenshteinDistance(s, t);
        return res;
    }

    /**
     * Removes the prefix that pkt shares with fkt, but keeps at least fkl characters. For example,
     * with fkt "sales_fact" and pkt "sales_customer", the shared prefix has length 6. With fkl 8
     * this returns "customer"; with fkl 10 only 4 characters go, giving "s_customer". If fkl
     * exceeds pkt's length, nothing is removed.
     */
    public static String stripCommonPrefix(String fkt, String pkt, int fkl) {
        String commonPrefix = greatestCommonPrefix(fkt, pkt);
        int common = commonPrefix.length();
        if (pkt.length() - common < fkl) {
            common = pkt.length()-fkl;
        }
        if (common>0) {
            pkt = pkt.substring(common);
        }
        return pkt;      
    }

    /**
     * Lower means a better foreign-key to primary-key match. The best of the column-to-column and
     * column-to-table distances is halved on extra hints, then multiplied by res0, a table-level
     * distance.
     */
    public static double getbestOfTwoDist(String fkc_, String pkc_, String fkt_, String pkt_) {
        String fkc = stripCommonPKFKPrePostFix(fkc_);
        String pkc = stripCommonPKFKPrePostFix(pkc_);
        String fkt = stripCommonPKFKPrePostFix(fkt_);
        String pkt = stripCommonPKFKPrePostFix(pkt_);
        double res = 1.0;
        double res0 = 1.0;
        double res1 = 1.0;
        double res2 = 1.0;
        double res3 = 1.0;
        double res4 = 1.0;
        double res5 = 1.0;
        double res6 = 1.0;
        String spkt = stripCommonPrefix(fkt,pkt, fkc.length());       
        // If stripping changed the table name, the FK column is compared to the shortened PK
        // table; otherwise the two table names are compared.
        if (!spkt.contentEquals(pkt)) {
            res0 = levenshteinDistance(fkc, spkt);
        } else {
            res0   = levenshteinDistance(fkt,pkt);
        }
        res1   = levenshteinDistance(fkc,pkc);
        // The floor keeps matching column names alone from driving the score to 0.
        if (res1<0.25) res1 = 0.25;
        res2   = levenshteinDistance(fkc,spkt);
        res3   = levenshteinDistance("_"+fkc+"_",spkt);
        res = minimum(res1, res2, res3);

        // These checks use the raw, not lowercased, PK column and table names.
        if (columnNameImplyPK(pkc_) && tableNameImplyDimension(pkt_)) {
            res = res * 0.5;
        }

        res4   = levenshteinDistance("_"+fkc,spkt);
        res5   = levenshteinDistance(fkc+"_",spkt);
        if (fkc.contains(pkt) && pkt.length()>3) {
            res = res * 0.5;
        }
        res = minimum(res4, res5, res)*res0;
        return res;

    }

    /**
     * Lowercases the name and then cuts a key-like or dimension-like suffix. For example,
     * "customer_id" becomes "customer", while "row_id" becomes the sentinel. It then drops a
     * leading "id_" or "s_", so "s_cust" becomes "cust". Null or empty input gives "".
     */
    public static String stripCommonPKFKPrePostFix(String s_) {
        if (s_ == null || s_.isEmpty()) return "";
        String s = s_.toLowerCase();
        if (tableNameImplyDimension(s) || columnNameHintsPK(s) || s.endsWith("_f") || s.endsWith("_s")) {
            if (columnNameImplyPK(s)) {
                // The uppercase sentinel cannot come out of the lowercasing above.
                // levenshteinDistance returns 1.0 for it.
                s = "DONOTCOMPARE";
            } else if (s.contains("_")) {
                s = s.substring(0, s.lastIndexOf("_"));
            } else {
                // Only the "key" suffix can reach this branch, because every other suffix tested
                // contains an underscore; "customerkey" becomes "customer".
                s = s.substring(0, s.length()-3);
            }
        }

        if (s.startsWith("id_") || s.startsWith("s_") ) {
            s = s.substring(s.indexOf("_")+1);
        }
        return s;
    }

    public static boolean tableNameImplyDimension(String s) {
        if (s.endsWith("_dim") || s.endsWith("_d") || s.endsWith("_dimension") ) {
            return true;
        }
        return false;
    }

    public static boolean columnNameHintsPK(String s) {
        if (s.endsWith("_wid") || s.endsWith("_id") || s.endsWith("key")  || s.endsWith("_tbl") ||  s.endsWith("_table") ||  s.endsWith("_code")) {
            return true;
        }
        return false;        
    }


    private static boolean columnNameImplyPK(String s) {
        if (s.equals("row_id") || s.equals("id") || s.equals("row_wid") || s.equals("code") ) {
            return true;
        }
        return false;
    }


    // Levenshtein distance algorithm 
    static double levenshteinDistance(String x, String y) {
        if ( x.equals("DONOTCOMPARE") || y.equals("DONOTCOMPARE")) return 1.0;
        // dp[i][j] is the edit distance between the first i characters of x and the first j of y.
        // Row 0 and column 0 count pure insertions and deletions.
        int[][] dp = new int[x.length() + 1][y.length() + 1];
        for (int i = 0; i <= x.length(); i++) {
            for (int j = 0; j <= y.length(); j++) {
                if (i == 0) {
                    dp[i][j] = j;
                } else if (j == 0) {
                    dp[i][j] = i;
                } else {
                    dp[i][j] = minimum(dp[i - 1][j - 1] + costOfSubstitution(x.charAt(i - 1), y
                            .charAt(j - 1)), dp[i - 1][j] + 1, dp[i][j - 1] + 1);
                }
            }
        }
        // The distance is divided by the longer length, with a floor of 1 so two empty strings
        // give 0. For example, "kitten" against "sitting" gives 3/7, about 0.43.
        double len = maximum(x.length(), y.length(), 1);
        return dp[x.length()][y.length()]/len;

    }
    public static int costOfSubstitution(char first, char second) {
        return (first == second ? 0 : 1);
    }


    private static int minimum(int first, int second, int third) {
        if (first < second) {
            return (first < third ? first : third);
        } else {
            return (second < third ? second : third);
        }
    }
    private static double minimum(double first, double second, double third) {
        if (first < second) {
            return (first < third ? first : third);
        } else {
            return (second < third ? second : third);
        }
    }

    private static int maximum(int first, int second, int third) {
        if (first > second) {
            return (first > third ? first : third);
        } else {
            return (second > third ? second : third);
        }
    }


    /**
     * Returns the shared prefix taken from first; it is empty if either string is empty.
     */
    public static String greatestCommonPrefix(String first, String second) {  
        int minLength = Math.min(first.length(), second.length());
        for (int i = 0; i < minLength; i++) {
            if (first.charAt(i) != second.charAt(i)) {
                return first.substring(0, i);
            }
        }
        return first.substring(0, minLength);
    }

    /**
     * table[i][j] is the length of the common run that ends at first[i] and second[j]. For
     * example, "abcde" and "xbcdy" give 3. Null or empty input gives 0.
     */
    public static int longestSubstr(String first, String second) { 
        if (first == null || second == null || first.length() == 0 || second.length() == 0) { 
            return 0; 
        } 

        int maxLen = 0; 
        int fl = first.length(); 
        int sl = second.length(); 
        int[][] table = new int[fl][sl]; 

        for (int i = 0; i <fl; i++) { 
            for (int j = 0; j <sl; j++) { 
                if (first.charAt(i) == second.charAt(j)) { 
                    if (i == 0 || j == 0) { 
                        table[i][j] = 1; 
                    } 
                    else { 
                        table[i][j] = table[i-1][j-1] + 1; 
                    } 
                    if (table[i][j] > maxLen) { 
                        maxLen = table[i][j]; 
                    }
                } 
            } 
        } 
        return maxLen; 
    } 
}
