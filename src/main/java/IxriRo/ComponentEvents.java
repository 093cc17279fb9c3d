package IxriRo;

/** Events a component's engine reports to the component that owns it. */
public interface ComponentEvents {
  void onError(int index, String value);

  void onProgress(long total, int current);
}
