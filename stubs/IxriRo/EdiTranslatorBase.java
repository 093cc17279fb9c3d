package IxriRo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the EDI translation engine that EdiDocumentReader fronts (through EdiTranslator): the
 * real engine, with its schemas and validation, is not part of this code and no package serves
 * it. This one walks an X12 or EDIFACT interchange segment by segment: it finds the delimiters
 * (ISA positions or UNA), reports interchanges, functional groups and transaction sets as
 * sections and the other segments as items to the EdiEventSink, keeps the current segment's
 * elements, and warns when a trailer's count or control number doesn't match its header.
 */
public class EdiTranslatorBase
{
  /** While true, no event reaches the sink. */
  public boolean suspendEvents;
  private final EdiEventSink sink;
  private int state;
  private int type;
  private boolean validating;
  private int scopeCode;
  private String fieldSeparator = "";
  private String sourceId = "";
  private String targetId = "";
  private String senderId = "";
  private String receiverId = "";
  private String controlNumber = "";
  private String version = "";
  private String timestamp = "";
  private String repetitionSeparator = "";
  private String text = "";
  private final StringBuilder note = new StringBuilder();
  private final Map<String, String> attributes = new HashMap<String, String>();
  private final Map<String, Record> lastByTag = new HashMap<String, Record>();
  private List<EdiElement> elements = new ArrayList<EdiElement>();
  private long bytesRead;
  private int segmentCount;
  private int recordCount;
  private int level;

  public EdiTranslatorBase(Object first, Object second)
  {
    sink = first instanceof EdiEventSink ? (EdiEventSink)first : null;
  }

  public void setState(int state) { this.state = state; }
  public void setType(int type) { this.type = type; }
  public void setValidating(boolean validating) { this.validating = validating; }
  public int getScopeCode() { return scopeCode; }
  public void setScopeCode(int scopeCode) { this.scopeCode = scopeCode; }
  /** A separator to use instead of the one the document declares; empty means the declared one. */
  public void setFieldSeparator(String value) { fieldSeparator = value == null ? "" : value; }
  public String getSourceId() { return sourceId; }
  public void setSourceId(String value) { sourceId = value; }
  public String getTargetId() { return targetId; }
  public String getSenderId() { return senderId; }
  public void setSenderId(String value) { senderId = value; }
  public String getReceiverId() { return receiverId; }
  public String getControlNumber() { return controlNumber; }
  public String getVersion() { return version; }
  public String getTimestamp() { return timestamp; }
  public String getRepetitionSeparator() { return repetitionSeparator; }
  public long getBytesRead() { return bytesRead; }
  public int getSegmentCount() { return segmentCount; }
  /** Transaction sets (messages) read. */
  public int getRecordCount() { return recordCount; }
  public int getLevel() { return level; }
  /** The elements of the segment read last. */
  public List<EdiElement> getElements() { return elements; }
  public String getDocumentText() { return text; }
  /** The warnings of the last walk, one a line. */
  public String getDocumentNote() { return note.toString(); }
  public void setAttribute(String key, String value) { attributes.put(key, value); }
  public String getAttribute(String key) { return attributes.containsKey(key) ? attributes.get(key) : ""; }
  public boolean hasAttribute(String key) { return attributes.containsKey(key); }
  public void removeAttribute(String key) { attributes.remove(key); }

  /** A value by reference, as "GS03" or "UNB02": element 3 of the last GS segment read. */
  public String lookupValue(String key)
  {
    int digits = key.length();
    while(digits > 0 && Character.isDigit(key.charAt(digits - 1)))
      digits--;
    Record r = lastByTag.get(key.substring(0, digits));
    if(r == null || digits == key.length())
      return getAttribute(key);
    return r.getList(Integer.parseInt(key.substring(digits)) - 1).getText();
  }

  public boolean isKnownKey(String key)
  {
    return hasAttribute(key) || lookupValue(key).length() > 0;
  }

  public void clear()
  {
    text = "";
    note.setLength(0);
    lastByTag.clear();
    elements = new ArrayList<EdiElement>();
    bytesRead = 0;
    segmentCount = 0;
    recordCount = 0;
    level = 0;
  }

  public void close() { clear(); }
  public void dispose() { clear(); }

  /** Reads a document to walk later with finish. */
  public void loadFromStream(InputStream in)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      text = out.toString(StandardCharsets.ISO_8859_1);
      bytesRead = out.size();
    }
    catch(IOException e)
    {
      throw new ProtocolException(e);
    }
  }

  public void parseFromStream(InputStream in)
  {
    loadFromStream(in);
    finish();
  }

  /** Walks the loaded document. */
  public void finish()
  {
    String doc = text.replaceFirst("^\\s+", "");
    EdiDelimiters d = new EdiDelimiters();
    int from = 0;
    if(doc.startsWith("ISA") && doc.length() >= 106)
    {
      d.setFieldSeparator(doc.charAt(3));
      d.setComponentSeparator(doc.charAt(104));
      d.setSegmentTerminator(doc.charAt(105));
      if(doc.charAt(82) != 'U')
        d.setRepetitionSeparator(doc.charAt(82));
    }
    else if(doc.startsWith("UNA") && doc.length() >= 9)
    {
      d.setComponentSeparator(doc.charAt(3));
      d.setFieldSeparator(doc.charAt(4));
      d.setDecimalSeparator(doc.charAt(5));
      d.setReleaseCharacter(doc.charAt(6));
      d.setRepetitionSeparator(doc.charAt(7));
      d.setSegmentTerminator(doc.charAt(8));
      from = 9;
    }
    else if(doc.startsWith("UNB"))
    {
      d.setComponentSeparator(':');
      d.setFieldSeparator('+');
      d.setReleaseCharacter('?');
      d.setSegmentTerminator('\'');
    }
    else
      throw new ProtocolException(1001, "The document is neither an X12 nor an EDIFACT interchange.");
    if(fieldSeparator.length() > 0)
      d.setFieldSeparator(fieldSeparator.charAt(0));
    repetitionSeparator = d.getRepetitionSeparator() == 0 ? "" : String.valueOf(d.getRepetitionSeparator());
    walk(doc.substring(from), d);
  }

  private void walk(String doc, EdiDelimiters d)
  {
    note.setLength(0);
    segmentCount = 0;
    recordCount = 0;
    Record setHeader = null, groupHeader = null, envelope = null;
    int setStart = 0, sets = 0, groups = 0;
    for(String raw : split(doc, d))
    {
      String segment = raw.trim();
      if(segment.isEmpty())
        continue;
      segmentCount++;
      Record r = Record.parse(segment, d);
      elements = r.getElements();
      String tag = r.getTag();
      lastByTag.put(tag, r);
      switch(tag)
      {
        case "ISA":
        case "UNB":
          envelope = r;
          groups = 0;
          sets = 0;
          boolean x12 = tag.equals("ISA");
          senderId = (x12 ? r.getString(5) : r.getList(1).getValue()).trim();
          receiverId = (x12 ? r.getString(7) : r.getList(2).getValue()).trim();
          controlNumber = r.getString(x12 ? 12 : 4);
          version = x12 ? r.getString(11) : r.getList(0).getText();
          timestamp = x12 ? r.getString(8) + r.getString(9) : r.getList(3).getText().replace(":", "");
          level = 4;
          section(true, tag, "Interchange", segmentCount, segment);
          break;
        case "GS":
        case "UNG":
          groupHeader = r;
          groups++;
          sets = 0;
          sourceId = r.getList(1).getValue();
          targetId = r.getList(2).getValue();
          level = 5;
          section(true, tag, "FunctionalGroup", groups, segment);
          break;
        case "ST":
        case "UNH":
          setHeader = r;
          setStart = segmentCount;
          sets++;
          recordCount++;
          level = 6;
          section(true, tag, "Transaction", sets, segment);
          break;
        case "SE":
        case "UNT":
          level = 9;
          check(r.getString(0), String.valueOf(segmentCount - setStart + 1), "segment count", segmentCount, r, segment);
          if(setHeader != null)
            check(r.getString(1), setHeader.getString(tag.equals("SE") ? 1 : 0), "control number", segmentCount, r, segment);
          setHeader = null;
          section(false, tag, "Transaction", sets, segment);
          break;
        case "GE":
        case "UNE":
          level = 10;
          check(r.getString(0), String.valueOf(sets), "transaction count", segmentCount, r, segment);
          if(groupHeader != null)
            check(r.getString(1), groupHeader.getString(tag.equals("GE") ? 5 : 4), "control number", segmentCount, r, segment);
          groupHeader = null;
          section(false, tag, "FunctionalGroup", groups, segment);
          break;
        case "IEA":
        case "UNZ":
          level = 11;
          check(r.getString(0), String.valueOf(groups > 0 ? groups : sets), "group count", segmentCount, r, segment);
          if(envelope != null)
            check(r.getString(1), envelope.getString(tag.equals("IEA") ? 12 : 4), "control number", segmentCount, r, segment);
          section(false, tag, "Interchange", 1, segment);
          break;
        default:
          level = setHeader != null ? 7 : level;
          if(sink != null && !suspendEvents)
          {
            sink.onItemStart(tag, tag, segment);
            sink.onItemEnd(tag, tag, segment);
          }
      }
    }
    if(sink != null && !suspendEvents)
      sink.onFinished();
  }

  /** The segments of doc: split at the terminator, except where the release character frees it. */
  private static List<String> split(String doc, EdiDelimiters d)
  {
    List<String> segments = new ArrayList<String>();
    int start = 0;
    for(int i = 0; i < doc.length(); i++)
    {
      char c = doc.charAt(i);
      if(d.getReleaseCharacter() != 0 && c == d.getReleaseCharacter())
        i++;
      else if(d.isSegmentTerminator(c))
      {
        segments.add(doc.substring(start, i));
        start = i + 1;
      }
    }
    segments.add(doc.substring(start));
    return segments;
  }

  private void section(boolean start, String tag, String name, int index, String segment)
  {
    if(sink == null || suspendEvents)
      return;
    if(start)
      sink.onSectionStart(tag, name, index, segment);
    else
      sink.onSectionEnd(tag, name, index, segment);
  }

  private void check(String found, String expected, String what, int line, Record r, String segment)
  {
    if(found.trim().equals(expected.trim()))
      return;
    String message = r.getTag() + ": the " + what + " is " + found + " but should be " + expected + ".";
    note.append(message).append('\n');
    if(sink != null && !suspendEvents)
      sink.onWarning(2, message, line, r.getTag(), r.getTag(), found, segment, line);
  }
}
