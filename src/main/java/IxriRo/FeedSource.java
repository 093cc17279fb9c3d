package IxriRo;

/**
 * An operation that a script calls by name (rsb:call, or a class of ClassResolverRegistry): it
 * reads its inputs from the call's context and writes its outputs back there.
 */
public interface FeedSource {
  /** The operation's name, or null when it is known only by its class. */
  default String getName() {
    return null;
  }

  default String getDescription() {
    return null;
  }

  /** The operation's rsb:info block (inputs and outputs), or null. */
  default String getUsageXml() {
    return null;
  }

  void execute(ExecutionContext3 context) throws CodedException;
}
