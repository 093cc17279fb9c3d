package IxriRo;

/** Receives the error and progress events of a Digest. */
public interface DigestListener extends ComponentEvents {
}
