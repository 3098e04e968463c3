package com.selroria.common.dht.derby;

import com.selroria.common.storage.jdbc.version.StatementJob;

import java.sql.Statement;

import lombok.SneakyThrows;

/**
 * Drops a table by name, always in the fixed selroriaBase schema that DerbyStorageProvider uses.
 */
class DropTableTask extends StatementJob
{
	final DerbyStorageProvider provider;
	private final String tableName;

	DropTableTask(final DerbyStorageProvider provider, boolean transactional,
						final String tableName)
	{
		super(transactional);

		this.provider = provider;
		this.tableName = tableName;
	}
	
	@Override
	@SneakyThrows
	protected void runStatement(final Statement stmt)
	{
		// The table name is joined straight into the SQL text, not bound as a parameter.
		stmt.execute("DROP TABLE selroriaBase." + tableName);
	}
}
