package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Applies the MinimizeIsnullKeyColumn normalization; exceptions are collected instead of thrown.
 */
final class IsnullNormalizer extends NormalizerBase {

	public IsnullNormalizer(IDataMetadata metadata, List<Exception> exceptions) {
		super(NormalizationOptions.MinimizeIsnullKeyColumn, metadata, exceptions);
	}

	/**
	 * Any exception from the rewrite is added to the shared list instead of being thrown, so
	 * normalize returns normally.
	 */
	@Override
	public void normalize(SqlStatement statement, CteScope scope) {
		try {
			KeyIsNullEliminator visitor = new KeyIsNullEliminator(metadata);
			visitor.modify(new SqlParser(statement));
		} catch (Exception ex) {
			errors.add(ex);
		}
	}


	@Override
	protected boolean isApplicable(SqlStatement statement) {
		// Only statements that canApply accepts are taken.
		return canApply(statement);
	}
}
