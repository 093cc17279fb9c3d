package IxriRo;

/** Receives a connection's events (name, code, detail); JdbcConnection passes its own on. */
public interface ConnectionEventListener
{
  void fireEvent(String name, int code, String detail, boolean flag);
}
