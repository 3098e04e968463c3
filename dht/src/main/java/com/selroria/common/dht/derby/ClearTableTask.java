/*
 * Deletes every row of the table with one unfiltered DELETE, run as a StatementJob. DhtTable uses
 * it to empty a table that already exists.
 */
package com.selroria.common.dht.derby;

import com.selroria.common.storage.jdbc.version.StatementJob;

import java.sql.Statement;

import lombok.SneakyThrows;

class ClearTableTask extends StatementJob
{
	final DhtTable table;
	
	ClearTableTask(final DhtTable table, boolean transactional)
	{
		super(transactional);
		
		this.table = table;
	}
	
	@Override
	@SneakyThrows
	protected void runStatement(final Statement stmt)
	{
		stmt.execute("DELETE FROM " + this.table.qualifiedName );
	}
}
