/*
 * Wraps an EdiTranslator that the constructor creates with this reader as its event sink, and
 * exposes its settings, element list and stream calls as plain methods. Events raised by the
 * translator come back into the sink methods at the bottom of the class. Those methods read the
 * listener field on each event, so a listener set later with setListener receives every event
 * after that point. Scope codes convert to names in both directions, through getScope and
 * setScope. Level codes convert only from code to name, through getLevelName. The element
 * accessors read the translator's current element list by index each time they are called.
 */
package IxriRo;

import java.io.InputStream;

/**
 * Facade over an EdiTranslator that holds the document state. Every call that can raise
 * ProtocolException rethrows it wrapped in SettingsRuntimeException. As an EdiEventSink it passes
 * each event to the listener, or drops it when no listener is set.
 */
public class EdiDocumentReader implements EdiEventSink {
  /**
   * These are the scope codes that setScopeCode accepts and that getScope names; code 0 is the
   * default the constructor applies.
   */
  public static final int SCOPE_ENTIRE_DOCUMENT = 0;
  public static final int SCOPE_INTERCHANGE = 1;
  public static final int SCOPE_TRANSACTION = 2;
  public static final int SCOPE_NONE = 3;
  /**
   * These are the level codes that getLevel reports; getLevelName names codes 0 to 11 and raises
   * SettingsRuntimeException for any other value.
   */
  public static final int LEVEL_NONE = 0;
  public static final int LEVEL_INTERCHANGE = 1;
  public static final int LEVEL_FUNCTIONAL_GROUP = 2;
  public static final int LEVEL_TRANSACTION = 3;
  public static final int LEVEL_INTERCHANGE_HEADER = 4;
  public static final int LEVEL_FUNCTIONAL_GROUP_HEADER = 5;
  public static final int LEVEL_TRANSACTION_HEADER = 6;
  public static final int LEVEL_TRANSACTION_SEGMENT = 7;
  public static final int LEVEL_TRANSACTION_LOOP = 8;
  public static final int LEVEL_TRANSACTION_FOOTER = 9;
  public static final int LEVEL_FUNCTIONAL_GROUP_FOOTER = 10;
  public static final int LEVEL_INTERCHANGE_FOOTER = 11;

  /**
   * Set once in the constructor and never replaced; every accessor and stream call delegates to
   * it.
   */
  private EdiTranslator document = null;
  /**
   * May be null; each event callback checks for null before forwarding.
   */
  private EdiListener listener = null;

  public EdiDocumentReader() {
    this(null);
  }

  /**
   * The constructors chain down to the three-argument form, so the no-argument form means a null
   * listener and a null parent.
   */
  public EdiDocumentReader(EdiListener listener) {
    this(listener, null);
  }

  /**
   * parent is handed to the translator as its owner; when it is null, this reader is used instead.
   */
  public EdiDocumentReader(EdiListener listener, Object parent) {
    this.listener = listener;
    try {
      document = new EdiTranslator(
        this,
        (parent == null) ? this : parent);
      // events are suppressed while the defaults are applied
      document.suspendEvents = true;
      // The defaults are: not validating, scope code 0 (ENTIRE_DOCUMENT), an empty field separator
      // and an empty source id.
      document.setValidating(false);
      document.setScopeCode(0);
      document.setFieldSeparator("");
      document.setSourceId("");
    } catch (ProtocolException ex) {}
    // This sits after the try block, so events are turned back on even when applying a default
    // raised ProtocolException, which is ignored.
    document.suspendEvents = false;
  }

  public void setListener(EdiListener value) {
    this.listener = value;
  }

  public int getScopeCode() {
    return document.getScopeCode();
  }

  /**
   * Maps the translator's current code to its name; for example, 2 gives "TRANSACTION". An unknown
   * code raises a ProtocolException, which is wrapped just below.
   */
  public String getScope() {
    try {
      int code = getScopeCode();
      switch (code) {
        case SCOPE_ENTIRE_DOCUMENT:
          return "ENTIRE_DOCUMENT";
        case SCOPE_INTERCHANGE:
          return "INTERCHANGE";
        case SCOPE_TRANSACTION:
          return "TRANSACTION";
        case SCOPE_NONE:
          return "NONE";
        default:
          throw new ProtocolException("The Enum value '" + code +
                                      "' is invalid.");
      }
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  /**
   * Passes the code on unchanged; any check of its range is left to the translator.
   */
  public void setScopeCode(int value) {
    try {
      document.setScopeCode(value);
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  /**
   * Matching ignores case, so "interchange" sets code 1. A null string or an unknown name raises
   * SettingsRuntimeException.
   */
  public void setScope(String value) {
    try {
      if (value == null) {
        throw new ProtocolException("The Enum string value can\'t be null.");
      }
      if (value.equalsIgnoreCase("ENTIRE_DOCUMENT")) {
        setScopeCode(SCOPE_ENTIRE_DOCUMENT);
      } else if (value.equalsIgnoreCase("INTERCHANGE")) {
        setScopeCode(SCOPE_INTERCHANGE);
      } else if (value.equalsIgnoreCase("TRANSACTION")) {
        setScopeCode(SCOPE_TRANSACTION);
      } else if (value.equalsIgnoreCase("NONE")) {
        setScopeCode(SCOPE_NONE);
      } else {
        throw new ProtocolException("The Enum string value \'" + value +
                                    "\' is invalid.");
      }
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public String getSenderId() {
    return document.getSenderId();
  }

  public String getReceiverId() {
    return document.getReceiverId();
  }

  public String getControlNumber() {
    return document.getControlNumber();
  }

  public void setFieldSeparator(String value) {
    try {
      document.setFieldSeparator(value);
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public String getRepetitionSeparator() {
    return document.getRepetitionSeparator();
  }

  public void setSenderId(String value) {
    try {
      document.setSenderId(value);
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public long getBytesRead() {
    return document.getBytesRead();
  }

  public int getSegmentCount() {
    return document.getSegmentCount();
  }

  /**
   * The per-element accessors below take recordIndex in the range 0 to getElementCount() - 1.
   */
  public int getElementCount() {
    // The count is read from the translator on every call, so it changes as documents are loaded
    // or cleared.
    return document.getElements().size();
  }

  public int getElementTypeAt(int recordIndex) {
    // There is no bounds check here; an out-of-range index is left to the element list's get.
    EdiElement element = document.getElements().get(recordIndex);
    return element.getType();
  }

  public int getElementLengthAt(int recordIndex) {
    EdiElement element = document.getElements().get(recordIndex);
    return element.getLength();
  }

  /**
   * Setters on an element are wrapped the same way as the reader's own setters.
   */
  public void setElementFlagAt(int recordIndex, int value) {
    try {
      EdiElement element = document.getElements().
                                      get(recordIndex);
      element.setFlag(value);
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public String getElementNameAt(int recordIndex) {
    EdiElement element = document.getElements().get(recordIndex);
    return element.getName();
  }

  public String getElementTagAt(int recordIndex) {
    EdiElement element = document.getElements().get(recordIndex);
    return element.getTag();
  }

  public String getElementTypeNameAt(int recordIndex) {
    EdiElement element = document.getElements().get(recordIndex);
    return element.getTypeName();
  }

  public String getElementUsageAt(int recordIndex) {
    EdiElement element = document.getElements().get(recordIndex);
    return element.getUsage();
  }

  public String getElementValueAt(int recordIndex) {
    EdiElement element = document.getElements().get(recordIndex);
    return element.getValue();
  }

  public String getElementTextAt(int recordIndex) {
    EdiElement element = document.getElements().get(recordIndex);
    return element.getText();
  }

  public String getElementRawAt(int recordIndex) {
    EdiElement element = document.getElements().get(recordIndex);
    return element.getRaw();
  }

  public int getElementMinAt(int recordIndex) {
    EdiElement element = document.getElements().get(recordIndex);
    return element.getMin();
  }

  public int getElementMaxAt(int recordIndex) {
    EdiElement element = document.getElements().get(recordIndex);
    return element.getMax();
  }

  public void setElementMinAt(int recordIndex, int value) {
    try {
      EdiElement element = document.getElements().
                                      get(recordIndex);
      element.setMin(value);
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public String getElementPositionAt(int recordIndex) {
    EdiElement element = document.getElements().get(recordIndex);
    return element.getPosition();
  }

  public String getElementNoteAt(int recordIndex) {
    EdiElement element = document.getElements().get(recordIndex);
    return element.getNote();
  }

  public String getElementDescriptionAt(int recordIndex) {
    EdiElement element = document.getElements().get(recordIndex);
    return element.getDescription();
  }

  public String getSourceId() {
    return document.getSourceId();
  }

  public void setSourceId(String value) {
    try {
      document.setSourceId(value);
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public String getTargetId() {
    return document.getTargetId();
  }

  public int getRecordCount() {
    return document.getRecordCount();
  }

  public int getLevel() {
    return document.getLevel();
  }

  /**
   * Maps the current level to its name; for example, 8 gives "TRANSACTION_LOOP" and 11 gives
   * "INTERCHANGE_FOOTER".
   */
  public String getLevelName() {
    try {
      int level = getLevel();
      switch (level) {
        case LEVEL_NONE:
          return "NONE";
        case LEVEL_INTERCHANGE:
          return "INTERCHANGE";
        case LEVEL_FUNCTIONAL_GROUP:
          return "FUNCTIONAL_GROUP";
        case LEVEL_TRANSACTION:
          return "TRANSACTION";
        case LEVEL_INTERCHANGE_HEADER:
          return "INTERCHANGE_HEADER";
        case LEVEL_FUNCTIONAL_GROUP_HEADER:
          return "FUNCTIONAL_GROUP_HEADER";
        case LEVEL_TRANSACTION_HEADER:
          return "TRANSACTION_HEADER";
        case LEVEL_TRANSACTION_SEGMENT:
          return "TRANSACTION_SEGMENT";
        case LEVEL_TRANSACTION_LOOP:
          return "TRANSACTION_LOOP";
        case LEVEL_TRANSACTION_FOOTER:
          return "TRANSACTION_FOOTER";
        case LEVEL_FUNCTIONAL_GROUP_FOOTER:
          return "FUNCTIONAL_GROUP_FOOTER";
        case LEVEL_INTERCHANGE_FOOTER:
          return "INTERCHANGE_FOOTER";
        default:
          throw new ProtocolException("The Enum value '" + level +
                                      "' is invalid.");
      }
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public String getVersion() {
    return document.getVersion();
  }

  public String getTimestamp() {
    return document.getTimestamp();
  }

  /**
   * Attribute calls pass the key and value through unchanged; a ProtocolException from the
   * translator comes back as SettingsRuntimeException.
   */
  public void setAttribute(String key, String value) {
    try {
      document.setAttribute(key, value);
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public String getAttribute(String key) {
    try {
      return document.getAttribute(key);
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public String getDocumentText() {
    try {
      return document.getDocumentText();
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public String getDocumentNote() {
    try {
      return document.getDocumentNote();
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  /**
   * Delegates to the translator, which keeps the same instance afterwards, so the listener and
   * settings held here stay in place.
   */
  public void clear() {
    try {
      document.clear();
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public String lookupValue(String key) {
    try {
      return document.lookupValue(key);
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public boolean hasAttribute(String key) {
    try {
      return document.hasAttribute(key);
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public void removeAttribute(String key) {
    try {
      document.removeAttribute(key);
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  /**
   * loadFromStream and parseFromStream both hand the stream directly to the translator; any events
   * they raise reach the listener through the callbacks below.
   */
  public void loadFromStream(InputStream stream) {
    try {
      document.loadFromStream(stream);
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public void close() {
    try {
      document.close();
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public void finish() {
    try {
      document.finish();
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public void parseFromStream(InputStream stream) {
    try {
      document.parseFromStream(stream);
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  public boolean isKnownKey(String key) {
    try {
      return document.isKnownKey(key);
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  /**
   * This is the only delegating method that checks document for null before calling it.
   */
  public void dispose() {
    try {
      if (document != null) {
        document.dispose();
      }
    } catch (ProtocolException ex) {
      throw new SettingsRuntimeException(ex);
    }
  }

  /**
   * Each callback passes its arguments to the listener in the same order, with no change and no
   * buffering.
   */
  @Override
  public void onSectionStart(String tag, String name, int index, String text) {
    if (listener != null) {
      listener.onSectionStart(tag, name, index, text);
    }
  }

  @Override
  public void onItemStart(String tag, String name, String text) {
    if (listener != null) {
      listener.onItemStart(tag, name, text);
    }
  }

  @Override
  public void onFinished() {
    if (listener != null) {
      listener.onFinished();
    }
  }

  @Override
  public void onSectionEnd(String tag, String name, int index, String text) {
    if (listener != null) {
      listener.onSectionEnd(tag, name, index, text);
    }
  }

  @Override
  public void onError(int code, String message) {
    if (listener != null) {
      listener.onError(code, message);
    }
  }

  @Override
  public void onProperty(String name, String value) {
    if (listener != null) {
      listener.onProperty(name, value);
    }
  }

  @Override
  public void onBlockStart(String tag, String name, String id, String text) {
    if (listener != null) {
      listener.onBlockStart(tag, name, id, text);
    }
  }

  @Override
  public void onItemEnd(String tag, String name, String text) {
    if (listener != null) {
      listener.onItemEnd(tag, name, text);
    }
  }

  @Override
  public void onItem(String tag, String name, String text) {
    if (listener != null) {
      listener.onItem(tag, name, text);
    }
  }

  @Override
  public void onText(String text) {
    if (listener != null) {
      listener.onText(text);
    }
  }

  @Override
  public void onBlockEnd(String tag, String name, String id, String text) {
    if (listener != null) {
      listener.onBlockEnd(tag, name, id, text);
    }
  }

  /**
   * All eight warning details are passed through unchanged.
   */
  @Override
  public void onWarning(int code, String message, int line, String tag, String name, String value,
                String text, int position) {
    if (listener != null) {
      listener.onWarning(code, message, line, tag, name, value, text, position);
    }
  }
}
