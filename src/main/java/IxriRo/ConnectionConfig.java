package IxriRo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide runtime settings ("name=value"), such as UseFIPSCompliantAPI. Names ignore case.
 */
public class ConnectionConfig {
  private static final ConcurrentHashMap<String, String> SETTINGS = new ConcurrentHashMap<>();

  /** Applies one "name=value" setting; text without '=' sets the name to "true". */
  public void applySetting(String setting) {
    if (StringUtils.isBlank(setting)) return;
    int eq = setting.indexOf('=');
    String name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
    String value = eq < 0 ? "true" : setting.substring(eq + 1).trim();
    SETTINGS.put(name.toLowerCase(), value);
  }

  public static String getSetting(String name) {
    return name == null ? null : SETTINGS.get(name.toLowerCase());
  }
}
