/*
 * A serializable key-value record tagged with a ProjoType, whose values can be addressed by a
 * Column or by a raw String key.
 */
package cn.yf.tecw501.data;

import cn.yf.tecw501.Column;

import java.io.Serializable;

public interface Projo extends Serializable {

    /**
     * 赋值
     */
    void put(Column column, Object val);

    void put(String k, Object obj);

    /**
     * 取值
     */
    Object get(Column column);

    Object get(String k);

    ProjoType getType();

}
