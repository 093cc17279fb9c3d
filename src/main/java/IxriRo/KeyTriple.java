/*
 * Holds three public Counter fields, either newly created or supplied by the caller, possibly the
 * same instance.
 */
package IxriRo;

class KeyTriple {
  public Counter first;
  public Counter second;
  public Counter third;

  public KeyTriple() {
    first = new Counter();
    second = new Counter();
    third = new Counter();
  }

  public KeyTriple(Counter first, Counter second, Counter third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }
}
