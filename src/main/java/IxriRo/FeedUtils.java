package IxriRo;

/** Helpers of the script layer's feeds and operations. */
public final class FeedUtils {
  private FeedUtils() {
  }

  /** The registered name an operation name stands for, or null: this build defines no aliases. */
  public static String mapName(String name) {
    return null;
  }
}
