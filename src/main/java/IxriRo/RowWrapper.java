package IxriRo;

/**
 * The values of a row entry as a row of a result: same columns, same values.
 */
class RowWrapper extends Row {
  public RowWrapper(RowEntry entry, boolean flag) {
    setMap(entry.getValues().getMap());
    setVector(entry.getValues().getVector());
    setFlag(flag);
  }
}
