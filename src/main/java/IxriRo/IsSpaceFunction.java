/*
 * Formatter that tells whether a value is non-empty and all whitespace, returning ifspace or
 * ifnotspace ("true" and "false" by default); getInfo returns its descriptor markup.
 */
package IxriRo;

public class IsSpaceFunction extends BaseFormatter implements Formatter {

	@Override
	public String getInfo(){
		return "<rsb:info title='[rss:attr | isspace([ifspace][, ifnotspace])]' desc='Return true (or ifspace) if there are only white-space characters in the attribute value and there is at least one character, false (or ifnotspace) otherwise.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='ifspace' desc='The optional value returned if the attribute value is a space.' default= 'true' /><input name='ifnotspace' desc='The optional value returned if the attribute value is not a space.' default= 'false' /><output desc='The string true/false or ifspace/ifnotspace as described.'/></rsb:info>";
	}
	
	@Override
	public String format(String input, String[] parameters) throws CodedException{
		// Each parameter falls back on its own, so passing one parameter sets only ifspace.
		String ifspace = parameters != null && parameters.length > 0?parameters[0]:"true";
		String ifnotspace = parameters != null && parameters.length > 1?parameters[1]:"false";

		// Null or empty input gives ifnotspace. "  \t" gives ifspace, while " a" gives ifnotspace
		// at its first non-whitespace character.
		if(!StringUtil.isNullOrEmpty(input)){
			for(int i = 0 ; i < input.length() ; i++){
				if(!Character.isWhitespace(input.charAt(i))){
					return ifnotspace;
				}
			}
			
			return ifspace;
		}
		
		return ifnotspace;
	}

}
