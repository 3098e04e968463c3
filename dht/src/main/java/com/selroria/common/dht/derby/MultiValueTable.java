/*
 * In a multi-value table a key may hold several values, one row per value identifier. getAll,
 * putValue, removeValue and removeAll go through DhtTable.readValues and storeValue, and turn
 * SQLException into the exception StorageFacade.createException builds. j, remove, a and put take
 * Object arguments and cast them to UnifiedID and IExpirable, so other types fail with
 * ClassCastException.
 */
package com.selroria.common.dht.derby;

import com.selroria.common.dht.owplus.IExpirable;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.storage.manager.StorageFacade;

import java.sql.SQLException;
import java.util.Set;

public class MultiValueTable extends DhtTable implements ow.b.d
{
	public MultiValueTable(final DhtDatabaseService database, final String schemaName, final String tableName)
	{
		super(database, schemaName, tableName, false);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// Implementation of DHT API
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	public Set getAll(final UnifiedID key)
	{
		Set values;
		try
		{
			values = this.readValues(key, false);
		} catch (SQLException e)
		{
			throw StorageFacade.createException("sql", e);
		}

		return values;
	}

	public void putValue(final UnifiedID key, final IExpirable value)
	{
		try
		{
			this.storeValue(key, value, true);
		} catch (SQLException e)
		{
			throw StorageFacade.createException("sql", e);
		}
	}


	public void removeValue(final UnifiedID key, final IExpirable value)
	{
		try
		{
			// overwrite=false makes StoreValueTask delete the live row equal to value and insert
			// nothing, so an absent value leaves the table unchanged.
			this.storeValue(key, value, false);
		} catch (SQLException e)
		{
			throw StorageFacade.createException("sql", e);
		}
	}

	public void removeAll(final UnifiedID key)
	{
		try
		{
			// Delete mode removes every row for the key, and the null result is dropped.
			this.readValues(key, true);
		} catch (SQLException e)
		{
			throw StorageFacade.createException("sql", e);
		}
	}

	public Set j(Object key)
	{
		return getAll((UnifiedID) key);
	}

	public void remove(Object key)
	{
		removeAll((UnifiedID) key);
	}

	public void a(Object key, Object value)
	{
		removeValue((UnifiedID) key, (IExpirable) value);
	}

	public void put(Object key, Object value)
	{
		putValue((UnifiedID) key, (IExpirable) value);
	}
}
