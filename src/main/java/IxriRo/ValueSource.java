/*
 * Contract for a source reporting readiness and supplying an untyped value.
 */
package IxriRo;

interface ValueSource {   
    boolean isReady();
    
    Object getValue();

}
