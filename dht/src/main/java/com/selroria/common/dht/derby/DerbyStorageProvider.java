/*
 * The a and b methods build a SingleValueTable or a MultiValueTable on the shared
 * DhtDatabaseService instance. The m method drops the named table there if it exists. Building a
 * table object also creates, migrates or empties the stored table, so asking for a table resets
 * its rows.
 */
package com.selroria.common.dht.derby;

import lombok.SneakyThrows;

/**
 * Hands out DHT tables, all kept in the selroriaBase schema under the name asked for.
 */
public class DerbyStorageProvider implements ow.b.c
{
	private static final String NAME = "SelroriaDerbyDB";
	
	public String getName()
	{
		return NAME;
	}

	@Override
	public ow.b.a a(Class type, Class defaultType, String workingDirectory, String tableName)
	{
		DhtDatabaseService database = DhtDatabaseService.getInstance();
		return new SingleValueTable(database, "selroriaBase", tableName);
	}

	@Override
	public ow.b.d b(Class type, Class defaultType, String workingDirectory, String tableName)
	{
		DhtDatabaseService database = DhtDatabaseService.getInstance();
		return new MultiValueTable(database, "selroriaBase", tableName);
	}

	@Override
	@SneakyThrows
	public void m(String workingDirectory, String tableName)
	{
		DhtDatabaseService database = DhtDatabaseService.getInstance();
		// Checked first so that dropping an absent table doesn't raise a SQL error.
		if (database.hasTable("selroriaBase", tableName))
			database.execute(new DropTableTask(this, true, tableName));
	}
}
