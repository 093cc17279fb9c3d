package IxriRo;

import java.util.ArrayList;

/** One received transaction set (X12 ST) or message (EDIFACT UNH) and the errors found in it. */
public class EdiTransactionSet
{
  private final Record header;
  private final ArrayList<ElementError> errors = new ArrayList<ElementError>();

  public EdiTransactionSet(Record header)
  {
    this.header = header;
  }

  /** ST01. */
  public String getTransactionSetId() { return header.getString(0); }
  /** ST02. */
  public String getControlNumber() { return header.getString(1); }
  /** UNH 0062. */
  public String getMessageReference() { return header.getString(0); }
  /** UNH S009: type, version, release, agency. */
  public String[] getMessageType() { return header.getList(1).toArray(); }

  public void addError(ElementError error) { errors.add(error); }
  public ArrayList<ElementError> getErrors() { return errors; }
  public boolean isAccepted() { return errors.isEmpty(); }
  /** Flagged sets are the accepted ones that an AK9 counts. */
  public boolean isFlagged() { return isAccepted(); }
  /** "0" without errors, else the first error's code. */
  public String getErrorCode() { return errors.isEmpty() ? "0" : String.valueOf(errors.get(0).errorCode); }
}
