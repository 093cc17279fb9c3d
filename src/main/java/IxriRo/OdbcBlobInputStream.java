/*
 * Streams one column's long data from an ODBC statement by calling SQLGetData repeatedly into a
 * 100 KiB native buffer. read serves bytes from that buffer and fetches again when it is used up,
 * and the first fetch's length indicator fixes how many bytes the stream will return. The buffer
 * and indicator are native memory freed by close, which finalize also calls.
 */
package IxriRo;

import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.Pointer;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class OdbcBlobInputStream extends InputStream {

    private long statementHandle;    private static final int BUFFER_SIZE = 100 * 1024;
    private short cType;
    private int columnIndex;
    private short status;
    private boolean closed;
    private int bytesRead;
    private int bufferPos;
    private Pointer buffer;
    private Pointer indicator;
    private int chunkLength;
    private int charSize;
    /**
     * Used only to turn SQLGetData return codes into exceptions.
     */
    OdbcStatementBase statement;

    OdbcBlobInputStream(OdbcStatementBase stmt, long statementHandle, int columnIndex, short cType) {

        this.statement = stmt;
        this.statementHandle = statementHandle;
        this.columnIndex = columnIndex;
        this.cType = cType;
        this.bytesRead = 0;
        this.bufferPos = 0;

        this.buffer = Pointer.getInstance(BUFFER_SIZE);
        this.indicator = Pointer.getInstance(8);
        this.chunkLength = 0;
        // 1 = SQL_C_CHAR, -8 = SQL_C_WCHAR: room kept for the null terminator
        if (cType == 1)
            this.charSize = 1;
        else if (cType == -8)
            this.charSize = 2;
        else
            this.charSize = 0;
    }

    private void ensureOpen() throws IOException {
        if (this.closed)
            throw new IOException("Stream is already closed");
    }

    @Override
    protected void finalize() throws Throwable {

        try {
            this.close();
        } catch (Exception ex) {

        } finally {
            super.finalize();
        }

    }

    @Override
    public void close() throws IOException {

        // The closed flag makes a second close a no-op, so the native memory is freed exactly
        // once.
        if (!this.closed) {
            if (this.buffer != null)
                this.buffer.free();

            if (this.indicator != null)
                this.indicator.free();

            this.closed = true;
        }
    }

    @Override
    public int available() throws IOException {

        // chunkLength holds the total length reported by the first SQLGetData call; the bytes
        // already read are subtracted from it.
        ensureOpen();

        if (status == OdbcSql.SQL_NO_DATA)
            return 0;
        else
            return chunkLength - bytesRead;

    }

    @Override
    public int read() throws IOException {

        ensureOpen();

        if (this.bytesRead == 0) {
            fetchChunk();
            if (status == OdbcSql.SQL_NO_DATA)
                return -1;
            // The indicator from the first call gives the total length, which bounds bytesRead.
            chunkLength = indicator.getAsInt();
        }

        if (this.bytesRead >= chunkLength) {
            return -1;
        }

        // Character types end each chunk with a terminator of charSize bytes, which must not be
        // served; e.g. SQL_C_CHAR yields 102399 data bytes per 102400-byte chunk.
        if (this.bufferPos >= (this.buffer.getSize() - this.charSize)) {
            fetchChunk();
            if (status == OdbcSql.SQL_NO_DATA)
                return -1;
            this.bufferPos = 0;
        }

        this.bytesRead++;
        return buffer.getAsByte(this.bufferPos++) & 0xff;

    }

    private void fetchChunk() throws IOException {
        try {
            status = OdbcSql.SQLGetData(statementHandle, columnIndex, cType, this.buffer, this.buffer.getSize(), indicator);
            this.statement.checkError(status);
        } catch (SQLException e) {
            throw new IOException(e);
        }
        // An indicator of zero or below, such as ODBC's null-data marker, counts as no more data,
        // which read reports as end of stream.
        if (indicator.getAsInt() <= 0) {
            status = OdbcSql.SQL_NO_DATA;
        }

    }

}
