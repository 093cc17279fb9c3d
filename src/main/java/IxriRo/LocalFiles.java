package IxriRo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Opens local files for upload. */
final class LocalFiles {
    private LocalFiles() {
    }

    /** Opens path positioned at startByte; length[0] gets the file's length. */
    static InputStream openInput(String path, long[] length, long startByte) {
        File f = new File(path);
        if (!f.isFile()) {
            throw new ProtocolException(303, "Local file \"" + path + "\" does not exist.");
        }
        try {
            InputStream in = new FileInputStream(f);
            length[0] = f.length();
            if (startByte > 0 && in.skip(startByte) != startByte) {
                in.close();
                throw new ProtocolException(305, "Failed to skip " + startByte + " bytes of \"" + path + "\".");
            }
            return in;
        } catch (IOException e) {
            throw new ProtocolException(e, 303, "Cannot open \"" + path + "\": " + e.getMessage());
        }
    }
}
