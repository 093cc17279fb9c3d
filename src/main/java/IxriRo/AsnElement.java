package IxriRo;

/** Element under the name some element files use. */
public abstract class AsnElement extends Element {
}
