/*
 * Inserts, refreshes or deletes one value for a key within a single job, using an updatable cursor
 * over the rows that can match. Single-value tables select by key alone. Multi-value tables select
 * by key and the value's identifier, then compare with equals. A live match is updated when
 * overwrite is set and deleted otherwise. When no live match exists and overwrite is set, a new
 * row is added through the cursor's insert row.
 */
package com.selroria.common.dht.derby;

import com.selroria.common.dht.owplus.IExpirable;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.storage.jdbc.version.JdbcJob;
import com.selroria.common.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lombok.SneakyThrows;

class StoreValueTask extends JdbcJob
{
	final DhtTable table;
	private final UnifiedID key;
	private final IExpirable value;
	private final boolean overwrite;
	
	StoreValueTask(final DhtTable table, boolean transactional, final UnifiedID key, final IExpirable value, final boolean overwrite)
	{
		super(transactional);
		
		this.table = table;
		this.key = key;
		this.value = value;
		this.overwrite = overwrite;
	}
	
	@Override
	@SneakyThrows
	protected void run()
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			// Single-value tables bind only the key, since selectByKeyAndValueSql is the same
			// query as selectByKeySql there.
			if (this.table.singleValue)
			{
				stmt = prepareStatement(this.table.selectByKeySql, ResultSet.TYPE_FORWARD_ONLY,
										ResultSet.CONCUR_UPDATABLE);
				stmt.setString(1, DhtTable.keyString(key));
			} else
			{
				stmt = prepareStatement(this.table.selectByKeyAndValueSql, ResultSet.TYPE_FORWARD_ONLY,
											ResultSet.CONCUR_UPDATABLE);
				stmt.setString(1, DhtTable.keyString(key));
				stmt.setBytes(2, value.getIdentifier());
			}
			rs = stmt.executeQuery();

			// Stays true while no live row for the value was found
			boolean valueAdded = true;
			if (! this.table.singleValue)
			{
				// Several rows can share an identifier. Expired or unreadable rows are deleted
				// along the way, and the scan stops at the first row equal to value.
				while (rs.next())
				{
					if (this.table.isExpired(rs))
					{
						rs.deleteRow();
						continue;
					}
					
					IExpirable existingValue = this.table.readValue(rs);
					
					if (existingValue == null)
					{
						rs.deleteRow();
						continue;
					}
					
					if (existingValue.equals(value))
					{
						if (this.overwrite)
						{
							// Only a strictly newer timestamp wins. With existing timestamp 100, a
							// new 150 updates the row and a new 100 leaves it, and neither case
							// inserts.
							if (value.getTimestamp() > existingValue.getTimestamp())
							{
								rs.updateBytes(DhtTable.COL_VALUE_ID, value.getIdentifier());
								byte[] bytes = this.table.serialize(value);
								// A null serialization is stored as an empty blob, since the
								// column is NOT NULL.
								if (bytes == null)
									bytes = new byte[0];
								rs.updateBinaryStream(DhtTable.COL_VALUE_BLOB, new ByteArrayInputStream(bytes), bytes.length);
								rs.updateLong(DhtTable.COL_EXPIRY_TIME, this.table.computeExpiry(value));
								rs.updateRow();
							} else
							{
								if (DhtTable.logger.isDebugEnabled())
									DhtTable.logger.debug("The existing value is newer than the newcomer, thus disard the latter: " + StringUtil.toString(value, 120));
							}
							
						} else
							rs.deleteRow();
						
						// Any match, whether updated, kept or deleted, blocks the insert below.
						valueAdded = false;
						break;
					}
				}
			} else
			{
				if (rs.next())
				{
					// An expired row is deleted and valueAdded stays true, so with overwrite the
					// new value is inserted as a fresh row in the same job.
					if (this.table.isExpired(rs))
					{
						rs.deleteRow();
					} else
					{
						// Unlike the multi-value branch, there is no timestamp check: the newcomer
						// replaces any live row.
						if (this.overwrite)
						{
							byte[] bytes = this.table.serialize(value);
							if (bytes == null)
								bytes = new byte[0];
							rs.updateBinaryStream(DhtTable.COL_VALUE_BLOB, new ByteArrayInputStream(bytes), bytes.length);
							rs.updateLong(DhtTable.COL_EXPIRY_TIME, this.table.computeExpiry(value));
							rs.updateRow();
						} else
							rs.deleteRow();

						valueAdded = false;
					}
				}
			}

			// With overwrite false no row is ever inserted, so removing an absent value changes
			// nothing.
			if (valueAdded && this.overwrite)
			{
				// The insert row is filled column by column, with valueId set only for multi-value
				// tables. moveToCurrentRow puts the cursor back after insertRow.
				rs.moveToInsertRow();

				rs.updateString(DhtTable.COL_KEY, DhtTable.keyString(key));
				if (! this.table.singleValue)
					rs.updateBytes(DhtTable.COL_VALUE_ID, value.getIdentifier());
				byte[] bytes = this.table.serialize(value);
				if (bytes == null)
					bytes = new byte[0];
				rs.updateBinaryStream(DhtTable.COL_VALUE_BLOB, new ByteArrayInputStream(bytes), bytes.length);
				rs.updateLong(DhtTable.COL_EXPIRY_TIME, this.table.computeExpiry(value));

				rs.insertRow();
				rs.moveToCurrentRow();
			}

		} finally
		{
			if (rs != null)
				try { rs.close(); } catch (Exception e) {}

			if (stmt != null)
				try { stmt.close(); } catch (Exception e) {}
		}
	}
}
