/*
 * Parses a .py message definition file into a MessageSpec: codes come from the file name, record
 * definitions from a sibling file named by a from-records import, and the segment tree from the
 * structure assignment. Element and segment parsers recurse for nested lists, and all of them pull
 * from one tokenizer, so each must consume exactly its own tokens, closing brackets included.
 */
package IxriRo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

class RecordsFileParser extends AbstractSpec
{
	static PatternMatcher numericFilePattern =
		new PatternMatcher("(\\d{3,3})(\\d{5,5})\\d\\.py");

	static PatternMatcher alphanumericFilePattern =
		new PatternMatcher("(\\w{6,6})([a-zA-Z0-9]{4,4})\\w\\w\\.py");

	/**
	 * Opening the file can fail before the tokenizer exists, which is why the finally block checks
	 * for null; IOExceptions leave as the unchecked WrappedIOException.
	 */
	public static MessageSpec parseFile(String fileName)
	{
		File recordsFile = new File(fileName);
		RecordsTokenizer tokenizer = null;

		try
		{
			tokenizer = new RecordsTokenizer(new FileInputStream(recordsFile));
			return parseRecordsFile(tokenizer, recordsFile);
		}
		catch (IOException ioe)
		{
			throw new WrappedIOException(ioe);
		}
		finally
		{
			if (tokenizer != null)
				tokenizer.close();
		}
	}

	/**
	 * Reads an element such as [AB01, M, (1, 35), AN], giving usage M, min 1, max 35 and type AN,
	 * or [AB01, O, 10, N], giving max 10 only; a [ in the third field starts child elements, after
	 * which one more ] closes the element. The leading [ is optional but the closing ] is not;
	 * returns null at end of input or after consuming a first ].
	 */
	protected static ElementDef parseElement(RecordsTokenizer tokenizer)
	{
		if (tokenizer.isAtEnd())
			return null;

		String token = tokenizer.nextToken();
		if (tokenizer.isToken(token, "["))
			token = tokenizer.nextToken();
		else if (tokenizer.isToken(token, "]"))
			return null;

		tokenizer.requireToken(token, "element name");

		ElementDef e =
			new ElementDef();
		e.setName(token);

		tokenizer.expectToken(tokenizer.nextToken(), ",");
		token = tokenizer.requireNextToken("element usage");
		e.setUsage(token.charAt(0));
		tokenizer.expectToken(tokenizer.nextToken(), ",");

		token = tokenizer.requireNextToken("element max length, '(' or '['");
		if (tokenizer.isToken(token, "["))
		{
			parseElementList(e, tokenizer);
			tokenizer.expectToken(tokenizer.nextToken(), "]");
			return e;
		}
		else if (tokenizer.isToken(token, "("))
		{
			token = tokenizer.requireNextToken("element min length");
			e.setMinLength(TextUtil.parseInt(token));
			tokenizer.expectToken(tokenizer.nextToken(), ",");

			token = tokenizer.requireNextToken("element max length");
			e.setMaxLength(TextUtil.parseInt(token));
			tokenizer.expectToken(tokenizer.nextToken(), ")");
		}
		else
		{
			e.setMaxLength(TextUtil.parseInt(token));
		}
		tokenizer.expectToken(tokenizer.nextToken(), ",");

		token = tokenizer.nextToken();
		tokenizer.requireToken(token, "element data type");
		e.setDataType(token);
		tokenizer.expectToken(tokenizer.nextToken(), "]");

		return e;
	}

	/**
	 * Adds elements until one is followed by ] instead of a comma; an empty list ends when
	 * parseElement consumes the ] and returns null.
	 */
	private static void parseElementList(ElementDef parentElement, RecordsTokenizer tokenizer)
	{
		ElementDef e = null;
		while ((e = parseElement(tokenizer)) != null)
		{
			parentElement.addElement(e);

			String token = tokenizer.nextToken();
			if (tokenizer.isToken(token, "]"))
				break;
			tokenizer.expectToken(token, ",");
		}
	}

	public static Hashtable parseRecordDefs(File fromFile)
		throws IOException
	{
		RecordsTokenizer t = new RecordsTokenizer(new FileInputStream(fromFile));
		try{return readRecordDefs(t);}finally{ t.close();}
	}

	/**
	 * Skips tokens up to the first recorddefs, then reads recorddefs = { NAME: x [elements], ... }
	 * into a map keyed by record name, ending at the closing }.
	 */
	public static Hashtable readRecordDefs(RecordsTokenizer tokenizer)
	{
		Hashtable recordDefMap = new Hashtable();
		Object r = null;
		String token;
		do
		{
			token = tokenizer.nextToken();
			tokenizer.requireToken(token, "recorddefs");
		}
		while (!tokenizer.isToken(token, "recorddefs"));

		tokenizer.expectToken(tokenizer.nextToken(), "=");
		tokenizer.expectToken(tokenizer.nextToken(), "{");

		while ((r = parseRecordDef(tokenizer)) != null)
		{
			MapSupport.put(
				recordDefMap, ((RecordDef)r).getName(), (RecordDef)r);

			token = tokenizer.requireNextToken(", or }");
			if (tokenizer.isToken(token, "}"))
				break;
			tokenizer.expectToken(token, ",");
		}
		return recordDefMap;
	}

	/**
	 * Reads one NAME: x [element, ...] entry, discarding the token after the colon; returning null
	 * on an empty or } token lets readRecordDefs stop after a trailing comma.
	 */
	public static RecordDef parseRecordDef(RecordsTokenizer tokenizer)
	{
		if (tokenizer.isAtEnd())
			return null;

		RecordDef r = null;
		String token = tokenizer.nextToken();
		if (!TextUtil.isEmpty(token)
		&& !tokenizer.isToken(token, "}"))
		{
			tokenizer.expectToken(tokenizer.nextToken(), ":");

			r = new RecordDef(token);
			token = tokenizer.nextToken();
			tokenizer.expectToken(tokenizer.nextToken(), "[");

			ElementDef e = null;
			while((e = parseElement(tokenizer)) != null)
			{
				r.addElement(e);

				token = tokenizer.requireNextToken(", or ]");
				if (tokenizer.isToken(token, "]"))
					break;
				tokenizer.expectToken(token, ",");
			}
		}
		return r;
	}

	/**
	 * Reads a segment such as {ID: ST, MIN: 0, MAX: 99, LEVEL: [...]}, setting tag ST, min 0 and
	 * max 99 and adding LEVEL entries as children; field names match case-insensitively, and a
	 * first ] yields null.
	 */
	public static TreeNode2 parseSegment(RecordsTokenizer tokenizer)
	{
		if (tokenizer.isAtEnd())
			return null;

		String token = tokenizer.nextToken();
		if (tokenizer.isToken(token, "{"))
			token = tokenizer.nextToken();
		else if (tokenizer.isToken(token, "]"))
			return null;

		TreeNode2 s =
			new TreeNode2();

		do
		{
			String fieldName = token;
			tokenizer.expectToken(tokenizer.nextToken(), ":");
			// For any other field name no value is read, so the token after the colon must already
			// be , or }.
			if (fieldName.equalsIgnoreCase("ID"))
			{
				s.setTag(tokenizer.requireNextToken("segment tag"));
			}
			else if (fieldName.equalsIgnoreCase("MIN"))
			{
				token = tokenizer.requireNextToken("min occurs");
				s.setMinOccurs(TextUtil.parseInt(token));
			}
			else if (fieldName.equalsIgnoreCase("MAX"))
			{
				token = tokenizer.requireNextToken("max occurs");
				s.setMaxOccurs(TextUtil.parseInt(token));
			}
			else if (fieldName.equalsIgnoreCase("LEVEL"))
			{
				parseSegmentLevels(tokenizer, s);
			}
			token = tokenizer.nextToken();
			if (tokenizer.isToken(token, "}"))
				break;
			tokenizer.expectToken(token, ",");
			token = tokenizer.requireNextToken("field name");
		}
		while (true);
		return s;
	}

	/**
	 * A trailing comma as in [ {...}, ] works because parseSegment then reads the ] and returns
	 * null; any token other than ] is taken as the separator.
	 */
	private static void parseSegmentLevels(RecordsTokenizer tokenizer, TreeNode2 parentSegment)
	{
		TreeNode2 l = null;
		tokenizer.expectToken(tokenizer.nextToken(), "[");
		do
		{
			if ((l = parseSegment(tokenizer)) == null)
				break;
			parentSegment.addChild(l);
			String s = tokenizer.requireNextToken(", or ]");
			if (tokenizer.isToken(s, "]"))
				break;
		}
		while (true);
	}

	private static MessageSpec parseRecordsFile(RecordsTokenizer tokenizer, File recordsFile)
		throws IOException
	{
		String token = null;
		MessageSpec m =
			new MessageSpec();
		applyFileNameInfo(m, recordsFile.getName());

		// skip ahead to the "from records... " import
		do
		{
			token = tokenizer.requireNextToken("records file name");
			if (tokenizer.isToken("from", token))
			{
				token = tokenizer.requireNextToken("import file name");
				if (token.startsWith("records"))
					break;
			}
		}
		while (true);

		// The loop above exits only through its break, so the import token is set here: from
		// recordsAB in dir/x.py loads dir/recordsAB.py, and a name with no parent directory
		// resolves against the working directory.
		m.setRecordDefs(parseRecordDefs(new File(recordsFile.getParent(),
				token + ".py")));

		if (1 == 0)
			throw TextUtil
				.createException("Could not locate import statement for " + "records file.");

		do
		{
			token = tokenizer.nextToken();
			tokenizer.requireToken(token, "structure");
		}
		while (!tokenizer.isToken(token, "structure"));

		tokenizer.expectToken(tokenizer.nextToken(), "=");
		tokenizer.expectToken(tokenizer.nextToken(), "[");

		m.setStructure(parseSegment(tokenizer));
		token = tokenizer.nextToken();
		if (token.equals(","))
			token = tokenizer.nextToken();

		tokenizer.expectToken(token, "]");

		return m;
	}

	/**
	 * Each shared static pattern is locked while matching and reading groups, so concurrent parses
	 * use it one at a time. 123456789.py gives format 0, prefix 123, code 45678; abcdefGH12xy.py
	 * gives format 1, prefix ABCDEF, code GH12; a name fitting neither leaves the spec unchanged.
	 */
	private static void applyFileNameInfo(MessageSpec message, String recordsFileName)
	{
		MatchIterator m = null;
		synchronized (numericFilePattern)
		{
			m = numericFilePattern.matcher(recordsFileName);
			if (m.isMatched())
			{
				message.setNameFormat(0);
				message.setPrefix(m.group(1).toUpperCase());
				message.setCode(m.group(2).toUpperCase());
				return;
			}
		}
		synchronized (alphanumericFilePattern)
		{
			m = alphanumericFilePattern.matcher(recordsFileName);
			if (m.isMatched())
			{
				message.setNameFormat(1);
				message.setPrefix(m.group(1).toUpperCase());
				message.setCode(m.group(2).toUpperCase());
			}
		} 
	}
}
