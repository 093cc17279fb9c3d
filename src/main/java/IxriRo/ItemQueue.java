/*
 * Contract for a collection of objects: single add, membership test and bulk add.
 */
package IxriRo;

import java.util.List;

public interface ItemQueue {
    void add(Object object);

    boolean contains(Object object);

    boolean addAll(List<Object> stringList);
}
