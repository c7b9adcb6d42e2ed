package cn.yf.tecw501.transport.ext;

/**
 * Sends one package over Bluetooth; failures surface as checked ProtocolException.
 */
interface BluetoothChannelExt {
	/**
	 * 向蓝牙发送数据
	 * 
	 * @param data
	 *            需要发送的数据
	 * @throws ProtocolException
	 */
	void send(Pkg data) throws ProtocolException;
}
