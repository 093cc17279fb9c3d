/*
 * Normalizer step for the DummyTable option. It applies only to query statements and hands each
 * one to a DummyTableRewriter that shares this handler's error list, so rewrite failures are
 * collected there.
 */
package IxriRo;

import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

public final class DummyTableHandler extends NormalizerBase {

	public DummyTableHandler( List<Exception> exceptions ) {
		super(NormalizationOptions.DummyTable, null, exceptions);
	}

	@Override
	public void normalize( SqlStatement s, CteScope scope ) {

		DummyTableRewriter t = new DummyTableRewriter( null, errors );
		t.rewrite( s, null, scope );
	}

	@Override
	protected boolean isApplicable( SqlStatement s ) {

		return (s instanceof SqlQueryStatement);
	}
}
