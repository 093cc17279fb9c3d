package IxriRo;

/**
 * How a connection reports empty and null values: the EmptyValueMode property chooses between
 * EMPTY_AS_EMPTY (the default) and EMPTY_AS_NULL, NullValueMode between NULL_AS_NULL (the default)
 * and NULL_AS_EMPTY. A value is matched by name without case or underscores ("EmptyAsNull").
 */
public enum ValueMode
{
  EMPTY_AS_EMPTY, EMPTY_AS_NULL, NULL_AS_NULL, NULL_AS_EMPTY;

  public static final ValueMode DEFAULT_EMPTY_VALUE_MODE = EMPTY_AS_EMPTY;
  public static final ValueMode DEFAULT_NULL_VALUE_MODE = NULL_AS_NULL;

  public static ValueMode parseEmptyValueMode(String value)
  {
    return parse(value, EMPTY_AS_EMPTY, EMPTY_AS_NULL);
  }

  public static ValueMode parseNullValueMode(String value)
  {
    return parse(value, NULL_AS_NULL, NULL_AS_EMPTY);
  }

  private static ValueMode parse(String value, ValueMode... modes)
  {
    String key = value == null ? "" : value.replace("_", "").trim();
    for (ValueMode m : modes)
      if (m.name().replace("_", "").equalsIgnoreCase(key)) return m;
    return modes[0];
  }

  /** The INSERT handling this mode asks of a batch: INSERTASNULL (empty as null), INSERTASEMPTY (null as empty), else null. */
  public String getInsertMode()
  {
    return this == EMPTY_AS_NULL ? "INSERTASNULL" : this == NULL_AS_EMPTY ? "INSERTASEMPTY" : null;
  }

  /** The UPDATE handling this mode asks of a batch: UPDATETONULL, UPDATETOEMPTY, else null. */
  public String getUpdateMode()
  {
    return this == EMPTY_AS_NULL ? "UPDATETONULL" : this == NULL_AS_EMPTY ? "UPDATETOEMPTY" : null;
  }
}
