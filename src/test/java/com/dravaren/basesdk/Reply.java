/*
 * Captures one callback result for a test: ok or fail records it and opens a one-count latch, and
 * get or failure waits on that latch before reading.
 */
package com.dravaren.basesdk;

import java.util.concurrent.CountDownLatch;

/**
 * One callback result: the value on success, or "code message" on failure.
 */
public class Reply<T> {
    private final CountDownLatch latch = new CountDownLatch(1);
    private T value;
    private String failure;

    public void ok(T value) {
        this.value = value;
        // Counting down after the write lets a thread released by the latch see the stored value.
        latch.countDown();
    }

    public void fail(int code, String message) {
        failure = code + " " + message;
        latch.countDown();
    }

    public T get() {
        Sdk.await(latch);
        if (failure != null) {
            throw new AssertionError("failed: " + failure);
        }
        return value;
    }

    public String failure() {
        Sdk.await(latch);
        return failure;
    }
}
