/*
 * In a single-value table idkey is the primary key, so each key holds at most one row. getValue,
 * putValue and removeAll use DhtTable.readValues and storeValue, and turn SQLException into
 * StorageFacade.createException's result. get, remove and put cast their Object arguments, and eE
 * hands out the distinct-key iterator.
 */
package com.selroria.common.dht.derby;

import com.selroria.common.dht.owplus.IExpirable;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.storage.manager.StorageFacade;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class SingleValueTable extends DhtTable implements ow.b.a
{
	/**
	 * This class's own logger, which hides DhtTable.logger inside this class.
	 */
	private static final Logger logger           = Logger.getLogger(SingleValueTable.class);

	public SingleValueTable(final DhtDatabaseService database, final String schemaName, final String tableName)
	{
		super(database, schemaName, tableName, true);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// Implementation of DHT API
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	public IExpirable getValue(final UnifiedID key)
	{
		try
		{
			Set values  = this.readValues(key, false);

			assert values.size() == 0 || values.size() == 1;

			// Null comes back when no live row exists, including when an expired row was just
			// deleted.
			if (values.size() == 0)
				return null;
			if (values.size() > 1)
				logger.error(("DHT#get returns duplicates for key " + key));

			// If several values come back, the duplicate is logged and the first one in HashSet
			// order is returned.
			return (IExpirable)values.iterator().next();

		} catch (SQLException e)
		{
			throw StorageFacade.createException("sql", e);
		}

	}

	public void putValue(final UnifiedID key, final IExpirable value)
	{
		try
		{
			// Inserts the value, or for a live row replaces its blob and expiry whatever the
			// timestamps.
			this.storeValue(key, value, true);
		} catch (SQLException e)
		{
			throw StorageFacade.createException("sql", e);
		}
	}

	public void removeAll(final UnifiedID key)
	{
		try
		{
			this.readValues(key, true);
		} catch (SQLException e)
		{
			throw StorageFacade.createException("sql", e);
		}
	}

	public Object get(Object key)
	{
		return getValue((UnifiedID) key);
	}

	public void remove(Object key)
	{
		removeAll((UnifiedID) key);
	}

	public void put(Object key, Object value)
	{
		putValue((UnifiedID) key, (IExpirable) value);
	}

	public Iterator eE()
	{
		// Distinct unexpired keys. Draining the iterator or passing it to closeIdIterator releases
		// its connection.
		return idIterator();
	}
	
}
