/* Stand-in for ORDS's handle on the plug-in's class path resources. */
package oracle.dbtools.common.reflect;

public class ClassLoaderResources {
    private final ClassLoader loader = Thread.currentThread().getContextClassLoader();

    public ClassLoader classLoader() {
        return loader;
    }
}
