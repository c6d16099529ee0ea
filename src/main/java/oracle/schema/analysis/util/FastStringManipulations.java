/*
 * Deletes from a text the whole line that holds the first match of a search string.
 */
package oracle.schema.analysis.util;

// high performance string manipulation
public class FastStringManipulations {
  public static String findAndemoveFirstLineWith(String src, String find) {
    String target = src;
    int loc = src.indexOf(find);
    if (loc >=0 ) {
      // Index of the newline before the match; -1 when the match is on the first line, so the cut
      // starts at index 0.
      loc = src.substring(0,loc).lastIndexOf("\n");
      { 
        int loc2 = src.indexOf("\n", loc+1);
        if (loc2 >=0)
          target = src.substring(0,loc+1)+src.substring(loc2+1);
        else
          target = src.substring(0,Math.max(loc,0));
      }
    }
    return target;
  }
   
}
