package com.selroria.common.util;

import java.io.IOException;
import java.io.ObjectOutput;

/**
 * Writes one object's fields to an object stream; used by {@link Encoder#encode}.
 */
public interface ObjectWriter<T> {

    /**
     * Encoder closes the stream after this returns.
     */
    void write(ObjectOutput out, T object) throws IOException;
}
