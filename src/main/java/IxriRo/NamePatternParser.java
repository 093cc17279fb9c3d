/*
 * Reads a name token and, when an '@' follows, takes the token after it as the pattern. The
 * pattern stays "%" when no '@' follows.
 */
package IxriRo;

import cdata.sql.SqlTokenizer;

final class NamePatternParser {

	private final SqlTokenizer tokenizer;
	private String name, pattern = "%";
	
	public NamePatternParser(SqlTokenizer tokenizer) {
		this.tokenizer = tokenizer;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return the pattern
	 */
	public String getPattern() {
		return pattern;
	}
	
	public void parse() throws Exception {
		name = tokenizer.NextToken().Value;
		if (tokenizer.LookaheadToken().equals("@")) {
			tokenizer.NextToken();  // skip '@'
			pattern = tokenizer.NextToken().Value;
		}
	}
	
}
