package IxriRo;

import java.util.Hashtable;
import java.util.List;

/** A connection profile (a ProfilePackage archive): named settings a connection is opened from. */
public interface ConnectionSource
{
  List<String> listNames() throws Exception;

  Hashtable<String, String> getAllSettings() throws Exception;

  String getConnectionString(boolean isProfile) throws Exception;

  String getName();

  String getSetting(String name, boolean verify) throws Exception;

  /** Whether name is one of the profile's sensitive settings. */
  boolean hasSetting(String name);

  /** The settings string with each sensitive value replaced by mask. */
  String getSettingOrDefault(String settings, String mask);

  void close();
}
