/*
 * Contract for a storage object that can be closed.
 */
package com.selroria.common.storage;

public interface Storage {
	void close();
}
