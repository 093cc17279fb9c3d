/*
 * Exposes an Iterator as a ValueSource: isReady advances and stores the next element, and getValue
 * returns it.
 */
package IxriRo;

import java.util.Iterator;

class IteratorCursor implements ValueSource {
  private Iterator iterator = null;
  private Object current = null;
  
  IteratorCursor(Iterator iterator) {
    this.iterator = iterator;
  }
  @Override
  public boolean isReady() {
    // Once the iterator is exhausted, current keeps the last element.
    if ( !iterator.hasNext() ) {
      return false;
    }
    
    current = iterator.next();
    return true;
  }
  @Override
  public Object getValue() {
    return current;
  }
}
