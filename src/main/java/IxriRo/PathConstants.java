package IxriRo;

/** The separator of SFTP paths. */
final class PathConstants {
    static final String SEPARATOR = "/";

    private PathConstants() {
    }
}
