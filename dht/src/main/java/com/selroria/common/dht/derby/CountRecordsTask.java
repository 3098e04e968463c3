/*
 * Counts the table's unexpired rows into counts[0], a one-slot array the caller passes in. The
 * current time is bound as the expiry threshold.
 */
package com.selroria.common.dht.derby;

import com.selroria.common.storage.jdbc.version.JdbcJob;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lombok.SneakyThrows;

class CountRecordsTask extends JdbcJob
{
	final DhtTable table;
	private final Integer[] counts;
	
	CountRecordsTask(final DhtTable table, boolean transactional, Integer[] counts)
	{
		super(transactional);
		
		this.table = table;
		this.counts = counts;
	}
	
	@Override
	@SneakyThrows
	protected void run()
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = prepareStatement(this.table.countUnexpiredSql);
			stmt.setLong(1, System.currentTimeMillis());
			rs = stmt.executeQuery();

			// If the query returns no row, counts[0] keeps the value the caller put there.
			if (rs.next())
				counts[0] = rs.getInt(1);

		}  finally
		{
			if (rs != null)
				try { rs.close(); } catch (Exception e) {}
			if (stmt != null)
				try { stmt.close(); } catch (Exception e) {}
		}
	}
}
