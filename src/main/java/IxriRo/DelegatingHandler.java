/*
 * Passes each overridden write call straight to the ValueHandler given at construction, with its
 * arguments unchanged. The context and service objects go only to the BaseHandler superclass.
 */
package IxriRo;

/**
 * Delegate to writer
 */
class DelegatingHandler extends BaseHandler
{
    /**
     * Set only by the constructor and never checked for null, so a null delegate makes every
     * forwarding method throw NullPointerException.
     */
    private ValueHandler delegate = null;

    public DelegatingHandler(Object context, Object service, ValueHandler delegate)
    {
        super(context, service);
        this.delegate = delegate;
    }

    @Override
    protected void writeStringField(String name, int sequence, String value)
    {
        delegate.writeStringField(name, sequence, value);
    }

    @Override
    protected void writeBooleanArray(String name, int size, boolean[] value)
    {
        delegate.writeBooleanArray(name, size, value);
    }

    @Override
    protected void writeBytes(String arrayName, byte[] bytes, boolean image)
    {
        delegate.writeBytes(arrayName, bytes, image);
    }

    @Override
    protected void writeNamedString(String name, int offset, String token)
    {
        delegate.writeNamedString(name, offset, token);
    }

    @Override
    protected void writeNamedValue(String name, int offset, String token)
    {
        delegate.writeNamedValue(name, offset, token);
    }

    @Override
    public void writeText(String type)
    {
        delegate.writeText(type);
    }

    /**
     * Arrays and objects reach the delegate as the same references, so any change the delegate
     * makes to them is visible to the caller.
     */
    @Override
    public void writeBinary(Object schema, byte[] rights, String fiterCat, String issuedBy, String otherID, boolean[] subsidiary)
    {
        delegate.writeBinary(schema, rights, fiterCat, issuedBy, otherID, subsidiary);
    }

    @Override
    public void writeObject(Object context, String issuer)
    {
        delegate.writeObject(context, issuer);
    }

    @Override
    public void writeArrays(Object characters, String name, String type, int[] level, String[] schemaLocation, String[] typeNamespace, String[] cubes)
    {
        delegate.writeArrays(characters, name, type, level, schemaLocation, typeNamespace, cubes);
    }
}
