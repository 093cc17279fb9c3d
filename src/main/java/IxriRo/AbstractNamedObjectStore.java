/*
 * Base class for a store of named table and procedure definitions. Subclasses supply lookup,
 * listing, add and remove. The shared setters here look up a definition by name and write a value
 * into it while holding one private lock. A name with no definition is skipped silently, so
 * callers cannot tell a miss from a successful write.
 */
package IxriRo;

/**
 * Holds named table and procedure definitions and updates their values under a lock.
 */
public abstract class AbstractNamedObjectStore {
    /**
     * Private, so subclasses cannot synchronize on it. Only the four setters below take it, and
     * calls to add, remove or get made elsewhere do not hold it.
     */
    private final Object lock = new Object();

    public AbstractNamedObjectStore() {
    }

    public abstract void addTable(TableDefinition tabledefinition);

    public abstract String[] getTableNames();

    public abstract void removeTable(String s);

    public abstract TableDefinition getTable(String s);

    public abstract String[] listTableNames() throws Exception;

    public abstract void addProcedure(ProcedureDefinition proceduredefinition);

    public abstract void removeProcedure(String s);

    public abstract ProcedureDefinition getProcedure(String s);

    /**
     * The lookup and the write happen under one lock, so two setters cannot interleave between
     * finding a table and changing it.
     */
    public void setTableIntValue(String tablename, String rowId, int value) throws Exception {
        synchronized(lock) {
            TableDefinition table = getTable(tablename);
            if(null == table) {
                return;
            } else {
                table.setIntValue(rowId, value);
                return;
            }
        }
    }

    public void setTableParamValue(String tablename, String rowId, ParamValue value) throws Exception {
        synchronized(lock) {
            TableDefinition table = getTable(tablename);
            if(null == table) {
                return;
            } else {
                table.setParamValue(rowId, value);
                return;
            }
        }
    }

    public void setProcedureIntValue(String procedureName, int value) throws Exception {
        synchronized(lock) {
            ProcedureDefinition proc = getProcedure(procedureName);
            if(null == proc) {
                return;
            } else {
                proc.setIntValue(value);
                return;
            }
        }
    }

    /**
     * Unlike the other setters it declares no checked exception, so
     * ProcedureDefinition.setParamValue cannot throw one.
     */
    public void setProcedureParamValue(String procedureName, ParamValue value) {
        synchronized(lock) {
            ProcedureDefinition proc = getProcedure(procedureName);
            if(null == proc) {
                return;
            } else {
                proc.setParamValue(value);
                return;
            }
        }
    }


}
