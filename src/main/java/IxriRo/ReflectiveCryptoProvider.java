/*
 * Adapts a class that has a no-argument constructor to CryptoProvider by calling its methods by
 * name through reflection. The constructor instantiates the class named by the fully qualified
 * name and keeps that name. Each getter looks up a public method of the same name on the instance
 * and casts its result. Factory getters pass the algorithm string as the sole argument, and lookup
 * or call failures are wrapped in a CryptoException.
 */
package IxriRo;

import java.util.List;

class ReflectiveCryptoProvider extends CryptoProvider {

    private String name = "";
  private Object provider = null;
    
  private static Object invokeMethod(Object obj, String name, Object[] args) throws CryptoException {
    try {
      Class[] types = new Class[0];
      if (args != null) {
        types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
          // Parameter types come from the arguments' runtime classes, so getMethod finds only a
          // method declared with exactly those types; a String algorithm, for instance, matches a
          // method taking String.
          types[i] = args[i].getClass();
        }
      }
      
      java.lang.reflect.Method method = obj.getClass().getMethod(name, types);
      // For the no-argument getters, args is null, which invoke treats as an empty argument list.
      return method.invoke(obj, args);
    } catch (Exception ex) {
      throw new CryptoException("Could not call method \"" + name + "\": method does not exist.");
    }
  }

  private static Object invokeFactory(Object provider, String method, String algorithm, String fnPrefix) throws CryptoException {
    try {
      return invokeMethod(provider, method, new Object[] {algorithm});
    } catch (Exception ex) {
      throw new CryptoException("Could not create instance of " + fnPrefix + " \"" + algorithm + "\": " + ProtocolException.formatError(ex));
    }
  }

  private static Object instantiate(Class cls) throws Exception {
    // Class.newInstance requires an accessible no-argument constructor.
    return cls.newInstance();
  }
  
  public ReflectiveCryptoProvider(String fqn) throws Exception {
    provider = instantiate(Class.forName(fqn));
    name = fqn;
  }
  
  @Override
  public String getName() {
    return name;
  }

  @Override
  public List getAsymmetricAlgorithms() throws CryptoException {
    return (List)invokeMethod(provider, "getAsymmetricAlgorithms", null);
  }

  @Override
  public AsymmetricKey getAsymmetricAlgorithm(String algorithm) throws CryptoException {
    return (AsymmetricKey)invokeFactory(provider, "getAsymmetricAlgorithm", algorithm, "symmetric algorithm");
  }

  @Override
  public HashAlgorithm getHashAlgorithm(String algorithm) throws CryptoException {
    return (HashAlgorithm)invokeFactory(provider, "getHashAlgorithm", algorithm, "hash algorithm");
  }

  @Override
  public KeyedHashAlgorithm getKeyedHashAlgorithm(String algorithm) throws CryptoException {
    return (KeyedHashAlgorithm)invokeFactory(provider, "getKeyedHashAlgorithm", algorithm, "keyed hash algorithm");
  }

  @Override
  public java.security.SecureRandom getRandomNumberGenerator(String algorithm) throws CryptoException {
    return (java.security.SecureRandom)invokeFactory(provider, "getRandomNumberGenerator", algorithm, "random number generator");
  }

  @Override
  public SymmetricAlgorithm getSymmetricAlgorithm(String algorithm) throws CryptoException {
    return (SymmetricAlgorithm)invokeFactory(provider, "getSymmetricAlgorithm", algorithm, "symmetric algorithm");
  }

}
