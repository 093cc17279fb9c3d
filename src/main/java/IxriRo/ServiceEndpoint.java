package IxriRo;

/** One endpoint of a process in service metadata (SMP). */
public class ServiceEndpoint {
  private String transportProfile = "";
  private String endpointUri = "";
  private boolean requireBusinessLevelSignature;
  private String minimumAuthenticationLevel = "";
  private String serviceActivationDate = "";
  private String serviceExpirationDate = "";
  private byte[] certificate = new byte[0];
  private String serviceDescription = "";
  private String technicalContactUrl = "";
  private String technicalInformationUrl = "";
  private String extension = "";

  public String getTransportProfile() { return transportProfile; }
  public void setTransportProfile(String value) { transportProfile = value; }
  public String getEndpointUri() { return endpointUri; }
  public void setEndpointUri(String value) { endpointUri = value; }
  public boolean isRequireBusinessLevelSignature() { return requireBusinessLevelSignature; }
  public void setRequireBusinessLevelSignature(boolean value) { requireBusinessLevelSignature = value; }
  public String getMinimumAuthenticationLevel() { return minimumAuthenticationLevel; }
  public void setMinimumAuthenticationLevel(String value) { minimumAuthenticationLevel = value; }
  public String getServiceActivationDate() { return serviceActivationDate; }
  public void setServiceActivationDate(String value) { serviceActivationDate = value; }
  public String getServiceExpirationDate() { return serviceExpirationDate; }
  public void setServiceExpirationDate(String value) { serviceExpirationDate = value; }
  public byte[] getCertificate() { return certificate; }
  public void setCertificate(byte[] value) { certificate = value; }
  public String getServiceDescription() { return serviceDescription; }
  public void setServiceDescription(String value) { serviceDescription = value; }
  public String getTechnicalContactUrl() { return technicalContactUrl; }
  public void setTechnicalContactUrl(String value) { technicalContactUrl = value; }
  public String getTechnicalInformationUrl() { return technicalInformationUrl; }
  public void setTechnicalInformationUrl(String value) { technicalInformationUrl = value; }
  public String getExtension() { return extension; }
  public void setExtension(String value) { extension = value; }
}
