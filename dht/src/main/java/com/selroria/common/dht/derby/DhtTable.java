/*
 * Maps DHT keys to signed, expiring values in one database table. In a single-value table the key
 * is the primary key; in a multi-value table rows are told apart by a value identifier. The
 * constructor builds all SQL strings from the schema and table name, then calls ensureTable, which
 * creates, recreates or empties the table. Reads and stores go through readValues and storeValue.
 * Each first purges expired rows, then hands a job to DhtDatabaseService, and the jobs call back
 * into this table for its SQL strings and helpers such as readValue, serialize, computeExpiry and
 * isExpired. Expiry is an absolute millisecond time compared with System.currentTimeMillis().
 */
package com.selroria.common.dht.derby;

import com.selroria.common.crypto.CertificateService;
import com.selroria.common.dht.owplus.IExpirable;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.util.Encoder;
import com.selroria.common.util.StreamUtil;

import java.io.IOException;
import java.security.SignatureException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public class DhtTable
{
    final static Logger                   logger           = Logger.getLogger(DhtTable.class);
	
	/**
	 * KEY_LENGTH is the width of the fixed char key column. VALUE_ID_LENGTH sizes the multi-value
	 * identifier column, and BLOB_MAX_MB sizes the blob column in megabytes. All three are used
	 * only in createTableSql.
	 */
	protected static final int KEY_LENGTH = 64;
	protected static final int VALUE_ID_LENGTH = 4096;
	protected static final int BLOB_MAX_MB = 3;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Table schema
    //
    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    protected static final String         COL_KEY             = "idkey";
    protected static final String         COL_VALUE_ID        = "valueId";
    protected static final String         COL_VALUE_BLOB      = "valueBlob";
    protected static final String         COL_EXPIRY_TIME     = "expiryTime";


    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Properties
    //
    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    protected final DhtDatabaseService    database;

    protected final String                schemaName;
    protected final String                tableName;

    /**
     * True makes idkey the primary key and leaves out the valueId column. False adds a nullable
     * valueId column, so one key can hold several rows.
     */
    final boolean                         singleValue;

    // schemaName.tablename
    protected final String                qualifiedName;
    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Sql
    //
    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    protected final String                createTableSql;
    protected final String                createIndexSql;
    protected final String                createTtlIndexSql;
    protected final String                selectUnexpiredSql;
    protected final String                selectByKeySql;
    protected final String                selectByKeyAndValueSql;
    protected final String                selectDistinctKeysSql;
    protected final String                countUnexpiredSql;
    protected final String                deleteExpiredSql;
    
    public DhtTable(final DhtDatabaseService database, final String schemaName, final String tableName, final boolean singleValue)
    {
		this.database = database;
		this.schemaName = schemaName;
		this.tableName = tableName;
		
		this.singleValue = singleValue;

		// Spliced unquoted into every statement, so the schema and table names must already be
		// valid SQL identifiers.
		this.qualifiedName = new StringBuilder(String.valueOf(schemaName)).append(".").append(tableName).toString();
		
	    // For a single-value table this yields "CREATE TABLE s.t (idkey char(64) NOT NULL PRIMARY
	    // KEY, valueBlob BLOB(3M) NOT NULL, expiryTime BIGINT NOT NULL)". A multi-value table puts
	    // ",valueId VARCHAR (4096) FOR BIT DATA" in place of PRIMARY KEY.
	    this.createTableSql = new StringBuilder("CREATE TABLE ")
										.append(this.qualifiedName)
										.append(" (")
										.append(COL_KEY).append(" char(").append(KEY_LENGTH).append(") NOT NULL ")
										.append(singleValue ? "PRIMARY KEY" : (",".concat(COL_VALUE_ID).concat(" VARCHAR (").concat(Integer.toString(VALUE_ID_LENGTH)).concat(") FOR BIT DATA")))
										.append(", ").append(COL_VALUE_BLOB).append(" BLOB(").append(BLOB_MAX_MB).append("M) NOT NULL, ")
										.append(COL_EXPIRY_TIME).append(" BIGINT NOT NULL)")
										.toString();

	    // A single-value table gets an index on (idkey). A multi-value table gets a composite
	    // index on (idkey, valueId), which matches the selectByKeySql and selectByKeyAndValueSql
	    // lookups.
	    this.createIndexSql = new StringBuilder("CREATE INDEX ").append(this.qualifiedName).append("_ndx").append(" ON ")
										.append(this.qualifiedName).append(" ( ").append(COL_KEY).append(singleValue ? "" : ", ".concat(COL_VALUE_ID))
										.append(" ) ").toString();
		
	    this.createTtlIndexSql = new StringBuilder("CREATE INDEX ").append(this.qualifiedName).append("_ndx_ttl").append(" ON ")
	    									.append(this.qualifiedName).append(" ( ").append(COL_EXPIRY_TIME).append(" ) ").toString();

		StringBuilder selectAllSb = new StringBuilder("SELECT * FROM ").append(this.qualifiedName);
		
		// Each lookup starts from a fresh copy of selectAllSb, so the WHERE clauses don't pile up
		// on one builder.
		this.selectByKeySql = new StringBuilder(selectAllSb.toString()).append(" WHERE ").append(COL_KEY).append(" = ? ").toString();
	    this.selectUnexpiredSql = new StringBuilder(selectAllSb.toString()).append(" WHERE ").append(COL_EXPIRY_TIME).append(" > ?").toString();
		// For single-value tables this is the same one-parameter key query. That is why
		// StoreValueTask binds the value identifier only in the multi-value case.
		this.selectByKeyAndValueSql = singleValue ? this.selectByKeySql : new StringBuilder(this.selectByKeySql).append(" and ").append(COL_VALUE_ID).append(" = ? ").toString();
		
	    // The single parameter is the current time, so expired keys never reach IdIterator.
	    this.selectDistinctKeysSql = new StringBuilder("SELECT DISTINCT ").append(COL_KEY).append(" FROM ").append(this.qualifiedName)
	    									.append(" WHERE ").append(COL_EXPIRY_TIME).append(" > ?").toString();
		
	    this.countUnexpiredSql = new StringBuilder("SELECT count(*) FROM ").append(this.qualifiedName)
	    									.append(" WHERE ").append(COL_EXPIRY_TIME).append(" > ?").toString();
		
	    // Uses <= as the complement of the > filters above. At a given time a row is either live
	    // for reads and counts or due for deletion, never both.
	    this.deleteExpiredSql = new StringBuilder("DELETE FROM ").append(this.qualifiedName).append(" WHERE ")
				.append(COL_EXPIRY_TIME).append(" <= ?").toString();
		
		// Runs last in construction, once every SQL string it depends on is set.
		initTable();
	}

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Table operation
    //
    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    public void clear()
    {
    	// Clears through ensureTable(true): an existing table with an expiry column is emptied,
    	// and a missing one is created. SQL errors are only logged.
    	try
		{
			ensureTable(true);
		} catch (SQLException e)
		{
			logger.error("Error clearing table " + this.qualifiedName, e);
		}
    }

    public void close()
    {
    	// Nothing to release here.
    }

    /**
     * Removes only rows whose expiry time has passed, not live ones. Failures are logged, not
     * thrown.
     */
    public void deleteAll()
    {
    	try
		{
			deleteExpiredRows();
		} catch (SQLException e)
		{
			DhtTable.logger.error("Error deleting from DHT table \"" + qualifiedName + "\".", e);
		}
    }
    
    private void deleteExpiredRows()
		throws SQLException
    {
    	this.database.execute(new DeleteExpiredTask(this, true));
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Public methods and Core execution engine
    //
    //
    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    protected Set readValues(UnifiedID key, boolean deleteRows)
		throws SQLException
    {
    	// With deleteRows true, every row of the key is deleted and the result is null. With
    	// false, the live values come back as a set, possibly empty. The same flag is passed as
    	// the job's transactional argument, so plain reads run with it false.
    	DhtTable.checkKey(key);
    	
    	// Stays null in delete mode. ReadValuesTask never adds to it then, because it deletes each
    	// row before any read.
    	Set values = deleteRows ? null : new HashSet();
    	
		
    	try
		{
			// This runs before every read and store, so each read and store first runs a
			// DeleteExpiredTask as well.
			deleteExpiredRows();

			// Read (or delete) the values stored for the key.
			this.database.execute(new ReadValuesTask(this, deleteRows, key, deleteRows, values));
			
		} catch (SQLException e)
		{
			logger.error("Error reading from DHT table \"" + qualifiedName + "\".", e);
			// Rethrown after logging so the subclasses can turn it into their own exception.
			throw e;
		}

    	return values;
    }

    @SneakyThrows
    protected void storeValue(UnifiedID key, IExpirable value, boolean overwrite)
		throws SQLException
    {
		DhtTable.checkKey(key);
		DhtTable.checkValue(value);
		if (! DhtTable.verifySignature(value))
		{
			if (logger.isDebugEnabled())
				logger.debug("Discard value with invalid signature: " + value);
			throw new SignatureException("Invalid signature");
		}
		
		try
		{
			deleteExpiredRows();
			
			this.database.execute(new StoreValueTask(this, true, key, value, overwrite));
			
		} catch (SQLException e)
		{
			logger.error("Error storing into DHT table \"" + qualifiedName + "\".", e);
			throw e;
		}
    }

    public boolean isEmpty()
    {
    	// size() returns 0 when counting fails, so a failed count reads as empty.
    	return this.size() <= 0;
    }

    public int size()
    {
		// One-slot array used as an out parameter for CountRecordsTask. It stays 0 if the job
		// throws or returns no row.
		Integer[] result = {0};
    	try
		{
			database.execute(new CountRecordsTask(this, false, result));
		} catch (Exception e)
		{
			DhtTable.logger.error("Error reading from DHT table \"" + qualifiedName + "\".", e);
		}

    	if (logger.isDebugEnabled())
    	{
	    	if (result[0] > 0)
				logger.debug("DHT table \"" + qualifiedName + "\" has " + result[0] + " records.");
			else
				logger.debug("DHT table \"" + qualifiedName + "\" has no records.");
    	}
		return result[0];
    }

    public Iterator idIterator()
    {
    	// If execute fails, the iterator is still returned with no result set, and its hasNext()
    	// then reports false.
    	IdIterator ids = new IdIterator(this, this.qualifiedName);
		try
		{
			ids.execute(this.database);
		} catch (SQLException e)
		{
			logger.error("Error reading for table " + this.qualifiedName, e);
		}
		
		return ids;
    }
    
    public Iterator iterator()
    {
    	// Errors while opening the query are logged, and the iterator is returned regardless.
    	ResultSetIterator entries = new ResultSetIterator(this, this.qualifiedName);
		try
		{
			entries.openQuery(this.database);
		} catch (SQLException e)
		{
			logger.error("Error reading for table " + this.qualifiedName, e);
		}
		
		return entries;
    }


	@SneakyThrows
	private void initTable()
    {
		this.ensureTable(true);
	}

    private void ensureTable(boolean clearStale)
		throws SQLException
    {
    	// There are three cases. A missing table is created. A table without the expiryTime column
    	// goes through RecreateTableTask. Otherwise the table is emptied when clearStale is set,
    	// which both callers do.
    	if (! this.database.hasTable(this.schemaName, this.tableName))
    		{
			if (logger.isDebugEnabled())
	    	{
				logger.debug("Creating DHT table '" + this.qualifiedName + "' in the database.");
	    	}
					
	    	this.database.execute(new CreateTableTask(this, true));

			if (logger.isDebugEnabled())
	    	{
				logger.debug("Table '" + this.qualifiedName + "' created.");
	    	
			}
	    	
    	} else if (! this.database.columnExists(this.schemaName, this.tableName, COL_EXPIRY_TIME))
    	{
			if (logger.isDebugEnabled())
	    	{
				logger.debug("Migrating DHT table '" + this.qualifiedName + "' in the database.");
	    	}
			
	    	this.database.execute(new RecreateTableTask(this, true));

			if (logger.isDebugEnabled())
	    	{
				logger.debug("Table '" + this.qualifiedName + "' migrated.");
	    	}
    	} else
    	{
    		if (clearStale)
    		{
				if (logger.isDebugEnabled())
		    	{
					logger.debug("Clear up all stale DHT data in table '" + this.tableName + "'.");
		    	}
				
	    		this.database.execute(new ClearTableTask(this, true));
    		}
    	}
    }

    protected static String keyString(UnifiedID key)
    {
    	// This text is what goes into the char idkey column and what lookups bind; readId turns it
    	// back into an ID with UnifiedID.parse.
    	return key.toIdString();
    }
    
    protected static UnifiedID readId(final ResultSet rs) throws SQLException
    {
    	return UnifiedID.parse(rs.getString(COL_KEY));
    }

    protected byte[] serialize(IExpirable value)
    {
    	return Encoder.toBytes(value);
    }

    protected IExpirable readValue(final ResultSet rs)
		throws SQLException
    {
    	// Returns null when the blob stream yields no bytes or reading throws IOException, which
    	// is logged. StoreValueTask deletes such rows, and ReadValuesTask skips them.
    	try {
			byte[] bytes = StreamUtil.readAll(rs.getBinaryStream(COL_VALUE_BLOB));
			if (bytes == null)
				return null;

			return (IExpirable)Encoder.fromBytes(bytes);
		} catch (IOException e) {
			logger.error("Error", e);
		}
    	return null;
    }

    protected Map.Entry readEntry(final ResultSet rs)
		throws SQLException
    {
		UnifiedID key = readId(rs);
		IExpirable value = readValue(rs);
    	
    	return new RowEntry(this, key, value);
    }
    
    long computeExpiry(IExpirable value)
    {
    	// A timestamp in the future is capped at now before the time-to-live is added. With now
    	// 4000 and ttl 1000, timestamp 5000 gives 5000 and timestamp 3000 gives 4000, which
    	// isExpired already treats as expired at time 4000.
    	return Math.min(value.getTimestamp(), System.currentTimeMillis()) + value.getTimeToLive();
    }
    
    boolean isExpired(final ResultSet rs)
		throws SQLException
    {
    	// A row whose expiry equals the current time is expired, as in the SQL filters.
    	return rs.getLong(COL_EXPIRY_TIME) <= System.currentTimeMillis();
    }

    
    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Assertions
    //
    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    protected static void checkKey(UnifiedID key)
    {
    	// Null keys and values are rejected with IllegalArgumentException before any SQL runs.
    	if (key == null)
            throw new IllegalArgumentException("Null DHT key.");
    }
    
    protected static void checkValue(IExpirable value)
    {
		if (value == null)
            throw new IllegalArgumentException("Null DHT value.");
    }

    @SneakyThrows
    protected static boolean verifySignature(IExpirable value)
    {
        // Checked only with assertions enabled; storeValue calls checkValue before this.
        assert value != null;

        // Checks the value's signature over its signed data against its certificate. storeValue
        // discards any value for which this returns false.
        return CertificateService.getInstance()
        			.verify(value.getCertificate(), value.getSignedData(), value.getSignature(), true);
    }
    
    public void closeValueIterator(Iterator it)
    {
    	// Only a ResultSetIterator is closed, by calling its finalize() directly. Anything else,
    	// including null, is only logged.
    	if (ResultSetIterator.class.isInstance(it))
    		try
			{
				((ResultSetIterator)it).finalize();
			} catch (Throwable e)
			{
				DhtTable.logger.error("Error close dir iterator", e);
			}
    	else
    		DhtTable.logger.error("CHECKME: unknown dir iterator: " + ((it == null) ? "null" : it.getClass().getName()));
    }

    public void closeIdIterator(Iterator it)
    {
    	// IdIterator.finalize() closes the result set and statement, then commits and closes the
    	// cursor's connection. Errors and other iterator types are only logged.
    	if (IdIterator.class.isInstance(it))
    		try
			{
				((IdIterator)it).finalize();
			} catch (Throwable e)
			{
				DhtTable.logger.error("Error close dir iterator", e);
			}
    	else
    		DhtTable.logger.error("CHECKME: unknown dir iterator: " + ((it == null) ? "null" : it.getClass().getName()));
    }
    
}
