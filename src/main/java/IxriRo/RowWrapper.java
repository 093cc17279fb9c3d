package IxriRo;

/**
 * The values of a row entry as a row of a result: same columns, same values.
 */
class RowWrapper extends Row {
  private final RowEntry entry;

  public RowWrapper(RowEntry entry, boolean flag) {
    this.entry = entry;
    setMap(entry.getValues().getMap());
    setVector(entry.getValues().getVector());
    setFlag(flag);
  }

  public RowEntry getEntry() {
    return entry;
  }
}
