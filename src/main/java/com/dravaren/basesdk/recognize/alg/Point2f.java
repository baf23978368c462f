package com.dravaren.basesdk.recognize.alg;

/**
 * A float point; the native locator reads and writes x and y by name.
 */
public class Point2f {
    /**
     * Keep these names and types: native code reaches the fields by name, so a rename breaks it
     * without any compile error.
     */
    public float x;
    public float y;

    public Point2f(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
