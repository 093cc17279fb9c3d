package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class FilesServiceMetadataTest {
  private static final String NS = "xmlns=\"http://busdox.org/serviceMetadata/publishing/1.0/\"";

  @Test
  void serviceGroupAndSignedMetadataThroughARedirect() throws Exception {
    // Stand-in for an SMP (PEPPOL service metadata publisher): fixed documents by raw path.
    Map<String, String> docs = new HashMap<>();
    HttpServer smp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    smp.createContext("/", x -> {
      String body = docs.get(x.getRequestURI().getRawPath());
      byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
      x.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    smp.start();
    String base = "http://127.0.0.1:" + smp.getAddress().getPort();
    String participant = "/iso6523-actorid-upis%3A%3A0088%3A123";
    String doc = participant + "/services/busdox-docid-qns%3A%3Aurn%3Ainvoice%3A%3A2.1";
    docs.put(participant, "<ServiceGroup " + NS + "><ServiceMetadataReferenceCollection>"
        + "<ServiceMetadataReference href=\"" + base + doc + "\"/></ServiceMetadataReferenceCollection></ServiceGroup>");
    docs.put(doc, "<ServiceMetadata " + NS + "><Redirect href=\"" + base + "/moved\"/></ServiceMetadata>");
    docs.put("/moved", "<smp:SignedServiceMetadata xmlns:smp=\"urn:smp\"><smp:ServiceMetadata><smp:ServiceInformation>"
        + "<smp:ParticipantIdentifier scheme=\"iso6523-actorid-upis\">0088:123</smp:ParticipantIdentifier>"
        + "<smp:DocumentIdentifier scheme=\"busdox-docid-qns\">urn:invoice::2.1</smp:DocumentIdentifier>"
        + "<smp:ProcessList><smp:Process><smp:ProcessIdentifier scheme=\"cenbii-procid-ubl\">urn:p1</smp:ProcessIdentifier>"
        + "<smp:ServiceEndpointList><smp:Endpoint transportProfile=\"peppol-as4\"><smp:EndpointURI>https://ap/as4</smp:EndpointURI>"
        + "<smp:Certificate>AQID</smp:Certificate><smp:RequireBusinessLevelSignature>TRUE</smp:RequireBusinessLevelSignature>"
        + "</smp:Endpoint></smp:ServiceEndpointList></smp:Process></smp:ProcessList></smp:ServiceInformation>"
        + "</smp:ServiceMetadata></smp:SignedServiceMetadata>");
    List<String> redirects = new ArrayList<>();
    try {
      ServiceMetadataLookup lookup = new ServiceMetadataLookup(null, null) {
        @Override
        public void fireRedirect(String url, boolean[] accept) {
          redirects.add(url);
        }
      };
      lookup.setSmlDomain(base);
      lookup.setParticipantScheme("iso6523-actorid-upis");
      lookup.setParticipantId("0088:123");
      lookup.loadServiceGroups();
      DocumentReference ref = (DocumentReference) lookup.getDocumentRefs().get(0);
      assertEquals("busdox-docid-qns", ref.getDocumentScheme());
      assertEquals("urn:invoice::2.1", ref.getDocumentId());

      lookup.lookupService(ref.getDocumentId(), ref.getDocumentScheme());
      assertEquals(List.of(base + "/moved"), redirects);
      lookup.setCurrentIndex(0);
      assertEquals("urn:p1", lookup.getProcessIdentifier());
      ServiceEndpoint ep = (ServiceEndpoint) lookup.getEndpoints().get(0);
      assertEquals("https://ap/as4", ep.getEndpointUri());
      assertEquals("peppol-as4", ep.getTransportProfile());
      assertArrayEquals(new byte[] {1, 2, 3}, ep.getCertificate());
      assertTrue(ep.isRequireBusinessLevelSignature());
    } finally {
      smp.stop(0);
    }
  }
}
