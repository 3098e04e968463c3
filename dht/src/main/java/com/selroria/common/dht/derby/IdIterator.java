/*
 * Iterates the distinct keys that are still unexpired, over a forward-only cursor that
 * DhtDatabaseService prepares. execute() must run first: it binds the current time and opens the
 * result set, and until then the iterator yields nothing. hasNext() and next() share the
 * hasCurrent flag, so repeated hasNext() calls don't skip rows. The first hasNext() that finds no
 * row releases the cursor through finalize().
 */
package com.selroria.common.dht.derby;

import com.selroria.common.nodeid.UnifiedID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Forward-only cursor over the distinct unexpired keys of one table; hasNext() advances onto a row
 * only when the row it moved to before has been read by next().
 */
class IdIterator implements Iterator
{
    private final String            qualifiedName;
    private PreparedStatement       statement;
    private ResultSet               myResultSet;
    private boolean                hasCurrent;
    final DhtTable table;

    IdIterator(DhtTable table, String qualifiedName)
    {
        this.table = table;
        this.hasCurrent = false;

        this.qualifiedName = qualifiedName;
    }

    void execute(DhtDatabaseService database)
        throws SQLException
    {
        this.statement = database.prepareCursorStatement(table.selectDistinctKeysSql,
                                                             ResultSet.TYPE_FORWARD_ONLY,
                                                             ResultSet.CONCUR_READ_ONLY);
        this.statement.setLong(1, System.currentTimeMillis());
        this.myResultSet = this.statement.executeQuery();
    }

    @Override
    protected void finalize()
        throws Throwable
    {
        super.finalize();

    	// Null checks and resetting to null make a second call do nothing. This happens when
    	// hasNext() has already finalized and closeIdIterator calls finalize() again.
    	if (myResultSet != null)
    	{
    		myResultSet.close();
    		myResultSet = null;
    	}

		if (statement != null)
		{
			// The cursor's connection is its own (see prepareCursorStatement): end it too.
			Connection connection = statement.getConnection();
			statement.close();
	    	statement = null;
			// Commits before closing, which ends the read's transaction on that connection.
			connection.commit();
			connection.close();
		}
		
		hasCurrent = false;
    }

    @Override
    public boolean hasNext()
    {
    	if (hasCurrent)
    		return true;
    	// After exhaustion myResultSet is null, so later calls return false without touching the
    	// database.
    	if (myResultSet == null)
    		hasCurrent = false;
    	else
    	{
    		try
			{
				hasCurrent = myResultSet.next();
			} catch (SQLException e)
			{
				DhtTable.logger.error("Error fetching data from table '" + qualifiedName + "'.", e);
				hasCurrent = false;
			}

			if (!hasCurrent)
			{
				try
				{
					finalize();
				} catch (Throwable e)
				{
					DhtTable.logger.error("Error finalizing iteration on table '" + qualifiedName + "'.", e);
				}
			}
    	}

    	return hasCurrent;
    }

    @Override
    public UnifiedID next()
    {
		if (!hasNext())
			throw new NoSuchElementException("No more IDs in this result set." );
		
    	try
		{
			return DhtTable.readId(myResultSet);
		} catch (SQLException e)
		{
			// SQL failures are reported as NoSuchElementException.
			throw new NoSuchElementException("Error fetching IDs from table '" + qualifiedName + "'.");
		} finally
		{
			// Cleared even on failure, so the next hasNext() advances the cursor instead of
			// returning the same row.
			hasCurrent = false;
		}

    }

    /**
     * Removal is ignored, and rows stay in the table.
     */
    @Override
    public void remove()
    {
    }
}
