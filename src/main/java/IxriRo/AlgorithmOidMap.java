package IxriRo;

/**
 * Two-way lookup between algorithm names and OID strings.
 */
class AlgorithmOidMap
{
  public String name = "";
  public String oid = "";
  /**
   * Many names share one OID, and toName returns the first entry in this order. Moving entries
   * changes reverse lookups: 1.2.840.113549.3.2 gives "RC2" and 2.16.840.1.101.3.4.2.1 gives
   * "SHA256".
   */
  private static final AlgorithmOidMap[] ALGORITHMS = { new AlgorithmOidMap("RC2", "1.2.840.113549.3.2"), 
    new AlgorithmOidMap("RC2CBC40", "1.2.840.113549.3.2"), 
    new AlgorithmOidMap("RC2CBC64", "1.2.840.113549.3.2"), 
    new AlgorithmOidMap("RC2CBC128", "1.2.840.113549.3.2"), 
    new AlgorithmOidMap("SHA1", "1.3.14.3.2.26"), 
    new AlgorithmOidMap("MD2", "1.2.840.113549.2.2"), 
    new AlgorithmOidMap("MD5", "1.2.840.113549.2.5"), 
    new AlgorithmOidMap("MD2RSA", "1.2.840.113549.1.1.2"), 
    new AlgorithmOidMap("MD4RSA", "1.2.840.113549.1.1.3"), 
    new AlgorithmOidMap("MD5RSA", "1.2.840.113549.1.1.4"), 
    new AlgorithmOidMap("SHA1RSA", "1.2.840.113549.1.1.5"), 
    new AlgorithmOidMap("RC2CBC", "1.2.840.113549.3.2"), 
    new AlgorithmOidMap("RC4", "1.2.840.113549.3.4"), 
    new AlgorithmOidMap("DES", "1.3.14.3.2.7"), 
    new AlgorithmOidMap("3DES", "1.2.840.113549.3.7"), 
    new AlgorithmOidMap("DESCBC", "1.3.14.3.2.7"), 
    new AlgorithmOidMap("3DESCBC", "1.2.840.113549.3.7"), 
    new AlgorithmOidMap("DES_EDE3_CBC", "1.2.840.113549.3.7"), 
    new AlgorithmOidMap("AES", "2.16.840.1.101.3.4.1.2"), 
    new AlgorithmOidMap("AESCBC128", "2.16.840.1.101.3.4.1.2"), 
    new AlgorithmOidMap("AESCBC192", "2.16.840.1.101.3.4.1.22"), 
    new AlgorithmOidMap("AESCBC256", "2.16.840.1.101.3.4.1.42"), 
    new AlgorithmOidMap("AESGCM", "2.16.840.1.101.3.4.1.6"), 
    new AlgorithmOidMap("AESGCM128", "2.16.840.1.101.3.4.1.6"), 
    new AlgorithmOidMap("AESGCM192", "2.16.840.1.101.3.4.1.26"), 
    new AlgorithmOidMap("AESGCM256", "2.16.840.1.101.3.4.1.46"), 
    new AlgorithmOidMap("SHA256", "2.16.840.1.101.3.4.2.1"), 
    new AlgorithmOidMap("SHA-256", "2.16.840.1.101.3.4.2.1"), 
    new AlgorithmOidMap("SHA384", "2.16.840.1.101.3.4.2.2"), 
    new AlgorithmOidMap("SHA-384", "2.16.840.1.101.3.4.2.2"), 
    new AlgorithmOidMap("SHA512", "2.16.840.1.101.3.4.2.3"), 
    new AlgorithmOidMap("SHA-512", "2.16.840.1.101.3.4.2.3"), 
    new AlgorithmOidMap("SHA224", "2.16.840.1.101.3.4.2.4"), 
    new AlgorithmOidMap("SHA-224", "2.16.840.1.101.3.4.2.4") };
  
  public AlgorithmOidMap(String name, String oid)
  {
    this.name = name;
    this.oid = oid;
  }
  
  /**
   * Exact, case-sensitive match. Null, empty and unknown names come back unchanged, so a caller
   * cannot tell a miss from a translated value.
   */
  static String toOid(String name)
  {
    if ((name == null) || (name.length() <= 0)) {
      return name;
    }
    for (int i = 0; i < ALGORITHMS.length; i++) {
      if (name.equals(ALGORITHMS[i].name)) {
        return ALGORITHMS[i].oid;
      }
    }
    return name;
  }
  
  /**
   * The first matching entry wins, so "1.3.14.3.2.7" gives "DES", never "DESCBC".
   * Unknown, null and empty OIDs are returned as given.
   */
  static String toName(String oid)
  {
    if ((oid == null) || (oid.length() <= 0)) {
      return oid;
    }
    for (int i = 0; i < ALGORITHMS.length; i++) {
      if (oid.equals(ALGORITHMS[i].oid)) {
        return ALGORITHMS[i].name;
      }
    }
    return oid;
  }
}
