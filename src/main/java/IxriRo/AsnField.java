package IxriRo;

/** Any one field of a sequence, kept as read. */
public class AsnField extends AnyElement {
}
