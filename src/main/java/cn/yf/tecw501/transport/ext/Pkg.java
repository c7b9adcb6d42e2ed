package cn.yf.tecw501.transport.ext;

/**
 * One package that BluetoothChannelExt sends.
 */
class Pkg {
}
