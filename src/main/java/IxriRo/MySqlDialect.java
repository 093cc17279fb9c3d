/*
 * Extends the base SQL dialect with MySQL-specific parsing and rendering. readTerm turns @@ system
 * variables into a MYSQL_SYSTEM_VARIABLE formula column and recognises POSITION(x IN y). Whenever
 * the input doesn't fit that form, it rewinds the tokenizer and returns null. parse picks a
 * statement class from the first token, peeking at the second one for CREATE, DROP and ALTER, and
 * rejects UPDATE or DELETE followed by LIMIT. build renders database, user and alter commands with
 * their own builders and hands every other statement to the base dialect.
 */
package IxriRo;

import cdata.sql.Dialect;
import cdata.sql.ErrorRecord;
import cdata.sql.SqlCollection;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.TokenKind;

/**
 * Implementation of Dialect for the MySql Connector
 */
public final class MySqlDialect extends Dialect
{
	/**
	 * Shared dialect, created on the first getInstance call and returned on every later call; it
	 * is also given to the select statement used when parsing POSITION's second argument.
	 */
	private static MySqlDialect instance = null;
	
	public static Dialect getInstance()
	{
		if( instance == null )
			instance = new MySqlDialect();
		return instance;		
	}
	
	/* (non-Javadoc)
	 * @see cdata.sql.Dialect#readTerm(cdata.sql.SqlTokenizer)
	 */
	@Override
	public SqlExpression readTerm( SqlTokenizer tr ) throws Exception
	{
        // Only peeks: the token is consumed only on branches that accept it, so the final else
        // returns null with the tokenizer unmoved.
        SqlToken tknVal = tr.LookaheadToken();
        String tknText = tknVal.Value;
        
        if( tknVal.IsParameter() && tknText.startsWith( "@@" ) )
        {
            // The @@ token is consumed here, and this branch never rewinds.
            tr.NextToken();

			String tbName;
            String cName;
	            
            // For @@SESSION.x or @@GLOBAL.x the scope is the token text without @@ and the name is
            // the token after the required dot; otherwise the whole text after @@ is the name and
            // the scope is GLOBAL. Example: @@SESSION.sql_mode gives name sql_mode and scope
            // SESSION, while @@version gives name version and scope GLOBAL.
            if( tknVal.equals( "@@SESSION" ) || tknVal.equals( "@@GLOBAL" ) )
            {
                tbName = tknText.substring( 2 );

                tr.EnsureNextToken( SqlToken.Dot.Value );

                SqlToken vartok = tr.NextToken();
                cName = vartok.Value;
            }
            else
            {
                tbName = "GLOBAL";
                cName = tknText.substring( 2 );
            }
            
			// Arguments are ordered name first, then scope; the formula also receives the original
			// token text.
			SqlCollection args = new SqlCollection();
			args.add( new SqlValueExpression( SqlValueType.STRING,  cName ) );
			args.add( new SqlValueExpression( SqlValueType.STRING, tbName ) );

            SqlFormulaColumn res = new SqlFormulaColumn( "MYSQL_SYSTEM_VARIABLE", tknVal.Value, args );
            return res;
        }
        else if( tknVal.equals( "POSITION" ) && tknVal.Kind == TokenKind.Identifier )
        {
            // Saved so that every rejected shape of POSITION rewinds to the POSITION keyword and
            // returns null, as if the term were not recognised.
            int lastPos = tr.currentPosition();
            
            SqlCollection args = new SqlCollection();

            tr.NextToken();

            // Without an opening parenthesis this is not the POSITION(... IN ...) form.
            if( tr.LookaheadToken().Kind != TokenKind.Open )
            {
                tr.Backtrack( lastPos );
                return null;
            }

            // Consumes the opening parenthesis, which was only peeked above.
            tr.NextToken();
                        
            SqlToken next = tr.LookaheadToken();

			SqlValueExpression fcn1;
	            
            // The first argument must be a single string or number literal; anything else, such as
            // a column name, rejects the whole term.
            if( next.Kind == TokenKind.Str )
                fcn1 = new SqlValueExpression( SqlValueType.STRING, next.Value );
            else
            if( next.Kind == TokenKind.Number )
                fcn1 = new SqlValueExpression( SqlValueType.NUMBER, next.Value );
            else
            {
                tr.Backtrack( lastPos );
                return null;
            }

            args.add( fcn1 );

            // Consumes the literal, which was only peeked above.
            tr.NextToken();

            SqlToken inTok = tr.LookaheadToken();
                
            if( inTok.equals( "IN" ) && inTok.Kind == TokenKind.Identifier )
            {
                tr.NextToken();
                    
                // The search target may be any expression, parsed against a new select statement
                // for this dialect. Example: POSITION('b' IN col) yields a formula named by the
                // POSITION token's text, with arguments 'b' and col.
                args.add( ProcedureNameParser.parseExpression( tr, new SqlSelectStatement( getInstance() ) ) );
                    
                SqlToken close = tr.LookaheadToken();
                    
                // A missing closing parenthesis also rewinds, so no partial POSITION term is ever
                // returned.
                if( close.Kind == TokenKind.Close )
				{
					tr.NextToken();
										
                    return new SqlFormulaColumn( tknText, args );
				}
                else
                {
                    tr.Backtrack( lastPos );
                    return null;
                }
            }
            else
            {
                tr.Backtrack( lastPos );
                return null;
            }
        }
        else
            return null;
	}

	/* (non-Javadoc)
	 * @see cdata.sql.Dialect#parse(cdata.sql.SqlTokenizer)
	 */
	@Override
	public SqlStatement parse( SqlTokenizer tr ) throws Exception
	{        
        // Stays null when the first token matches none of the cases below, including CREATE, DROP
        // or ALTER followed by any other word.
        SqlStatement phrase = null;
        
        SqlToken first = tr.LookaheadToken();
        
        // This test comes first, so a token starting with @ is never compared with the keywords
        // below.
        if( first.Value.startsWith( "@" ) )
            phrase = new VariableStatement( tr, this );
        else
        if( first.equals( "SHOW" ) )
            phrase = new ShowStatement( tr, this );
        else
        if( first.equals( "DESCRIBE" ) || first.equals( "DESC" ) || first.equals( "EXPLAIN" ) )
            phrase = new DescribeStatement( tr, this );
        else
        if( first.equals( "SET" ) )
            phrase = new SetStatement( tr, this );
        else
        if( first.equals( "USE" ) )
            phrase = new UseStatement( tr, this );
        else
        if( first.equals( "HELP" ) )
            phrase = new HelpStatement( tr, this );
        else
        if( first.equals( "CREATE" ) )
        {
            // The second word is peeked after stepping past CREATE; the tokenizer is then rewound
            // and CREATE is consumed again with EnsureNextToken. The command constructor therefore
            // starts just after the keyword, and other CREATE forms are left fully unread.
            int lastPos = tr.currentPosition();

            tr.NextToken();

            SqlToken second = tr.LookaheadToken();

            if( second.equals( "USER" ) )
            {
                tr.Backtrack( lastPos );
                tr.EnsureNextToken( "CREATE" );

                phrase = new CreateUserCommand( tr );
            }
            else
            if( second.equals( "DATABASE" ) )
            {
                tr.Backtrack( lastPos );
                tr.EnsureNextToken( "CREATE" );

                phrase = new CreateDatabaseCommand( tr );
            }
            else
                tr.Backtrack( lastPos );
        }
        else
        if( first.equals( "DROP" ) )
        {
            // Same peek-and-rewind as CREATE, here for DROP DATABASE and DROP USER.
            int lastPos = tr.currentPosition();

            tr.NextToken();

            SqlToken second = tr.LookaheadToken();

            if( second.equals( "DATABASE" ) || second.equals( "USER" ) )
            {
                tr.Backtrack( lastPos );
                tr.EnsureNextToken( "DROP" );

                phrase = new DropCommand( tr );
            }
            else
                tr.Backtrack( lastPos );
        }
        else 
        if( first.equals( "ALTER" ) )
        {
            // Same peek-and-rewind, here for ALTER DATABASE and ALTER USER.
            int lastPos = tr.currentPosition();

            tr.NextToken();

            SqlToken second = tr.LookaheadToken();

            if( second.equals( "DATABASE" ) || second.equals( "USER" ) )
            {
                tr.Backtrack( lastPos );
                tr.EnsureNextToken( "ALTER" );

                phrase = new AlterCommand( tr );
            }
            else
            	tr.Backtrack( lastPos );
        }
        else 
        if( first.equals( "GRANT" ) )
        {
            // Only the GRANT keyword is consumed before GrantCommand reads the rest.
            tr.NextToken();
            phrase = new GrantCommand( tr );
        }
        else
        if( first.equals( "REVOKE" ) )
        {
            // The REVOKE keyword is consumed, and the rest of the text is read by FromClause.
            tr.NextToken();
            phrase = new FromClause( tr );
        }
        else 
        if( isDirectiveComment( first ) )
        	phrase = new DirectiveStatement( first.Value );
        else
        if( first.equals( "LOCK" ) || first.equals( "COMMIT" ) || first.equals( "ROLLBACK" ) || first.equals( "UNLOCK" ) || 
        first.equals( "BEGIN" ) || first.equals( "END" ) )
        {
            // The leading keyword is consumed before TransactionStatement reads the rest.
            tr.NextToken();
            phrase = new TransactionStatement( tr, this );
        }
        else
        if( first.Equals( "START" ) )
        {
            // Two tokens are skipped, START and the word after it, before TransactionStatement
            // reads the rest.
            tr.NextToken();
            tr.NextToken();
            phrase = new TransactionStatement( tr, this );
        }
        else
        if( first.equals( "UPDATE" ) )
        {
        	phrase = new SqlUpdateStatement( tr, this );
        	
        	// The statement is parsed first; a LIMIT still waiting as the next token means the
        	// UPDATE used LIMIT, which is rejected with a localized driver error.
        	if( tr.LookaheadToken().equals( "LIMIT" ) )
        		throw ErrorFactory.toDriverException( new ErrorRecord( MessageFormatter.localize( "The LIMIT clause for UPDATE is not supported." ) ) );
        }
        else
        if( first.equals( "DELETE" ) )
        {
        	phrase = new SqlDeleteStatement( tr, this );
        	
        	// A LIMIT left after parsing a DELETE is rejected with an error.
        	if( tr.LookaheadToken().equals( "LIMIT" ) )
        	{
        		throw ErrorFactory.toDriverException( new ErrorRecord( MessageFormatter.localize( "The LIMIT clause for DELETE is not supported." ) ) );
        	}
        }
        
        return phrase;
	}

	/* (non-Javadoc)
	 * @see cdata.sql.Dialect#build(cdata.sql.SqlStatement)
	 */
	@Override
	public String build( SqlStatement statement ) throws Exception
	{
		// Each of these three command types is rendered by its own builder, which returns the SQL
		// text.
		if ( statement instanceof CreateDatabaseCommand  )
        {
            CreateDatabaseBuilder rb = new CreateDatabaseBuilder();
            rb.render( statement );
            return rb.getSql();
        }

        if ( statement instanceof CreateUserCommand )
        {
            CreateUserStatement rb = new CreateUserStatement();
            rb.render( statement );
            return rb.getSql();
        }
		
        if ( statement instanceof AlterCommand ) 
        {
            AlterBuilder rb = new AlterBuilder();
            rb.render( statement );
            return rb.getSql();
        }
        
        // All other statements are built by the base dialect.
        return super.build( statement );
	}

	/**
	 * Returns true for a comment token whose text starts with '!'.
	 */
	private boolean isDirectiveComment( SqlToken token )
	{
		return token.Kind == TokenKind.Comment && token.Value.startsWith( "!" );
	}
}
