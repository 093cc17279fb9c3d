package IxriRo;

/** Where a TableValidator is shown a table; the table walkers pass none yet. */
class TableVisitContext {
}
