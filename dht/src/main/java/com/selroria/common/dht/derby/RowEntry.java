package com.selroria.common.dht.derby;

import com.selroria.common.dht.owplus.IExpirable;
import com.selroria.common.nodeid.UnifiedID;

import java.util.Map;

/**
 * Entry for rows in database table.
 */
class RowEntry implements Map.Entry {
    UnifiedID key;
    IExpirable value;
    ResultSetIterator cursor = null;
    final DhtTable store;

    RowEntry(DhtTable store, UnifiedID key, IExpirable value) {
        this.store= store;
        this.key = key;
        this.value = value;
    }

    RowEntry(DhtTable store, ResultSetIterator cursor, UnifiedID key, IExpirable value) {
        this.store= store;
        this.cursor = cursor;
        this.key = key;
        this.value = value;
    }

    public UnifiedID getKey() {
        return key;
    }

    public IExpirable getValue() {
        return value;
    }

    /**
     * The stored value is never replaced, so setValue on a row entry has no effect on the entry or
     * the table.
     */
    public IExpirable replaceValue(IExpirable newValue) {
        // the stored value is left unchanged
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }

    /**
     * Returns the current value; the value is not replaced.
     *
     * @param value value to be stored
     *
     * @return current value
     */
    public Object setValue(Object value) {
        // The cast fails with ClassCastException for any value that is not an IExpirable.
        return replaceValue((IExpirable) value);
    }
}
