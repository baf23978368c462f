package com.dravaren.basesdk.network.entity;

/**
 * A scanned ISBN's book: state 1 is in the library, 0 is not yet (the request is kept as feedback).
 */
public class BookStateInfoEntity {
    private int bookId;
    private String bookName;
    private String isbn;
    /**
     * Check this before using bookId: 0 means the book is not in the library yet.
     */
    private int state;

    public int getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getIsbn() {
        return isbn;
    }

    public int getState() {
        return state;
    }
}
