package WelvaLor;

/**
 * Parses an XML document looking for occurrences of <EncryptedData>
 * and <EncryptedKey> elements.
 */
class XmlEncryptionScanner extends XmlScanner {

   // ===================================================== INITIALIZATION ==

   public XmlEncryptionScanner() {
      // Call the super. 
      super(null, new Object());
   }

   // ==================================================== FIELDS & TYPES ==

   // SCAN RESULTS
   private StringList dataElements = new StringList();
   /**
    * Results of the last scan, copied into the caller's lists at the end of findEncryptedElements.
    */
   private StringList keyElements = new StringList();

   // WORK AREA FOR CAPTURING ELEMENTS
   private TextBuffer dataBuffer = new TextBuffer();
   /**
    * Markup of the element being captured. Each buffer is cleared once its element ends.
    */
   private TextBuffer keyBuffer = new TextBuffer();

   // PARSER STATE VARS
   private boolean inEncryptedData;
   /**
    * Set by a start tag and cleared by the matching end tag. Both are true while a key sits inside
    * encrypted data.
    */
   private boolean inEncryptedKey;

   // ====================================================== PUBLIC APIs ==

   /**
    * Finds all <EncryptedData> and <EncryptedKey> elements in the
    * scanned XML text.
    *
    * @param dataElements on return contains any <EncryptedData> elements
    * in the message. If no such elements exist, it will be empty.
    * @param keyElements on return contains any <EncryptedKey> elements
    * in the message. If no such elements exist, it will be empty.
    */
   public void findEncryptedElements(StringList dataElements,
      StringList keyElements) {

      // All state is reset first so a second call does not mix in results from the previous scan.
      // The caller's lists are emptied too, even if nothing is found.
      log("Finding all <EncryptedData> and <EncryptedKey> elements.");

      // RESET INTERNAL STATE
      dataBuffer.clear();
      this.keyBuffer.clear();
      this.dataElements.clear();
      this.keyElements.clear();
      inEncryptedData = false;
      inEncryptedKey = false;

      // RESET EXTERNAL API
      dataElements.clear();
      keyElements.clear();

      // SCAN MESSAGE
      setProgress(0, 0);
      // Progress runs from 0 to 100. During the scan it advances by the byte length of each tag.
      scan();
      setProgress(100, 0);

      // STORE RESULTS
      log(formatMessage(
         "Found {0} <EncryptedData> elements.", this.dataElements.size()));
      for (int i = 0; i < this.dataElements.size(); i++) {
         dataElements.add(this.dataElements.get(i));
         log(formatMessage("Encrypted Data {0}:", i));
         log(this.dataElements.get(i));
      }
      log(formatMessage(
         "Found {0} <EncryptedKey> elements.", this.keyElements.size()));
      for (int i = 0; i < this.keyElements.size(); i++) {
         keyElements.add(this.keyElements.get(i));
         log(formatMessage("Encrypted Key {0}:", i));
         log(this.keyElements.get(i));
      }
      log("Finished finding all <EncryptedData> and <EncryptedKey> elements.");
   }

   // ===================================================== PARSER SUPPORT ==

   /** HANDLES ONE XML SAX EVENT */
   @Override
   protected void handleXmlEvent(int event, String tag, String namespace,
      String localName, String text) {

      // TRACK PROGRESS
      advanceProgress((long) StringUtil.toBytes(tag).length, 0);

      // HANDLE END TAG THAT ENDS ENCRYPTED DATA OR KEY ELEMENT
      if (event == 2) {
         // An end tag closes the element, and its captured markup, end tag included, becomes one
         // result.
         if (isElement(localName, "EncryptedData",
            "http://www.w3.org/2001/04/xmlenc#")) {
            inEncryptedData = false;
            dataBuffer.append(tag);
            dataElements.add(dataBuffer.getText());
            dataBuffer.clear();
            return;
         }
         else if (isElement(localName, "EncryptedKey",
            "http://www.w3.org/2001/04/xmlenc#")) {
            inEncryptedKey = false;
            keyBuffer.append(tag);
            keyElements.add(keyBuffer.getText());
            keyBuffer.clear();
            // A key nested in encrypted data is also written into the data buffer, so the data
            // element holds the key's full markup.
            if (inEncryptedData)
               dataBuffer.append(tag);
            return;
         }
      }

      // HANDLE ELEMENTS THAT START AN ENCRYPTED DATA OR KEY ELEMENT
      if (event == 1) {
         boolean startData = isElement(localName,
            "EncryptedData", "http://www.w3.org/2001/04/xmlenc#");
         boolean startKey = isElement(localName,
            "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#");
         if (startData) {
            inEncryptedData = true;
            dataBuffer.append(tag);
         }
         if (startKey) {
            inEncryptedKey = true;
            keyBuffer.append(tag);
            if (inEncryptedData)
               dataBuffer.append(tag);
         }
         // Start tags were already appended above and must skip the copy step, or they would be
         // added twice.
         if (startData || startKey) {
            return;
         }
      }

      // COPY ANY OTHER TAGS 
      XmlScanElement current = currentElement();
      String parentName;
      if (current == null)
         parentName = "";
      else
         parentName = current.getName();
      boolean addToData = true;
      // Only CipherValue text outside any nested key is left out of the data. A nested key's
      // cipher value still goes to both buffers.
      if (inEncryptedData && !inEncryptedKey
         && event == 0
         && isElement(parentName, "CipherValue",
            "http://www.w3.org/2001/04/xmlenc#")) {
         // Text directly inside the data's own CipherValue is not copied
         addToData = false;
      }
      if (inEncryptedData && addToData) {
         dataBuffer.append(tag);
      }
      if (inEncryptedKey) {
         keyBuffer.append(tag);
      }
   }
}
