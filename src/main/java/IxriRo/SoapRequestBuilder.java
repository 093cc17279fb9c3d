/*
 * Collects SOAP namespaces, headers and body elements, then renders them as one envelope through
 * an XmlPathBuilder. buildXml is the rendering step, and invokeRequest sends the request through
 * the inherited executeRequest. While the response is parsed, onElementText turns text found under
 * a SOAP fault path into the stored error.
 */
package IxriRo;

import cdata.sql.ErrorRecord;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SoapRequestBuilder extends XmlWebClient {

	/**
	 * These two vectors are kept in step: entry i of each belongs to the same header.
	 */
	private Vector headerNames = new Vector();
	private Vector headerValues = new Vector();
	/**
	 * These three vectors are kept in step: entry i of each describes the same body element.
	 */
	private Vector bodyNames = new Vector();
	private Vector bodyValues = new Vector();
	private Vector bodyFlags = new Vector();
	private Hashtable namespaces = new Hashtable();
	private XmlPathBuilder builder = new XmlPathBuilder();

	public SoapRequestBuilder(ExecutionContext3 context) throws CodedException {
		super(context);
	}
	
	/**
	 * Adds or overwrites the "xmlns:soap" key with the SOAP envelope namespace.
	 */
	public void addDefaultNamespace() {
		namespaces.put("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
	}
	
	/**
	 * Namespaces become attributes of soap:Envelope in Hashtable key order. Headers and body
	 * elements follow in the order they were added. Because the default namespace is added on
	 * every call, a caller's own "xmlns:soap" value is always replaced.
	 */
	public String buildXml() throws CodedException {	
		addDefaultNamespace();
		Enumeration namespaceEnum = namespaces.keys();
		while (namespaceEnum.hasMoreElements()) {
			String key = (String)namespaceEnum.nextElement();
			builder.addPath("soap:Envelope@" + key, (String)namespaces.get(key));
		}

		for (int i = 0; i < headerNames.size(); i++)
			builder.addPath("soap:Envelope/soap:Header/" + (String)headerNames.get(i), (String)headerValues.get(i));
			
		for (int i = 0; i < bodyNames.size(); i++)
			builder.addPath("soap:Envelope/soap:Body/" + (String)bodyNames.get(i), (String)bodyValues.get(i), 
				((Boolean) bodyFlags.get(i)).booleanValue());
			
		return builder.toString();
	}
	
	public void addNamespace(String prefix, String namespace) {
		namespaces.put(prefix, namespace);
	}

	public void addHeader(String name, String value) {
		headerNames.add(name);
		headerValues.add(value);
	}
	
	public void addBodyElement(String name, String value) {
		addBodyElementFlagged(name, value, true);
	}
	
	/**
	 * The start flag is stored for this element and passed to the builder as the third argument of
	 * addPath.
	 */
	public void addBodyElementFlagged(String name, String value, boolean start) {
		bodyNames.add(name);
		bodyValues.add(value);
		bodyFlags.add(Boolean.valueOf(start));
	}

	/**
	 * A null or empty baseXPath falls back to "/Envelope" before the request runs.
	 */
	public void invokeRequest(String baseUrl, Hashtable invocationHeaders, String baseXPath, boolean addNulls)
		throws CodedException {
		if (StringUtils.isNullOrEmpty(baseXPath))
			baseXPath = "/Envelope";
		executeRequest(baseUrl, invocationHeaders, baseXPath, addNulls);
	}

	@Override
	public void onElementText(String text) {
		// Only the first error is kept, and once one is set later text is ignored entirely.
		if (error != null)
			return;
			
		try {
			// The path is compared in lower case, so a fault element matches whatever its case.
			// Any exception raised while building the error becomes the error itself.
			if (currentPath.toString().toLowerCase().contains("/soap:fault/")) {
				ErrorRecord rec = new ErrorRecord("SOAP Fault: " + text);
				error = ErrorFactory.toDriverException(rec);
			}
		}
		catch (Exception ex) {
			error = ex;
		}
		super.onElementText(text);
	}

}
