package IxriRo;

final class InformationSchemaProvider extends TableDefinition {
  /**
   * Mask 24 covers bits 8 and 16. hasMaskedPrivilege is true for any user when privMask shares
   * either bit, so 8 gives true and 4 gives false.
   */
  private final int privilegeMask = 24;

  public InformationSchemaProvider() {
    super("INFORMATION_SCHEMA", "ProviderBase", "database=INFORMATION_SCHEMA"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  public InformationSchemaProvider(String productName) {
    super(productName, "ProviderBase", "database=INFORMATION_SCHEMA"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  @Override
  public void setOption(String option, int value) throws Exception {
  }

  @Override
  public void setPrivilegeOption(String option, ParamValue value) throws Exception {
  }

  @Override
  public boolean hasMaskedPrivilege(String user, int privMask) throws Exception {
    return (privilegeMask & privMask) > 0;
  }

  @Override
  public boolean hasPrivilegeType(String user, ParamValue type) throws Exception {
    // Only SELECT, SHOW DATABASES, SHOW VIEW, and EXECUTE allowed on Information Schema
    return type == ParamValue.Select_priv || type == ParamValue.Show_db_priv || type == ParamValue.Show_view_priv || type == ParamValue.Execute_priv;
  }

  @Override
  public String[] getTables() {
    // Return none for Information Schema
    return new String[0];
  }
}
