/*
 * Builds an XML document from slash-separated paths such as /a/b[1]@id, each added with a value
 * and a flag that is passed into the elements it creates. elements holds the top-level elements in
 * order, and current is a cursor that addPath moves down the tree one segment at a time and then
 * sets back to null, so the next path starts from the top. toString writes an optional XML
 * declaration followed by every top-level element. Row mode changes how repeated elements are
 * matched, grouping them as Row children.
 */
package IxriRo;

import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;

import java.util.Vector;

public class XmlPathBuilder {

	private boolean xmlDeclaration;
	private boolean rowMode;
	/**
	 * Top-level elements in document order; a repeated root name appears as several entries here.
	 */
	private Vector elements;
	private XmlElement current;
	StringBuilder output;

	public XmlPathBuilder() {
		xmlDeclaration = true;
		rowMode = false;
		output = new StringBuilder();
		elements = new Vector();
	}

	/**
	 * The first vector supplies the paths and the second the values, with null entries becoming
	 * empty strings. Vectors of different sizes leave the builder empty, and a pair whose addPath
	 * fails is skipped without stopping later pairs.
	 */
	public XmlPathBuilder(Vector values, Vector elements) {
		xmlDeclaration = true;
		rowMode = false;
		output = new StringBuilder();
		this.elements = new Vector();
		if (values.size() != elements.size())
			return;
		for (int i = 0; i < values.size(); i++)
			try {
				addPath(StringUtils.orDefault((String) values.get(i), ""), StringUtils.orDefault((String) elements.get(i), ""));
			} catch (Exception ex) {
			}

	}

	public void addPath(String elementPath) throws CodedException {
		addPath(elementPath, "");
	}

	public void addPath(String elementPath, String value) throws CodedException {
		addPath(elementPath, value, true);
	}

	// Walks the path step by step, reusing or creating elements; "[n]" picks the n-th repeated element, "@name" sets an attribute.
	public void addPath(String elementPath, String value, boolean flag) throws CodedException {
		try {
			String ps[] = StringUtils.split(elementPath, false, '/');
			for (int i = 0; i < ps.length; i++) {
				String element = ps[i];
				// Only the last segment takes the value; elements created on the way stay empty.
				String segValue = i == ps.length - 1 ? value : "";
				// An empty segment, such as a leading or doubled slash can produce, is skipped.
				if (element.equals(""))
					continue;
				String name = getElementName(element);
				int index = 0;
				if (element.indexOf('[') > -1)
					index = parseIndex(element);
				String attribute = getAttributeName(element);
				// At the top level, x counts the same-named roots passed over, and the root at
				// position index among them becomes current.
				if (this.current == null) {
					int x = 0;
					boolean bool = false;
					for (int j = 0; j < elements.size(); j++) {

						XmlElement node = (XmlElement) elements.get(j);
						// In row mode, the first root whose first child is named Row becomes
						// current, whatever this segment's name is.
						if (rowMode && node.getChildren().size() > 0 && node.getChild(0).getName().equals("Row")) {
							this.current = node;
							bool = true;
							break;
						}
						if (!node.getName().equals(name))
							continue;
						if (index == x) {
							this.current = node;
							bool = true;
							break;
						}
						x++;
					}

					// Outside row mode, missing roots are padded: /a[2] with no a yet adds two
					// empty a roots here and the new one below, three in all.
					for (; !rowMode && x < index; x++)
						elements.add(new XmlElement(name, "", "", null, flag));

					if (!bool) {
						this.current = new XmlElement(name, segValue, attribute, null, flag);
						elements.add(this.current);
					} else if (!StringUtils.isEmpty(attribute))
						this.current.setAttribute(attribute, value);
					else if (rowMode && index > 0 && this.current.getChild(0).getName().equals("Row")) {
						XmlElement node = new XmlElement("Row", value, attribute, null, flag);
						this.current.addChild(node);
						this.current = node;
					}
				} else {
					// Below the top level, x ends as the zero-based number of same-named children
					// seen, stopping at index, and npos is the child position of the last one
					// seen.
					boolean bool = false;
					int x = -1;
					int npos = -1;
					for (int j = 0; x < index && j < this.current.getChildren().size(); j++)
						if (this.current.getChild(j).getName().equals(name)) {
							bool = true;
							x++;
							npos = j;
						}

					// No child has this name: for example, b[2] adds two empty b children and then
					// the new one, which becomes current.
					if (!bool) {
						// In row mode, each root with current's name is copied as a Row child of
						// the first root, and the list is then cut down to that first root.
						if (rowMode && elements.size() == index && name.equals("Row")) {
							for (int j = 0; j < elements.size(); j++) {
								XmlElement node = (XmlElement) elements.get(j);
								if (!node.getName().equals(this.current.getName()))
									continue;
								XmlElement rowEle = new XmlElement("Row", node.getValue());
								((XmlElement) elements.get(0)).addChild(rowEle);
								x++;
							}

							elements.setSize(1);
						}
						for (; x < index - 1; x++) {
							XmlElement node = new XmlElement(name, "", "", null, flag);
							this.current.addChild(node);
						}

						XmlElement node = new XmlElement(name, StringUtils.isEmpty(attribute) ? segValue : "", null, null, flag);
						node.setAttribute(attribute, !StringUtils.isEmpty(attribute) ? segValue : "");
						this.current.addChild(node);
						this.current = node;
					} else if (x == index) {
						if (i == ps.length - 1) {
							this.current = this.current.getChild(npos);
							if (!StringUtils.isEmpty(attribute))
								this.current.setAttribute(attribute, value);
							else
								this.current.setValue(value);
							this.current.setFlag(flag);
						} else {
							this.current = this.current.getChild(npos);
						}
					} else if (x >= index)
						throw DriverErrors.toDriverException(new ErrorRecord(ErrorSource.DATA_SOURCE, 327685, "XPath index is invalid.  You have skipped a repeated element."));
					else if (rowMode && name.equals("Row")) {
						XmlElement node = new XmlElement(name, segValue, attribute, null, flag);
						this.current.addChild(node);
						if (i != ps.length - 1)
							this.current = node;
					} else if (rowMode && index > 0 && this.current.getChild(0).getChildren().size() > 0 && this.current.getChild(0).getChild(0).getName().equals("Row")) {
						this.current = this.current.getChild(npos);
						XmlElement node = new XmlElement("Row", value, attribute, null, flag);
						this.current.addChild(node);
						this.current = node;
					} else {
						// Some, but too few, same-named children exist: with one b present, b[2]
						// adds one empty b and then the new one, giving three.
						for (; x < index - 1; x++) {
							XmlElement node = new XmlElement(name, "", "", null, flag);
							this.current.addChild(node);
						}

						XmlElement node = new XmlElement(name, segValue, attribute, null, flag);
						this.current.addChild(node);
						this.current = node;
					}
				}
			}

			// Resets the cursor so the next path is resolved from the top-level elements again.
			this.current = null;
		} catch (CodedException ex) {
			// Wraps any CodedException raised while walking the segments into a driver error whose
			// message carries the original details.
			throw DriverErrors.refineDriverException(ex, new ErrorRecord(ErrorSource.DATA_SOURCE, 327685, "Error adding XPath: " + ex.getDetails()));
		}
	}

	/**
	 * Releases each top-level element before emptying the list, then drops the cursor and the
	 * output buffer.
	 */
	public void clear() throws CodedException {
		for (int i = 0; i < elements.size(); i++)
			((XmlElement) elements.get(i)).release();

		elements.clear();
		current = null;
		output.setLength(0);
	}

	private String getAttributeName(String element) {
		int start = element.indexOf('@');
		if (start == -1)
			return "";
		else
			return element.substring(start + 1);
	}

	/**
	 * For example, b[2] gives 2; without a closing bracket the text "0" is parsed instead, and a
	 * non-numeric index raises an XPath error.
	 */
	private int parseIndex(String element) throws CodedException {
		int start = element.indexOf('[');
		int end = element.indexOf(']');
		String s = "0";
		if (start >= 0 && end >= 0)
			s = element.substring(start + 1, end);
		try {
			return StringUtils.toInt(s);
		} catch (Exception ex) {
			throw DriverErrors.toDriverException(new ErrorRecord(ErrorSource.DATA_SOURCE, 327685, "Illegal XPath, predicate only supports indicies. XPath=" + element));
		}
	}

	private String getElementName(String element) {
		int start = element.indexOf('[');
		if (start >= 0)
			return element.substring(0, start);
		if (element.indexOf('@') >= 0)
			return element.substring(0, element.indexOf('@'));
		else
			return element;
	}

	public void setXmlDeclaration(boolean flag) {
		xmlDeclaration = flag;
	}

	public void setRowMode(boolean flag) {
		rowMode = flag;
	}

	@Override
	public String toString() {
		// The buffer is emptied on each call, so repeated calls do not accumulate output.
		output.setLength(0);
		if (xmlDeclaration)
			output.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		for (int i = 0; i < elements.size(); i++)
			((XmlElement) elements.get(i)).appendTo("", output);

		return output.toString();
	}

	/**
	 * The second /a/b/f/b reuses the first b and overwrites TestFB with TestFC, b[1] then appends
	 * a second b, and f[1] creates a second f under b.
	 */
	public static void runDemo(String args[]) {
		try {
			XmlPathBuilder builder = new XmlPathBuilder();
			builder.addPath("/soap:Envelope@xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
			builder.addPath("/soap:Envelope@xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			builder.addPath("/soap:Envelope@xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			builder.addPath("/soap:Envelope/soap:Header");
			builder.addPath("/soap:Envelope/soap:Header/RequestHeader@xmlns", "https://adwords.google.com/api/adwords/cm/v201109_1");
			builder.addPath("/soap:Envelope/soap:Header/RequestHeader/authToken@xmlns", "https://adwords.google.com/api/adwords/cm/v201109_1");
			builder.addPath("/soap:Envelope/soap:Header/RequestHeader/authToken", "******");
			builder.addPath("/a/b/c");
			builder.addPath("/a/b/d", "TestD");
			builder.addPath("/a/b/e", "TestE");
			builder.addPath("/a/b/f/a", "TestFA");
			builder.addPath("/a/b/f/b", "TestFB");
			builder.addPath("/a/b/f/b", "TestFC");
			builder.addPath("/a/b/f/b[1]", "TestFC");
			builder.addPath("/a/b/f[1]/a", "TestFA");
			builder.addPath("/a/b/f[1]/b", "TestFB");
			builder.addPath("/a/b/f[1]/b", "TestFC");
			builder.addPath("/a/b/f[1]/b[1]", "TestFC");
			builder.addPath("/a/b/f[1]/b[2]", "TestFC");
			builder.addPath("/a/b/f/b", "TestFZ");
			builder.addPath("/a/b/g", "TestG");
			System.out.println(builder.toString());
		} catch (CodedException ex) {
			System.out.println(ex.getDetails());
		}
	}
}
