package com.selroria.common.dht.derby;

import lombok.SneakyThrows;

/**
 * Hands out DHT tables, all kept in the selroriaBase schema, with tablePrefix used as the table name.
 */
public class DerbyStorageProvider implements ow.b.c
{
	private static final String NAME = "SelroriaDerbyDB";
	
	public String getName()
	{
		return NAME;
	}

	@Override
	public ow.b.a a(Class type, Class defaultType, String inetAddress, String tablePrefix)
	{
		DhtDatabaseService database = DhtDatabaseService.getInstance();
		// Every call builds a new table object, and that object's constructor empties the existing
		// table.
		return new SingleValueTable(database, "selroriaBase", tablePrefix);
	}

	@Override
	public ow.b.d b(Class type, Class defaultType, String inetAddress, String tablePrefix)
	{
		DhtDatabaseService database = DhtDatabaseService.getInstance();
		return new MultiValueTable(database, "selroriaBase", tablePrefix);
	}

	@Override
	@SneakyThrows
	public void m(String inetAddress, String tablePrefix)
	{
		DhtDatabaseService database = DhtDatabaseService.getInstance();
		// The drop runs only if the table exists, so dropping a missing table does nothing.
		if (database.hasTable("selroriaBase", tablePrefix))
			database.execute(new DropTableTask(this, true, tablePrefix));
	}
}
