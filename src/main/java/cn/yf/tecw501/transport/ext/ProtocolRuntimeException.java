/*
 * Unchecked counterpart of ProtocolException, carrying only a message, so callers need not declare
 * it.
 */
package cn.yf.tecw501.transport.ext;

public class ProtocolRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 13658583921304959L;

	public ProtocolRuntimeException(String detailMessage) {
		super(detailMessage);
	}

}
