package IxriRo;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlStatement;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

/**
 * MySQL's CREATE USER [IF NOT EXISTS] name[@host] [IDENTIFIED BY 'password'], read by the MySQL
 * dialect after its CREATE; CreateUserStatement writes it back with the password masked.
 */
final class CreateUserCommand extends SqlStatement {
  private boolean ifNotExists;
  private String userName;

  public CreateUserCommand(SqlTokenizer tokenizer) throws Exception {
    super(null);
    tokenizer.EnsureNextToken("USER");
    SqlToken token = tokenizer.NextToken();
    if (token.equals("IF")) {
      tokenizer.EnsureNextToken("NOT");
      tokenizer.EnsureNextToken("EXISTS");
      ifNotExists = true;
      token = tokenizer.NextToken();
    }
    if (token.IsEmpty()) {
      throw tokenizer.MalformedSql("Expected the user name.");
    }
    userName = token.Value;
    if (tokenizer.LookaheadToken().Value.startsWith("@")) {
      SqlToken host = tokenizer.NextToken();
      userName += host.Value.length() > 1 ? host.Value : "@" + tokenizer.NextToken().Value;
    }
    if (!tokenizer.EOF()) {
      tokenizer.EnsureNextToken("IDENTIFIED");
      tokenizer.EnsureNextToken("BY");
      tokenizer.NextToken();
    }
  }

  private CreateUserCommand() {
    super(null);
  }

  public boolean isIfNotExists() {
    return ifNotExists;
  }

  public String getUserName() {
    return userName;
  }

  @Override
  public void accept(ISqlQueryVisitor visitor) throws Exception {
  }

  @Override
  public Object clone() {
    CreateUserCommand copy = new CreateUserCommand();
    copy.copyFrom(this);
    copy.ifNotExists = ifNotExists;
    copy.userName = userName;
    return copy;
  }
}
