package IxriRo;

/** Constants under the name some files read them by. */
public class EmptyBytes extends Constants {
}
