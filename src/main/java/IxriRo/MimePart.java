/*
 * Holds one MIME body part: its bytes or a file path, content type, file name, description,
 * charset and optional input and output streams. Every constructor starts from EMPTY_BYTES, the
 * content type application/edi-x12 and the file name rfc1767.edi. It then applies its arguments
 * through the setters, so a charset parameter in the content type and a file name taken from the
 * path take effect just as later setter calls would.
 */
package IxriRo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class MimePart extends FeatureBase {
    private byte[] content;
    private String contentType;
    private String filePath;
    private String fileName;
    private String description;
    private String charset;
    private InputStream inputStream;
    private OutputStream outputStream;

    public MimePart() {
        this.content = MimePart.EMPTY_BYTES;
        this.contentType = "application/edi-x12";
        this.filePath = "";
        this.fileName = "rfc1767.edi";
        this.description = "";
        this.charset = null;
        this.inputStream = null;
        this.outputStream = null;
    }

    public MimePart(byte[] data, String contentType) {
        this.content = MimePart.EMPTY_BYTES;
        this.contentType = "application/edi-x12";
        this.filePath = "";
        this.fileName = "rfc1767.edi";
        this.description = "";
        this.charset = null;
        this.inputStream = null;
        this.outputStream = null;
        this.setContent(data);
        this.setContentType(contentType);
    }

    public MimePart(byte[] data, String contentType, String fileName) {
        // An explicit file name replaces the default; a null or empty one is ignored by
        // setFileName, which keeps the default.
        this(data, contentType);
        this.setFileName(fileName);
    }

    public MimePart(String filePath, String contentType) {
        this.content = MimePart.EMPTY_BYTES;
        this.contentType = "application/edi-x12";
        this.filePath = "";
        this.fileName = "rfc1767.edi";
        this.description = "";
        this.charset = null;
        this.inputStream = null;
        this.outputStream = null;
        this.setFile(filePath);
        this.setContentType(contentType);
    }

    public MimePart(String filePath, String contentType, String fileName) {
        // The path's last element is set as the name first, and a non-empty fileName then replaces
        // it.
        this(filePath, contentType);
        this.setFileName(fileName);
    }

    public byte[] getContent() {
        return this.content;
    }

    public void setContent(byte[] data) {
        // A null array is stored as EMPTY_BYTES.
        this.content = data == null ? MimePart.EMPTY_BYTES : data;
    }

    public String getContentType() {
        return this.contentType;
    }

    /**
     * Parses the value's parameters with CookieParser. Each one named charset overwrites the
     * stored charset, so the last one wins, and a type without a charset leaves the earlier
     * charset in place.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
        Vector params = CookieParser.parse(contentType);

        for (int i = 0; i < params.size(); ++i) {
            CookieParser param = (CookieParser) params.elementAt(i);
            if (param.nameEquals("charset")) {
                this.charset = param.getValue();
            }
        }

    }

    public String getFilePath() {
        return this.filePath;
    }

    /**
     * Unlike setFilePath, this also takes the file name from the path's last element, so
     * "in/order.edi" gives "order.edi".
     */
    public void setFile(String filePath) {
        this.filePath = filePath;
        File file = new File(filePath);
        this.setFileName(file.getName());
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Strips any run of leading and trailing double quotes, so a quoted a.edi becomes a.edi and a
     * value made only of quotes becomes empty. Null or empty input leaves the name unchanged.
     */
    public void setFileName(String fileName) {
        if (fileName != null && !fileName.equals("")) {
            // Strip surrounding double quotes
            int start = 0;
            int end = fileName.length();

            while (start < fileName.length() && fileName.charAt(start) == '"') {
                ++start;
            }

            while (end > start && fileName.charAt(end - 1) == '"') {
                --end;
            }

            this.fileName = fileName.substring(start, end);
        }
    }

    public void setCharset(String charSet) {
        this.charset = charSet;
    }

    @Override
    public String getCharset() {
        return this.charset;
    }
}
