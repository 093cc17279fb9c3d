package IxriRo;

/**
 * Adds no members of its own beyond SftpClientListener.
 */
public interface DataProvider extends SftpClientListener
{
}
