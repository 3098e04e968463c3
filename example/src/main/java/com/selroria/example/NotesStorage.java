package com.selroria.example;

import com.selroria.common.storage.StorageHandler;
import com.selroria.common.storage.jdbc.version.JdbcStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The example's storage handler: keeps notes in memory and in the Derby table selroriaBase.notes
 * through its NotesJdbc processor.
 */
public class NotesStorage implements StorageHandler {
    private NotesJdbc jdbc;
    /**
     * Insertion order is kept, so getNotes lists notes in the order they were added or read back
     * from the table.
     */
    private final Map<String, Note> notes = new LinkedHashMap<String, Note>();
    private final List<Note> unsaved = new ArrayList<Note>();

    public String getName() {
        return "notes";
    }

    public void setJdbcStorage(JdbcStorage jdbcStorage) {
        // The processor given must be a NotesJdbc; any other JdbcStorage fails here with
        // ClassCastException.
        this.jdbc = (NotesJdbc) jdbcStorage;
    }

    public synchronized Note getStorage(String id) {
        return notes.get(id);
    }

    public synchronized Collection<Note> getNotes() {
        // Returns a snapshot copy, so callers can iterate it without holding this object's lock.
        return new ArrayList<Note>(notes.values());
    }

    public synchronized void add(String id, String text, String author) {
        Note note = new Note(id, text, author);
        note.setOwner(this);
        notes.put(id, note);
        unsaved.add(note);
    }

    synchronized void release(String id) {
        notes.remove(id);
    }

    /** Writes the unsaved notes, then drops every note from memory. */
    public synchronized void flush() {
        // Only notes in unsaved are written; notes loaded by reload are not inserted again.
        store();
        notes.clear();
    }

    /** Replaces the notes in memory with the rows of the table. */
    public synchronized void reload() {
        notes.clear();
        // Notes added but not yet stored are dropped without being written, so call store first to
        // keep them.
        unsaved.clear();
        for (Note note : jdbc.readAll().values()) {
            note.setOwner(this);
            notes.put(note.getId(), note);
        }
    }

    /** Writes the notes added since the last store or reload. */
    public synchronized void store() {
        for (Note note : unsaved) {
            jdbc.insert(note);
        }
        unsaved.clear();
    }
}
