package IxriRo;

/** ByteArrayBuilder under the name the OpenPGP stream code uses. */
public class ByteBuilder extends ByteArrayBuilder {
}
