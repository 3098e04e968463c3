/*
 * Contract for registering listeners and sources, removing a source by index, dispatching and
 * publishing events.
 */
package com.selroria.common.storage.jdbc;

public interface Dispatcher {

	void addListener(Listener listener);

	void addSource(Source source);

	void dispatch();

	void insertListener(int position, Listener listener);

	void remove(int source);

	void publish(Object event);

}
