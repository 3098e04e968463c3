/*
 * Callback that receives one published event object.
 */
package com.selroria.common.storage.jdbc;

public interface Listener {
	void onEvent(Object event);
}
