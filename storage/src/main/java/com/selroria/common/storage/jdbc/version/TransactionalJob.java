/*
 * Holds the transaction flag, fixed at construction, that JdbcStorage reads through
 * needsTransaction to choose auto-commit or commit at the end.
 */
package com.selroria.common.storage.jdbc.version;

import com.selroria.common.storage.jdbc.JdbcTask;

public abstract class TransactionalJob implements JdbcTask {

    private boolean transactional;

    public TransactionalJob(boolean isTransactional) {
        this.transactional = isTransactional;
    }

    public boolean needsTransaction() {
        return transactional;
    }

}
