/*
 * Declares an empty entity type with no fields or methods.
 */
package com.dravaren.basesdk.network.entity;

public class OrderDetailsEntity {
}
