/*
 * Each execute call chooses one of three transfers. A non-empty FileName parameter sends the data
 * to that file. Otherwise a stream:FileStream value sends it to that stream. Otherwise the data is
 * fetched with a GET through a ByteSink and stored as the FileData result. Every path sets Success
 * to true and completes the context unless keepOpen was set. Inline data is base64 text by
 * default, or UTF-8 text after setBase64(false), and close releases the request sink and disposes
 * the transfer writer that execute created.
 */
package IxriRo;

import java.io.OutputStream;

/**
 * Reads file data into the context result, or writes it to the file named by the
 * "FileName" parameter or to the stream held in "stream:FileStream".
 */
public class FileOperation
{
    /**
     * Mode codes returned by resolveMode; execute acts only on these three values.
     */
    private static final int MODE_INLINE = 0;
    private static final int MODE_FILE = 1;
    private static final int MODE_STREAM = 2;

    // whether inline file data is returned in base64 format
    private boolean asBase64 = true;

    // when set, the context is not completed after the operation
    private final boolean keepOpen;

    private final ExecutionContext3 context;

    /**
     * Settings used to build every FileTransfer; the file and stream modes put their output stream
     * on them before building the transfer.
     */
    private final ConnectionSettings2 response;

    /**
     * Created only by the inline read; close releases it and clears the reference.
     */
    private ByteSink httpRequest;

    /**
     * Set by the file and stream modes and disposed by close.
     */
    private FileTransfer writer;

    private final String dataKey;

    public FileOperation(ExecutionContext3 context, ConnectionSettings2 connectionSettings, String dataKey)
    {
        this(context, connectionSettings, dataKey, false);
    }
    /**
     * Constructor.
     */
    public FileOperation(ExecutionContext3 context, ConnectionSettings2 connectionSettings, String dataKey, boolean keepOpen)
    {
        this.context = context;
        this.response = connectionSettings;
        this.dataKey = dataKey;
        this.keepOpen = keepOpen;
    }

    /**
     * Execute command.
     * Note: failure is indicated by throwing Exception.
     */
    public void execute() throws EngineException
    {
        int mode = resolveMode();
        if (mode == MODE_INLINE)
        {
            // read file data
            readInline();
        } else if (mode == MODE_FILE)
        {
            writeFile();
        } else if (mode == MODE_STREAM)
        {
            writeStream();
        }
    }

    private void readInline() throws EngineException
    {
        this.httpRequest = new ByteSink();

        FileTransfer request = new FileTransfer(this.response);
        request.setSink(this.httpRequest);

        byte addrs[] = this.httpRequest.send(request, "GET");
        context.setResult("Success", "true");


        if (asBase64)
        {
            context.setResult("FileData", StringUtils.encodeBase64(addrs));
        } else
        {
            context.setResult("FileData", StringUtils.toText(addrs, "utf-8"));
        }
        if (!keepOpen)
        {
            context.complete();
        }
    }

    private void writeFile() throws EngineException
    {
        String exe = context.getParameter("FileName");

        JdbcConnection connection = (JdbcConnection) context.getValue("connection");
        // The connection's diskio property is set to dataKey before the output file is opened.
        connection.setProperty("diskio", dataKey);

        OutputStream dest = ProtectedFile.openOutputStream(context, exe, 2, true);

        // The stream is placed on the settings first, so the FileTransfer built next receives it.
        this.response.setOutputStream(dest);

        this.writer = new FileTransfer(this.response);
        this.writer.start();
        context.setResult("Success", "true");
        if (!keepOpen)
        {
            context.complete();
        }
    }

    private void writeStream() throws EngineException
    {
        OutputStream obj = (OutputStream) context.getValue("stream:FileStream");
        this.response.setOutputStream(obj);

        this.writer = new FileTransfer(this.response);
        this.writer.start();
        context.setResult("Success", "true");
        if (!keepOpen)
        {
            context.complete();
        }
    }

    private int resolveMode() throws EngineException
    {
        // A non-empty FileName takes priority even when a stream is also present; an empty name
        // falls through to the stream check.
        String physical_file_opt = this.context.getParameter("FileName");
        if (!StringUtils.isEmpty(physical_file_opt))
        {
            return MODE_FILE;
        }

        Object handle = this.context.getValue("stream:FileStream");
        if (handle != null)
        {
            return MODE_STREAM;
        }

        return MODE_INLINE;
    }

    public void setBase64(boolean flag)
    {
        this.asBase64 = flag;
    }

    /**
     * Releases the request and the writer.
     */
    public void close()
    {
        if (this.httpRequest != null)
        {
            this.httpRequest.release();
            this.httpRequest = null;
        }
        if (this.writer != null)
        {
            this.writer.dispose();
        }
    }
}
