/*
 * An empty public class that declares no fields, constructors or methods.
 */
package com.jallanex.bantong.feature;

public class DeviceLogout {
}
