/*
 * Supplier of an untyped collection of items.
 */
package com.selroria.common.storage.jdbc;

import java.util.Collection;

public interface Source {

	Collection getItems();

}
