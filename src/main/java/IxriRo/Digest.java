/*
 * Wraps a HashEngine and exposes its settings and hashing operations. The setters and operations
 * rethrow the engine's checked ComponentException as ComponentRuntimeException. The engine reports
 * errors and progress back through this object's ComponentEvents methods, which pass them to the
 * optional DigestListener. Algorithms are numeric ids, and getAlgorithmName and setAlgorithmName
 * translate between each id and its constant's name. The constructor applies defaults, including
 * SHA256 as the algorithm, before the object is used.
 */
package IxriRo;

import java.io.InputStream;

public class Digest  implements ComponentEvents {
    /**
     * Algorithm ids 0 to 22, one per supported algorithm. They are the values stored in the engine
     * by setAlgorithmId.
     */
    public static final int SHA1 = 0;
    public static final int SHA224 = 1;
    public static final int SHA256 = 2;
    public static final int SHA384 = 3;
    public static final int SHA512 = 4;
    public static final int MD2 = 5;
    public static final int MD4 = 6;
    public static final int MD5 = 7;
    public static final int RIPEMD160 = 8;
    public static final int MD5SHA1 = 9;
    public static final int HMACMD5 = 10;
    public static final int HMACSHA1 = 11;
    public static final int HMACSHA224 = 12;
    public static final int HMACSHA256 = 13;
    public static final int HMACSHA384 = 14;
    public static final int HMACSHA512 = 15;
    public static final int HMACRIPEMD160 = 16;
    public static final int SHA3_224 = 17;
    public static final int SHA3_256 = 18;
    public static final int SHA3_384 = 19;
    public static final int SHA3_512 = 20;
    public static final int SHA512_224 = 21;
    public static final int SHA512_256 = 22;


    /**
     * Holds every setting and does all the hashing. Each public method delegates to it.
     */
    private HashEngine engine = null;
    /**
     * May be null, in which case error and progress events are dropped.
     */
    private DigestListener listener = null;

  
    /**
     * Hash client constructor.
     */
    public Digest(){
        // Creates a digest with no listener and no extra data.
        this(null, null);
    }

    public Digest(DigestListener l){
        // Creates a digest reporting to l, with no extra data.
        this(l, null);
    }

    /**
     * When data is null, this object is passed to the engine in its place. The initializing flag
     * is raised while the defaults are applied and lowered afterwards: disabled, SHA256, finished,
     * an empty IV string and zero-length key and IV arrays. A ComponentException raised while
     * setting defaults is swallowed.
     */
    public Digest(DigestListener l, Object data){
        listener = l;
        

        try {
            engine = new HashEngine(this, data == null ? this : data);
            engine.initializing = true;
            engine.setEnabled(false);
            engine.setAlgorithm(SHA256);
            engine.setFinished(true);
            engine.setIvString("");
            engine.setKey(new byte[0]);
            engine.setIv(new byte[0]);
        } catch(ComponentException ex) {
        }
        engine.initializing = false;
    }

    /**
     * Listener used to report status.
     */
    public void setListener(DigestListener listener){
        this.listener = listener;
    }

    /**
     * The algorithm used for the hash.
     */
    public int getAlgorithmId(){
        // Returns the engine's current id, one of the constants above.
        return engine.getAlgorithm();
    }

    /**
     * Reverse of setAlgorithmName: for example, id 13 yields "HMACSHA256". An id with no constant
     * raises ComponentException, which is rethrown as ComponentRuntimeException.
     */
    public String getAlgorithmName() {
        try {
            int id = getAlgorithmId();
            switch (id) {
                case Digest.HMACMD5:
                    return "HMACMD5";
                case Digest.HMACRIPEMD160:
                    return "HMACRIPEMD160";
                case Digest.HMACSHA1:
                    return "HMACSHA1";
                case Digest.HMACSHA224:
                    return "HMACSHA224";
                case Digest.HMACSHA256:
                    return "HMACSHA256";
                case Digest.HMACSHA384:
                    return "HMACSHA384";
                case Digest.HMACSHA512:
                    return "HMACSHA512";
                case Digest.MD2:
                    return "MD2";
                case Digest.MD4:
                    return "MD4";
                case Digest.MD5:
                    return "MD5";
                case Digest.RIPEMD160:
                    return "RIPEMD160";
                case Digest.MD5SHA1:
                    return "MD5SHA1";
                case Digest.SHA512:
                    return "SHA512";
                case Digest.SHA384:
                    return "SHA384";
                case Digest.SHA256:
                    return "SHA256";
                case Digest.SHA224:
                    return "SHA224";
                case Digest.SHA1:
                    return "SHA1";
                case Digest.SHA3_224:
                    return "SHA3_224";
                case Digest.SHA3_256:
                    return "SHA3_256";
                case Digest.SHA3_384:
                    return "SHA3_384";
                case Digest.SHA3_512:
                    return "SHA3_512";
                case Digest.SHA512_224:
                    return "SHA512_224";
                case Digest.SHA512_256:
                    return "SHA512_256";
                default:
                    String text = "The Enum value '" + id + "' is invalid.";
                    throw new ComponentException(text);
            }
        } catch (ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * The id is passed to the engine as given, and any check of it happens there.
     */
    public void setAlgorithmId(int v){
        try {
            engine.setAlgorithm(v);
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * Matches names case-insensitively: for example, "sha3_256" selects SHA3_256 (18). Null or an
     * unlisted name raises ComponentRuntimeException.
     */
    public void setAlgorithmName(String v) {
        try {
            if (v == null) {
                throw new ComponentException("The Enum string value can't be null.");
            }
            if (v.equalsIgnoreCase("SHA1")) {
                setAlgorithmId(Digest.SHA1);
            }
            else if(v.equalsIgnoreCase("SHA224")) {
                setAlgorithmId(Digest.SHA224);
            }
            else if(v.equalsIgnoreCase("SHA256")) {
                setAlgorithmId(Digest.SHA256);
            }
            else if(v.equalsIgnoreCase("SHA384")) {
                setAlgorithmId(Digest.SHA384);
            }
            else if(v.equalsIgnoreCase("SHA512")) {
                setAlgorithmId(Digest.SHA512);
            }
            else if(v.equalsIgnoreCase("MD2")) {
                setAlgorithmId(Digest.MD2);
            }
            else if(v.equalsIgnoreCase("MD4")) {
                setAlgorithmId(Digest.MD4);
            }
            else if(v.equalsIgnoreCase("MD5")) {
                setAlgorithmId(Digest.MD5);
            }
            else if(v.equalsIgnoreCase("RIPEMD160")) {
                setAlgorithmId(Digest.RIPEMD160);
            }
            else if(v.equalsIgnoreCase("MD5SHA1")) {
                setAlgorithmId(Digest.MD5SHA1);
            }
            else if(v.equalsIgnoreCase("HMACMD5")) {
                setAlgorithmId(Digest.HMACMD5);
            }
            else if(v.equalsIgnoreCase("HMACSHA1")) {
                setAlgorithmId(Digest.HMACSHA1);
            }
            else if(v.equalsIgnoreCase("HMACSHA224")) {
                setAlgorithmId(Digest.HMACSHA224);
            }
            else if(v.equalsIgnoreCase("HMACSHA256")) {
                setAlgorithmId(Digest.HMACSHA256);
            }
            else if(v.equalsIgnoreCase("HMACSHA384")) {
                setAlgorithmId(Digest.HMACSHA384);
            }
            else if(v.equalsIgnoreCase("HMACSHA512")) {
                setAlgorithmId(Digest.HMACSHA512);
            }
            else if(v.equalsIgnoreCase("HMACRIPEMD160")) {
                setAlgorithmId(Digest.HMACRIPEMD160);
            }
            else if(v.equalsIgnoreCase("SHA3_224")) {
                setAlgorithmId(Digest.SHA3_224);
            }
            else if(v.equalsIgnoreCase("SHA3_256")) {
                setAlgorithmId(Digest.SHA3_256);
            }
            else if(v.equalsIgnoreCase("SHA3_384")) {
                setAlgorithmId(Digest.SHA3_384);
            }
            else if(v.equalsIgnoreCase("SHA3_512")) {
                setAlgorithmId(Digest.SHA3_512);
            }
            else if(v.equalsIgnoreCase("SHA512_224")) {
                setAlgorithmId(Digest.SHA512_224);
            }
            else if(v.equalsIgnoreCase("SHA512_256")) {
                setAlgorithmId(Digest.SHA512_256);
            }
            else {
                String text = "The Enum string value '" + v + "' is invalid.";
                throw new ComponentException(text);
            }
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * Reads the engine's finished flag.
     */
    public boolean isFinished(){
        return engine.isFinished();
    }

    /**
     * Sets the engine's finished flag.
     */
    public void setFinished(boolean val){
        try {
            engine.setFinished(val);
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * The resulting hash.
     */
    public byte[] getHash(){
        // Returns the engine's hash bytes as the engine holds them.
        return engine.getHash();
    }

    /**
     * Returns the engine's hash as a string.
     */
    public String getHashString(){
        return engine.getHashString();
    }

    /**
     * Passes the IV string to the engine.
     */
    public void setIvString(String value) {
        try {
            engine.setIvString(value);
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * The key.
     */
    public byte[] getKey(){
        // Returns the engine's key array as the engine holds it.
        return engine.getKey();
    }

    /**
     * The array is cloned so that later changes the caller makes to k don't reach the engine. Null
     * is passed through as null.
     */
    public void setKey(byte[] k){
        try {
            engine.setKey(k != null ? (byte[])k.clone() : null);
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * Installs the key bytes copied by ByteUtils.copyRange from k, starting at offset, for length
     * bytes.
     */
    public void setKeyRange(byte[] k, int offset, int length){
        try {
            engine.setKey(ByteUtils.copyRange(k, offset, length));
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * Encodes hashString in the engine's charset and installs the bytes as the key, the same as
     * setKeyString.
     */
    public void updateString(String hashString){
        try {
            engine.setKey(ByteUtils.toBytes(hashString, engine.getCharset()));
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * Returns the engine's IV array as the engine holds it.
     */
    public byte[] getIv() {
        return engine.getIv();
    }

    /**
     * Cloned for the same reason as in setKey. Null is passed through.
     */
    public void setIv(byte[] value) {
        try {
            engine.setIv(value != null ? (byte[])value.clone() : null);
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * Installs the IV bytes copied by ByteUtils.copyRange from value, starting at offset, for
     * length bytes.
     */
    public void setIvRange(byte[] value, int offset, int length) {
        try {
            engine.setIv(ByteUtils.copyRange(value, offset, length));
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * Encodes value in the engine's charset and installs the bytes as the key.
     */
    public void setKeyString(String value) {
        try {
            engine.setKey(ByteUtils.toBytes(value, engine.getCharset()));
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * Asks the engine to reset.
     */
    public void reset(){
        try {
            engine.reset();
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * Returns the engine's hash of s.
     */
    public String hashString(String s){
        try {
            return engine.hashString(s);
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * Passes b and the flag z to the engine and returns its output.
     */
    public byte[] process(byte[] b, boolean z){
        try {
            return engine.process(b, z);
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * Asks the engine to finish.
     */
    public void finish(){
        try {
            engine.finish();
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * Has the engine digest the stream s.
     */
    public void digestStream(InputStream s){
        try {
            engine.digestStream(s);
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * The null check lets close run even if the constructor never assigned an engine.
     */
    public void close(){
        try {
            if(engine != null){
                engine.close();
            }
        } catch(ComponentException ex) {
            throw new ComponentRuntimeException(ex);
        }
    }

    /**
     * Forwards engine errors to the listener, if one is set.
     */
    @Override
    public void onError(int index, String value) {
        if (listener != null) {
            listener.onError(index, value);
        }
    }

    /**
     * Forwards engine progress to the listener, if one is set.
     */
    @Override
    public void onProgress(long total, int current) {
        if (listener != null) {
            listener.onProgress(total, current);
        }
    }
}
