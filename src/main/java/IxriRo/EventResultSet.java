package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.ITransformEvents;
import cdata.sql.ResultSetBase;
import cdata.sql.SqlParser;

/**
 * A result passed through transform events: its columns take the aliases the events give their
 * names, and each row is shown to the events, which may end the result.
 */
public class EventResultSet extends ResultSetBase {
  private final ITransformEvents events;
  private final SqlParser query;
  private ColumnInfo[] metadata;
  private long rowNumber;

  public EventResultSet(ITransformEvents events, SqlParser query, IResultSet rows) {
    super(rows);
    this.events = events;
    this.query = query;
  }

  /** The query the rows come from. */
  public SqlParser getQuery() {
    return query;
  }

  @Override
  public ColumnInfo[] getMetadata() throws Exception {
    if (metadata == null) {
      ColumnInfo[] inner = a.getMetadata();
      metadata = new ColumnInfo[inner.length];
      for (int i = 0; i < inner.length; i++) {
        String name = inner[i].getColumnAlias() != null ? inner[i].getColumnAlias() : inner[i].getColumnName();
        metadata[i] = ColumnInfoIndex.renamed(inner[i], inner[i].getColumnName(), events.transformColumnName(name));
      }
    }
    return metadata;
  }

  @Override
  public boolean next() throws Exception {
    if (!a.next()) {
      return false;
    }
    Object[] values = new Object[a.getColumnCount()];
    for (int i = 0; i < values.length; i++) {
      values[i] = a.getValue(i);
    }
    return events.transformRow(values, ++rowNumber);
  }
}
