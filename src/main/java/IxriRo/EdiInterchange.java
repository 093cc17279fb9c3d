package IxriRo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * What an acknowledgement needs of one received interchange: its envelope (X12 ISA or EDIFACT
 * UNB), its functional groups (GS/UNG, each an EdiFunctionalGroup) with their transaction sets (ST/UNH,
 * each an EdiTransactionSet), and the errors found, each kept with the innermost part open when it was
 * added.
 */
public class EdiInterchange
{
  private Record envelope;
  private Record trailer;
  private final Vector<EdiFunctionalGroup> messages = new Vector<EdiFunctionalGroup>();
  private final List<ElementError> interchangeErrors = new ArrayList<ElementError>();
  private final List<ElementError> allErrors = new ArrayList<ElementError>();
  private EdiFunctionalGroup currentMessage;
  private EdiTransactionSet currentSet;

  public void open(Record isaRecord)
  {
    envelope = isaRecord;
  }

  public void close(Record groupRecord)
  {
    trailer = groupRecord;
  }

  /** A functional group header (GS, UNG). */
  public void addHeader(Record record)
  {
    currentMessage = new EdiFunctionalGroup();
    currentMessage.setHeader(record);
    messages.add(currentMessage);
  }

  /** A transaction set header (ST, UNH); without a group header an empty group holds it. */
  public void addDetail(Record record)
  {
    if(currentMessage == null)
    {
      currentMessage = new EdiFunctionalGroup();
      messages.add(currentMessage);
    }
    currentSet = new EdiTransactionSet(record);
    currentMessage.getTransactionSets().add(currentSet);
  }

  /** A transaction set trailer (SE, UNT). */
  public void addSummary(Record record)
  {
    currentSet = null;
  }

  /** A functional group trailer (GE, UNE). */
  public void addTrailer(Record record)
  {
    if(currentMessage != null)
      currentMessage.setTrailer(record);
    currentMessage = null;
  }

  public void addError(ElementError error)
  {
    allErrors.add(error);
    if(currentSet != null)
      currentSet.addError(error);
    else if(currentMessage != null)
      currentMessage.addError(error);
    else
      interchangeErrors.add(error);
  }

  private boolean isX12()
  {
    return "ISA".equals(envelope.getTag());
  }

  /** ISA13 or UNB 0020. */
  public String getControlNumber() { return envelope.getString(isX12() ? 12 : 4); }
  /** ISA09 or UNB S004 date. */
  public String getDate() { return isX12() ? envelope.getString(8) : envelope.getList(3).getValue(); }
  /** ISA10 or UNB S004 time. */
  public String getTime() { return isX12() ? envelope.getString(9) : component(envelope.getList(3), 1); }
  public String getSenderId() { return envelope.getString(5); }
  public String getReceiverId() { return envelope.getString(7); }
  public String getStandardsId() { return envelope.getString(10); }
  public String getVersion() { return envelope.getString(11); }
  public String getUsageIndicator() { return envelope.getString(14); }
  public String[] getSyntaxIdentifier() { return envelope.getList(0).toArray(); }
  public String[] getInterchangeSender() { return envelope.getList(1).toArray(); }
  public String[] getInterchangeRecipient() { return envelope.getList(2).toArray(); }
  public String getInterchangeReference() { return envelope.getString(4); }

  private static String component(EdiElement element, int i)
  {
    return i < element.size() ? element.get(i) : "";
  }

  /** The TA1 note code: "000" when the interchange envelope itself had no error. */
  public String getNoteCode()
  {
    if(interchangeErrors.isEmpty())
      return "000";
    String code = String.valueOf(interchangeErrors.get(0).errorCode);
    while(code.length() < 3)
      code = "0" + code;
    return code;
  }

  /** "0" when nothing in the interchange had an error. */
  public String getStatus()
  {
    return allErrors.isEmpty() ? "0" : String.valueOf(allErrors.get(0).errorCode);
  }

  public ElementError getFirstError()
  {
    return allErrors.isEmpty() ? null : allErrors.get(0);
  }

  public Vector<EdiFunctionalGroup> getMessages()
  {
    return messages;
  }

  public Record getTrailer()
  {
    return trailer;
  }
}
