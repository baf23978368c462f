/*
 * Holds one entry of a reading record list; its field names match the per-book keys
 * ReadingRecordReporter writes, apart from pages, which has no field here.
 */
package com.jallanex.bantong.utils;

/**
 * One book of the reading record list; duration is in minutes.
 */
public class ReadingRecordInfoItem {
    private int bookId;
    private String bookName;
    private int duration;
    /**
     * Named like the read_time key, which ReadingRecordReporter fills with a time formatted as
     * yyyy-MM-dd HH:mm, so it stays a string.
     */
    private String read_time;
    private String thumbnailCoverImage;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getRead_time() {
        return read_time;
    }

    public void setRead_time(String read_time) {
        this.read_time = read_time;
    }

    public String getThumbnailCoverImage() {
        return thumbnailCoverImage;
    }

    public void setThumbnailCoverImage(String thumbnailCoverImage) {
        this.thumbnailCoverImage = thumbnailCoverImage;
    }
}
