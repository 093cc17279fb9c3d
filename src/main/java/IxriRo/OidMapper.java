/*
 * Translates between dotted object identifier strings and algorithm names or key sizes by fixed
 * string comparisons. The hash lookups throw ProtocolException with code 508 on unknown input, and
 * oidToHashNameSafe turns any such failure into an empty string. The key encryption and signature
 * lookups fall back to a default name, and oidToKeySize returns -1 for anything unlisted.
 */
package IxriRo;

class OidMapper {

    public static String oidToHashNameSafe(String oid) {
        try {
            // Any exception, including the one for an unknown identifier or the one from a null
            // argument, yields an empty string.
            return oidToHashName(oid);
        } catch (Exception ex) {
            return "";
        }
    }

    public static String oidToHashName(String oid) {
        if (oid.equals("1.2.840.113549.2.5")) {
            return "md5";
        }
        // Several identifiers map to one name, so the two directions do not always round-trip:
        // oidToHashName("1.2.840.113549.1.1.5") gives sha1, and hashNameToOid("sha1") gives back
        // 1.3.14.3.2.26.
        if (oid.equals("1.3.14.3.2.26") || oid.equals("1.2.840.113549.1.1.5")) {
            return "sha1";
        }
        if (oid.equals("2.16.840.1.101.3.4.2.1") || oid.equals("1.2.840.113549.1.1.11") || oid.equals("2.16.840.1.101.3.4.3.2")) {
            return "sha256";
        }
        if (oid.equals("2.16.840.1.101.3.4.2.2") || oid.equals("1.2.840.113549.1.1.12")) {
            return "sha384";
        }
        if (oid.equals("2.16.840.1.101.3.4.2.3") || oid.equals("1.2.840.113549.1.1.13")) {
            return "sha512";
        }
        if (oid.equals("2.16.840.1.101.3.4.2.4") || oid.equals("1.2.840.113549.1.1.14")) {
            return "sha224";
        }
        throw new ProtocolException(508, "Unknown hash oid:" + oid);
    }

    public static String hashNameToOid(String hash) {
        // Names match case-insensitively and with or without a hyphen, so SHA-256 and sha256 give
        // the same identifier, while identifiers in oidToHashName must match exactly.
        if (hash.equalsIgnoreCase("md5")) {
            return "1.2.840.113549.2.5";
        }
        if (hash.equalsIgnoreCase("sha1") || hash.equalsIgnoreCase("sha-1")) {
            return "1.3.14.3.2.26";
        }
        if (hash.equalsIgnoreCase("sha256") || hash.equalsIgnoreCase("sha-256")) {
            return "2.16.840.1.101.3.4.2.1";
        }
        if (hash.equalsIgnoreCase("sha384") || hash.equalsIgnoreCase("sha-384")) {
            return "2.16.840.1.101.3.4.2.2";
        }
        if (hash.equalsIgnoreCase("sha512") || hash.equalsIgnoreCase("sha-512")) {
            return "2.16.840.1.101.3.4.2.3";
        }
        if (hash.equalsIgnoreCase("sha224") || hash.equalsIgnoreCase("sha-224")) {
            return "2.16.840.1.101.3.4.2.4";
        }
        throw new ProtocolException(508, "Unknown hash oid:" + hash);
    }

    public static String oidToKeyEncryptionName(String oid) {
        // Every identifier except the single one listed gets the default name, including unknown
        // identifiers.
        if (oid.equals("1.2.840.113549.1.1.7")) {
            return "RSAES-OAEP";
        } else {
            return "RSAES-PKCS1-v1_5"; //the default
        }
    }

    public static String oidToSignatureName(String oid) {
        if (oid.equals("1.2.840.113549.1.1.10")) {
            return "RSASSA-PSS";
        } else {
            return "RSASSA-PKCS1-v1_5"; //the default
        }
    }
    /**
     * Unlisted identifiers give -1, so a caller has to check for it before using the result as a
     * size.
     */
    public static int oidToKeySize(String oid) {
        if (oid.equals("1.2.840.113549.3.2")) {
            return 128;
        }
        if (oid.equals("1.2.840.113549.3.7")) {
            return 192;
        }
        if (oid.equals("1.3.14.3.2.7")) {
            return 64;
        }
        if (oid.equals("1.2.840.113549.3.4")) {
            return 128;
        }
        if (oid.equals("2.16.840.1.101.3.4.1.2")) {
            return 128;
        }
        if (oid.equals("2.16.840.1.101.3.4.1.22")) {
            return 192;
        }
        if (oid.equals("2.16.840.1.101.3.4.1.42")) {
            return 256;
        }

        return -1;
    }


}
