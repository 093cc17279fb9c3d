/*
 * Wraps a result set and records one telemetry event for each row that next fetches successfully.
 * Nothing is recorded if no telemetry object was given or if the connection's DisableTelemetry
 * setting is true.
 */
package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;

/**
 * IResultSet subclass that transmits telemetry as rows are fetched
 */
public class TelemetryResultSet extends ResultSetBase implements ScrollableResultSet {

    protected ConnectionBase connection;
    protected Telemetry telemetry;
    protected boolean telemetryDisabled;

    public TelemetryResultSet(ConnectionBase base, IResultSet set, Telemetry telemetry) {
        super(set);
        connection = base;
        this.telemetry = telemetry;
        // The setting is read once at construction, so later changes to it do not affect this
        // result set.
        this.telemetryDisabled = base.getBooleanSetting("DisableTelemetry", false);
    }

    @Override
    public boolean next() throws Exception {
        boolean result = super.next();
        if (result) {
            // Record a fetch if we successfully got a record
            if (telemetry != null && !telemetryDisabled) {
                telemetry.record(connection, 3, 1);
            }
        }

        return result;
    }

    @Override
    public void close() throws Exception {
        super.close();
        // The references are dropped after the base close, and with telemetry null any later fetch
        // records nothing.
        connection = null;
        telemetry = null;
    }

    @Override
    public boolean isScrollable(int i, int j) {
        boolean result = false;

        // Returns false unless a implements ScrollableResultSet, in which case its answer is
        // returned.
        if (a instanceof ScrollableResultSet) {
            result = ((ScrollableResultSet)a).isScrollable(i,j);
        }
        return result;
    }

    @Override
    public boolean fetchWithOption(int rows, ScrollableResultSet.FetchOption option) throws Exception {
        return ((ScrollableResultSet)a).fetchWithOption(rows,option);
    }
}
