/*
 * Collects SSL handshake details for one operation and writes them as outputs of an
 * OperationCursor listener, which must be set before the instance methods run. Callbacks gather
 * the certificate bytes, status lines and errors. flush and addProperty then emit these before
 * finishing the listener or setting a property on it. Static helpers decide whether a server chain
 * is accepted against a user-supplied sslcert value, with matchCert as the core check comparing
 * thumbprints or PEM certificate bytes, and log the outcome. The logging helpers swallow their own
 * exceptions.
 */
package IxriRo;

import cdata.sql.ILogModule;
import cdata.sql.ILogger;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SslCertChecker {
	private static final String SSL_PREFIX = "SSL ";
	private static final String CERT_PREFIX = "Certif";
	
	/**
	 * Markup describing the listener inputs read here (showlog, sslcert, showsslstatus) and the
	 * outputs written.
	 */
	public static final String logInputDef =
		"<input name=showlog             desc='Whether to return the list of log messages generated during the operation.' value='FALSE,TRUE' default='FALSE'/>";
		public static final String sslInputDef =
		"<input name=sslcert             desc='The SSL certificate to be accepted from the server. Any other certificate will be rejected. This can take the form of a full PEM certificate, the path to a file containing the certificate, the public key, the MD5 thumbprint, or the SHA-1 thumbprint. If not specified any valid certificate will be accepted.' def='TRUSTED'/>" +
		"<input name=showsslstatus       desc='Whether to return the list of SSL status messages.' values='FALSE,TRUE' default='FALSE'/>";
	public static final String logOutputDef =
		"<output name=log#                desc='The log for all the communication between the client and the server. Only returned if &apos;showlog&apos; is TRUE.'/>";
	public static final String errorOutputDef =
		"<output name=error#              desc='List of any nonfatal errors encountered during the operation.'/>";
	public static final String sslOutputDef =
		"<output name=ssl:issuer          desc='The issuer of the SSL certificate.' />" +
		"<output name=ssl:subject         desc='The subject of the SSL certificate.' />" +
		"<output name=ssl:effectivedate    desc='A date before which the certificate is not valid.'/>" +
		"<output name=ssl:expirationdate   desc='A date after which the certificate is not valid.'/>" +
		"<output name=ssl:issuer           desc='The issuer of the SSL certificate.' />" +
		"<output name=ssl:publickey        desc='The public key of the certificate.'/>" +
		"<output name=ssl:serialnum        desc='The serial number of the certificate encoded as a String.'/>" +
		"<output name=ssl:status#          desc='Shows the progress of the secure connection. Only returned if &apos;showsslstatus&apos; is TRUE.'/>" +
		"<output name=ssl:subject          desc='The subject of the SSL certificate.' />";
	
	/**
	 * Messages from addStatus. They become ssl:status# outputs only when showsslstatus is true.
	 */
	protected Vector statusLines = new Vector();
	protected OperationCursor listener = null;
	/**
	 * Certificate from the last onCertificate call; emitSslFields parses it lazily.
	 */
	protected byte[] certBytes = null;
	/**
	 * Texts from addError. While ignoreErrors stays true, emitErrors writes none of them.
	 */
	protected Vector errors = new Vector();
	protected boolean ignoreErrors = true;

	/**
	 * Certificate fields cached after parsing; a null subject means parsing has not yet produced a
	 * value.
	 */
	private String effectiveDate = null;
	private String expirationDate = null;
	private String issuer = null;
	private String subject = null;
	private String serialNum = null;
	
	/**
	 * When false, flush and addProperty skip certificate fields and status lines but still emit
	 * errors.
	 */
	private boolean validate = true;
	/**
	 * Consulted in onCertificate. If it handles validation, the verdict is only logged; otherwise
	 * matchCert decides. Its check runs in both cases.
	 */
	public CertPolicy certPolicy = CertPolicies.DEFAULT;
	public Object userData = null;
	
	public SslCertChecker() {		
	}
	
	public void setValidate(boolean validate) {
		this.validate = validate;
	}
	
	public boolean isValidate() {
		return this.validate;
	}

	/**
	 * Emits pending output and then finishes the listener.
	 */
	public void flush() throws CodedException {
		if (this.validate) {
			emitSslFields();
		}
		
		emitErrors();
		listener.finish();		
	}
	
	/**
	 * Emits the same pending output as flush before setting the property, so each call repeats the
	 * addOutput calls for the cached fields.
	 */
	public void addProperty(String name, String value) throws CodedException {
		if (this.validate) {
			emitSslFields();
		}
		
		emitErrors();
		listener.setProperty(name, value);		
	}
	
	public void emitSslFields() throws CodedException {
		// Parsing runs only while subject is null. If the parsed subject is itself null, the
		// certificate is parsed again on the next call.
		if (certBytes != null && certBytes.length > 0) {
			if (this.subject == null) {
				DerReader der = new DerReader();
				der.load(certBytes);
				effectiveDate = der.getEffectiveDate();
				issuer = der.getIssuer();
				serialNum = der.getSerialNumber();
				expirationDate = der.getExpirationDate();
				subject = der.getSubject();				
			}
			listener.addOutput("ssl:effectivedate", effectiveDate);
			listener.addOutput("ssl:expirationdate", expirationDate);
			listener.addOutput("ssl:issuer", issuer);
			listener.addOutput("ssl:subject", subject);
			listener.addOutput("ssl:serialnum", serialNum);			
		}
		// Status lines depend only on the showsslstatus input, not on whether a certificate was
		// seen.
		if (!StringUtils.isEmpty(listener.getInput("showsslstatus")) && BoolUtils.isTrue(listener.getInput("showsslstatus"))) {
			if (this.statusLines != null) {
				for (int i = 0; i < statusLines.size(); ++i) {
					listener.addOutput("ssl:status#", (String)statusLines.get(i));
				}
			}
		}
	}
	
	public void emitErrors() throws CodedException {
		if (this.errors == null) {
			return;
		}
		if (this.ignoreErrors) {
			return;
		}
		
		for (int i = 0; i < this.errors.size(); ++i) {
			listener.addOutput("error#", (String)this.errors.get(i));
		}
	}
	
	/**
	 * Any failure, including a missing or wrongly typed logger object, is swallowed.
	 */
	public static void logCertCheck(OperationCursor listener, String sslCert,String logString, byte[] serverCert, boolean ok) {
		try {
			ILogger l = (ILogger)listener.getObject("logger");
			logCertCheckDefault(l, sslCert, logString, serverCert, ok);
		} catch (Exception e) {
		}		
	}
	
	/**
	 * Logs at level 2 whatever the ok flag is, tagged with the connection id.
	 */
	public static void logCertAccepted(String connectionid, ILogger logger, String logString, boolean ok) {
		try {
			if (logger != null) {
				logger.log(2, LogTag.sslCertificate.withConnId(connectionid),
						"Certificate validation complete. Server Certificate: [{0}] Accepted: {1}",
						logString, StringUtils.boolToString(ok));
			}
		} catch (Exception ex) {			
		}
	}
	
	  public static void logCertCheckDefault(ILogger logger, String sslCert, String logString, byte[] serverCert, boolean ok) {
	  	logCertUserAuth(null, logger, sslCert, logString, serverCert, ok);
	  }
	    
	/**
	 * Logs only when level 4 is enabled for the certificate tag. logString appears as the status,
	 * after the acceptance flag.
	 */
	public static void logCertUserAuth(String connectionid, ILogger logger, String sslCert, String logString, byte[] serverCert, boolean ok) {
		try {
			if (logger != null) {
				if (logger.isEnabled(4, LogTag.sslCertificate)) {
				    logger.log(4, LogTag.sslCertificate.withConnId(connectionid), 
							"Certificate validation complete. User Authorized SSL Cert: [{0}] Server Cert: [{1}] Accepted: {2}, Status: {3}", 
							sslCert, StringUtils.bytesToString(serverCert), StringUtils.boolToString(ok), logString);
				}
			}
		} catch (Exception ex) {			
		}
	}
	
	/**
	 * Builds one multi-line entry listing each certificate with a zero-based index straight after
	 * the label, e.g. "Server Cert0: [...]", and logs it at level 5.
	 */
	public static void logCertList(ILogger logger, ArrayList<byte[]> certList, boolean isserver) {
		try {
			if (logger != null) {
				if (logger.isEnabled(5, LogTag.sslCertificate)) {
					if (certList != null) {
						StringBuilder ret = new StringBuilder();
						if (isserver) {
							ret.append("Server Certs:\r\n");
						} else {
							ret.append("Client Certs:\r\n");
						}
						for (int i = 0; i < certList.size(); ++i) {
							byte[] cert = (byte[])certList.get(i);
							if (isserver) {
								ret.append("Server Cert");
							} else {
								ret.append("Client Cert");
							}
							String certString = StringUtils.bytesToString(cert);                            
							ret.append(StringUtils.format("{0}: [{1}]\r\n", new String[] {i + "", certString}));
						}

						logger.log(5,  LogTag.sslCertificate, ret.toString());                        
					}
				}
			}
		} catch (Exception ex) {			
		}
	}

	
	/**
	 * An sslcert that is null, empty or "trusted" in any case keeps the caller's verdict, and "*"
	 * accepts anything. Only these two cases are logged. Any other value also returns ok without
	 * comparing certificates, unlike matchCert.
	 */
	public static boolean acceptCert(String sslCert, ILogger logger, String logString, byte[] serverCert, boolean ok) {
		if (sslCert == null || sslCert.length() <= 0 || sslCert.toLowerCase().equals("trusted")) {
			logCertCheckDefault(logger, sslCert, logString, serverCert, ok);            
			return ok;			
		} else if (sslCert.equals("*")) {
			logCertCheckDefault(logger, sslCert, logString, serverCert, true);
			return true;
		}
		
		return ok;
	}
	
	/**
	 * A null listener keeps the incoming verdict. Otherwise the listener's sslcert input and
	 * logger object feed matchCert.
	 */
	public static boolean acceptCertFromConnection(OperationCursor listener, String logString, byte[] serverCert, boolean ok) throws CodedException {
		boolean ret = ok;
		if (listener == null) {
			return ret;
		}
		
		return matchCert(null, listener.getInput("sslcert"), (ILogger)listener.getObject("logger"), 
				logString, serverCert, ok);	
	}
		
	public static boolean checkCert(String sslCert, ILogger logger, String logString, byte[] serverCert, boolean isTrusted) throws CodedException {
        return matchCert(null, sslCert, logger, logString, serverCert, isTrusted);
    }
    
    
	/**
	 * Returns true only when sslcert is "*", or is null, empty or "trusted" with ok already true,
	 * or when a listed thumbprint or a PEM certificate matches a certificate in the parsed chain.
	 * Every other case, including any throwable, returns false.
	 */
	public static boolean matchCert(String connectionid, String sslCert, ILogger logger, String logString, byte[] serverCert, boolean ok) throws CodedException {
		boolean ret = false;

		String userCert = sslCert;
		ArrayList serverCertList = null;
		try {
			if (userCert == null || userCert.length() <= 0 || userCert.toLowerCase().equals("trusted")) {
				// When ok is false, each certificate in the chain is described in the log before
				// the verdict is logged.
				if (!ok) {
					CertCollector sink = new CertCollector();
					DerReader der = new DerReader(sink);
					der.setFormat(9);
					der.setInput(serverCert);
					der.parse();
					serverCertList = sink.getCerts();
					for (int i = 0; i < serverCertList.size(); ++i) {
						byte[] cert = (byte[])serverCertList.get(i);
						der.load(cert);
						logCertAccepted(connectionid, logger, describeCert(der), ok);
					}
				}
				
				logCertUserAuth(connectionid, logger, userCert, logString, serverCert, ok);
				return ok;
				
			} else if (userCert.equals("*")) {
				logCertUserAuth(connectionid, logger, userCert, "OK", serverCert, true);
    	        return true;
	        }

			CertCollector sink = new CertCollector();
			DerReader der = new DerReader(sink);
			der.setFormat(9);
			der.setInput(serverCert);
			der.parse();
			serverCertList = sink.getCerts();		
			
	    	String userCertArray[];
	    	
	    	// Spaces and colons are stripped so that "AB:CD" compares as "ABCD". Semicolons
	    	// separate several accepted values, e.g. "AB12;CD34" gives two candidates.
	    	userCert = userCert.replaceAll(" ", "");
	    	userCert = userCert.replaceAll(":", "");
	
	        DerReader reader = new DerReader();
	        
	    	if (userCert.indexOf(";") > -1) {
	    		userCertArray = userCert.split(";"); 
	    	} else {
	    		userCertArray = new String[] { userCert };
	    	}
	    		    	
	    	// Each candidate is tried against each chain certificate, compared case-insensitively
	    	// with both thumbprint forms the reader offers, and the first match accepts. With ok
	    	// false, each chain certificate is logged once per candidate.
	    	for (String cert : userCertArray) {
				for (int i = 0; i < serverCertList.size(); ++i) {
					byte[] currentCert = (byte[])serverCertList.get(i);
					reader.reset();
					reader.load(currentCert);
					logString = describeCert(reader);
					if (!ok) {
						logCertAccepted(connectionid, logger, logString, ok);						
					}
					if (cert.equalsIgnoreCase(reader.getThumbprint())) {					
						logCertUserAuth(connectionid, logger, sslCert, "OK", serverCert, true);
						return true;
					} else if (cert.equalsIgnoreCase(reader.getSecondaryThumbprint())) {					
						logCertUserAuth(connectionid, logger, sslCert, "OK", serverCert, true);
						return true;
					}
				}
	    	}
	    	
	    	// The unstripped sslcert is used here, because removing spaces and colons would change
	    	// file paths and PEM text. A value that looks like a path is read first. PEM text is
	    	// parsed into certificates, and each is compared byte for byte with the chain.
	    	String userCertText = StringUtils.isFilePath(sslCert) ? StringUtils.readText(sslCert, false) : sslCert;
	    	if (userCertText != null && userCertText.indexOf("-----BEGIN") > -1) {
				CertCollector userCertList = new CertCollector();
		    	reader.reset();
		    	reader.setSink(userCertList);
				reader.setFormat(9);
				reader.setInputText(userCertText);
				reader.parse();
	    		ArrayList pubKeys = userCertList.getCerts();
	    		for (int i = 0; i < serverCertList.size(); ++i) {
	    			for (int j = 0; j < pubKeys.size(); ++j) {
	    				if (StringUtils.bytesEqual((byte[])serverCertList.get(i), (byte[])pubKeys.get(j))) {
	    					logCertCheckDefault(logger, sslCert, "OK", serverCert, true);
	    					return true;
	    				}
	    			}	    			
	    		}
	    	}	    	
        } catch (Throwable t) { 
        	// Any throwable ends in rejection, but a chain that was already parsed is still logged
        	// below.
        	ret = false;
        }
        
        // Reached when nothing matched or an error occurred; the parsed chain is logged at level
        // 5.
        if (serverCertList != null) {
            logCertList(logger, serverCertList, true);        	
        }
        
        return ret;
	}

	/**
	 * A file path is loaded straight onto the socket. The text from readText must contain an END
	 * marker after any BEGIN marker. Non-empty text is set as an encoded certificate unless a file
	 * was loaded, and it is also passed as the CA certificate setting. Failures setting the file
	 * or the encoded certificate are logged and rethrown; a CA failure is only logged.
	 */
	public static void loadServerCert(String serverCert, SecureSocket socket,
			ILogger logger, String connectionid) {

		boolean securedFromFile = false;

		if (StringUtils.isFilePath(serverCert)) {
			try {
				socket.setServerCertFile(serverCert);
				securedFromFile = true;
			} catch (Exception e) {
				if (logger != null) {
					logger.log(4, LogTag.tcp.withConnId(connectionid)
							.withCode("SSLServerCert File"),
							StringUtils.describe(e));
				}

				throw new RuntimeException(
						"Set SSL server certificate failed: " + e);
			}
		}

		String certText;
		try {
			certText = StringUtils.readText(serverCert,
					false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		if (!StringUtils.isEmpty(certText)) {
			int werid = certText.indexOf("-----BEGIN");
			if (werid != -1) {
				// The END search starts five characters past the start of BEGIN, still inside
				// "-----BEGIN", so any later trailer is found.
				int i = certText.indexOf("-----END", werid + 5);
				if (i == -1) {
					throw new RuntimeException(
							"Invalid certificate, could not find trailer after -----BEGIN");
				}
			}
		}

		// A certificate already loaded from a file is not set a second time from its text.
		if (!securedFromFile && certText != null && certText.length() > 0) {
			try {
				socket.setServerCert(9,
						certText, "",
						"*");
			} catch (Exception e) {
				if (logger != null) {
					logger.log(4, LogTag.tcp.withConnId(connectionid)
							.withCode("SSLServerCert Encoded"),
							StringUtils.describe(e));
				}
				throw new RuntimeException(
						"Set SSL server certificate failed: " + e);
			}
		}

		try {
			if (certText != null && certText.length() > 0) {				
				socket.config("SSLServerCACerts=" + certText);
			}
		} catch (Exception e) {
			if (logger != null) {
				logger.log(4, LogTag.tcp.withConnId(connectionid)
						.withCode("SSLServerCACert"),
						StringUtils.describe(e));
			}
		}
	}
	
	/**
	 * Logs at level 4, adding the connection id only when it is non-empty; a null logger skips
	 * logging.
	 */
	public static void logSslStatus(ILogger logger, ILogModule logModule, String connectionid, String status) {
		if (logger == null) {
			return;
		}
		if (!StringUtils.isEmpty(connectionid)) {
			logModule = logModule.withConnId(connectionid);			
		}
		logger.log(4, logModule, "SSLStatus: " + status);		
	}

	/**
	 * One-line summary used in log entries: subject, alternative names, issuer and expiry.
	 */
	public static String describeCert(DerReader derReader) {
		return StringUtils.format("Subject: {0} SubjectAltNames: {1} Issuer: {2} Expires: {3}",
				new String[] {derReader.getSubject(), derReader.getSubjectAltNames(), 
				derReader.getIssuer(), derReader.getExpirationDate()});
	}
	
	/**
	 * Keeps only string-valued alternative names, joined with ", "; a parse failure puts "<could
	 * not parse>" in their place.
	 */
	public static String describeX509(X509Certificate cert) {
		String sans = "";
		try {
			StringBuilder ret = new StringBuilder();
			Collection altNames = cert.getSubjectAlternativeNames(); 
			if (altNames != null) { 
				for (Iterator iterator = altNames.iterator(); iterator.hasNext();) { 
					List element = (List) iterator.next(); 
					if (element.size() == 2) { 
						if ((element.get(1) != null) && 
								(element.get(1) instanceof String)) { 
							String altName = (String) element.get(1); 
							if (ret.length() > 0) {
								ret.append(", ");
							}
							ret.append(altName);						
						}
					}
				}
			}

			sans = ret.toString();
		} catch (CertificateParsingException e) {
			sans = "<could not parse>"; 
		}
    
    return StringUtils.format("Subject: {0} SubjectAltNames: {1} Issuer: {2} Expires: {3}", 
    		new String[] {cert.getSubjectDN().toString(), sans, cert.getIssuerDN().toString(), cert.getNotAfter().toString()});		
	}
	
	/**
	 * Parse sink that keeps only certificate events and ignores all other callbacks.
	 */
	static class CertCollector implements ParseEventSink {
		private ArrayList<byte[]> certs;
		
		public CertCollector() {			
		}
		
		public ArrayList<byte[]> getCerts() {
			return this.certs;
		}
		
		@Override
		public void onObject(byte[] object, String containingType, String type,
				String filesize, int filepos,
				int totalsize) {
		}

		@Override
		public void onLine(int lineNumber, String msg) {
		}

		@Override
		public void onCertificate(byte[] cert, String containingType, String type,
				String filesize, boolean isTail) {
			// The list is created on the first certificate, so getCerts returns null when none
			// were reported.
			if (this.certs == null) {
				this.certs = new ArrayList<byte[]>();
			}
			
			this.certs.add(cert);
		}

		@Override
		public void onValue(String value, int lineNumber, String warnings,
				int filetype) {
		}

		@Override
		public void onWarning(String warning) {
		}

		@Override
		public void onError(int severity, String message, String detailMessage) {
		}
	}
	
	public void onEvent(String object, int serverityCode, String message) {
	}

	public void onNotify(String name, String value) {
	}

	/**
	 * Writes a log# output only when showlog is true; all errors, including a missing listener,
	 * are ignored.
	 */
	public void logLine(int number, String text) {
		try {
			if(!StringUtils.isEmpty(listener.getInput("showlog")) && BoolUtils.isTrue(listener.getInput("showlog"))) {
				listener.addOutput("log#", text);
			}
		} catch (Throwable t) {
		}
	}

	public void onCode(int code) {
	}

	public void onProgress(int currentValue, long amoutOfDataCompleted,
			int maxValue) {
	}

	public void onProgressText(int amount, long currentValue, int maxValue,
			String which) {
	}

	public void onStatusCode(int code) {
	}

	/**
	 * The severity is dropped; only the text is kept for emitErrors.
	 */
	public void addError(int severity, String descriptiveString) {
		this.errors.add(descriptiveString);
	}

	public void onText(String error) {

	}
	
	/**
	 * accept is used as an in-out flag. The certificate is stored for emitSslFields. Then the
	 * verdict is either only logged, or replaced by acceptCertFromConnection's result. After that
	 * the policy's check sees the same array, and every exception is swallowed.
	 */
	public void onCertificate(byte[] certificate, String expirationDate, String certSubject,	String certIssuer, boolean[] accept) {
		this.certBytes = certificate;
		if (this.certPolicy.handlesValidation()) {
			try {
				logCertCheck(this.listener, this.listener.getInput("sslcert"), certIssuer, certificate, accept[0]);				
			} catch (Exception e) {}
		} else {
			try {
				accept[0] = acceptCertFromConnection(this.listener, certIssuer, certificate, accept[0]);
				this.certBytes = certificate;
			} catch (Exception e) {				
			}			
		}

		try {
			this.certPolicy.check((ILogger) listener.getObject("logger"), certificate, this.userData, accept);
		} catch (Exception e) {}
	}

	/**
	 * The message is kept for ssl:status# output and also logged at level 5, tagged with the
	 * connectionid input.
	 */
	public void addStatus(String message) {
		this.statusLines.add(message);
		try {
			ILogger logger = (ILogger) listener.getObject("logger");
			if(logger != null) {
			logger.log(5, LogTag.sslCertificate.withConnId(listener.getInput("connectionid")), message);
			}
		} catch (CodedException ex) {
		}
	}

	/**
	 * Delegates to onInit, an empty hook for subclasses.
	 */
	public void init(OperationCursor newcrs) throws CodedException {
		onInit(newcrs);
	}
	
	protected void onInit(OperationCursor newCrs) throws CodedException {
	}
}
