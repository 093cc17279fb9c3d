package IxriRo;

/**
 * Receives what the EDI reader finds while it walks a document: sections (interchange, functional
 * group, transaction set) opening and closing, the segments (items) inside them, and errors and
 * warnings.
 */
public interface EdiEventSink
{
  void onSectionStart(String tag, String name, int index, String text);

  void onSectionEnd(String tag, String name, int index, String text);

  void onItemStart(String tag, String name, String text);

  void onItemEnd(String tag, String name, String text);

  void onItem(String tag, String name, String text);

  void onBlockStart(String tag, String name, String id, String text);

  void onBlockEnd(String tag, String name, String id, String text);

  void onText(String text);

  void onProperty(String name, String value);

  void onError(int code, String message);

  void onWarning(int code, String message, int line, String tag, String name, String value, String text, int position);

  void onFinished();
}
