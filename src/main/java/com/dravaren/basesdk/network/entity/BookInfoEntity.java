/*
 * Holds one book's details as read from a service reply. With private fields and no setters, only
 * reflective parsing fills them; an absent key leaves 0 or null.
 */
package com.dravaren.basesdk.network.entity;

/**
 * A book of the library.
 */
public class BookInfoEntity {
    private int bookId;
    private String bookName;
    private String author;
    private String publisher;
    private String isbn;
    private String thumbnailCoverImage;
    /**
     * The book's page count as sent by the server; nothing here checks it.
     */
    private int totalPage;

    public int getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getAuthor() {
        return author;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getThumbnailCoverImage() {
        return thumbnailCoverImage;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
