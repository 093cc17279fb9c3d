package IxriRo;

/** OpenPGP modification detection code (packet tag 19); the body is kept as read. */
public class ModificationDetectionPacket extends BasePacket {
  public ModificationDetectionPacket() {
    setTag(19);
  }
}
