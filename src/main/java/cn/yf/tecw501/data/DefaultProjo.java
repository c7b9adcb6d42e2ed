/*
 * A map-backed Projo whose Column-keyed methods store values under column.key() and check each
 * value's class against column.type(). The String-keyed methods read and write the same map with
 * no check. The no-argument constructor makes a DATA projo with no column set.
 */
package cn.yf.tecw501.data;

import cn.yf.tecw501.Column;

import java.util.EnumSet;
import java.util.HashMap;

public class DefaultProjo implements Projo {

    private static final long serialVersionUID = -6860325096097721134L;

    private final ProjoType mType;
    private final EnumSet<? extends Column> mColumn;
    private HashMap<String, Object> mValues;

    public DefaultProjo(EnumSet<? extends Column> column, ProjoType type) {
        this.mColumn = column;
        this.mType = type;
        this.mValues = new HashMap<String, Object>();
    }

    public DefaultProjo() {
        this.mColumn = null;
        this.mType = ProjoType.DATA;
        this.mValues = new HashMap<String, Object>();
    }

    @Override
    public void put(Column column, Object val) {
        // A null value is dropped, so putting null leaves any earlier value for that key in place.
        if (val == null)
            return;
        final Class<?> type = column.type();
        // Requires an exact class match, so for example an Integer put into a Long column throws.
        if (!type.equals(val.getClass())) {
            throw new RuntimeException("Data Type not matching!");
        }
        mValues.put(column.key(), val);
    }

    @Override
    public Object get(Column column) {
        Object result = mValues.get(column.key());
        if (result == null) {
            result = null;
        } else if (!result.getClass().equals(column.type())) {
            throw new RuntimeException("Data Type not matching!");
        }
        return result;
    }

    /**
     * @return the mType
     */
    @Override
    public ProjoType getType() {
        return mType;
    }

    @Override
    public Object get(String k) {
        return mValues.get(k);
    }

    @Override
    public void put(String k, Object obj) {
        // Allows any class and null, bypassing the column type check.
        mValues.put(k, obj);
    }
}
