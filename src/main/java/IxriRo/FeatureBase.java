package IxriRo;

import java.util.LinkedHashMap;
import java.util.Map;

/** Base of EDI and MIME parts that carry named features (settings) besides their own fields. */
public class FeatureBase
{
  public static final byte[] EMPTY_BYTES = new byte[0];

  private final Map<String, String> features = new LinkedHashMap<String, String>();

  public String getFeature(String name)
  {
    return features.get(name);
  }

  public void setFeature(String name, String value)
  {
    if(value == null)
      features.remove(name);
    else
      features.put(name, value);
  }

  /** The character set of the part's text, when it has one. */
  public String getCharset()
  {
    return getFeature("charset");
  }

  public void copyFeaturesFrom(FeatureBase other)
  {
    features.clear();
    features.putAll(other.features);
  }
}
