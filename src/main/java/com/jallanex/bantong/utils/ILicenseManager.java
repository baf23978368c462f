/*
 * Receives the outcome of LicenseManager.GetLicense: license, error code and server message.
 */
package com.jallanex.bantong.utils;

public interface ILicenseManager {
    void onGetLicense(String license, int errcode, String msg);
}
