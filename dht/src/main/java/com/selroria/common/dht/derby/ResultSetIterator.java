/*
 * Walks a forward-only, read-only cursor over a DhtTable's unexpired rows and turns each row into
 * a map entry through the table's readEntry. openQuery must run before iterating, or hasNext
 * reports no rows. hasNext moves the cursor by one row, and the hasRow flag holds it there until
 * next reads it, so repeated hasNext calls skip nothing. Once the rows run out or a fetch fails,
 * finalize closes the result set and statement, then commits and closes the cursor's connection.
 */
package com.selroria.common.dht.derby;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Iterate over unexpired rows of a result set.
 */
class ResultSetIterator implements Iterator {
    private final String tableName;
    private PreparedStatement statement;
    private ResultSet myResultSet;
    private boolean hasRow;
    final DhtTable store;

    ResultSetIterator(DhtTable store, String tableName) {
        this.store= store;
        hasRow = false;
        this.tableName = tableName;
    }

    void openQuery(DhtDatabaseService service) throws SQLException {
        statement = service.prepareCursorStatement(store.selectUnexpiredSql,
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // The cutoff is fixed when the query opens, not re-read for each row.
        statement.setLong(1, System.currentTimeMillis());
        myResultSet = statement.executeQuery();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (myResultSet != null) {
            myResultSet.close();
            myResultSet = null;
        }
        if (statement != null) {
            // The cursor's connection is its own (see prepareCursorStatement): end it too.
            Connection connection = statement.getConnection();
            statement.close();
            statement = null;
            // A commit is needed before closing because prepareCursorStatement turned auto-commit
            // off on this connection.
            connection.commit();
            connection.close();
        }
        hasRow = false;
    }

    /**
     * Advances the cursor only when the row it moved to before has been read by next.
     */
    public boolean hasNext() {
        if (hasRow)
            return true;
        if (myResultSet == null)
            hasRow = false;
        else {
            try {
                // A fetch error is logged and treated as the end of the data, so callers see a
                // shorter iteration rather than an exception.
                hasRow = myResultSet.next();
            } catch (SQLException ex) {
                DhtTable.logger.error("Error fetching data from table '" + tableName + "'.", ex);
                hasRow = false;
            }
            if (!hasRow)
                try {
                    finalize();
                } catch (Throwable e) {
                    DhtTable.logger.error("Error finalizing iteration on table '" + tableName + "'.", e);
                }
        }
        return hasRow;
    }

    public Map.Entry next() {
        if (!hasNext())
            throw new NoSuchElementException("No more directory entry in this result set.");
        try {
            return store.readEntry(myResultSet);
        } catch (SQLException ex) {
            throw new NoSuchElementException("Error fetching data from table '" + tableName + "'.");
        } finally {
            // hasRow is cleared even if readEntry fails, so the next hasNext moves past the bad
            // row.
            hasRow = false;
        }
    }

    public void remove() {
    }
}
