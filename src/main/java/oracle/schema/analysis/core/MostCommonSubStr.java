/*
 * Finds the leading and trailing character runs shared by a majority of a list of names. The
 * constructor counts, for each position from the start and from the end, how often each character
 * occurs there; the two getters then read those counts position by position until no character has
 * a majority.
 */
package oracle.schema.analysis.core;

import java.util.HashMap;
import java.util.Set;

public class MostCommonSubStr {
    private HashMap<Character, Integer>[] pre = null;
    private HashMap<Character, Integer>[] post = null;
    private String[] names;
    private int size;

    public MostCommonSubStr(String[] list){
        names = list;
        size = getAvrageSize();
        pre = new HashMap[size];
        post = new HashMap[size];

        for(int i = 0; i< size; i++){
            pre[i] = new HashMap<>();
            post[i] = new HashMap<>();
        }

        for(String name:names){
            int l = size;
            if(name == null || name.isEmpty()) {
                continue;
            }
            if(l > name.length()) {
                l = name.length();
            }
            if (l <= 0) {
                continue;
            }
            for(int j = 0; j< l; j++) {
                int c =  pre[j].getOrDefault(name.charAt(j), 0);
                pre[j].put(name.charAt(j), c+1);

                // post[j] counts the character j places from the end, so index 0 holds the last
                // characters.
                c =  post[j].getOrDefault(name.charAt(name.length()-j-1), 0);
                post[j].put(name.charAt(name.length()-j-1), c+1);
            }
        }
    }
    public String getMostCommonPrefix()
    {
        String prefix = "";
        for(int i = 0; i< size; i++){
            Integer max = 0;
            Character top = ' ';
            Set<Character> preSet = pre[i].keySet();
            for(Character ch: preSet) {
                if (max < pre[i].get(ch)) {
                    top = ch;
                    max = pre[i].get(ch);
                }
            }
            // A position counts only if its top character occurs in more than half of all entries,
            // null and empty ones included. Example: for abX, abY and cbZ, 'a' (2 of 3) and 'b' (3
            // of 3) pass, and the three-way tie at position 2 stops the loop, giving ab.
            if(max <= names.length/2) {
                return prefix;
            }
            prefix += top;
        }
        return prefix;
    }
    public String getMostCommonPostfix()
    {
        String postfix = "";
        for(int i = 0; i< size; i++){
            Integer max = 0;
            Character top = ' ';
            Set<Character> postSet = post[i].keySet();
            for(Character ch: postSet) {
                if (max < post[i].get(ch)) {
                    top = ch;
                    max = post[i].get(ch);
                }
            }
            if(max <= names.length / 2) {
                return postfix;
            }
            // Prepended so the result reads in the names' own left-to-right order.
            postfix = top + postfix;
        }
        return postfix;
    }
    /**
     * One more than the integer average length of the non-empty names, so a list with no usable
     * names still gets one position and yields empty results.
     */
    private int getAvrageSize(){
        int count = 0;
        int avr = 0;
        for(String name : names){
            if(name == null || name.isEmpty()) {
                continue;
            }
            avr += name.length();
            count++;
        }
        if(count > 0){
            avr /= count;
        }
        return avr + 1;
    }
}
