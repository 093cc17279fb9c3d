/*
 * Declares no members of its own; it only extends Listener.
 */
package IxriRo;

public interface ValidationHandle extends Listener {

}
