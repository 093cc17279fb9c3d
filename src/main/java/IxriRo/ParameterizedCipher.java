package IxriRo;

/** A transform with the XTS options (initial tweak, data unit length). */
public interface ParameterizedCipher {
  void setInitialTweak(long tweak);

  void setDataUnitLength(int length);
}
