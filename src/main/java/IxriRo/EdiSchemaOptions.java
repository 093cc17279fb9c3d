/*
 * Holds the schema and EDI parsing options and exposes them both as typed getters and setters and
 * as named text properties through handleProperty. Each option is passed on to a per-standard
 * EdiSettings engine and to a SchemaFileSet. setEdiStandard replaces the engine and copies the
 * stored flag values into it, so flags set before choosing a standard survive the swap. Flag
 * setters also push the new value into the live engine when that engine's standard uses the flag.
 * Loading a schema first copies the stored loop identifier, root element, version, type and
 * dictionary file into the schema parser, so those properties must be set before the schema is
 * added.
 */
package IxriRo;

import java.io.InputStream;
import java.util.Vector;

public class EdiSchemaOptions extends BaseParser implements ParserConfig {

	/**
	 * Holds the value last given to setEdiStandard. The flag setters compare it to choose which
	 * engine cast to use. It starts at 0, matching the DefaultEngine created below.
	 */
	private int attributeLoopId = 0;
	private int	schemaFormat = 0;
	/**
	 * Validation level: 1 (the default) passes errors to onValidationError, 2 throws, and any
	 * other value drops them.
	 */
	private int errorLevel = 1;

	private String loopIdentifier = "Loop";
	private String rootElement = "";
	private String schemaVersion = "";
	private String schemaType = "";
	private String schemaDictionaryFile = "";
	private boolean isaRepetitionSeparator = true;
	private boolean allowSpaceCharAsComponentDelimiter = true;
	private boolean checkIsaQualifiers = true;
	private boolean x12AllowGs6DigitsDate = false;
	private boolean outputCommentsToJson = true;
	private String jsonElementPrefix = "";

	/**
	 * Holds 0 or 1 from a boolean write, or 2 when the property is written as the text "2".
	 */
	private int useXmlComments = 0;

	private SchemaFileSet schemaParser = new SchemaFileSet();

	/**
	 * Replaced on each setEdiStandard call with a listed value, so settings held only by the
	 * engine, such as delimiters, do not carry over to the new one.
	 */
	private EdiSettings engine = new DefaultEngine();

	public EdiSchemaOptions(Object file) {
		super (file);
	}

	public String getReport() {
		return engine.getReport();
	}

	public int getEdiStandard() {
		return attributeLoopId;
	}

	/**
	 * The value is stored even when it is not listed; in that case the default branch keeps the
	 * previous engine.
	 */
	public void setEdiStandard(int value) {
		attributeLoopId = value;

		// Replace the engine for the selected standard and copy the current settings to it.
		switch (attributeLoopId) {
		// Only the engine for standard 0 receives the GS 6-digit date flag, and the
		// repetition-separator flag goes in through the constructor here and in case 2.
		case 0:
			engine = new DefaultEngine(isaRepetitionSeparator);
			((DefaultEngine) engine).setAllowSpaceCharAsComponentDelimiter(allowSpaceCharAsComponentDelimiter);
			engine.setCheckIsaQualifiers(checkIsaQualifiers);
			((DefaultEngine) engine).setX12AllowGs6DigitsDate(x12AllowGs6DigitsDate);
			break;

		case 2:
			engine = new ExtendedEngine(isaRepetitionSeparator);
			((ExtendedEngine) engine).setAllowSpaceCharAsComponentDelimiter(allowSpaceCharAsComponentDelimiter);
			engine.setCheckIsaQualifiers(checkIsaQualifiers);
			break;

		// Cases 3, 4, 5 and 7 build engines without copying any stored flag.
		case 3:
			engine = new SimpleEngine();
			break;

		case 4:
			engine = new LoopEngine();
			break;

		case 1:
			engine = new BasicEngine();
			engine.setCheckIsaQualifiers(checkIsaQualifiers);
			break;

		// This is the only engine given the JSON prefix and the comment-output flag, and only at
		// this point: later calls to setJsonElementPrefix or setOutputCommentsToJson change just
		// the stored fields.
		case 6:
			engine = new StrictEngine();
			((StrictEngine) engine).setIsaRepetitionSeparator(isaRepetitionSeparator);
			((StrictEngine) engine).setAllowSpaceCharAsComponentDelimiter(allowSpaceCharAsComponentDelimiter);
			((StrictEngine) engine).setJsonElementPrefix(jsonElementPrefix);
			((StrictEngine) engine).setOutputCommentsToJson(outputCommentsToJson);
			engine.setCheckIsaQualifiers(checkIsaQualifiers);
			break;

		case 5:
			engine = new TextEngine();
			break;
		
		case 7:
			engine = new FlatEngine();
			break;
		
		default:
			break;
		}
	}

	public int getSchemaFormat() {
		return schemaFormat;
	}

	public int getStrictSchemaValidation() {
		return errorLevel;
	}

	public void setSchemaFormat(int value) {
		schemaFormat = value;
	}

	public void setStrictSchemaValidation(int value) {
		errorLevel = value;
	}

	public boolean isIsaRepetitionSeparator() {
		return isaRepetitionSeparator;
	}

	/**
	 * The value is always stored, but it reaches the live engine only for standards 0, 2 and 6.
	 * For other standards it is kept for a later setEdiStandard call to copy.
	 */
	public void setIsaRepetitionSeparator(boolean isaRepetitionSeparator) {
		this.isaRepetitionSeparator = isaRepetitionSeparator;
		if (this.attributeLoopId == 0) {
			((DefaultEngine) engine).setIsaRepetitionSeparator(isaRepetitionSeparator);
		}

		if (this.attributeLoopId == 2) {
			((ExtendedEngine) engine).setIsaRepetitionSeparator(isaRepetitionSeparator);
		}

		if (this.attributeLoopId == 6) {
			((StrictEngine) engine).setIsaRepetitionSeparator(isaRepetitionSeparator);
		}
	}

	public boolean isAllowSpaceCharAsComponentDelimiter() {
		return allowSpaceCharAsComponentDelimiter;
	}

	/**
	 * Follows the same rule as the ISA repetition flag: it is pushed live only for standards 0, 2
	 * and 6.
	 */
	public void setAllowSpaceCharAsComponentDelimiter(boolean allowSpaceCharAsComponentDelimiter) {
		this.allowSpaceCharAsComponentDelimiter = allowSpaceCharAsComponentDelimiter;
		if (this.attributeLoopId == 0) {
			((DefaultEngine) engine).setAllowSpaceCharAsComponentDelimiter(allowSpaceCharAsComponentDelimiter);
		}

		if (this.attributeLoopId == 2) {
			((ExtendedEngine) engine).setAllowSpaceCharAsComponentDelimiter(allowSpaceCharAsComponentDelimiter);
		}

		if (this.attributeLoopId == 6) {
			((StrictEngine) engine).setAllowSpaceCharAsComponentDelimiter(allowSpaceCharAsComponentDelimiter);
		}
	}

	public String getJsonElementPrefix() {
		return jsonElementPrefix;
	}

	public void setJsonElementPrefix(String jsonElementPrefix) {
		this.jsonElementPrefix = jsonElementPrefix;
	}

	public boolean isCheckIsaQualifiers() {
		return checkIsaQualifiers;
	}

	/**
	 * Pushed to whichever engine is active, but only when the engine's current value differs.
	 */
	public void setCheckIsaQualifiers(boolean checkIsaQualifiers) {
		this.checkIsaQualifiers = checkIsaQualifiers;
		if (engine != null && engine.isCheckIsaQualifiers() != this.checkIsaQualifiers) {
			engine.setCheckIsaQualifiers(this.checkIsaQualifiers);
		}
	}

	public boolean isX12AllowGs6DigitsDate() {
		return x12AllowGs6DigitsDate;
	}

	/**
	 * Pushed live only for standard 0, the only engine that has this setting.
	 */
	public void setX12AllowGs6DigitsDate(boolean x12AllowGs6DigitsDate) {
		this.x12AllowGs6DigitsDate = x12AllowGs6DigitsDate;

		if (this.attributeLoopId == 0 && engine != null) {
			((DefaultEngine) engine).setX12AllowGs6DigitsDate(this.x12AllowGs6DigitsDate);
		}
	}

	public int getUseXmlComments() {
		return this.useXmlComments;
	}

	public void setUseXmlComments(int value) {
		this.useXmlComments = value;
	}

	public boolean isOutputCommentsToJson() {
		return outputCommentsToJson;
	}

	public void setOutputCommentsToJson(boolean outputCommentsToJson) {
		this.outputCommentsToJson = outputCommentsToJson;
	}

	public SchemaFileSet getSchemaParser() {
		return this.schemaParser;
	}

	public void setSchemaParser(SchemaFileSet value) {
		this.schemaParser = value;
	}

	/**
	 * Delimiters live on the current engine, not on this object.
	 */
	protected EdiDelimiters getEngineResult() {
		return engine.getDelimiters();
	}

	protected void setEngineResult(EdiDelimiters delimiters) {
		engine.setDelimiters(delimiters);
	}

	protected EdiSettings getEngine() {
		return engine;
	}

  /**
   * The stored settings are copied on every call, so changes made between loads apply to later
   * schemas only. The file is added with the current schemaFormat.
   */
  public void writeFile(String path) throws ProtocolException {
    schemaParser.setLoopIdentifier(loopIdentifier);
    schemaParser.setRootElement(rootElement);
    schemaParser.setSchemaVersion(schemaVersion);
    schemaParser.setSchemaType(schemaType);
    schemaParser.setSchemaDictionaryFile(schemaDictionaryFile);
    schemaParser.addSchemaFile(path, schemaFormat);
  }

  /**
   * Uses a new SchemaWriter given only the loop identifier and root element. The schemas loaded
   * into schemaParser play no part in it.
   */
  public void convertToFile(String fileFrom, String fileTo) throws ProtocolException {
    SchemaWriter writer = new SchemaWriter();
    writer.setLoopIdentifier(loopIdentifier);
    writer.setRootElement(rootElement);
    SchemaGraph graph = writer.addSchemaFile(fileFrom).build();
    graph.writeTo(fileTo);
  }

  public String getSchemaReport() {
    String report = buildSchemaReport();
    return report;
  }

  /**
   * Same setup as writeFile, but it reads the schema from a stream.
   */
  public void writeFromStream(InputStream input) throws ProtocolException {
    schemaParser.setLoopIdentifier(loopIdentifier);
    schemaParser.setRootElement(rootElement);
    schemaParser.setSchemaVersion(schemaVersion);
    schemaParser.setSchemaType(schemaType);
    schemaParser.setSchemaDictionaryFile(schemaDictionaryFile);
    schemaParser.addSchemaStream(input, schemaFormat);
  }

  @Override
  protected String handleProperty(PropertyRequest request) throws ProtocolException {
    if(request.matches("XsdLoopIdentifier")){
      if(request.isRead()){
        return loopIdentifier;
      }
      loopIdentifier = request.getString();
    }else if(request.matches("XsdRootElement")){
      if(request.isRead()){
        return rootElement;
      }
      rootElement = request.getString();
    }else if(request.matches("ISA11IsRepetitionSeparator")){
      if(request.isRead()){
        return isIsaRepetitionSeparator() + "";
      }
      setIsaRepetitionSeparator(request.getBoolean());
    }else if(request.matches("AllowSpaceCharAsComponentDelimiter")){
      if(request.isRead()){
        return isAllowSpaceCharAsComponentDelimiter() + "";
      }
      setAllowSpaceCharAsComponentDelimiter(request.getBoolean());
    }else if(request.matches("CheckISAQualifiers")){
      if(request.isRead()){
        return isCheckIsaQualifiers() + "";
      }
      setCheckIsaQualifiers(request.getBoolean());
    }else if(request.matches("X12AllowGS6DigitsDate")){
      if(request.isRead()){
        return isX12AllowGs6DigitsDate() + "";
      }
      setX12AllowGs6DigitsDate(request.getBoolean());
    }else if(request.matches("printSchemas") && request.isRead()){
      return buildSchemaReport();
    }else if(request.matches("SchemaVersion")){
      if(request.isRead()){
        return this.schemaVersion;
      }
      this.schemaVersion = request.getString();
    }else if(request.matches("SchemaType")){
      if(request.isRead()){
        return this.schemaType;
      }
      this.schemaType = request.getString();
    }else if(request.matches("SchemaDictionaryFile")){
      if(request.isRead()){
        return this.schemaDictionaryFile;
      }
      this.schemaDictionaryFile = request.getString();
    }else if(request.matches("AddSchemaFilename") && !request.isRead()){
      schemaParser.addSchemaFilename(request.getString());
    }else if(request.matches("UseXMLComments")){
      if(request.isRead()){
        return getUseXmlComments() == 1 ? "True" : "False";
      }
      // Text "2" stores 2; any other text is read as a boolean, giving 1 or 0. For example,
      // writing "true" stores 1 and reads back "True", while writing "2" stores 2 and reads back
      // "False".
      if(request.getString().trim().equals("2")){
        setUseXmlComments(request.getInt());
      }
      else{
        setUseXmlComments(request.getBoolean() ? 1 : 0 );
      }
    }else if(request.matches("OutputCommentsToJSON")){
      if(request.isRead()){
        return isOutputCommentsToJson() + "";
      }
      setOutputCommentsToJson(request.getBoolean());
    }else if(request.matches("StrictSchemaValidation")){
      if(request.isRead()){
        return this.getStrictSchemaValidation() + "";
      }
      // Writes go through setErrorLevelFromText, so names such as "Warn" are accepted. Reads
      // return the number.
      setErrorLevelFromText(request.getString());
    }else if(request.matches("EDIStandard")){
      if(request.isRead()){
        return this.getEdiStandard() + "";
      }
      setEdiStandard(request.getInt());
    }else if (request.matches("CacheJSONSchemas")) {
    	if (request.isRead()) {
    		return SchemaCache.enabled + "";
    	}
    	SchemaCache.enabled = request.getBoolean();
    	if (!request.getBoolean()) {
    		SchemaCache.clear();
    	}
    }else if (request.matches("ClearSchemaCache")) {
    	SchemaCache.clear();
    }else if(request.matches("JSONElementPrefix")){
      if(request.isRead()){
        return getJsonElementPrefix() + "";
      }
      setJsonElementPrefix(request.getString());
    }else if(request.matches("EDIStandard")){
      if(request.isRead()){
        return getEdiStandard() + "";
      }
      setEdiStandard(request.getInt());
    }else if(request.matches("SchemaFormat")){
      if(request.isRead()){
        return getSchemaFormat() + "";
      }
      setSchemaFormat(request.getInt());
    }else{
      return super.handleProperty(request);
    }
    return "";
  }

  @Override
  public void reportValidationError(int code, String text, int severity, String path, String expected,
                                    String value, String schemaName, int line, int col, int depth) {
    boolean error = false;
    if (this.getStrictSchemaValidation() == 1) {
      onValidationError(code, text, severity, path, expected, value, schemaName, line, col, depth);
    } else if (this.getStrictSchemaValidation() == 2) {
      error = true;
    }

    if (error) {
      throw new ProtocolException(1099, text);
    }
  }

  /**
   * Empty hook; subclasses override it to receive errors when the validation level is 1.
   */
  public void onValidationError(int errorCode, String errorText, int severity, String path, String expected,
                                String value, String schemaName, int line, int col, int depth) {
  }

  /**
   * Renders each loaded schema as an indented tree. For example, a schema "Orders" with one used
   * child "Header" (min 1, max 1) gives "Orders\r\n  Header[1,1]\r\n". A dashed separator goes
   * before each schema node at an index above 0.
   */
  private String buildSchemaReport() {
    StringBuilder sb = new StringBuilder();
    Vector schemaNodes = schemaParser.getSchemaNodes();
    for (int s = 0; s < schemaNodes.size(); s++) {
      Object obj = schemaNodes.get(s);
      if (obj instanceof SchemaNode2) {
        SchemaNode2 schema = (SchemaNode2)obj;
        int indentLevel = 0;
        if (s > 0) {
          sb.append("\r\n------------------------------------------\r\n");
        }
        sb.append(schema.getName());
        sb.append("\r\n");
        indentLevel += 2;

        for (int e = 0; e < schema.getChildCount(); e++) {
          SchemaElement elem = ((SchemaElement)schema).getChild(e);
          if (elem instanceof SchemaElement) {
            appendSchemaNode(indentLevel, elem, sb);
          }
        }
      }
    }
    return sb.toString();
  }

  /**
   * Walks the tree depth first, adding two spaces of indent per level. Unused elements print "[NOT
   * USED]" in place of their occurrence range, but their children are still listed.
   */
  private void appendSchemaNode(int indentLevel, SchemaElement elem, StringBuilder sb) {
    for (int c = 0; c < indentLevel; c++) {
      sb.append(" ");
    }
    sb.append(elem.getName());
    if (elem.isUnused()) {
      sb.append("[NOT USED]");
    } else {
      sb.append("[");
      sb.append(elem.getMinOccurs());
      sb.append(",");
      sb.append(elem.getMaxOccurs());
      sb.append("]");
    }
    sb.append("\r\n");
    indentLevel += 2;

    for (int e = 0; e < elem.getChildCount(); e++) {
      SchemaElement el = elem.getChild(e);
      if (el instanceof SchemaElement) {
        appendSchemaNode(indentLevel, el, sb);
      }
    }
  }

  /**
   * Names match without regard to case and digits must match exactly. Anything else, including
   * "0", sets level 0.
   */
  private void setErrorLevelFromText(String value) {
    if (value.equalsIgnoreCase("Fail") || value.equals("2")) {
      setStrictSchemaValidation(2);
    } else if (value.equalsIgnoreCase("Warn") || value.equals("1")) {
      setStrictSchemaValidation(1);
    } else {
      setStrictSchemaValidation(0);
    }
  }

  /**
   * Passes the current engine along with the name, so the lookup is made against whichever
   * standard is selected.
   */
  SchemaNode2 findSchemaNode(String name) {
    return schemaParser.findNode(getEngine(), name);
  }

  char readChar(PropertyRequest request) throws ProtocolException {
    return readCharValue(request, false);
  }

  /**
   * A one-character value is returned as is. An empty value gives char 0 only when allowEmpty is
   * true. Every other length throws error code 0 naming the property, so readChar rejects empty
   * values.
   */
  char readCharValue(PropertyRequest request, boolean allowEmpty) throws ProtocolException {
    String s = request.getString();
    if (s.length() == 1) {
      return s.charAt(0);
    }

    if (allowEmpty && s.length() == 0) {
      return 0;
    }

    throw new ProtocolException(0, "Invalid value for property: " + request.getName());
  }
}
