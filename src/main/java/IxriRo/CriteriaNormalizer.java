/*
 * Normalizer for criteria options that wraps the statement in a parser and runs a criteria
 * simplifier over it, collecting failures instead of throwing them.
 */
package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

import java.util.List;

final class CriteriaNormalizer extends NormalizerBase {
	
    public CriteriaNormalizer(IDataMetadata metadata, List<Exception> errors) {
        super(NormalizationOptions.Criteria, metadata, errors);
    }

    @Override
    public void normalize(SqlStatement stmt, CteScope scope) {
        SqlParser p = new SqlParser(stmt);
        try {
            CriteriaSimplifier m = new CriteriaSimplifier();
            m.modify(p);
        } catch (Exception e) {
            errors.add(e);
        }
    }

    @Override
    protected boolean isApplicable(SqlStatement stmt) {
        // Applicability is decided entirely by canApply.
        return canApply(stmt);
    }
}
