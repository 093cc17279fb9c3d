/*
 * Response writer that works with raw bytes. writeOutput copies the request body to the session
 * output stream. writeErrorResponse writes "ERROR:" followed by either the error text or a generic
 * message. Writing headers and closing the response do nothing. Both writers skip silently when
 * the stream or the payload is null, and they wrap any IOException in an EngineException.
 */
package IxriRo;

import java.io.IOException;

class HttpResponseWriter implements ResponseWriter
{
	@Override
	public void writeHeaders(final SessionState state, RowEntry rowEntry)
		throws EngineException
	{
	}

	@Override
	public void writeOutput(final SessionState state)
		throws EngineException
	{
		final byte[] buffer = state.request.body;
		try
		{
			if(state.outputStream != null && buffer != null)
			{
				state.outputStream.write(buffer);
				state.outputStream.flush();
			}
		}
		catch(IOException e)
		{
			throw new EngineException("rsb:write_response", "The Flowline Engine failed to write to the response because of the following error. " + ErrorTextUtil.getMessageText(e));
		}
	}

	@Override
	public void writeErrorResponse(final SessionState state, final EngineException e)
		throws EngineException
	{
		try
		{
			if(state.outputStream != null && e != null)
			{
				state.outputStream.write(TextCodec.encode("ERROR:"));
				// When prevent_error_details is enabled for the request, a fixed message replaces
				// the error text.
				if (ResourceUtils.isEnabled("prevent_error_details", state.request))
				{
					state.outputStream.write(TextCodec.encode("Internal Server Error."));
				}
				else
				{
					state.outputStream.write(TextCodec.encode(ErrorTextUtil.getMessageText(e)));
				}
				state.outputStream.flush();
			}
		}
		catch(IOException e1)
		{
			throw new EngineException("rsb:write_response", "The Flowline Engine failed to write to the response because of the following error. " + ErrorTextUtil.getMessageText(e1));
		}
	}

	@Override
	public void closeResponse(final SessionState state)
		throws EngineException
	{
	}
}
