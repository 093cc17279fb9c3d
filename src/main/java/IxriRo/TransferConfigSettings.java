/*
 * Holds the request, response and header types for one transfer protocol's configuration. It
 * supplies fresh part objects and three lazily created part lists to the generic base class. When
 * the owner is a DataOperator, it forwards progress events to that owner, and otherwise it drops
 * them. Five transfer-related config property names are rejected outright, while every other name
 * is checked by the base class.
 */
package IxriRo;

import java.util.Vector;

public class TransferConfigSettings extends ConfigurableBase2<RequestPart2, ResponsePart, ResponseHeader> {
	private Vector parts = new Vector();
	private Vector uploads = new Vector();
	private Vector copies = new Vector();
	private DataOperator listener = null;

	public TransferConfigSettings(Object owner, Object settings) {
		// Passes 9 to the base class as it stands.
		super(owner, settings, 9);
		if (owner instanceof DataOperator) {
			this.listener = (DataOperator) owner;
		}

	}

	@Override
	protected RequestPart2 createRequestPart() {
		return new RequestPart2();
	}

	@Override
	protected ResponsePart createResponsePart() {
		return new ResponsePart();
	}

	@Override
	protected ResponseHeader createResponseHeader() {
		return new ResponseHeader();
	}

	@Override
	protected Vector getParts() {
		// This and the two getters below recreate their vector when it is null, so callers never
		// receive null.
		if (this.parts == null) {
			this.parts = new Vector();
		}

		return this.parts;
	}

	@Override
	protected Vector getUploads() {
		if (this.uploads == null) {
			this.uploads = new Vector();
		}

		return this.uploads;
	}

	@Override
	protected Vector getCopies() {
		if (this.copies == null) {
			this.copies = new Vector();
		}

		return this.copies;
	}

	@Override
	protected String validateConfigProperty(PropertyRequest property) throws ProtocolException {
		// The five listed names are rejected with code 202 before the base class is consulted; any
		// other name falls through to super.
		if (!property.nameEquals("EnableTransferAcceleration") && !property.nameEquals("UseTransferAcceleration")
				&& !property.nameEquals("ProductToken") && !property.nameEquals("UserToken")
				&& !property.nameEquals("UseServerSideEncryption")) {
			return super.validateConfigProperty(property);
		} else {
			throw new ProtocolException(202, "Unknown config property name \"" + property.getName() + "\".");
		}
	}

	@Override
	public void onProgressFlags(int direction, int percentDone, boolean[] bytesTransferred) {
		// Both progress callbacks do nothing when the owner was not a DataOperator.
		if (this.listener != null) {
			this.listener.onProgressFlags(direction, percentDone, bytesTransferred);
		}

	}

	@Override
	public void onProgressEvent(int direction, String dbType, String message, long percentDone, String bytesTransferred,
			String tauArchiveDir, String detail) {
		if (this.listener != null) {
			this.listener.onProgressEvent(direction, dbType, message, percentDone, bytesTransferred, tauArchiveDir,
					detail);
		}

	}
}
