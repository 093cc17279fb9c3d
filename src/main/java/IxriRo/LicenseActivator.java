/*
 * Requests a license file from an activation web service and saves it in a given directory.
 * execute reads four named parameters and passes them to writeLicenseFile. That method validates
 * them, builds the request URL from driver configuration and the node id, and calls
 * downloadLicense for the response text. It then checks the text's header and writes it as a .lic
 * file named after the driver. An empty product key switches the whole flow to a trial request.
 */
package IxriRo;

import cdata.sql.ErrorSource;

/**
 * {@link FeedSource} implementation for activating license.
 */
final class LicenseActivator implements FeedSource {

  /**
   * Reads the Name, Email, ProductKey and FileLocation parameters and writes
   * the license file.
   */
  @Override
  public void execute(final ExecutionContext3 info) throws CodedException {

    final String name = info.getParameter("Name");
    final String email = info.getParameter("Email");
    final String productKey = info.getParameter("ProductKey");
    final String location = info.getParameter("FileLocation");

    writeLicenseFile(name, email, productKey, location);
  }

  @Override
  public String getName() {
    // No name is reported for this feed source.
    return null;
  }

  public void writeLicenseFile(final String name, final String email, final String productKey, final String fileLocation) throws CodedException {
    // Without a product key a trial license is requested, which needs a name
    // and an e-mail.

    boolean isTrial = StringUtils.isNullOrEmpty(productKey);

    // Name and Email are checked only for a trial; with a product key both may be empty.
    if (isTrial) {
      if (StringUtils.isNullOrEmpty(name)) {
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The 'Name' is required.");
      }

      if (StringUtils.isNullOrEmpty(email)) {
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The 'Email' is required.");
      }
    }

    if (StringUtils.isNullOrEmpty(fileLocation)) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The 'FileLocation' is required.");
    }

    // The location must exist and be a directory, because the file name is added later; a path to
    // an existing file is rejected.
    if (!StringUtils.exists(fileLocation)) {
      throw ErrorFactory.createFormattedError(ErrorSource.CORE, "The location doesn't exist. '{0}'", new Object[] {
          fileLocation
      });
    }

    if (!StringUtils.isDirectory(fileLocation)) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The FileLocation should be a directory name.");
    }

    final String prodName = DriverConfig.productCode;
    final String buildId = DriverConfig.buildNumber;
    final String driverName = DriverConfig.productPackage;
    final String lang = DriverConfig.getMetadataValue("Lang");

    // A language other than English becomes a path segment after the host, e.g. Lang "de" adds
    // "/de". An empty value or "EN" in any case keeps the plain host.
    final String host = (!StringUtils.isNullOrEmpty(lang) && !StringUtils.equalsIgnoreCase("en", lang)) ? "activation.example/" + lang : "activation.example";
    final String licDesc = isTrial ? "trial license" : "license";

    final String nodeid = LicenseInfo.LIC_GETNODEID();

    // build the request url
    final StringBuilder query = new StringBuilder();

    query.append("https://").append(host).append("/lic/").append("?prod=").append(prodName);

    query.append("&nodeid=").append(nodeid).append("&bld=").append(buildId).append("&c=").append("1").append("&setup=").append("true");

    if (isTrial) {
      query.append("&a=").append("itrial");
      query.append("&exp=").append("0");
    }
    else {
      query.append("&sno=").append(productKey);
      query.append("&rtk=").append("true");
      query.append("&a=").append("xset");
    }

    // Name and email are sent whenever both are present, for keyed activations as well as trials.
    if (!StringUtils.isNullOrEmpty(name) && !StringUtils.isNullOrEmpty(email)) {
      query.append("&name=").append(name);
      query.append("&email=").append(email);
      query.append("&canemail=").append("0");
    }

    final String permit = downloadLicense(query.toString(), licDesc);

    // A response without the REGEDIT4 header is rejected, and its whole text is included in the
    // error.
    if (!permit.startsWith("REGEDIT4")) {
      throw ErrorFactory.createFormattedError(ErrorSource.CORE, "Invalid {0} data: {1}", new Object[] {
          licDesc, permit
      });
    }

    // The file is named after the driver package, e.g. package P gives P.lic inside the chosen
    // directory.
    final String licFile = StringUtils.combinePath(fileLocation, driverName + ".lic");

    try {
      ProtectedFile.writeTextUtf8(new FileProtectionOptions(), permit, licFile, 2, false);
    } catch (Exception ex) {
      throw ErrorFactory.createErrorWithCause(ErrorSource.CORE, ex, "Unable to write {0} file: {1}", new Object[] {
          licDesc, StringUtils.errorMessage(ex)
      });
    }
  }

  /**
   * Returns the response body decoded as UTF-8. Any failure while configuring or downloading
   * becomes a CodedException that names the license kind.
   */
  private String downloadLicense(final String url, final String licDesc) throws CodedException {
    final HttpDownloader download = new HttpDownloader(null, this);
    try {
      download.config("EncodeURL=true");
      download.setTransferMode(1);
      download.setOtherHeaders("x-skip-download: true");
      download.setFollowRedirects(true);
      download.config("RaiseProxyReadErrors=false");

      // The SSL provider is switched only when UseManagedSecurityAPI is not true; an unset or
      // unparsable value counts as false.
      if (!StringUtils.toBoolean(download.config("UseManagedSecurityAPI"), false)) {
        download.setSslProvider(1);
      }

      download.download(url.toString());

    } catch (Exception ex) {
      throw ErrorFactory.createErrorWithCause(ErrorSource.CORE, ex, "Unable to download {0} file: {1}", new Object[] {
          licDesc, StringUtils.errorMessage(ex)
      });
    }

    return StringUtils.toUtf8String(download.getResponseData());
  }

}
