/*
 * Describes one character found at one position of column values, with how many values carry it,
 * and builds or summarizes such data from value strings. getColumnCharDistribution turns a
 * value-to-count map into one record per position and character over the first 25 positions. The
 * two string helpers collect the distinct characters at one position, or across whole values.
 * Records order by character alone, which callers use to sort the records of a single position.
 */
package oracle.schema.analysis.charDistribution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CharDistribution implements Serializable, Comparable<CharDistribution> {
    public int pos = 0;
    public char c = 0;
    public long cnt = 0;
    public int jR = 0;

    /**
     * jR is stored as given; getColumnCharDistribution in this class always passes 0.
     */
    public CharDistribution( int pos, char c, long cnt, int jR ) {
        this.pos = pos;
        this.c = c;
        this.cnt = cnt;
        this.jR = jR;
    }
    /**
     * A null or empty string leaves c as char 0, the same marker used for positions past the end
     * of a value.
     */
    public CharDistribution( int pos, String c, long cnt, int jR ) {
        this( pos, (char) 0, cnt, jR );
        if( c != null && !c.isEmpty() ) {
            this.c = c.charAt( 0 );
        }
    } 
    
    public static ArrayList<CharDistribution> getColumnCharDistribution( HashMap<String, Integer> vals ) {
    
        ArrayList<CharDistribution> distr = new ArrayList<CharDistribution>();
        
        HashMap<Integer, HashMap<Character, Long>> chr = new HashMap<Integer, HashMap<Character, Long>>();
        for( int pos = 0; pos < 25; pos++ ) {
            chr.put( pos, new HashMap<Character, Long>() );
        }
        
        
        for( final Map.Entry<String, Integer> e : vals.entrySet() ) {
            String key = e.getKey();
            long cnt = e.getValue();

            // Every value adds its count at all 25 positions, and positions past its end are
            // tallied under char 0. For example, "AB" with count 3 adds 3 to 'A' at 0, to 'B' at 1
            // and to char 0 at positions 2 through 24.
            for( int pos = 0; pos < 25; pos++ ) {
                char c = 0;
                if( pos < key.length() ) {
                    c = key.charAt( pos );
                }
                HashMap<Character, Long> p = chr.get( pos );

                Long v = p.get( c );

                if( v != null ) {
                    v = Long.valueOf( v + cnt );
                } else {
                    v = Long.valueOf( cnt );
                }

                p.put( c, v );
            }
        }


            // Output is grouped by ascending position, but characters within a position follow
            // HashMap iteration order, not sorted order.
            for( int pos = 0; pos < 25; pos++ ) {
                HashMap<Character, Long> p = chr.get( pos );
                for( Character c : p.keySet() ) {
                    Long v = p.get( c );
                    distr.add( new CharDistribution( pos, c.charValue(), v.longValue(), 0 ) );
                }
            }
        
        return distr;
    }

    
    
    /**
     * Keeps the first occurrence of each character at pos, in list order, and skips strings too
     * short to have that position.
     */
    public static String getCharsInLocDistr(ArrayList<String> list, int pos) {
        String res = "";

        for (String v : list) {
            if (pos < v.length()) {

                char c = v.charAt(pos);
                if (res.indexOf(c) < 0) {
                    res += c;
                }
            }
        }
        return res;
    }
    
    public static String getGlobalCharsInLocDistr(ArrayList<String> list) {
        String res = "";

        for (String v : list) {

            // A value wrapped in double quotes contributes only its inner characters.
            if (v.startsWith("\"")&&v.endsWith("\""))
                v=v.substring(1,v.length()-1);

            for (char c : v.toCharArray()) {
                if (res.indexOf(c) < 0) {
                    res += c;
                }
            }
        }
        
        // Sorting by char value makes the result independent of list order.
        char[] chars = res.toCharArray();
        Arrays.sort(chars);
        res=new String(chars);
        
        return res;
    }

    @Override
    public String toString() {
        return ("pos=" + pos + ",cnt=" + cnt + ",c=" + c);
    }

    @Override
    public int compareTo( CharDistribution o ) {
        return c > o.c ? 1 : c < o.c ? -1 : 0;
    }

}
