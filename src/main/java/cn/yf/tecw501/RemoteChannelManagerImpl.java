/*
 * Stateless class with only an empty public constructor.
 */
package cn.yf.tecw501;

/**
 * The channel manager service that a watch registers in place of a remote binder.
 */
public class RemoteChannelManagerImpl {

	public RemoteChannelManagerImpl() {
	}
}
