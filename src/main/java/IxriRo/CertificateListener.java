package IxriRo;

/**
 * The certificate events that DataSink and CacheOperations implementers also receive; the code
 * declares none of them.
 */
public interface CertificateListener {
}
