/*
 * Contract the SDK uses to drive frame recognition: configure() prepares it, start()/stop() gate
 * frame handling, processFrame feeds preview frames, and the setters choose the book, the offsets
 * and the callbacks.
 */
package com.dravaren.basesdk.recognize;

import com.dravaren.basesdk.api.BookInfoCallback;
import com.dravaren.basesdk.api.FingerDetectCallback;
import com.dravaren.basesdk.api.RecognizeCallback;

public interface Recognizer {
    void start();

    void stop();

    void setBookId(int bookId);

    void setImageOffset(int offsetX, int offsetY);

    void setFingerDetectCallback(FingerDetectCallback callback);

    void setRecognizeCallback(RecognizeCallback callback);

    void fetchBookInfo(String bookId, BookInfoCallback bookInfoCallback);

    void processFrame(byte[] frame);

    int[] mixPointIds(float[][] points, int[] ids, float x, float y);

    void setPendingBookId(int bookId);

    boolean isLocationEnabled();

    void markStateReset();

    void configure();
}
