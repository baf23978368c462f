/*
 * Integer ids for data-binding variables, with _all mapped to zero.
 */
package com.jallanex.bantong;

public class BR {
    public static final int _all = 0;
    public static final int itemEventHandler = 2;
    public static final int model = 3;
    public static final int viewHolder = 1;
}
