package IxriRo;

/**
 * A listener of component events; the sub-interfaces declare the events.
 */
public interface Listener extends java.util.EventListener {
}
