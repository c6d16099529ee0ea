/*
 * Builds JSON-style text fragments: a quoted label, a colon and a value, indented by two spaces
 * per level cut from the fixed indent string.
 */
package oracle.schema.analysis.util;

/**
 * This class is used for printing output in a suitable manner
 */
public class StringHelper {
    public final static String indent = "                                                                      ";



    public static String genLine(String label, String val, int lvl)
    {
        // A lvl whose doubled value exceeds the indent length, or a negative lvl, makes substring
        // throw StringIndexOutOfBoundsException.
        return(indent.substring(0,lvl*2)+"\""+label+"\""+" : "+genVal(val)+",\n");
    }

    public static String genLine(String label, boolean val, int lvl)
    {
        return(indent.substring(0,lvl*2)+"\""+label+"\""+" : "+(val ? "true" : "false")+",\n");
    }
    
    public static String genLineNoComma(String label, String val, int lvl)
    {
        return(indent.substring(0,lvl*2)+"\""+label+"\""+" : "+genVal(val)+"\n");
    }

    public static String genVal(String val)
    {
        if (val == null)
            return("null");
        // Only double quotes are escaped, so a"b becomes "a\"b"; null becomes the bare word null.
        val = val.replace("\"","\\\"");
        return("\""+val+"\"");
    }

    public static String genLine(String label, int lvl)
    {
        return(indent.substring(0,lvl*2)+"\""+label+"\""+" : ");
    }

    public static String genIndent(String label, int lvl)
    {
        return(indent.substring(0,lvl*2)+label);
    }

}
