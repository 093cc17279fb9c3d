package IxriRo;

import cdata.sql.CLAUSE_TYPE;

/** What a FormulaRule is told about the place of the column it is offered. */
class RuleContext {
  public CLAUSE_TYPE clause;
}
