package IxriRo;

class XmlStreamHandler extends PushXmlReader
{
	private StreamListener handler = null;
	private int depth = 0; 
	/**
	 * Collects raw text between element events; created only when a listener is present.
	 */
	private StringBuffer buffer = null;
	
	public XmlStreamHandler(StreamListener handler, Object extra)
	{
		super(null, extra);
		setBuildTree(false);
		
		this.handler = handler;
		if(this.handler != null)
			buffer = new StringBuffer();
	}
	
	@Override
	public void characters(String text) throws ProtocolException
	{
		if(text == null || text.length() == 0)
		{
			return;
		}
		
		// Fed one character at a time with processInput after each, so the buffer already holds
		// the character that triggers an element event.
		for(int i = 0; i < text.length() ; i++)
		{
			char c = text.charAt(i);
			if(buffer != null) buffer.append(c);
			
			super.characters(ByteCodec.slice(text, i,i+1));
			this.processInput();
		}
	}

	@Override
	public void reset() 
	{
		// Depth and pending text are cleared so the next root is checked again.
		depth = 0;
		if(buffer != null)
			buffer.setLength(0);
		
		super.reset();
	}
	
	/**
	 * Only reached with a listener, so the buffer exists.
	 */
	private String takeBuffer() 
	{
		String content = buffer.toString();
		buffer.setLength(0);
		return content;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String completeName, boolean emptyElement) 
	{
		if(handler != null)
		{
			// Depth 0 is the root and must be stream in the streams namespace; the listener is
			// told even after an error is set.
			if(depth == 0)
			{
				//check that the root element is a stream element in the stream namespace
				if(!localName.equalsIgnoreCase("stream") || !namespaceURI.equalsIgnoreCase("http://etherx.jabber.org/streams"))
				{	
					//not a stream
					String errorMessage = "XML data is invalid: expected \"stream\" open tag but found \"" + localName + "\".";
					setError((Exception) new ProtocolException(603, errorMessage));
				}
				//notify about start of stream open element
				handler.streamOpened(takeBuffer());
			}

			depth++;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String completeName, boolean complete) 
	{
		if(handler != null)
		{
			// Back at depth 1 a top-level child has just closed and its text is handed over whole;
			// at 0 the root closed.
			depth--;
			
			if(depth==0)
			{
				//check if stream close element
				if(!localName.equalsIgnoreCase("stream") || !namespaceURI.equalsIgnoreCase("http://etherx.jabber.org/streams"))
				{
					//not a stream close
					String errorMessage = "XML data is invalid: expected \"stream\" close tag but found \"" + localName + "\".";
					setError((Exception) new ProtocolException(603, errorMessage));
					
					if(tolerant && localName.equalsIgnoreCase("stream:stream"))
					{
						//in tolerant mode a prefixed stream:stream close element is accepted
						setError((Exception) null);
					}
				}
				//notify about end of stream close element
				handler.streamClosed(takeBuffer());
			}
			else if(depth == 1)
			{
				handler.elementReceived(takeBuffer());
			}
		}
	}
}
