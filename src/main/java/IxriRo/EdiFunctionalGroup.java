package IxriRo;

import java.util.ArrayList;

/**
 * One received functional group: its header (GS, UNG) and trailer (GE, UNE) records, the errors
 * found in it and its transaction sets; isEmpty is true only when both records are null.
 */
class EdiFunctionalGroup {
    public Record header = null,
            trailer = null;
    private ArrayList<ElementError> errors = new ArrayList<ElementError>();
    private ArrayList<EdiTransactionSet> transactionSets = new ArrayList<EdiTransactionSet>();

    public void setHeader(Record rec) {
        this.header = rec;
    }

    public void setTrailer(Record rec) {
        this.trailer = rec;
    }

    public boolean isEmpty() {
        return (header == null && trailer == null);
    }

    /**
     * The field getters read fixed positions of the header record and need it set; with header
     * null they throw NullPointerException.
     */
    public String getSenderCode() {
        return this.header.getString(1);
    }

    public String getReceiverCode() {
        return this.header.getString(2);
    }

    public String getAgencyCode() {
        return this.header.getString(6);
    }

    public String getVersion() {
        return this.header.getString(7);
    }

    public String getGroupReference() {
        return this.header.getString(4);
    }

    /**
     * With no header record this returns an empty array, not null. Otherwise it copies list 1 of
     * the header into a new array.
     */
    public String[] getSender() {
        if (this.header == null) {
            return new String[0];
        } else {
            String[] names;
            EdiElement tmp = this.header.getList(1);
            names = new String[tmp.size()];
            for (int i = 0; i < tmp.size(); i++) {
                names[i] = tmp.get(i);
            }
            return names;
        }
    }

    public String[] getRecipient() {
        if (this.header == null) {
            return new String[0];
        } else {
            String[] names;
            EdiElement tmp = this.header.getList(2);
            names = new String[tmp.size()];
            for (int i = 0; i < tmp.size(); i++) {
                names[i] = tmp.get(i);
            }
            return names;
        }
    }

    /**
     * "0" when every transaction set is flagged, which includes having none (0 == 0); otherwise "18".
     */
    public String getStatus() {
        return this.countFlagged() == this.getTransactionSets().size() ? "0" : "18";
    }

    public void addError(ElementError ele) {
        this.errors.add(ele);
    }

    public ArrayList<EdiTransactionSet> getTransactionSets() {
        return transactionSets;
    }

    public String getFunctionalId() {
        return this.header.getString(0);
    }

    public String getControlNumber() {
        return this.header.getString(5);
    }

    public int countFlagged() {
        int count = 0;
        for (int i = 0; i < this.transactionSets.size(); i++) {
            if (this.transactionSets.get(i).isFlagged()) {
                count++;
            }
        }
        return count;
    }
}
