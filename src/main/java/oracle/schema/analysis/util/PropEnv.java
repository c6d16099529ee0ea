/*
 * Looks up a setting by name, first as a system property and then as an environment variable. It
 * falls back to the given default when neither has a non-empty value, and the typed overloads
 * convert the text to int, double or boolean. Every lookup first reads the shared static usingOjvm
 * flag. Because the flag starts true, each lookup yields the default or null until a caller sets
 * it to false.
 */
package oracle.schema.analysis.util;

// System properties and environment variables are only read when not running inside the OJVM;
// otherwise the default value is returned.

public class PropEnv
{
    public static boolean usingOjvm = true;

    public static String getPropEnv(String propName, String defaultVal)
    {
    String retVal = null;

        if (usingOjvm)
            return defaultVal;
       

        retVal = System.getProperty(propName);
        if (retVal == null)  
            retVal = System.getenv(propName);
        if (retVal == null || retVal.isEmpty()) 
            return defaultVal;
        else
            return(retVal);
    }

    public static int getPropEnv(String propName, int defaultVal)
    {
    String retVal = null;

        if (usingOjvm)
            return defaultVal;

        retVal = System.getProperty(propName);
        if (retVal == null)  
            retVal = System.getenv(propName);
        if (retVal == null || retVal.isEmpty()) 
            return defaultVal;
        else
            return(Integer.valueOf(retVal));
    }

    public static Double getPropEnv(String propName, double defaultVal)
    {
    String retVal = null;

        if (usingOjvm)
            return defaultVal;

        retVal = System.getProperty(propName);
        if (retVal == null)  
            retVal = System.getenv(propName);
        if (retVal == null || retVal.isEmpty()) 
            return defaultVal;
        else
            return(Double.valueOf(retVal));
    }

    public static Boolean getPropEnv(String propName, boolean defaultVal)
    {
    String retVal = null;

        if (usingOjvm)
            return defaultVal;

        retVal = System.getProperty(propName);
        if (retVal == null)  
            retVal = System.getenv(propName);
        if (retVal == null || retVal.isEmpty()) 
            return defaultVal;
        else
            return(Boolean.valueOf(retVal));
    }

    /**
     * Unlike the overloads, this returns null when the flag is set or the name is unset, and it
     * passes an empty value back as is.
     */
    public static String getPropEnv(String property)
    {
    String propertyVal;
        if (usingOjvm)
            return null;

        propertyVal = System.getProperty(property);
        if (propertyVal == null)  
            propertyVal = System.getenv(property);

        return(propertyVal);
    }
}
