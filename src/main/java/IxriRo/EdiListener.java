package IxriRo;

/** What an EdiDocumentReader's user is told; it overrides the events it needs. */
public interface EdiListener extends EdiEventSink
{
  default void onSectionStart(String tag, String name, int index, String text) { }
  default void onSectionEnd(String tag, String name, int index, String text) { }
  default void onItemStart(String tag, String name, String text) { }
  default void onItemEnd(String tag, String name, String text) { }
  default void onItem(String tag, String name, String text) { }
  default void onBlockStart(String tag, String name, String id, String text) { }
  default void onBlockEnd(String tag, String name, String id, String text) { }
  default void onText(String text) { }
  default void onProperty(String name, String value) { }
  default void onError(int code, String message) { }
  default void onWarning(int code, String message, int line, String tag, String name, String value, String text, int position) { }
  default void onFinished() { }
}
