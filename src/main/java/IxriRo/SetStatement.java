/*
 * Parses a SQL SET statement into parallel arrays of scope, name and value, with one entry per
 * comma-separated assignment. The constructor requires SET, moves to the next token and parses
 * from there, and it throws a syntax error with code 393217 if no assignment results. Each
 * assignment may start with GLOBAL, SESSION or LOCAL, followed by either a variable (@@scope.name,
 * @name or a plain name) with '=' and a value read by ProcedureNameParser, or a shorthand form
 * (CHARACTER SET, NAMES, TRANSACTION, ONE_SHOT) that takes no '='. The getters index the arrays
 * directly.
 */
package IxriRo;

import cdata.sql.Dialect;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTokenizer;

import java.util.Vector;

final class SetStatement extends SqlStatement {

  /**
   * Matched case-insensitively; the scope that gets stored is the upper-cased keyword.
   */
  private static String[] SCOPE_KEYWORDS = new String[] {"GLOBAL", "SESSION", "LOCAL"};

  private String[] variableScopes;
  private String[] variableNames;
  private Object[] variableValues;
  private int variableCount;

  public SetStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
    super(dialect);
    variableCount = 0;
    tokenizer.EnsureNextToken("SET");
    // After this step, LastToken is the first token following SET, and parseAssignments starts
    // reading from it.
    tokenizer.NextToken();
    parseAssignments(tokenizer);

    if(variableCount == 0)
      throw DriverErrors.toDriverException(SqlErrors.errorBuilder("Syntax error.").withCode(393217).buildDefaults());
  }
  
  private SetStatement() {
    super(null);
  }
  
  private void parseAssignments(SqlTokenizer tokenizer) throws Exception {
    String token = tokenizer.LastToken().Value;
    // An OPTION keyword directly after SET is skipped.
    if(token.equalsIgnoreCase("OPTION")) {
      token = tokenizer.NextToken().Value;
    }
    
    Vector scopes = new Vector();
    Vector variables = new Vector();
    Vector values = new Vector();
    while(!tokenizer.EOF()) {
      String scope = null;
      String variableName = null;
      Object value = null;

      // The loop keeps going after a match, so a consumed keyword's successor is tested against
      // the later keywords: in SET GLOBAL SESSION x = 1 the scope ends up SESSION, while in SET
      // SESSION GLOBAL x = 1 the token GLOBAL becomes the variable name.
      for(int i = 0; i < SetStatement.SCOPE_KEYWORDS.length; i++) {
        if(token.equalsIgnoreCase(SetStatement.SCOPE_KEYWORDS[i])) {
          token = tokenizer.NextToken().Value;
          scope = SetStatement.SCOPE_KEYWORDS[i].toUpperCase();
        }
      }
      boolean shorthand = false;
      String varname;
      // @@session.sql_mode gives scope SESSION and name sql_mode. With no dot, any earlier keyword
      // scope (or null) is kept. When the split yields other than two parts, only the first part
      // becomes the name.
      if(token.startsWith("@@") && token.length() > 2) {
        varname = token.substring(2);
        if(varname.contains(".")) {
          String[] parts = StringUtils.split(varname, ".");
          if(parts.length == 2) {
            scope = parts[0].toUpperCase();
            variableName = parts[1];
          } else {
            variableName = parts[0];
          }
        } else {
          variableName = varname;
        }
      } else if(token.startsWith("@") && token.length() > 1) {
        // User variables get the scope "@" and are stored without the sign.
        scope = "@";
        variableName = token.substring(1);
      } else if(token.equalsIgnoreCase("CHARACTER")) {
        // When CHARACTER is not followed by SET, the name stays null, so parsing ends in a syntax
        // error at the null check below at the latest.
        if(tokenizer.NextToken().Value.equalsIgnoreCase("SET")) {
          shorthand = true;
          variableName = "CHARACTER SET";
          ProcedureNameParser.skipWhitespace(this, tokenizer);
          value = tokenizer.NextToken().Value;
        }
      } else if(token.equalsIgnoreCase("NAMES")) {
        shorthand = true;
        variableName = "NAMES";
        ProcedureNameParser.skipWhitespace(this, tokenizer);
        String charset = tokenizer.NextToken().Value;
        ProcedureNameParser.skipWhitespace(this, tokenizer);
        // SET NAMES utf8 COLLATE utf8_bin stores the value "utf8.utf8_bin".
        if(!tokenizer.EOF() && tokenizer.LookaheadToken().Value.equalsIgnoreCase("COLLATE")) {
          tokenizer.NextToken();
          ProcedureNameParser.skipWhitespace(this, tokenizer);
          String collate = tokenizer.NextToken().Value;
          value = charset + "." + collate;
        } else {
          value = charset;
        }
      } else if(token.equalsIgnoreCase("TRANSACTION")) {
        shorthand = true;
        variableName = "TRANSACTION";
        value = "";
        // Consumes every remaining token and stores an empty value, so nothing after TRANSACTION
        // is kept.
        while(!tokenizer.EOF()) {
          tokenizer.NextToken();
        }
      } else if(token.equalsIgnoreCase("ONE_SHOT")) {
        // Sets neither a name nor a value, so this reaches the null check below and throws the
        // syntax error.
        shorthand = true;
      } else {
        variableName = token;
      }
      if(!shorthand) {
        ProcedureNameParser.skipWhitespace(this, tokenizer);
        String separator = tokenizer.NextToken().Value;

        // A null token and any separator other than '=' both raise the same error code.
        if(separator == null)
          throw DriverErrors.toDriverException(SqlErrors.errorBuilder("Syntax error.")
                              .withCode(393217).buildDefaults());

        if(!separator.equals("="))
          throw DriverErrors.toDriverException(SqlErrors.errorBuilder("Syntax error.")
                              .withCode(393217).buildDefaults());
        ProcedureNameParser.skipWhitespace(this, tokenizer);
        value = ProcedureNameParser.parseValue(tokenizer, this);
      }

      if(variableName == null || value == null) {
        throw DriverErrors.toDriverException(SqlErrors.errorBuilder("Syntax error.")
                            .withCode(393217).buildDefaults());
      }
      
      scopes.add(scope);
      variables.add(variableName);
      values.add(value);

      if(tokenizer.EOF()) {
        break;
      }

      ProcedureNameParser.skipWhitespace(this, tokenizer);
      // Parsing continues only while a comma follows; any other token stops the loop and is left
      // unconsumed.
      if(!tokenizer.LookaheadToken().Value.equals(",")) {
        break;
      }
      tokenizer.NextToken();
      ProcedureNameParser.skipWhitespace(this, tokenizer);
      token = tokenizer.NextToken().Value;
    }

    // Index i in each of the three arrays describes the same assignment, in source order.
    variableCount = variables.size();
    variableScopes = new String[variableCount];
    variableNames = new String[variableCount];
    variableValues = new Object[variableCount];
    for(int i = 0; i < variableCount; i++) {
      variableScopes[i] = (String)scopes.get(i);
      variableNames[i] = (String)variables.get(i);
      variableValues[i] = values.get(i);
    }
  }

  @Override
  public Object clone() {
    // Built through the private constructor with a null dialect; copyFrom then brings over the
    // base state and shares the arrays rather than copying them.
    SetStatement copy = new SetStatement();
    copy.copyFrom(this);
    return copy;
  }

  @Override
  protected void copyFrom(SqlStatement from) {
    super.copyFrom(from);
    SetStatement typed_from = (SetStatement)from;
    variableScopes = typed_from.variableScopes;
    variableNames = typed_from.variableNames;
    variableValues = typed_from.variableValues;
    variableCount = typed_from.variableCount;
  }

  @Override
  public void accept(ISqlQueryVisitor visitor) throws Exception {
  }

  public int getCount() {
    return variableCount;
  }

  public String getScope(int index) {
    return variableScopes[index];
  }

  public String getName(int index) {
    return variableNames[index];
  }

  public Object getValue(int index) {
    return variableValues[index];
  }

}
