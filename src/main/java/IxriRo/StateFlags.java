/*
 * Mutable holder of a flag and a start/end pair, all false or zero after construction or reset();
 * because every field is a primitive, the inherited clone copies all state.
 */
package IxriRo;

public class StateFlags implements Cloneable {
  private boolean flag;
  private long    start;
  private long    end;

  public          StateFlags() {
    reset();
  }

  public void     reset() {
    flag  = false;
    start = 0;
    end   = 0;
  }

  public boolean  isFlag() {
    return flag;
  }
  public void     setFlag(boolean flag) {
    this.flag = flag;
  }
  public long     getStart() {
    return start;
  }
  public void     setStart(long start) {
    this.start = start;
  }
  public long     getEnd() {
    return end;
  }
  public void     setEnd(long end) {
    this.end = end;
  }
  @Override
  public Object   clone() throws CloneNotSupportedException {
    // Field-by-field copy through Object.clone.
    return super.clone();
  }
}
