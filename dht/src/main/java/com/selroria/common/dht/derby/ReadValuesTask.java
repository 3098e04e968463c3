/*
 * Reads or deletes all rows for one key through an updatable forward-only cursor, filling the
 * caller's set with live values. In delete mode every row is removed. Otherwise expired rows are
 * removed as they are met, and the rest are decoded and added.
 */
package com.selroria.common.dht.derby;

import com.selroria.common.dht.owplus.IExpirable;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.storage.jdbc.version.JdbcJob;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;

import lombok.SneakyThrows;

class ReadValuesTask extends JdbcJob
{
	final DhtTable table;
	private final UnifiedID key;
	private final boolean deleteRows;
	private final Set values;

	ReadValuesTask(final DhtTable table, boolean transactional, final UnifiedID key, final boolean deleteRows, Set values)
	{
		super(transactional);
		
		this.table = table;
		this.key = key;
		this.deleteRows = deleteRows;
		this.values = values;
	}
	
	@Override
	@SneakyThrows
	protected void run()
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = prepareStatement(this.table.selectByKeySql, ResultSet.TYPE_FORWARD_ONLY,
											ResultSet.CONCUR_UPDATABLE);
			stmt.setString(1, DhtTable.keyString(this.key));
			rs = stmt.executeQuery();

			while (rs.next())
			{
				// Expired rows are deleted even in read mode, which is why the cursor is opened
				// CONCUR_UPDATABLE.
				if (this.deleteRows || this.table.isExpired(rs))
				{
					rs.deleteRow();
					continue;
				}

				IExpirable value = this.table.readValue(rs);
				// Undecodable rows are skipped but left in the table. The set drops any value
				// equal to one already added.
				if (value != null)
					this.values.add(value);
			}

		} 
		finally
		{
			if (rs != null)
				try { rs.close(); } catch (Exception e) {}

			if (stmt != null)
				try { stmt.close(); } catch (Exception e) {}
		}
	}
}
