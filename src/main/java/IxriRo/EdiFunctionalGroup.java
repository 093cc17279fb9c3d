package IxriRo;

import java.util.ArrayList;

/**
 * Holds up to two records plus the tables and columns collected for them; isEmpty is true only
 * when both records are null.
 */
class EdiFunctionalGroup {
    public Record primary = null,
            secondary = null;
    private ArrayList<ElementError> tables = new ArrayList<ElementError>();
    private ArrayList<EdiTransactionSet> columns = new ArrayList<EdiTransactionSet>();

    public void setPrimary(Record rec) {
        this.primary = rec;
    }

    public void setSecondary(Record rec) {
        this.secondary = rec;
    }

    public boolean isEmpty() {
        return (primary == null && secondary == null);
    }

    /**
     * The field getters read fixed positions of the primary record and need it set; with primary
     * null they throw NullPointerException.
     */
    public String getName() {
        return this.primary.getString(1);
    }

    public String getSchema() {
        return this.primary.getString(2);
    }

    public String getRemarks() {
        return this.primary.getString(6);
    }

    public String getSqlType() {
        return this.primary.getString(7);
    }

    public String getLiteral() {
        return this.primary.getString(4);
    }

    /**
     * With no primary record this returns an empty array, not null. Otherwise it copies list 1 of
     * the primary into a new array.
     */
    public String[] getKeyNames() {
        if (this.primary == null) {
            return new String[0];
        } else {
            String[] names;
            StringList3 tmp = this.primary.getList(1);
            names = new String[tmp.size()];
            for (int i = 0; i < tmp.size(); i++) {
                names[i] = tmp.get(i);
            }
            return names;
        }
    }

    public String[] getIndexNames() {
        if (this.primary == null) {
            return new String[0];
        } else {
            String[] names;
            StringList3 tmp = this.primary.getList(2);
            names = new String[tmp.size()];
            for (int i = 0; i < tmp.size(); i++) {
                names[i] = tmp.get(i);
            }
            return names;
        }
    }

    /**
     * "0" when every column is flagged, which includes having no columns (0 == 0); otherwise "18".
     */
    public String getStatus() {
        return this.countFlagged() == this.getColumns().size() ? "0" : "18";
    }

    public void addTable(ElementError ele) {
        this.tables.add(ele);
    }

    public ArrayList<EdiTransactionSet> getColumns() {
        return columns;
    }

    public String getLabel() {
        return this.primary.getString(0);
    }

    public String getComment() {
        return this.primary.getString(5);
    }

    public int countFlagged() {
        int count = 0;
        for (int i = 0; i < this.columns.size(); i++) {
            if (this.columns.get(i).isFlagged()) {
                count++;
            }
        }
        return count;
    }
}
