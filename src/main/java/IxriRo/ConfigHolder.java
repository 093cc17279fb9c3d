package IxriRo;

import cdata.sql.DbOptionBuilder;

/**
 * The driver's one set of engine options (DbOptions). The field names are the names callers read
 * it under; all of them hold the same builder.
 */
public final class ConfigHolder {
  public static final DbOptionBuilder config = new DbOptionBuilder();
  public static final DbOptionBuilder current = config;
  public static final DbOptionBuilder defaults = config;
  public static final DbOptionBuilder settings = config;
  public static final DbOptionBuilder instance = config;

  private ConfigHolder() {
  }
}
