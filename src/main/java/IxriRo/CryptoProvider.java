package IxriRo;

import java.util.List;

/** A source of algorithm objects by name. */
abstract class CryptoProvider {
  public abstract String getName();

  public abstract List getAsymmetricAlgorithms() throws CryptoException;

  public abstract AsymmetricKey getAsymmetricAlgorithm(String algorithm) throws CryptoException;

  public abstract HashAlgorithm getHashAlgorithm(String algorithm) throws CryptoException;

  public abstract KeyedHashAlgorithm getKeyedHashAlgorithm(String algorithm) throws CryptoException;

  public abstract java.security.SecureRandom getRandomNumberGenerator(String algorithm) throws CryptoException;

  public abstract SymmetricAlgorithm getSymmetricAlgorithm(String algorithm) throws CryptoException;
}
