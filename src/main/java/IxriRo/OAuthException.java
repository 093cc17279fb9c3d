package IxriRo;

/**
 * A failure of OAuth authorization: the token has to be refreshed before the request is tried
 * again. It is a credential error, so it is also caught where any BaseSqlException is.
 */
public class OAuthException extends BaseSqlException {
	private static final long serialVersionUID = 1L;

	public OAuthException(String message, String sqlState) {
		super(message, sqlState);
	}

	public OAuthException(String message, String sqlState, Exception cause) {
		super(message, sqlState, cause);
	}

	public OAuthException(String message, Exception cause) {
		super(message, cause);
	}
}
