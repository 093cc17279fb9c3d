/*
 * Holds the fields of a DER response-data sequence and fills them in decode, which reads the
 * elements in a fixed order. That order is: an optional version, the responder as either an
 * identifier or a key hash, the produced-at time, a sequence of single responses, and optional
 * extensions.
 */
package IxriRo;

import java.util.Vector;

class ResponseData {
  
  public int version;
  public ResponderId responderId;
  public byte[] responderKeyHash;
  public String producedAt;
  public Vector<SingleResponse> responses;
  public Vector<ExtensionList> extensions;
  
  public ResponseData() {
    version = 0;
    responderId = null;
    responderKeyHash = null;
    producedAt = "";
    responses = new Vector<SingleResponse>();
    extensions = null;
  }
  
  public void decode(DerDecoder der) {
    der.beginSequence();
    int type = der.peekTag();
    // A leading 0xa0 element holds the version. Without it, the version is 0 and the same tag is
    // then tested as the responder form.
    if (type == 0xa0) {
      der.beginTagged(type);
      version = der.readInteger();
      der.endTagged();
      type = der.peekTag();
    } else {
      version = 0;
    }
    if (type == 0xa1) {
      der.beginTagged(type);
      responderId = new ResponderId();
      responderId.decode(der);
      der.endTagged();
    } else if (type == 0xa2) {      
      der.beginTagged(type);
      responderKeyHash = der.readOctetString();
      der.endTagged();
    } else {
      // One of the two responder forms is required; any other tag ends decoding with an exception.
      throw new ProtocolException(446, "Unsupported ResponderID type: " + type);
    }
    
    producedAt = der.readGeneralizedTime();
    der.beginSequence();
    // Single responses are decoded one after another until the inner sequence has no more
    // elements.
    while (der.hasMore()) {
      SingleResponse response = new SingleResponse();
      response.decode(der);
      responses.add(response);
    }
    der.endSequence();
    // Extensions are read only when a 0xa1 element follows the responses; otherwise extensions
    // stays null.
    if (der.hasMore()) {
      type = der.peekTag();
      if (type == 0xa1) {
        extensions = new Vector<ExtensionList>();
        der.beginTagged(type);
        ExtensionList.decodeList(der, extensions);
        der.endTagged();
      }
    }
    der.endSequence();
  }
}
