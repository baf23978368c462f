package com.dravaren.basesdk.api;

/**
 * Debug hook for finger detection; the SDK accepts one but reports nothing through it.
 */
public interface FingerDebugCallback {
}
