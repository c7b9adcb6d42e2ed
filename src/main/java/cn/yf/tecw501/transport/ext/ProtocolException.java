/*
 * Checked exception carrying only a message; the Bluetooth send method declares it.
 */
package cn.yf.tecw501.transport.ext;

public class ProtocolException extends Exception {

	private static final long serialVersionUID = 2891275821752947136L;

	public ProtocolException(String detailMessage) {
		super(detailMessage);
	}

}
