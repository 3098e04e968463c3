/*
 * Holds the SQL for the selroriaBase.notes table: a helper that wraps one parameterless statement
 * as a task for the migrations, an insert of a single note and a read of every row. Each operation
 * is an anonymous job handed to the inherited execute. Statement tasks rethrow SQL errors as
 * StorageException, while the insert and read jobs let SQLException leave run.
 */
package com.selroria.example;

import com.selroria.common.storage.StorageException;
import com.selroria.common.storage.jdbc.JdbcTask;
import com.selroria.common.storage.jdbc.version.JdbcJob;
import com.selroria.common.storage.jdbc.version.JdbcStorage;
import com.selroria.common.storage.jdbc.version.StatementJob;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

/** The example's storage processor: the SQL of the one table selroriaBase.notes. */
public class NotesJdbc extends JdbcStorage {
    /**
     * The migrations use these two names for their existence checks, but the SQL strings spell the
     * schema and table out, so both must be kept in step.
     */
    static final String SCHEMA = "selroriaBase";
    static final String TABLE = "notes";

    /** A task that runs one SQL statement with no parameters. */
    static JdbcTask statement(final String sql) {
        // The returned task only holds the SQL text; nothing runs until it is passed to an execute
        // call.
        return new StatementJob(true) {
            protected void runStatement(Statement statement) {
                try {
                    statement.execute(sql);
                } catch (SQLException e) {
                    // The failing SQL text goes into the message, so the caller can see which
                    // statement broke.
                    throw new StorageException("Error running " + sql, e);
                }
            }
        };
    }

    void insert(final Note note) {
        execute(new JdbcJob(true) {
            protected void run() throws SQLException {
                // The parameters follow the column order in the SQL: id, then text, then author.
                try (PreparedStatement ps = prepareStatement(
                        "insert into selroriaBase.notes (id, text, author) values (?,?,?)")) {
                    ps.setString(1, note.getId());
                    ps.setString(2, note.getText());
                    ps.setString(3, note.getAuthor());
                    ps.execute();
                }
            }
        });
    }

    Map<String, Note> readAll() {
        // Insertion order is kept, so iterating the result follows the ascending id order of the
        // query.
        final Map<String, Note> notes = new LinkedHashMap<String, Note>();
        execute(new JdbcJob(false) {
            protected void run() throws SQLException {
                try (PreparedStatement ps = prepareStatement(
                        "select id, text, author from selroriaBase.notes order by id");
                        ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // The id is both key and note id; a repeated id replaces the earlier note
                        // but keeps its place in the map.
                        notes.put(rs.getString(1), new Note(rs.getString(1), rs.getString(2), rs.getString(3)));
                    }
                }
            }
        });
        return notes;
    }
}
