package IxriRo;

/** One row of attributes that a script operation emits. */
public class RowEntry {
}
