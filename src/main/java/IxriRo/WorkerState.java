/*
 * Two states a worker can be in: Idle or Busy.
 */
package IxriRo;

public enum WorkerState {
    Idle,
    Busy
}
