/*
 * Static entry point that passes the class name and loader on to ClassLoaderSupport.loadClass
 * unchanged.
 */
package IxriRo;

public class ClassLoaderHelper {
    public static void loadClass(final String name, final ClassLoader loader) {
        ClassLoaderSupport.loadClass(name, loader);
    }
}
