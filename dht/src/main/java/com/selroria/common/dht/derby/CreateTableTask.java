/*
 * Creates a DhtTable's table from its stored create statement and then adds indexes, rethrowing
 * any statement error unchecked. The idkey index is built only for tables that are not
 * single-value, while the expiryTime-plus-idkey index is built for every table.
 */
package com.selroria.common.dht.derby;

import com.selroria.common.storage.jdbc.version.StatementJob;

import java.sql.Statement;

/**
 * Database utility task for creating a table and indexes.
 */
class CreateTableTask extends StatementJob {
    /**
     * The table whose SQL text, qualified name and singleValue flag drive every statement here.
     */
    final DhtTable store;

    CreateTableTask(DhtTable store, boolean transactional)
    {
        super(transactional);
        this.store= store;
    }

    protected void runStatement(Statement stmt) {
        try {
            stmt.execute(store.createTableSql);
            if (!store.singleValue) {
                // For qualified name "s.t" this runs "CREATE INDEX s.t_ndx ON s.t ( idkey ) ".
                stmt.execute(new StringBuilder("CREATE INDEX ")
                        .append(store.qualifiedName).append("_ndx")
                        .append(" ON ")
                        .append(store.qualifiedName)
                        .append(" ( ")
                        .append("idkey")
                        .append(" ) ").toString());
            }
            // The _ndx_ttl suffix keeps this index name apart from the _ndx one above.
            stmt.execute(new StringBuilder("CREATE INDEX ")
                    .append(store.qualifiedName).append("_ndx_ttl")
                    .append(" ON ")
                    .append(store.qualifiedName)
                    .append(" ( ")
                    .append("expiryTime")
                    .append(", ")
                    .append("idkey")
                    .append(" ) ").toString());
        } catch (Throwable ex) {
            // sneakyThrow never returns, so the caller gets the original SQLException rather than
            // a wrapper.
            throw sneakyThrow(ex);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
