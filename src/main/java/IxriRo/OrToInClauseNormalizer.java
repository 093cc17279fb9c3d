/*
 * Normalizer tied to the ReplaceOrLogicalOperatorWithInClause option. It runs OrToInRewriter over
 * a SqlParser wrapping the statement and records any exception in errors instead of throwing it.
 */
package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

import java.util.List;

public final class OrToInClauseNormalizer
extends NormalizerBase
{
  public OrToInClauseNormalizer(final IDataMetadata meta, final List<Exception> e)
  {
  	super(NormalizationOptions.ReplaceOrLogicalOperatorWithInClause, meta, e);
  }
    
	@Override
  public void normalize(final SqlStatement curStmt, final CteScope ctx)
	{
    try
    {
    	OrToInRewriter rw = new OrToInRewriter();
    	rw.modify(new SqlParser(curStmt));
    }
    catch (Exception e)
    {
      errors.add(e);
    }
  }
  
  /**
   * Applicability is decided by the base class's canApply.
   */
  @Override
  protected boolean isApplicable(final SqlStatement curStmt)
  {
    return canApply(curStmt);
  }
}
