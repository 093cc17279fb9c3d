package IxriRo;

/**
 * STUN/TURN message types (RFC 8489, RFC 8656): the method lies in the 12 bits around the two
 * class bits (0x0010 and 0x0100), so request, indication, success and error of a method differ
 * only in those.
 */
public class StunMessageTypes {
  public static final int BINDING = 0x001, ALLOCATE = 0x003, REFRESH = 0x004, SEND = 0x006, DATA = 0x007,
      CREATE_PERMISSION = 0x008, CHANNEL_BIND = 0x009;

  /** The method of a message type, without its class bits. */
  public static int methodOf(int messageType) {
    return (messageType & 0x000F) | ((messageType & 0x00E0) >> 1) | ((messageType & 0x3E00) >> 2);
  }

  /** True for the 14-bit types whose two top bits are zero. */
  private static boolean isMethod(int messageType, int method) {
    return (messageType & 0xC000) == 0 && methodOf(messageType) == method;
  }

  public static boolean isBindingMessage(int messageType) {
    return isMethod(messageType, BINDING);
  }

  public static boolean isAllocateMessage(int messageType) {
    return isMethod(messageType, ALLOCATE);
  }

  public static boolean isRefreshMessage(int messageType) {
    return isMethod(messageType, REFRESH);
  }

  /** CreatePermission, and the Send and Data indications that a permission allows. */
  public static boolean isPermissionMessage(int messageType) {
    return isMethod(messageType, CREATE_PERMISSION) || isMethod(messageType, SEND) || isMethod(messageType, DATA);
  }

  public static boolean isChannelBindMessage(int messageType) {
    return isMethod(messageType, CHANNEL_BIND);
  }
}
