/*
 * A row of id, text and author, whose close hands its id to the NotesStorage set as its owner.
 */
package com.selroria.example;

import com.selroria.common.storage.Storage;

/** One row of the notes storage; closing it drops it from the handler's memory. */
public class Note implements Storage {
    private final String id;
    private final String text;
    private final String author;
    /**
     * Null until setOwner is called, since the constructor does not take it.
     */
    private NotesStorage owner;

    Note(String id, String text, String author) {
        this.id = id;
        this.text = text;
        this.author = author;
    }

    void setOwner(NotesStorage owner) {
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getAuthor() {
        return author;
    }

    public void close() {
        // A note closed before setOwner does nothing rather than throwing a NullPointerException.
        if (owner != null) {
            owner.release(id);
        }
    }

    /**
     * For example, id n1, text hi and author ann give "n1: hi (ann)".
     */
    public String toString() {
        return id + ": " + text + " (" + author + ")";
    }
}
