package IxriRo;

import cdata.sql.SqlParser;

/**
 * The statements planned for one table: parsed, whether their rows are taken as one result, and
 * the OFFSET pushed with them (-1: none).
 */
public interface ParserPlanSource {
  SqlParser[] getParsers();

  boolean isMerged();

  int getCount();
}
