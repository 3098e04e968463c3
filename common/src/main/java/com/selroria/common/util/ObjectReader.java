package com.selroria.common.util;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * Reads one object back from an object stream; used by {@link Encoder#decode}.
 */
public interface ObjectReader {

    /**
     * The stream's class filter is already set when this runs.
     */
    Object read(ObjectInput in) throws IOException, ClassNotFoundException;
}
