package IxriRo;

/**
 * Told what a streaming XML reader finds: the path of each element as it opens and closes, and,
 * for an XMPP stream, the stream's open tag, each complete top-level stanza and the close tag, as
 * raw text. A listener overrides the calls it needs.
 */
public interface StreamListener
{
  default void onStart(StringBuilder path)
  {
  }

  default void onEnd(StringBuilder path, String value)
  {
  }

  default void streamOpened(String text)
  {
  }

  default void elementReceived(String text)
  {
  }

  default void streamClosed(String text)
  {
  }
}
