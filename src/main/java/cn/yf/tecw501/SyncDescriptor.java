package cn.yf.tecw501;

/**
 * Describes a SyncSerializable object.
 */
public class SyncDescriptor {
}
