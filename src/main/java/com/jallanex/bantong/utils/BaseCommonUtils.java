/*
 * Returns a random int from 0 up to, but not including, limit.
 */
package com.jallanex.bantong.utils;

import java.util.Random;

public class BaseCommonUtils {

    public static int makeRandom(int limit) {
        // nextInt throws IllegalArgumentException when limit is zero or negative.
        return new Random().nextInt(limit);
    }

}
