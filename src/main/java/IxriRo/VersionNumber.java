package IxriRo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionNumber implements Comparable {
  public final int major;

  public final int minor;

  public final int build;

  public final int revision;

  public VersionNumber(int major, int minor, int build, int revision) {
    this.major = major;
    this.minor = minor;
    this.build = build;
    this.revision = revision;
  }

  public int getMajor() {
    return this.major;
  }

  public int getMinor() {
    return this.minor;
  }

  public int getBuild() {
    return this.build;
  }

  public int getRevision() {
    return this.revision;
  }

  /**
   * Compares major, minor, build and revision in turn and returns 1 or -1 at the first difference;
   * because absent parts are -1, 1.2 sorts before 1.2.0.
   */
  public int compareVersion(VersionNumber other) {
    if (this.major != other.major)
      return (this.major > other.major) ? 1 : -1;
    if (this.minor != other.minor)
      return (this.minor > other.minor) ? 1 : -1;
    if (this.build != other.build)
      return (this.build > other.build) ? 1 : -1;
    if (this.revision != other.revision)
      return (this.revision > other.revision) ? 1 : -1;
    return 0;
  }

  /**
   * Anchored and allowing two to four dot-separated digit groups, so "v1.2" or "1.2-beta" do not
   * match.
   */
  private static final String VERSION_PATTERN = "^(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?$";

  /**
   * Returns null for null or empty text, for a string that does not match, or on any exception,
   * such as a part too large for an int.
   */
  public static VersionNumber parse(String version) {
    if (StringUtils.isNullOrEmpty(version))
      return null;
    try {
      Matcher matcher = Pattern.compile(VERSION_PATTERN, Pattern.CASE_INSENSITIVE).matcher(version);
      if (!matcher.find())
        return null;
      String majorStr = matcher.group(1);
      String minorStr = matcher.group(2);
      String buildStr = matcher.group(3);
      String revisionStr = matcher.group(4);
      if (StringUtils.isNullOrEmpty(majorStr) || StringUtils.isNullOrEmpty(minorStr))
        return null;
      int major = Integer.parseInt(majorStr);
      int minor = Integer.parseInt(minorStr);
      int build = StringUtils.toInt(buildStr, -1);
      int revision = StringUtils.toInt(revisionStr, -1);
      return new VersionNumber(major, minor, build, revision);
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = (new StringBuilder()).append(this.major).append(".").append(this.minor);
    if (this.build > -1)
      sb.append(".").append(this.build);
    if (this.revision > -1)
      sb.append(".").append(this.revision);
    return sb.toString();
  }

  @Override
  public int compareTo(Object o) {
    // Throws ClassCastException when o is not a VersionNumber.
    return compareVersion((VersionNumber)o);
  }
}
