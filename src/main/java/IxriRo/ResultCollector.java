/*
 * Hands AbstractResultCollector new Row, Key and Value objects and the Vectors returned by
 * getRows, getKeys and getValues. Flag and event notifications are forwarded to the construction
 * context only when it implements ResultListener; otherwise they are dropped.
 */
package IxriRo;

import java.util.Vector;

/**
 *
 * Accumulates rows and keys for results.
 *
 */
public class ResultCollector extends AbstractResultCollector<Row, Key, Value>
{
    /**
     * Created eagerly, and each getter recreates its Vector if the field is null, so the getters
     * never return null.
     */
    private Vector rowItems = new Vector();
    private Vector keyItems = new Vector();
    private Vector valueItems = new Vector();

    /**
     * Stays null unless the constructor's context implements ResultListener, and is never
     * reassigned afterward.
     */
    private ResultListener listener = null;

    /**
     * Constructor.
     */
    public ResultCollector(Object context, Object params)
    {
        super(context, params, 0);

        if (context instanceof ResultListener)
        {
            this.listener = (ResultListener) context;
        }
    }

    /**
     * Create row.
     */
    @Override
    protected Row createRow()
    {
        return new Row();
    }

    /**
     * Create key.
     */
    @Override
    protected Key createKey()
    {
        return new Key();
    }

    /**
     * Create value holder.
     */
    @Override
    protected Value createValue()
    {
        return new Value();
    }

    /**
     * Get row list.
     */
    @Override
    protected Vector getRows()
    {
        // Each call returns the same Vector instance, so additions made through it persist between
        // calls.
        if (rowItems == null)
        {
            rowItems = new Vector();
        }
        return rowItems;
    }

    /**
     * Return keys.
     */
    @Override
    protected Vector getKeys()
    {
        if (keyItems == null)
        {
            keyItems = new Vector();
        }
        return keyItems;
    }

    /**
     * Return list of values.
     */
    @Override
    protected Vector getValues()
    {
        if (valueItems == null)
        {
            valueItems = new Vector();
        }
        return valueItems;
    }

    /**
     * Forwards flags to the listener.
     */
    @Override
    public void notifyFlags(int intent, int kind, boolean[] ex)
    {
        if (this.listener != null)
        {
            this.listener.notifyFlags(intent, kind, ex);
        }
    }

    /**
     * Forwards the event to the listener.
     */
    @Override
    public void notifyEvent(int currentNode, String errorMessage, String errorType, long scope, String jobId, String timestamp, String scriptId)
    {
        if (this.listener != null)
        {
            this.listener.notifyEvent(currentNode, errorMessage, errorType, scope, jobId, timestamp, scriptId);
        }
    }
}
