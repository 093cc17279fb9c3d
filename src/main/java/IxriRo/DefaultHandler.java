/*
 * A concrete handler that adds nothing to BaseHandler; the no-argument constructor passes a null
 * parser context.
 */
package IxriRo;

public class DefaultHandler extends BaseHandler {
	public DefaultHandler(){
		this(null);
	}
	public DefaultHandler(ParserContext context){
		super(context);
	}
}
