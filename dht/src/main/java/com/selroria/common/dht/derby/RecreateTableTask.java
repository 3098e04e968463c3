package com.selroria.common.dht.derby;

import com.selroria.common.storage.jdbc.version.StatementJob;

import java.sql.Statement;

/**
 * Database utility task for recreating a table and indexes.
 */
class RecreateTableTask extends StatementJob {
    final DhtTable store;

    RecreateTableTask(DhtTable store, boolean transactional)
    {
        super(transactional);
        this.store= store;
    }


    protected void runStatement(Statement stmt) {
        try {
            // The drop runs first, so a missing table makes this fail before anything is created.
            stmt.execute(new StringBuilder("DROP TABLE ")
                    .append(store.qualifiedName).toString());
            stmt.execute(store.createTableSql);
            if (!store.singleValue) {
                // Recreate takes the index SQL from the store, while CreateTableTask builds the
                // same index names inline; the two should be kept in step.
                stmt.execute(store.createIndexSql);
            }
            stmt.execute(store.createTtlIndexSql);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
