/*
 * Read-only access to a key, a value and a meta object.
 */
package IxriRo;

public interface ValueProvider {
  Object getKey();
  
  Object getValue();
  
  Object getMeta();
}
