/*
 * Resolves operation names to classes through one shared resolver. It checks an operation
 * registry, then a fixed table of built-in classes, then a catalog, in that order. The built-in
 * table is filled lazily on the first findClass call and then shared by every caller; getObject
 * returns null.
 */
package IxriRo;

import java.util.Hashtable;

public class ClassResolverRegistry
        implements ClassResolver {
    private static ClassResolver instance;
    private static volatile Hashtable<String, Class> classTable;

    private ClassResolverRegistry() {
    }

    public static ClassResolver getInstance() {
        if (instance == null) {
            instance = new ClassResolverRegistry();
        }
        return instance;
    }

    @Override
    public Class findClass(String name) throws CodedException {
        if (classTable == null) {
            // Double-checked locking: the table is filled in a local variable and published
            // through the volatile field only when complete, so other threads see either null or a
            // full table. Locking on instance works because findClass can only run on the object
            // that getInstance created.
            synchronized (instance) {
                if (classTable == null) {
                    Hashtable<String, Class> classTable = new Hashtable<>();

                    classTable.put("RSSBUS.COREOPS.PSEUDOTABLESELECT", PseudoTableSelectOperation.class);
                    classTable.put("RSSBUS.COREOPS.PSEUDOTABLEINSERT", PseudoTableInsertOperation.class);
                    classTable.put("RSSBUS.COREOPS.PSEUDOTABLEUPDATE", PseudoTableUpdateOperation.class);
                    classTable.put("RSSBUS.COREOPS.PSEUDOTABLEDELETE", PseudoTableDeleteOperation.class);
                    classTable.put("RSSBUS.COREOPS.EXECOPERATION", ExecOperation.class);
                    classTable.put("RSSBUS.COREOPS.INSTALLLICENSE", LicenseActivator.class);
                    classTable.put("RSSBUS.COREOPS.CLEARMETADATACACHE", MetadataCacheCleaner.class);
                    classTable.put("RSSBUS.COREOPS.LISTINDEXES", ListIndexesOperation.class);
                    ClassResolverRegistry.classTable = classTable;
                }
            }
        }
        Class ret = null;
        // A name without the RSSBUS. prefix is tried with the prefix first, so COREOPS.LISTINDEXES
        // can match the built-in RSSBUS.COREOPS.LISTINDEXES entry; the bare name is the fallback.
        if (!StringUtils.startsWith(name, "RSSBUS.", true)) {
            ret = lookupClass("RSSBUS." + name);
        }
        if (ret == null) {
            ret = lookupClass(name);
        }
        return ret;
    }

    private static Class lookupClass(String name) {
        if (OperationRegistry.operations.containsKey(name)) {
            return OperationRegistry.operations.get(name);
        }
        if (classTable.containsKey(name)) {
            return classTable.get(name);
        }
        return OperationCatalog.lookup(name);
    }

    @Override
    public Object getObject(String name) throws CodedException {
        return null;
    }
}
