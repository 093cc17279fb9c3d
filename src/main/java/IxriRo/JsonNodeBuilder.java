/*
 * Builds a JsonNode tree through paired begin and end calls. current points at the open container:
 * begin adds a child and descends into it, end climbs back to the parent, and addValue attaches a
 * leaf without moving. toString and finish act on current, so they expect the nesting to have been
 * closed back to the root.
 */
package IxriRo;

class JsonNodeBuilder {
	
	/**
	 * Describe the top of the tree: ARRAY if an array was begun first, OBJECT by default or if an
	 * object was, and ROOT once an array opens directly under a top-level object.
	 */
	public static int TYPE_ARRAY = 0;
	public static int TYPE_OBJECT = 1;
	public static int TYPE_ROOT = 2;
	
	private String name = "";
	private int type = TYPE_OBJECT;
	private JsonNode current = null;
	/**
	 * True before any begin and again after the root container is ended; isRoot reports this flag.
	 */
	private boolean empty = true;
	private boolean indent = true;
	private boolean omitEmpty = true;
	private boolean strict = true;

	
	public JsonNodeBuilder(String node, boolean indent){
		this(node, indent, true, false);
	}
	
	public JsonNodeBuilder(String node, boolean indent, boolean omitEmptyRoot, boolean strict){
		this.name = node;
		this.indent = indent;
		this.omitEmpty = omitEmptyRoot;
		this.strict = strict;
	}
	
	public int getType(){
		return this.type;
	}
	public String getName(){
		return this.name;
	}
	
	public boolean isRoot(){
		return this.empty;
	}

	@Override
	public String toString() {
		StringBuilder l = new StringBuilder();
		this.current.write("", l, indent);
		// With omission on, an output of exactly two characters that is [] or {} becomes an empty
		// string.
		if(omitEmpty && l.length() == 2){
			if(l.charAt(0) == '[' && l.charAt(1) == ']'){
				return "";
			}
			if(l.charAt(0) == '{' && l.charAt(1) == '}'){
				return "";
			}
		}
		return l.toString();
	}
	
	public void finish() throws EngineException{
		this.current.finish();
	}

	public void beginObject(String name)
			throws EngineException {
		// The first begin creates the root; until then current is null, so end, value and output
		// calls fail.
		if (this.current == null) {
			this.current = new JsonNode(JsonNodeType.OBJECT, name);
			this.type = TYPE_OBJECT;
		} else {
			JsonNode node = new JsonNode(JsonNodeType.OBJECT, name);
			node.setParent(this.current);
			this.current.addChild(node);
			this.current = node;
		}
		empty = false;
	}

	public void endObject() throws EngineException {
		if (this.current.getParent() != null) {
			this.current = this.current.getParent();
		} else {
			empty = true;
		}
	}

	public void beginArray(String name, boolean isHybrid)
			throws EngineException {
		if (this.current == null) {
			this.current = new JsonNode(JsonNodeType.ARRAY, name, null, JsonNodeType.UNSPECIFIED, null, isHybrid);
			this.type = TYPE_ARRAY;
		} else {
			if(this.current.getParent() == null && this.current.getType() == JsonNodeType.OBJECT){
				this.type = TYPE_ROOT;
			}
			JsonNode node = new JsonNode(JsonNodeType.ARRAY, name, null, JsonNodeType.UNSPECIFIED, null, isHybrid);
			node.setParent(this.current);
			this.current.addChild(node);
			this.current = node;
		}
		empty = false;
	}

	public void endArray() throws EngineException {
		if (this.current.getParent() != null) {
			this.current = this.current.getParent();
		} else {
			empty = true;
		}
	}

	public void addValue(String name, String value)
			throws EngineException {
		JsonNode node = new JsonNode(JsonNodeType.VALUE, name, value);
		this.current.addChild(node);
	}

}
