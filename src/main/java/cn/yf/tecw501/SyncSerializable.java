package cn.yf.tecw501;

/**
 * Binary data read in slices by offset and length; getLength gives the total size.
 */
public interface SyncSerializable {

    /**
     * 根据 offset 和 length 获得缓存的二进制数据
     * @param offset
     * @param length
     */
    byte[] getDatas(int offset, int length);
    
    /**
     * 获得本对象的大小
     */
    int getLength();
    
    /**
     * 获得本对象的描述信息
     */
    SyncDescriptor getDescriptor();
}
