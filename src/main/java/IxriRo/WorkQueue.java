package IxriRo;

import java.util.ArrayDeque;

/** First in, first out queue of work items. */
public class WorkQueue<T>
{
  private final ArrayDeque<T> items = new ArrayDeque<T>();

  public void enqueue(T item)
  {
    items.addLast(item);
  }

  public T dequeue()
  {
    return items.pollFirst();
  }

  public int size()
  {
    return items.size();
  }
}
