/*
 * Summarizes a column's values, given as a map from each distinct value to its occurrence count,
 * into per-position character distributions and answers threshold questions about single
 * positions. The map comes straight from the caller, from a caller's JDBC connection, or from a
 * connection opened from a connection string. Three distributions are built from the same map with
 * modes -1, 1 and 0, and the public queries take a rightJustify flag that picks between the first
 * two. Position tests compare counts against the accuracy fraction, either of the counts at that
 * position or of valCnt. A separate static weighted edit distance scores how far a sample string
 * is from a reference string.
 */
package oracle.schema.analysis.charDistribution;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import oracle.schema.analysis.log.AnalysisLogger;

public class AnalyzeColumnCharDistribution  implements Serializable
{
    /**
     * Left- and right-justified views are what the public queries read; the unpadded view is
     * reachable only through getnP and toString.
     */
    private CharacterDistributionArrays leftJustified = null;
    private CharacterDistributionArrays rightJustified = null;
    private CharacterDistributionArrays noPadding = null;
    /**
     * Sum of the occurrence counts in the value map, with null counts taken as 0; isFixedPosition
     * and getFixedPosition measure against it.
     */
    private long valCnt;
    /**
     * Threshold fraction shared by every position test; with 0.9, ninety of a hundred counted
     * values must agree.
     */
    private double accuracy = 0.9;
    /**
     * Number of distinct values, which is the map size after construction; -1 before that, and
     * setCD can overwrite it.
     */
    private long cd= -1;
    
    protected static final String digits = "0123456789";
    protected static final String spaceDigits = " 0123456789";
    protected static final String seperators = "-/:";
    protected static final String timeSeperator = ":";

    @Override
    public String toString() {
        return          "AnalyzeColumnCharDistribution { " +
                        "valCnt:"  + valCnt +
                        ", accuracy:"  + accuracy +
                        ", cd:"  + cd +
                        ", lJ:"  + leftJustified.toString() +
                        ", rJ:"  + rightJustified.toString() +
                        ", nP:"  + noPadding.toString() +
                        '}';
    }

    /**
     * Derives cd and valCnt from the map, so {"A1":3,"B2":2} gives cd 2 and valCnt 5.
     */
    public AnalyzeColumnCharDistribution(String tableName,String columnName,HashMap<String,Integer> columnValues) {
        
        leftJustified = new CharacterDistributionArrays(columnValues,-1);
        rightJustified = new CharacterDistributionArrays(columnValues,1);
        noPadding = new CharacterDistributionArrays(columnValues,0);
        cd = columnValues.size();
        Integer v;
        for(Iterator<Integer> it = columnValues.values().iterator(); it.hasNext();) {
            v = it.next();
            valCnt += v != null ? v.longValue():0;
        }
    }
    
    /**
     * Fetches with the caller's connection and does not close it, so the caller keeps ownership.
     */
    public AnalyzeColumnCharDistribution(Connection conn,String tableName,String columnName)
    {
        this(tableName,columnName, SQLColumnCharDistribution.getColumnValues(conn,tableName,columnName));
    }
 
    
    /**
     * Opens its own connection from connStr and closes it after the values are read.
     */
    public AnalyzeColumnCharDistribution(String connStr,String tableName,String columnName)
    {
        this(tableName,columnName, getColumnValues(connStr,tableName,columnName));
    }

    /**
     * The finally block closes the connection even when the fetch throws; a failing close is
     * printed, not rethrown. A null connection from generateConnection is still passed on to the
     * fetch.
     */
    private static HashMap<String,Integer> getColumnValues(String connStr,String tableName,String columnName) {
        Connection conn = generateConnection(connStr);
        try {
            return SQLColumnCharDistribution.getColumnValues(conn,tableName,columnName);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }

    /**
     * Any failure to connect is printed and null is returned, so callers get null instead of an
     * exception.
     */
    public static Connection generateConnection(String connStr) {
        Connection conn = null;
        try {
            conn = DriverManager.getConnection(connStr);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return conn;    
    }
    
    /**
     * Returns the table's row count, or -1 when preparing or running the query fails or no row
     * comes back. The table name is concatenated into the SQL text.
     */
    private static long getTableCD(Connection conn,String tableName)
    {
        long cd = -1;
        
        String query = new StringBuilder()
            .append("select count(*) from ")
            .append(tableName).toString();
        
        // Forward-only, read-only is enough because only the single count row is read.
        try(PreparedStatement pr = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);) {
            try(ResultSet rs = pr.executeQuery()) {
                if( rs.next() ) {
                    cd = rs.getLong(1);  // total count, the actual number of values
                }
            } catch( Exception e ) {
               // Result-set failures are logged with an "rs(" prefix, statement failures below
               // with "pr(", so the log shows which stage failed.
               AnalysisLogger.logError(new StringBuilder()
                    .append("AnalyzeColumnCharDistribution.rs(")
                    .append(query)
                    .append(") was aborted due to Exception: ")
                    .append(e.getMessage()).toString());
            }
        }catch( Exception e ) {
            AnalysisLogger.logError(new StringBuilder()
                .append("AnalyzeColumnCharDistribution.pr(")
                .append(query)
                .append(") was aborted due to Exception: ")
                .append(e.getMessage()).toString());
        }
        
        return cd;
    }
    
    /**
     * Expects cda.distr ordered so that entries with the same pos are adjacent. Each time pos
     * changes, distrIndex[pos] gets the index where that run starts, so a position's entries are
     * distr[distrIndex[p] .. distrIndex[p+1]). digitCnt[pos] sums the counts of digit characters
     * in the run, and valCnt is rebuilt from the counts of the position-1 entries.
     */
    private void analyzeColumnCharDistributionInit(CharacterDistributionArrays cda)
    {
        CharDistribution last = null;
        byte cnt=0;
        int indx=0;
        Iterator<CharDistribution> it =  cda.distr.iterator();
        CharDistribution d=null;

        while(it.hasNext()) {
            cnt++;
            d = it.next();
            if( last != null && last.pos == d.pos ) {
                cda.digitCnt[d.pos] += Character.isDigit(d.c) ? d.cnt:0;
                if( d.pos == 1 ) {
                    valCnt += d.cnt;
                }
            } else {
                // The first entry resets valCnt instead of adding to it, so the constructor's
                // total is replaced when the first run is position 1.
                if ( last == null && d.pos == 1 )  valCnt = d.cnt;               
                if( last != null ) {
                    cda.distrIndex[d.pos] = indx; 
                    cda.charCnt[last.pos] = cnt; 
                    cnt=0;
                }
                cda.digitCnt[d.pos] = Character.isDigit(d.c) ? d.cnt:0;
            }
            last = d;
            indx++;                
        }
        if( last != null ) {
            // Sentinel start index one past the last position closes the last run, so the range
            // loops can read distrIndex[p+1].
            cda.distrIndex[last.pos+1] = indx; 
            cda.charCnt[last.pos] = ++cnt; 
            sortCda(cda);            
        }
    }
    
    /**
     * Bubble-sorts each position's run in ascending character order, for positions from 1 upward.
     * After each pass the largest character has reached the run's end, so endLoc shrinks by one.
     * Example: run c,a,b becomes a,c,b and then a,b,c in the first pass, and the second pass makes
     * no swap and stops.
     */
    private void sortCda(CharacterDistributionArrays cda) {
        CharDistribution d0,d1;
        for(int pos=2;pos < cda.distrIndex.length;pos++) {
            int startLoc = cda.distrIndex[pos-1];
            int endLoc = cda.distrIndex[pos];
           
            boolean bubled = true;
            while(bubled) {
                bubled = false;
                for (int i = startLoc+1; i < endLoc;i++) {
                    d0 = cda.distr.get(i-1);
                    d1 = cda.distr.get(i);
                    if( d0.c > d1.c ) {
                        cda.distr.set(i-1, d1);
                        cda.distr.set(i, d0);
                        bubled = true;
                    }
                }
                endLoc--;
            }
        }
    }
    
    /**
     * Scans positions 24 down to 0 and keeps overwriting l, so the result is one more than the
     * lowest position holding exactly one non-zero character, or 25 when none does. Example: if
     * position 3 is the lowest such position, the result is 4.
     */
    private int getFieldSize(CharacterDistributionArrays cda) {
        int l = 25;
        for(int i=25; i > 0; i--) {
            if (cda.charCnt[i-1] == 1 && cda.distr.get(cda.distrIndex[i-1]).c != (char)0) {
                l = i;                        
            }
        }
        return l;
    }
    
    /**
     * Sums the counts in the position's run and needs digits strictly above the accuracy share.
     * With 9 digits of 10 values, 9 > 9.0 fails.
     */
    private boolean isDigit(int loc,CharacterDistributionArrays cda) {
        long digits=0;
        long chars=0;
        for( int i=cda.distrIndex[loc];i<((loc-1) < cda.distrIndex.length ? cda.distrIndex[loc+1]: cda.distrIndex.length);i++) {
            if ( Character.isDigit(cda.distr.get(i).c)) digits += cda.distr.get(i).cnt;
            chars += cda.distr.get(i).cnt;            
        }
        if ( digits > ( chars * accuracy ) ) return true;
        return false;
    }

    
    /**
     * Same strict test as isDigit, but the counter named digits counts the characters ':', '|',
     * '-' and '/'.
     */
    private boolean isDelimiter(int loc,CharacterDistributionArrays cda) {
        long digits=0;
        long chars=0;
        String s = null;
        for( int i=cda.distrIndex[loc];i<((loc-1) < cda.distrIndex.length ? cda.distrIndex[loc+1]: cda.distrIndex.length);i++) {
            s = (new StringBuilder()).append(cda.distr.get(i).c).toString();
            if ( ":|-/".contains(s) ) digits += cda.distr.get(i).cnt;
            chars += cda.distr.get(i).cnt;            
        }
        if ( digits > ( chars * accuracy ) ) return true;
        return false;
    }
    
    public int getFixedPos(int startPos) {
        return getFixedPos(startPos,false);
    }
    
    public int getFixedPos(int startPos,boolean rightJustify) {
        return rightJustify ? getFixedPos(startPos,rightJustified): getFixedPos(startPos,leftJustified);
    }
    
    /**
     * Later matches overwrite pos, so the result is the last position after startPos that passes
     * the test, or -1 when none does.
     */
    private int getFixedPos(int startPos, CharacterDistributionArrays cda) {
        int pos = -1;
        for(int i = startPos+1; i < cda.distrIndex.length-1; i++) {
            if( cda.distrIndex[i] - cda.distrIndex[i+1]== 1 
                    && cda.distrIndex[i] >=0
                    && cda.distr.get(cda.distrIndex[i]).c != (char)0
               ) {
                pos = i; 
            }
        }    
        return pos;
    }

    /**
     * Totals c's counts across every position, not within one field.
     */
    private long getCharCountInField(char c,CharacterDistributionArrays cda) {
        long cnt=0;
        for (CharDistribution d:cda.distr ) {
            if (d.c == c) cnt+=d.cnt;   
        }
        return cnt;
    }
    
    public boolean isMatchPosition(int position,String chars) {
        return isMatchPosition(position,chars,false);
    }

    public boolean isMatchPosition(int position,String chars,boolean rightJustify) {
        return rightJustify ? isMatchPosition(position,chars,rightJustified): isMatchPosition(position,chars,leftJustified);
    }

    /**
     * Unlike isDigit, the test here is inclusive: 9 matching of 10 passes because 9 >= 9.0. The
     * tot > 0 check makes an empty position fail.
     */
    private boolean isMatchPosition(int position,String chars,CharacterDistributionArrays cda) {
        long inRange=0;
        long tot = 0;

        for( int l = cda.distrIndex[position]; l < ( cda.distrIndex[position+1] );l++) {
            tot += cda.distr.get(l).cnt;
            if ( chars.indexOf(cda.distr.get(l).c) >= 0 ) {
                inRange += cda.distr.get(l).cnt;
            }
        }

        if ( inRange >= (tot * accuracy ) && tot > 0 ) {
           return true;
        }
        return false;
    }

    public boolean isMatchPositionIgnoreCase(int position,String chars) {
        return isMatchPositionIgnoreCase(position,chars,false);
    }

    public boolean isMatchPositionIgnoreCase(int position,String chars,boolean rightJustify) {
        return rightJustify ? isMatchPositionIgnoreCase(position,chars,rightJustified): isMatchPositionIgnoreCase(position,chars,leftJustified);
    }

    
    /**
     * mi holds both case forms of chars, so each distribution character is found by one indexOf.
     */
    public boolean isMatchPositionIgnoreCase(int position,String chars,CharacterDistributionArrays cda) {
        long inRange=0;
        long tot = 0;

        String mi = chars.toLowerCase() + chars.toUpperCase();        
        
        for( int l = cda.distrIndex[position]; l < ( cda.distrIndex[position+1] );l++) {
            tot += cda.distr.get(l).cnt;
            if ( mi.indexOf(cda.distr.get(l).c) >= 0 ) {
                inRange += cda.distr.get(l).cnt;
            }
        }

        if ( inRange >= (tot * accuracy ) && tot > 0 ) {
           return true;
        }
        return false;
    }
    
    public boolean isFixedPosition(int position) {
        return isFixedPosition(position,false);
    }

    public boolean isFixedPosition(int position,boolean rightJustify) {
        return rightJustify ? isFixedPosition(position,rightJustified): isFixedPosition(position,leftJustified);
    }
    
    /**
     * Compares the most frequent character's count with valCnt for the whole column, not with the
     * position's own total. Values too short to reach the position therefore count against it:
     * with valCnt 100, a top count of 90 passes and 89 fails.
     */
    private boolean isFixedPosition(int position,CharacterDistributionArrays cda) {
        long maxCnt=0;
        
        for( int l=cda.distrIndex[position];l<cda.distrIndex[position+1];l++) {
           if ( cda.distr.get(l).cnt > maxCnt ) {
              maxCnt = cda.distr.get(l).cnt;
           }
        }
        if ( maxCnt >= (valCnt * accuracy ) ) {
           return true;
        }
        return false;
    }    
  
    
    public char getFixedPosition(int position) {
        return getFixedPosition(position,false);
    }

    public char getFixedPosition(int position,boolean rightJustify) {
        return rightJustify ? getFixedPosition(position,rightJustified): getFixedPosition(position,leftJustified);
    }

    
    /**
     * Returns the most frequent character under the same test as isFixedPosition, or (char)0 when
     * it fails or the position is empty.
     */
    private char getFixedPosition(int position,CharacterDistributionArrays cda) {
        char maxCntChar=(char)0;
        long maxCnt=0;
        
        for( int l=cda.distrIndex[position];l<cda.distrIndex[position+1];l++) {
           if ( cda.distr.get(l).cnt > maxCnt ) {
              maxCnt = cda.distr.get(l).cnt;
              maxCntChar = cda.distr.get(l).c;
           }
        }
        return (maxCnt >= (valCnt * accuracy ) ? maxCntChar : (char)0 );
    }
    
    public ArrayList<String> getStrings()
    {
        return getStrings(false);
    }
    
    public ArrayList<String> getStrings(boolean rightJustify)
    {
        return rightJustify ?  getStrings(rightJustified): getStrings(leftJustified);
    }

    /**
     * Builds one string per position index from the characters with code above 0, in distr order,
     * escaping '"' and '\' with a backslash. Each string is then wrapped in double quotes. List
     * index equals pos, so an index with no characters becomes "" in quotes. Example: position 1
     * holding a and " yields "a\"".
     */
    private ArrayList<String> getStrings(CharacterDistributionArrays cda)
    {
        ArrayList<String> res = new ArrayList<String>(); 
        
        for(CharDistribution d:cda.distr) {
            if( d.c > (char)0) {
                while(d.pos >= res.size() ) res.add("");
                res.set(d.pos,res.get(d.pos) + (d.c == '"' || d.c == '\\'  ? "\\"+d.c : d.c));
            }
        }
        for(int i=0;i<res.size();i++) {
            res.set(i,new StringBuilder().append("\"").append(res.get(i)).append("\"").toString());
        }
        return res;
    }
    
    private String getString(CharacterDistributionArrays cda)
    {
        return null;
    }
    
    /**
     * Replaces the distinct count that the constructor set.
     */
    public void setCD(long cd) {
        this.cd = cd;
    }
 
    public long getCD() {
        return cd;
    }
 
    public CharacterDistributionArrays getlJ() {
        return leftJustified;
    }

    public CharacterDistributionArrays getrJ() {
        return rightJustified;
    }

    public CharacterDistributionArrays getnP() {
        return noPadding;
    }

    /**
     * These getters hand out the internal arrays and lists themselves, so a caller's changes alter
     * this object's distributions.
     */
    public byte[] getCharCnt() {
        return getCharCnt(false);
    }
    
    public byte[] getCharCnt(boolean rightJustify) {
        return rightJustify ? rightJustified.charCnt: leftJustified.charCnt;
    }

    public int[] getDistrIndex() {
        return getDistrIndex(false);
    }

    public int[] getDistrIndex(boolean rightJustify) {
        return rightJustify ? rightJustified.distrIndex: leftJustified.distrIndex;
    }

    public ArrayList<CharDistribution> getDistr() {
        return getDistr(false);
    }

    public ArrayList<CharDistribution> getDistr(boolean rightJustify) {
        return rightJustify ? rightJustified.distr: leftJustified.distr;
    }
    
    /**
     * Unit cost for any mismatch, none for equal characters.
     */
    public static double costOfSubstitution(char a, char b) {
      return a == b ? 0 : 1;
    }
  
    /**
     * On a tie between the first two arguments, the else branch runs, which yields the same value.
     */
    private static int minimum(int zeroCost, int subCost, int insDelCost) {
      if (zeroCost < subCost) {
        return (zeroCost < insDelCost ? zeroCost : insDelCost);
      } else {
        return (subCost < insDelCost ? subCost : insDelCost);
      }
    }
    
    private static int maximum(int zeroCost, int subCost, int insDelCost) {
      if (zeroCost > subCost) {
        return (zeroCost > insDelCost ? zeroCost : insDelCost);
      } else {
        return (subCost > insDelCost ? subCost : insDelCost);
      }
    }

    private static double minimum(double zeroCost, double subCost, double insDelCost) {
      if (zeroCost < subCost) {
        return (zeroCost < insDelCost ? zeroCost : insDelCost);
      } else {
        return (subCost < insDelCost ? subCost : insDelCost);
      }
    }
    
    private static double maximum(double zeroCost, double subCost, double insDelCost) {
      if (zeroCost > subCost) {
        return (zeroCost > insDelCost ? zeroCost : insDelCost);
      } else {
        return (subCost > insDelCost ? subCost : insDelCost);
      }
    }

    /**
     * Weighted edit distance where a substitution costs 1, an extra sample character costs 1 and a
     * missing reference character costs 0.1. Example: sample "ab" against "abc" costs 0.1, divided
     * by 2.1, which is about 0.048. Sample "abc" against "ab" costs 1, divided by 3, which is
     * about 0.333.
     */
    static double charDistributionDistance(String sample, String reference) {
      double[][] dp = new double[sample.length() + 1][reference.length() + 1];

      for (int i = 0; i <= sample.length(); i++) {
        for (int j = 0; j <= reference.length(); j++) {
          if (i == 0) {
            dp[i][j] = (double)j/10;  // cost of missing characters, scaled by 0.1 per character
          } else if (j == 0) {
            dp[i][j] = i;  // cost of extra characters
          } else {
            dp[i][j] = minimum(
                dp[i - 1][j - 1] + costOfSubstitution(sample.charAt(i - 1), reference.charAt(j - 1)),
                dp[i - 1][j] + 1,
                dp[i][j - 1] + 0.1);
          }
        }
      }

      // Including 1 keeps the divisor nonzero, so two empty strings give 0.
      double len = maximum(sample.length(), reference.length(),1);
      // When the sample is shorter, missing characters are weighted at 0.1 as in dp. An empty
      // sample against "abc" then scores 0.3 / 0.3 = 1.0.
      if( sample.length() < reference.length()) len = ((double)(reference.length() - sample.length())/10) + sample.length();
      
      double res = dp[sample.length()][reference.length()]/len;

      return res;
    }    
}
