package WelvaLor;

/** IxriRo.Element under the name WelvaLor's key readers use. */
public abstract class AbstractSubjectKey extends IxriRo.Element {
}
