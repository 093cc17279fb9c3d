/*
 * Implements TextWriter by forwarding each call to an IndentingWriter created in the constructor.
 * Each ProtocolException is turned into an unchecked WrappedException. The adapter is also handed
 * to that writer as its first argument, and onEvent forwards events to an optional listener that
 * setListener can replace.
 */
package IxriRo;

import java.io.OutputStream;

public class TextWriterAdapter
implements TextWriter
{
  /**
   * Created once in the constructor, and every delegating method uses it.
   */
  private IndentingWriter writer = null;
  private WriterListener listener = null;

	public TextWriterAdapter ()
	{
		this(null);
	}
	
	public TextWriterAdapter (final WriterListener listener)
	{
		// A null source makes the adapter itself the writer's source.
		this(listener, null); // using this as the default source
	}

	public TextWriterAdapter(final WriterListener listener, final Object src)
	{
		this.listener = listener;

    try
    {
    	// Setup runs while initializing is true, and a ProtocolException during setup is
    	// swallowed.
    	writer = new IndentingWriter(this, (src == null) ? this : src);
    	writer.initializing = true;
  		writer.setValidating(false);
      writer.append("\r\n");
      writer.setIndent("\t");
      writer.appendRaw("");
    }
    catch (ProtocolException e){}
	  
    // Cleared after setup whether or not setup threw.
    writer.initializing = false;
	}
	
  public void setListener(final WriterListener listener)
	{
		this.listener = listener;
	}
	
  public String getOutput()
	{
		return writer.getOutput();
	}
	
  /**
   * Like the other delegating methods, this converts the checked ProtocolException into
   * WrappedException, so callers need no throws clause.
   */
  public void append(final String s)
	{
		try
		{
			writer.append(s);
		}
		catch (ProtocolException e)
		{
			throw new WrappedException(e);
		}
	}

  public String getIndent()
  {
    return writer.getIndent();
  }
  
  public void setIndent(final String s)
  {
    try
    {
      writer.setIndent(s);
    }
    catch (ProtocolException e)
    {
      throw new WrappedException(e);
    }
  }

  public byte[] getBytes()
	{
		return writer.getBytes();
	}
	
  public String getText()
	{
		return writer.getText();
	}

  public void appendRaw(final String s)
	{
    try
    {
    	writer.appendRaw(s);
    }
    catch (ProtocolException e)
    {
      throw new WrappedException(e);
    }
	}

  public void newLine()
	{
    try
    {
    	writer.newLine();
    }
    catch (ProtocolException e)
    {
      throw new WrappedException(e);
    }
	}

  public String escapeText(final String s)
	{
    try
    {
      return writer.escapeText(s);
    }
    catch (ProtocolException e)
    {
      throw new WrappedException(e);
    }
	}

  public void reset()
	{
    try
    {
    	writer.reset();
    }
    catch (ProtocolException e)
    {
      throw new WrappedException(e);
    }
	}

  public void indent()
	{
    try
    {
    	writer.indent();
    }
    catch (ProtocolException e)
    {
      throw new WrappedException(e);
    }
	}

  public void writeTo(final OutputStream out)
	{
		try
		{
			writer.writeTo(out);
		}
		catch (ProtocolException e)
		{
			throw new WrappedException(e);
		}
	}

  /**
   * Events are dropped while no listener is set.
   */
  @Override
  public void onEvent(final int recordNumber, final String rawData)
  {
    if (listener != null)
      listener.onEvent(recordNumber, rawData);
  }

  public void attribute(final String name, final String value)
	{
    try
    {
      writer.attribute(name, value);
    }
    catch (ProtocolException e)
    {
      throw new WrappedException(e);
    }
	}
	
  public void startElement(final String name, final String prefix, final String uri)
	{
    try
		{
			writer.startElement(name, prefix, uri);
		}
		catch (ProtocolException e)
		{
			throw new WrappedException(e);
		}
	}
	
  public void comment(final String text)
	{
    try
		{
			writer.comment(text);
		}
		catch (ProtocolException e)
		{
			throw new WrappedException(e);
		}
	}
	
  public void cdata(final String text)
	{
    try
		{
			writer.cdata(text);
		}
		catch (ProtocolException e)
		{
			throw new WrappedException(e);
		}
	}
	
  public void namespace(final String name, final String prefix, final String uri)
	{
    try
		{
			writer.namespace(name, prefix, uri);
		}
		catch (ProtocolException e)
		{
			throw new WrappedException(e);
		}
	}
	
  public void processingInstruction(final String data)
	{
    try
		{
			writer.processingInstruction(data);
		}
		catch (ProtocolException e)
		{
			throw new WrappedException(e);
		}
	}
	
  public void entity(final String name)
	{
    try
		{
			writer.entity(name);
		}
		catch (ProtocolException e)
		{
			throw new WrappedException(e);
		}
	}
	
  public void value(final String name, final boolean isXml, final boolean isEmpty)
	{
    try
		{
			writer.value(name, isXml, isEmpty);
		}
		catch (ProtocolException e)
		{
			throw new WrappedException(e);
		}
	}
	
  /**
   * Skips the writer when it is null, so finish does nothing in that case.
   */
  public void finish()
	{
		try
		{
      if (writer != null)
        writer.finish();
		}
		catch (ProtocolException e)
		{
			throw new WrappedException(e);
		}
	}
}
