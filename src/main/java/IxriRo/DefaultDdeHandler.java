/*
 * A SqlFunctionThree constructed with DEFAULT that adds no behavior of its own.
 */
package IxriRo;

class DefaultDdeHandler extends SqlFunctionThree {
  public DefaultDdeHandler() {
    super(DEFAULT);
    
  }
}
