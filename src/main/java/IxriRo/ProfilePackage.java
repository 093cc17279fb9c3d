package IxriRo;

import cdata.sql.ErrorSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ProfilePackage implements ConnectionSource {
  private static String[] knownProperties = {"AppCfg", "ConnectionDefaults", "RequiredProperties", "SensitiveProfileProps", "TestQuery", "TestTable", "Updated"};

  private String location;
  private volatile String cachedPath;
  private List<String> signatureFiles;
  private Hashtable<String, String> properties;

  public ProfilePackage(String location) {
    this.location = location;
  }

  @Override
  public List<String> listNames() throws Exception {
    if (signatureFiles == null) {
      ArchiveExtractor extractor = new ArchiveExtractor();
      try {
        extractor.open(openArchive());
        extractor.scanEntries();

        signatureFiles = extractor.getSignatureEntries();
      } finally {
        try { extractor.close(); } catch(Exception ignored) {}
      }
    }

    return signatureFiles;
  }

  @Override
  public Hashtable<String, String> getAllSettings() throws Exception {
    if (properties == null) {
      ArchiveExtractor extractor = new ArchiveExtractor();
      try {
        extractor.open(openArchive());
        extractor.scanEntries();
        String manifest = extractor.getManifestName();
        if (StringUtils.isEmpty(manifest)) {
          properties = new Hashtable<String,String>();
        }
        else {
          extractor.extractTo(manifest);
          properties = parseProperties(extractor.getEntry(manifest));
        }      
      } finally {
        try { extractor.close(); } catch(Exception ignored) {}
      }
    }
    return properties;
  }

  @Override
  public String getConnectionString(boolean isProfile) throws Exception {
    ArchiveExtractor extractor = new ArchiveExtractor();
    try {
      extractor.open(openArchive());
      extractor.scanEntries();

      String signature = extractor.getSignatureBlockName();
      if (StringUtils.isEmpty(signature)) return null;

      if (isProfile) {
        String signatureFile = extractor.getSignatureFileName();
        if (StringUtils.isEmpty(signatureFile)) {
          throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Unable to find the signature file in the profile archive.");
        }

        extractor.extractTo(signatureFile + "|" + signature);
        byte[] signatureFileData = extractor.getEntry(signatureFile);
        byte[] signatureData = extractor.getEntry(signature);

        if (signatureFileData == null || signatureData == null) {
          throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Unable to find the signature file or digital signature in the profile archive.");
        }

        return computeThumbprint(signatureFileData, signatureData);
      }
      else {
        extractor.extractTo(signature);
        byte[] signatureData = extractor.getEntry(signature);

        if (signatureData == null) {
          throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Unable to read the digital signature file.");
        }

        return computeThumbprint(null, signatureData);
      }
    } finally {
      try { extractor.close(); } catch(Exception ignored) {}
    }
  }

  @Override
  public String getName() {
    return location;
  }

  @Override
  public String getSetting(String name, boolean verify) throws Exception {
    if (StringUtils.isEmpty(name)) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The profile name is empty.");
    }

    ArchiveExtractor extractor = new ArchiveExtractor();
    try {
      extractor.open(openArchive());
      String signature = null;
      if (verify) {
        // This will scan the entries and then check for a signature file
        extractor.scanEntries();
        signature = extractor.getSignatureBlockName();
      }

      byte[] data;
      if (!StringUtils.isEmpty(signature)) {
        String signatureFile = extractor.getSignatureFileName();
        String manifest = extractor.getManifestName();

        if (StringUtils.isEmpty(signatureFile) || StringUtils.isEmpty(manifest)) {
          throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Unable to find the signature file or manifest in the profile archive.");
        }

        // Extract the files and verify the signatures
        extractor.extractTo(StringUtils.format("{0}|{1}|{2}|{3}", new String[]{name, signature, signatureFile, manifest}));

        byte[] signatureData = extractor.getEntry(signature);
        byte[] signatureFileData = extractor.getEntry(signatureFile);
        byte[] manifestData = extractor.getEntry(manifest);

        if (signatureData == null || signatureFileData == null || manifestData == null) {
          throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Unable to find the signature file, digital signature or manifest file in the profile archive.");
        }

        if (!verifyMessageSignature(signatureFileData, signatureData)) {
          throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid signature digest for .SF file.");
        }

        if (!verifyManifestDigest(manifestData, signatureFileData)) {
          throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid signature digest for .MF file.");
        }

        data = extractor.getEntry(name);
        if (data == null) {
          throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Unable to find the '{0}' profile in the profile archive.", new Object[]{name});
        }

        if (!verifyEntryDigest(name, data, signatureFileData, manifestData)) {
          throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid signature digest for '{0}' file.", new Object[]{name});
        }

        if (properties == null) {
          properties = parseProperties(manifestData);
        }
      }
      else {
        // When not using signatures extract and load the requested file as needed
        extractor.extractTo(name);
        data = extractor.getEntry(name);
      }

      if (data == null) {
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Unable to find the '{0}' profile in the profile archive.", new Object[]{name});
      }

      return StringUtils.bytesToString(data, "utf-8");
    } finally {
      try { extractor.close(); } catch(Exception ignored) {}
    }
  }

  @Override
  public boolean hasSetting(String name) {
    try {
      // Check if the setting is in the list of sensitive properties
      Hashtable<String, String> props = getAllSettings();
      if (!props.containsKey("SensitiveProfileProps")) return false;

      String[] sensitiveProps = StringUtils.split(props.get("SensitiveProfileProps"), ",");
      for (int i = 0; i < sensitiveProps.length; i++) {
        if (StringUtils.equalsIgnoreCase(name, sensitiveProps[i])) {
          return true;
        }
      }

    } catch(Exception ignored) {}

    return false;
  }

  @Override
  public String getSettingOrDefault(String settingName, String defaultValue) {
    String value = "";
    try {
      for (Setting s : CapabilityChecker.parseSettings(settingName)) {
        if (hasSetting(s.name)) {
          value += s.name + "=" + defaultValue + ";";
        }
        else {
          value += s.name + "=" + s.getValue() + ";";
        }
      }
    } catch(Exception ignored) {
      value = defaultValue;
    }

    return value;
  }

  @Override
  public void close() {
    if (cachedPath != null) {
      try {
        StringUtils.deleteFile(cachedPath);
      } catch(Exception ignored) {}
    }
  }

  private static String normalizeKnownKey(String s) {
    for (int i = 0; i < knownProperties.length; i++) {
      String key = knownProperties[i];
      if (StringUtils.equalsIgnoreCase(key, s))
        return key;
    }
    return s;
  }

  private Hashtable<String, String> parseProperties(byte[] data) throws Exception {
    ManifestReader reader = new ManifestReader(data);
    Hashtable<String, String> result = new Hashtable<String,String>();

    while (reader.nextPair() && !StringUtils.equalsIgnoreCase("NAME", reader.getKey())) {
      String key = normalizeKnownKey(reader.getKey());
      result.put(key, reader.getValue());
    }

    return result;
  }

  private InputStream openArchive() throws Exception {
    String localPath = location;
    if (StringUtils.isEmpty(localPath)) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Unable to open profile package, the 'Location' property is required.");
    }

    boolean isHttp = false;
    try {
      isHttp = StringUtils.equalsOptionalCase(URI.create(localPath).getScheme(), "http", true);
    } catch(Exception ignored) {}

    if (isHttp) {
      // Cache the URL file
      if (StringUtils.isEmpty(cachedPath)) {
        synchronized(this) {
          if (StringUtils.isEmpty(cachedPath)) {
            CacheKeyBuilder cacheKey = new CacheKeyBuilder();
            cacheKey.add(location);
            String fullPath = PathUtil.combine(PathUtil.getTempDirectory(), cacheKey.build());
            if (StringUtils.fileExists(fullPath)) {
              StringUtils.deleteFile(fullPath);
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
              inputStream = (new UrlConnector()).open(localPath, "r", false);
              outputStream = ProtectedFile.openOutputStream(StorageType.LOCAL, fullPath, 2, true);
              int read;
              byte[] buf = new byte[10 * 1024];
              while ((read = inputStream.read(buf, 0, buf.length)) > 0) {
                outputStream.write(buf, 0, read);
              }
            } catch(Exception ex) {
              try {
                StringUtils.deleteFile(fullPath);
              } catch(Exception ignored2) {}
              throw ex;
            } finally {
              // Close the streams
              if (inputStream != null) {
                try { inputStream.close(); } catch(Exception ignored) {}
              }
              if (outputStream != null) {
                try { outputStream.close(); } catch(Exception ignored) {}
              }
            }

            cachedPath = fullPath;
          }
        }
      }
      localPath = cachedPath;
    }

    // Open the local file
    return (new FileStreamOpener(null)).open(localPath, "r", false);
  }

  private String computeThumbprint(byte[] signatureFile, byte[] signatureBlock) throws Exception {
    if (signatureFile == null) {
      SignatureProcessor processor = new SignatureProcessor();
      return processor.process("SignerCertsThumbprint=" + StringUtils.toHex(signatureBlock));
    }

    SignatureProcessor processor = new SignatureProcessor();
    processor.process("VerifyMessageSignature=" + StringUtils.toHex(signatureFile) + "," + StringUtils.toHex(signatureBlock));
    return processor.finish();
  }

  private boolean verifyMessageSignature(byte[] signatureFile, byte[] signatureBlock) throws Exception {
    SignatureProcessor processor = new SignatureProcessor();
    processor.process("VerifyMessageSignature=" + StringUtils.toHex(signatureFile) + "," + StringUtils.toHex(signatureBlock));
    return true;
  }

  private boolean verifyManifestDigest(byte[] manifest, byte[] signatureFile) throws Exception {
    String algorithm = null;
    String digest = null;

    // Find the digest algorithm to compute the digest
    ManifestReader reader = new ManifestReader(signatureFile);
    while (reader.nextPair()) {
      if (StringUtils.endsWithIgnoreCase(reader.getKey(), "-DIGEST-MANIFEST", true)) {
        algorithm = reader.getKey();
        digest = reader.getValue();
        break;
      }
    }

    if (StringUtils.isEmpty(algorithm) || StringUtils.isEmpty(digest)) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Unable to find the 'DIGEST-MANIFEST' attribute in .SF file.");
    }

    // Compute the digest
    byte[] digestHash = TextUtil.base64Decode(digest);
    DigestEntry entry = new DigestEntry();
    entry.algorithm = algorithm;
    entry.digest = digestHash;
    return verifyDigest(entry, manifest);
  }

  private boolean verifyEntryDigest(String name, byte[] data, byte[] signatureFile, byte[] manifest) throws Exception {
    DigestEntry digest = findVerifiedEntry(name, manifest, signatureFile);
    if (digest == null || digest.algorithm == null || digest.digest == null) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Unable to find the '{0}' digest in the .MF file", new Object[]{name});
    }

    return verifyDigest(digest, data);
  }

  private boolean verifyDigest(DigestEntry digestEntry, byte[] buffer) throws Exception {
    // Compute the digest
    Digest digest = new Digest();
    if (StringUtils.startsWith(digestEntry.algorithm, "SHA1-", true)) {
      digest.setAlgorithmId(0);
    }
    else if (StringUtils.startsWith(digestEntry.algorithm, "SHA-256-", true)) {
      digest.setAlgorithmId(2);
    }
    else {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Unsupported algorithm '{0}'.", new Object[]{digestEntry.algorithm});
    }

    digest.setKeyRange(buffer, 0, buffer.length);
    digest.setFinished(false);
    digest.finish();
    byte[] hash = digest.getHash();
    return bytesEqual(digestEntry.digest, hash);
  }

  private DigestEntry findVerifiedEntry(String name, byte[] manifest, byte[] signatureFile) throws Exception {
    // Find the binary digest using the manifest file
    byte[] manifestEntry = extractSection(manifest, name);
    if (manifestEntry == null) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Unable to find the '{0}' digest in the .MF file", new Object[]{name});
    }

    // The binary digest should be found in the signature file
    DigestEntry digest = findDigestEntry(name, signatureFile);
    if (digest == null || digest.algorithm == null || digest.digest == null) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Unable find the '{0}' digest in the .SF file.", new Object[]{name});
    }

    // Verify the signature file
    if (!verifyDigest(digest, manifestEntry)) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid signature file digest.");
    }

    // Returns the digest for the archive file
    return findSignatureEntry(name, manifest);
  }

  private DigestEntry findDigestEntry(String name, byte[] data) throws Exception {
    ManifestReader reader = new ManifestReader(data);
    while (reader.nextPair()) {
      if (!StringUtils.equalsIgnoreCase(reader.getValue(), name)) continue;
      if (reader.nextPair()) {
        DigestEntry entry = new DigestEntry();
        entry.algorithm = reader.getKey();
        entry.digest = TextUtil.base64Decode(reader.getValue());
        return entry;  
      }
      break;
    }
    return null;
  }

  private DigestEntry findSignatureEntry(String name, byte[] data) throws Exception {
    ManifestReader reader = new ManifestReader(data);
    while (reader.nextPair()) {
      if (!StringUtils.equalsIgnoreCase(reader.getValue(), name)) continue;
      if (reader.nextPair()) {
        DigestEntry entry = new DigestEntry();
        entry.algorithm = reader.getKey();
        entry.digest = TextUtil.base64Decode(reader.getValue());
        return entry;  
      }
      break;
    }
    return null;
  }

  private byte[] extractSection(byte[] data, String name) throws Exception {
    int index = indexOfIgnoreCase(data, StringUtils.getBytes(name, "utf-8"));
    if (index > -1) {
      int start = findSectionStart(data, index);
      int end = findSectionEnd(data, index);
      if (end <= -1) return null;

      byte[] section = new byte[end + 1 - start];
      System.arraycopy(data, start, section, 0, section.length);
      return section;
    }

    return null;
  }

  private static int findSectionStart(byte[] data, int index) {
    for (int i = index; i > -1; i--) {
      byte character = data[i];
      if (character == 13 || character == 10) return i + 1;
    }
    return 0;
  }

  private static int findSectionEnd(byte[] data, int index) {
    int result = findLineEnd(data, index);
    while (result != -1 && result + 1 < data.length) {
      byte character = data[result + 1];
      result = findLineEnd(data, result + 1);
      if (character == 13 || character == 10) break;
    }
    return result;
  }

  private static int findLineEnd(byte[] data, int index) {
    for (int i = index; i < data.length; i++) {
      byte character = data[i];
      if (character == 10) return i;
      else if (character == 13) {
        if (i + 1 < data.length && data[i + 1] == 10) return i + 1;
        return i;
      }
    }
    return -1;
  }

  private static int indexOfIgnoreCase(byte[] data, byte[] value) {
    if (data == null || value == null) return -1;
    if (data.length < value.length) return -1;
    for (int s = 0; s < data.length; s++) {
      int i = 0;
      for (i = 0; i < value.length; i++) {
        if (s + i >= data.length) return -1;
        if (data[s + i] != value[i]) {
          byte dataValue = data[s + i];
          if ((97 <= dataValue) && (dataValue <= 122)) {
            if (dataValue - 32 != value[i]) break;
          }
          else if ((65 <= dataValue) && (dataValue <= 90)) {
            if (dataValue + 32 != value[i]) break;
          }
          else {
            break;
          }
        }
      }
      if (i == value.length) return s;
    }
    return -1;
  }

  private static boolean bytesEqual(byte[] left, byte[] right) {
    if (left == null && right == null) return true;
    if (left == null || right == null) return false;
    if (left.length != right.length) return false;
    for (int i = 0; i < left.length; i++) {
      if (left[i] != right[i]) return false;
    }

    return true;
  }

  class DigestEntry {
    public String algorithm;
    public byte[] digest;
  }

  class ManifestReader {
    private byte[] data;
    private int position;
    private String key;
    private String value;
    private AppendableByteBuffer buffer;

    public ManifestReader(byte[] data) {
      this.data = data;
      this.position = 0;
      this.buffer = new AppendableByteBuffer();
    }

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }

    public boolean nextPair() throws Exception {
      key = readToken(':');
      if (key == null) return false;

      value = readToken((char)0);
      return true; 
    }
    
    private String readToken(char delimiter) throws Exception {
      if (position >= data.length) return null;
      int end = -1;
      boolean hasLineBreak = false;
      buffer.reset();

      for (int i = position; i < data.length; i++) {
        byte c = data[i];
        if (c == ' ' && buffer.size() == 0) continue;
        else if (c == (byte)delimiter) {
          end = i + 1;
          break;
        }
        else if (c == 13 || c == 10) {
          hasLineBreak = true;
        }
        else if (hasLineBreak) {
          if (c == ' ') {
            hasLineBreak = false;
          }
          else {
            // Line starts with data, this should only happen from key values
            // so it should be possible to return
            end = i;
            break;
          }
        }
        else {
          buffer.append(c);
        }
      }

      if (end == -1) end = data.length;
      position = end;
      return StringUtils.bytesToString(buffer.toByteArray(), "utf-8");
    }
  }

  class ArchiveExtractor implements ExtractionListener {
    private ArchiveReader archiveReader;
    private List<String> signatureEntries;
    private String signatureFileName;
    private String signatureBlockName;
    private String manifestName;
    private Hashtable<String, byte[]> extractedFiles = new Hashtable<String, byte[]>();

    private AppendableByteBuffer buffer;
    private String currentName;
    private Exception error;
    private InputStream stream;

    public ArchiveExtractor() {
    }

    public void open(InputStream inputStream) {
      if (archiveReader == null) {
        archiveReader = new ArchiveReader(this, this);
        archiveReader.open(inputStream);
        this.stream = inputStream;
      }
    }

    public void close() throws Exception {
      if (archiveReader != null) {
        archiveReader.close();
      }

      if (stream != null) {
        stream.close();
      }
    }

    public void scanEntries() {
      if (signatureEntries == null) {
        signatureEntries = new ArrayList<String>();
        archiveReader.loadEntries();
        int count = archiveReader.getEntryCount();

        for (int i = 0; i < count; i++) {
          String entryName = archiveReader.getEntryName(i);
          String fileName = StringUtils.getDirectory(entryName);

          // Root-level entries: collect the .rsd and .rsb files
          if (StringUtils.isEmpty(fileName) ||
              StringUtils.equalsIgnoreCase("\\", fileName) ||
              StringUtils.equalsIgnoreCase("/", fileName)) {
            if (StringUtils.endsWithIgnoreCase(entryName, ".rsd", true) ||
                StringUtils.endsWithIgnoreCase(entryName, ".rsb", true)) {
              signatureEntries.add(archiveReader.getEntryName(i));
            }
          }
          else if (StringUtils.equalsIgnoreCase("META-INF", fileName)) {
            if (StringUtils.endsWithIgnoreCase(entryName, ".sf", true)) {
              signatureFileName = archiveReader.getEntryName(i);
            }
            else if (StringUtils.endsWithIgnoreCase(entryName, ".rsa", true)) {
              signatureBlockName = archiveReader.getEntryName(i);
            }
            else if (StringUtils.endsWithIgnoreCase(entryName, ".dsa", true)) {
              signatureBlockName = archiveReader.getEntryName(i);
            }
            else if (StringUtils.endsWithIgnoreCase(entryName, ".mf", true)) {
              manifestName = archiveReader.getCurrentEntryName();
            }
          }
        }
      }
    }

    public void extractTo(String fileNames) throws Exception {
      if (StringUtils.isEmpty(fileNames)) return;
      archiveReader.setOption("writetoprogressevent=true");
      archiveReader.setOption("WriteToFile=false");
      archiveReader.setOption("FilenamesCaseSensitive=false");
      archiveReader.extractAll(fileNames);
      if (error != null) {
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Unable to extract the files", error);
      }
    }

    public List<String> getSignatureEntries() {
      return signatureEntries;
    }

    public String getSignatureBlockName() {
      return signatureBlockName;
    }

    public String getSignatureFileName() {
      return signatureFileName;
    }

    public String getManifestName() {
      return manifestName;
    }

    public byte[] getEntry(String fileName) {
      if (!StringUtils.isEmpty(fileName)) {
        fileName = fileName.toUpperCase();
        if (extractedFiles.containsKey(fileName)) {
          return extractedFiles.get(fileName);
        }
      }
      return null;
    }

    @Override
    public void onNames(String[] names, boolean[] cancel) {}

    @Override
    public void onFileStart(int index, boolean[] cancel) {
      currentName = null;
      buffer = new AppendableByteBuffer();
    }

    @Override
    public void onFileEnd(int index) {
      if (!StringUtils.isEmpty(currentName)) {
        extractedFiles.put(currentName.toUpperCase(), buffer.toByteArray());
      }

      currentName = null;
      buffer = null;
    }

    @Override
    public void onError(String errorString, int ErrorCode, int obatID, String ObjectID, boolean[] cancel) {
      if (error == null) {
        error = new Exception(StringUtils.format("Unable to extract '{0}' file. Error[{1}]: {2}.", new String[]{ObjectID, ErrorCode + "", errorString}));
      }
    }

    @Override
    public void onData(byte[] pData, String OriginalFileName, long Offset, int pCancel) {
      currentName = OriginalFileName;
      try {
        buffer.write(pData);
      } catch(Exception ex) {
        error = ex;
      }
    }
  }
}
