/*
 * Keeps the value it was built with aside: copy makes a new wrapper on that value with the same
 * context, and restore makes it current again.
 */
package IxriRo;

public class ClonableWrapper extends ValueBase
{
    private Object wrapped;

    public ClonableWrapper(Object value)
    {
        super(value);

        wrapped = value;
    }

    @Override
    protected ValueBase copy()
    {
        ClonableWrapper w = new ClonableWrapper(wrapped);
        w.setContext(getContext());

        return w;
    }

    // puts the originally wrapped value back
    @Override
    protected void restore()
    {
        setValue(wrapped);
    }
}
