package IxriRo;

/**
 * Exception for query errors that carries an SQL state. Every constructor forwards its arguments
 * unchanged to BaseSqlException.
 */
public class QueryException extends BaseSqlException
{   
    /**
     * Constructor for QueryException.
     * @param s The message for the exception.
     * @param sqlState The SQL state value.
     */
    public QueryException(String s, String sqlState)
    {
        super(s,sqlState);
    }

    /**
     * Constructor for QueryException.
     * @param s The message for the exception.
     * @param sqlState The SQL state value.
     * @param e Embedded exception.
     */
    public QueryException(String s, String sqlState, Exception e)
    {
        super(s,sqlState,e);
    }

    /**
     * Constructor for QueryException.
     * @param s The message for the exception.
     * @param e Embedded exception.
     */
    public QueryException(String s, Exception e)
    {
        super(s,e);
    }
}
