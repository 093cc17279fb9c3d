package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** JSON schemas read, XML built from paths, XMPP streams framed. */
class FormatsTextTest {

  @Test
  void jsonSchemasAreRead() throws Exception {
    String json = "{\"$jsonSchema\": {\"title\": \"Person \\\"P\\\"\", \"type\": \"object\", \"required\": [\"name\"],"
        + " \"properties\": {\"name\": {\"type\": \"string\", \"maxLength\": 20},"
        + " \"tags\": {\"type\": [\"array\", \"null\"], \"items\": {\"$ref\": \"#/$defs/tag\"}}},"
        + " \"$defs\": {\"tag\": {\"type\": \"string\", \"enum\": [\"a\", 2]}}}}";
    Vector<JsonSchemaNode> schemas = JsonSchemaReader.parseSchemas(json, null);
    assertEquals(1, schemas.size());
    JsonSchemaNode s = schemas.get(0);
    assertEquals("Person \"P\"", s.title);
    assertEquals(List.of("object"), s.types);
    assertEquals(List.of("name"), s.required);
    assertEquals(2, s.properties.size());
    JsonSchemaNode name = s.properties.get(0), tags = s.properties.get(1);
    assertEquals("name", name.name);
    assertEquals("20", name.annotations.get("maxLength"));
    assertEquals(List.of("array", "null"), tags.types);
    assertEquals("/json/$jsonSchema/$defs/tag", tags.items.get(0).ref);
    JsonSchemaNode tag = s.definitions.get("/json/$jsonSchema/$defs/tag");
    assertEquals("[a, 2]", tag.otherProperties.get("enum"));

    assertEquals(2, JsonSchemaReader.parseSchemas("[{\"title\": \"a\"}, {\"title\": \"b\"}]", "/json").size());
    assertThrows(Exception.class, () -> JsonSchemaReader.parseSchemas("{\"schema\": {\"title\": {}}}", null));
    assertThrows(Exception.class, () -> JsonSchemaReader.parseSchemas("{\"schema\": {\"$ref\": \"http://x/y\"}}", null));
    assertThrows(Exception.class, () -> JsonSchemaReader.parseSchemas("{\"schema\": ", null));
  }

  @Test
  void jsonTreesAreParsedEditedAndWritten() throws Exception {
    JsonNode root = JsonNodes.parseJson("{\"a\": [1, \"x\\\"y\", true, null], \"b\": {\"id\": \"7\"}}");
    JsonNodes.setNodeValue(root, JsonNodes.splitPath("/json/b/c"), JsonNode.TYPE_NUMBER, "2.5");
    JsonNodes.setNodeFromJson(root, JsonNodes.splitPath("/json/d"), "[{\"k\": \"v\"}]");
    StringBuilder out = new StringBuilder();
    root.write("", out, false);
    assertEquals("{\"a\":[1,\"x\\\"y\",true,null],\"b\":{\"id\":\"7\",\"c\":2.5},\"d\":[{\"k\":\"v\"}]}", out.toString());
    assertSame(root.getChildren().get(1), JsonNodes.findById(root, "7"));
    JsonNode k = root.getChildren().get(2).getChildren().get(0).getChildren().get(0);
    JsonNodes.pruneEmptyParents(k, root);
    assertEquals(2, root.getChildren().size(), "emptied parents up to the root are removed");
  }

  @Test
  void xmlIsBuiltFromPaths() throws Exception {
    XmlPathBuilder b = new XmlPathBuilder();
    b.addPath("/soap:Envelope@xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
    b.addPath("/soap:Envelope/soap:Body/Get/id", "1 < 2 & 3");
    b.addPath("/soap:Envelope/soap:Body/Get/id[1]", "second");
    b.addPath("/soap:Envelope/soap:Body/Get@mode", "all");
    b.addPath("/soap:Envelope/soap:Body/Raw", "<x/>", false);
    assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<soap:Body><Get mode=\"all\"><id>1 &lt; 2 &amp; 3</id><id>second</id></Get><Raw><x/></Raw></soap:Body></soap:Envelope>", b.toString());
    assertThrows(Exception.class, () -> b.addPath("/soap:Envelope/soap:Body/Get/id[x]", "x"));
  }

  @Test
  void xmppStreamsAreFramed() throws Exception {
    List<String> events = new java.util.ArrayList<>();
    StreamListener listener = new StreamListener() {
      public void streamOpened(String text) { events.add("open:" + text); }
      public void elementReceived(String text) { events.add("stanza:" + text); }
      public void streamClosed(String text) { events.add("close:" + text); }
    };
    XmlStreamHandler stream = new XmlStreamHandler(listener, null);
    String open = "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' to='example.com'>";
    String message = "<message to='a@b'><body a='>'>hi &amp; bye</body></message>";
    String text = open + message + "<presence/></stream:stream>";
    for (int i = 0; i < text.length(); i += 7)
      stream.characters(text.substring(i, Math.min(text.length(), i + 7)));
    assertEquals(List.of("open:" + open, "stanza:" + message, "stanza:<presence/>", "close:</stream:stream>"), events);

    XmlStreamHandler wrong = new XmlStreamHandler(listener, null);
    ProtocolException e = assertThrows(ProtocolException.class, () -> wrong.characters("<html xmlns='x'>"));
    assertEquals(603, e.getCode());
  }
}
