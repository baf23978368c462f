package com.dravaren.basesdk.network.entity;

/**
 * A book the user asked for by scanning its ISBN, with its state: 0 waiting, 1 added.
 */
public class BookFeedbackInfoEntity {
    private String isbn;
    /**
     * Only 0 and 1 are described; the value is passed on unchecked.
     */
    private int state;
    private long createTime;

    public String getIsbn() {
        return isbn;
    }

    public int getState() {
        return state;
    }

    public long getCreateTime() {
        return createTime;
    }
}
