/*
 * Deletes a DhtTable's expired rows by running its prepared expiry statement, with the current
 * time in milliseconds as the only parameter.
 */
package com.selroria.common.dht.derby;

import com.selroria.common.storage.jdbc.version.JdbcJob;

import java.sql.PreparedStatement;

/**
 * Task that runs the store's expiry statement with the current time.
 */
class DeleteExpiredTask extends JdbcJob {
    final DhtTable store;

    DeleteExpiredTask(DhtTable store, boolean transactional)
    {
        super(transactional);
        this.store= store;
    }


    protected void run() {

        PreparedStatement stmt = null;
        try {
            stmt = prepareStatement(store.deleteExpiredSql);
            // Parameter 1 is the time cutoff, and the statement text decides how rows compare
            // against it.
            stmt.setLong(1, System.currentTimeMillis());
            stmt.execute();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        } finally {
            // stmt stays null when preparing failed, so only an opened statement is closed. A
            // failure on close is swallowed so it cannot hide the error rethrown above.
            if(stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
