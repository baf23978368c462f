package com.dravaren.basesdk.network.entity;

/**
 * Envelope of every service reply: code 0 is success, data is the payload.
 */
public class BaseEntity<T> {
    /**
     * Zero means success; BaseObserver decides between onSuccess and onFailure by this value
     * alone.
     */
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
