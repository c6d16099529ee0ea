/*
 * Builds, from a map of column values to occurrence counts, a profile of which characters occur at
 * each of the first 25 character positions, then checks whether one profile covers another. The
 * constructor gathers one CharDistribution per distinct character and position, adding up the
 * counts of all values that share it. It then flattens these into one list, sorted within each
 * position, and records how many entries each position has and where its block starts. contains
 * merge-walks two such lists, and toString prints each position's characters as a quoted string.
 */
package oracle.schema.analysis.charDistribution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CharacterDistributionArrays implements Serializable {
    
    /**
     * Only this many leading characters of each value are profiled, and it sizes the per-position
     * arrays.
     */
    protected static int analysisChars = 25;

    protected ArrayList<CharDistribution> distr = new ArrayList<CharDistribution>();
    /**
     * Number of distr entries at each position, filled after distr is built.
     */
    protected byte[] charCnt = new byte[analysisChars];
    /**
     * Start index in distr of each position's block, -1 where a position has no entries; one extra
     * slot holds the end of the last block.
     */
    protected int[] distrIndex = new int[analysisChars + 1];
    public long[] digitCnt = new long [analysisChars];

    public CharacterDistributionArrays(HashMap<String, Integer> columnValues, 
                                        int justification ) {
        
        // One map per position, keyed by character, so a repeated character at a position adds to
        // one shared entry.
        ArrayList<HashMap<Character, CharDistribution>> tmpArray = new ArrayList<HashMap<Character, CharDistribution>>();
        
        for( int pos = 0; pos < analysisChars; pos++ ) {
            tmpArray.add( new HashMap<Character, CharDistribution>() );
            distrIndex[pos] = -1;
        }
        
        for( final Map.Entry<String, Integer> entry : columnValues.entrySet() ) {
            // check all data in the columnValues map
           
            String val = null;

            if( entry.getKey() != null ) {
                // Any justification other than -1 reverses the value, so position 0 is its last
                // character: "abc" gives 'c' at 0 and 'a' at 2.
                val = (justification == -1) ? entry.getKey() : new StringBuffer( entry.getKey() ).reverse().toString();
            }
            
                
            long cnt = 0;

            // A null count adds nothing; a null key is skipped below.
            cnt = (entry.getValue() != null) ? entry.getValue() : 0;
            
            if( val == null ) continue;

            for( int pos = 0; pos < Math.min( analysisChars, val.length() ); pos++ ) {

                Character key = new Character( val.charAt( pos ) );

                // Justification 0 puts every character in bucket 0, so counts are per character
                // whatever its position.
                CharDistribution cd = tmpArray.get( justification == 0 ? 0 : pos ).get(key);
                
                if( cd == null ) {
                    cd = new CharDistribution( justification == 0 ? 0 : pos, val.charAt( pos ), cnt,justification );
                    tmpArray.get(justification == 0 ? 0 : pos).put( key, cd );
                } else {
                    cd.cnt += cnt;
                }
            }
        }

        // Blocks for -1 are added in rising position order, all others in falling order; sorting
        // within a block uses CharDistribution's own ordering.
        if( justification != 0 ) {
            if( justification == -1 ) {
                for( int pos = 0; pos < Math.min( tmpArray.size(), analysisChars ); pos++ ) {

                    if( !tmpArray.get( pos ).isEmpty() ) {

                        ArrayList<CharDistribution> dis = new ArrayList<CharDistribution>( tmpArray.get( pos ).values() );

                        Collections.sort( dis );

                        distr.addAll( dis );
                    }// if
                }// for
            } else {

                for( int tmp = 0; tmp < Math.min( tmpArray.size(), analysisChars ); tmp++ ) {
                    // Counts down from 24 to 0.
                    int pos=Math.min( tmpArray.size(), analysisChars)-tmp-1;
                    
                    if( !tmpArray.get( pos ).isEmpty() ) {

                        ArrayList<CharDistribution> dis = new ArrayList<CharDistribution>( tmpArray.get( pos ).values() );

                        Collections.sort( dis );

                        distr.addAll( dis );
                    }// if
                }// for
            }// if
        } else {

            if( !tmpArray.get( 0 ).isEmpty() ) {

                ArrayList<CharDistribution> dis = new ArrayList<CharDistribution>( tmpArray.get( 0 ).values() );

                Collections.sort( dis );

                distr.addAll( dis );

            }// if
        }// if

        int cnt = 0;
        int lastPos = 0;

        // Entries for one position are adjacent, so the first one seen marks where that position's
        // block starts.
        for( CharDistribution c : distr ) {

            charCnt[c.pos]++;

            if( distrIndex[c.pos] == -1 ) {
                distrIndex[c.pos] = cnt;
            }
            cnt++;
            lastPos = c.pos;
        }

        distrIndex[lastPos + 1] = cnt;
        distrIndex[0] = 0;
    }

    /**
     * Walks both lists in step, comparing position and then character, so both must be ordered
     * that way. For example, if this has 'a','b' at position 0 and to has 'b', then 'b' > 'a'
     * skips this's 'a', the two 'b' entries match, and the result is true. Only entries of to that
     * are found to be missing make it false. The walk ends as soon as either list runs out.
     */
    public boolean contains( CharacterDistributionArrays to ) {
        int missingFromTo = 0, missingFromThis = 0;

        int locTo=0;
        int locThis=0;
        
        // an empty distribution (no values) holds nothing and is held in any other
        if (to.distr.isEmpty() || distr.isEmpty())
            return to.distr.isEmpty();

        CharDistribution toC=to.distr.get(locTo);
        CharDistribution thisC=distr.get(locTo);
                                            
        // A mismatch only prints a warning; the comparison still goes on.
        if (toC.jR!=thisC.jR)
            System.out.println("CharacterDistributionArrays:contains- different jR - invalid compare");
        
        do {
                
            toC=to.distr.get(locTo);
            thisC=distr.get(locThis);
            if (toC.pos==thisC.pos)  {
                if (toC.c==thisC.c) {
                    locTo++;
                    locThis++;
                }
                else if (toC.c>thisC.c) {
                    missingFromTo++; locThis++;
                }
                else {
                    missingFromThis++; locTo++;
                }
            }
            else {
                if (toC.pos>thisC.pos) {
                    missingFromTo++; locThis++;
                }
                else {
                    missingFromThis++; locTo++;
                }
            }
        }while(locThis<distr.size() && locTo<to.distr.size());
        
        if (missingFromThis==0)
            return true;
        else 
            return false;
    }


    @Override
    public String toString() {
        
        String res="";
        
        // Needs at least one entry, since get(0) on an empty list throws.
        CharDistribution last=distr.get(0);
        
        // Each new position closes the current quoted string and opens another, so 'a','b' at 0
        // and 'c' at 1 give [ "ab","c" ]. Quotes and backslashes get a backslash before them.
        for (CharDistribution loop : distr) {
            String c=loop.c+"";
            if (loop.c=='"' || loop.c=='\\')
                c="\\"+c;
            
            if (loop.pos==last.pos)
                res+=c;
            else 
                res+="\",\""+c;
            last=loop;
        }
        
        return "[ \""+ res +"\" ]";
    }// toString

}
