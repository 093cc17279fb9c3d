package IxriRo;

/** Where a SqlVisitor is shown a table; the table walkers pass none yet. */
class TableVisitContext {
}
