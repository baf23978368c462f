/*
 * Empty class with no members; it declares only a type.
 */
package com.jallanex.bantong;

public class DataBindingInfo {
}
