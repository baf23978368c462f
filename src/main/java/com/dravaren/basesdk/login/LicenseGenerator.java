/*
 * Loads the native "license" library when the class is first initialized and exposes one lazily
 * created instance whose generateLicense passes its three strings unchanged to native code and
 * returns its result.
 */
package com.dravaren.basesdk.login;

/**
 * 授权码生成器，调用native接口进行授权码的生成
 */
public class LicenseGenerator {
    static {
        System.loadLibrary("license");
    }

    private LicenseGenerator() {

    }

    public static LicenseGenerator getInstance() {
        return Holder.INSTANCE;
    }

    String generateLicense(String glcLicense, String deviceInfo, String programInfo) {
        return nGenerateLicense(glcLicense, deviceInfo, programInfo);
    }

    private native String nGenerateLicense(String glcLicense, String deviceInfo, String programInfo);

    public static class Holder {
        private static final LicenseGenerator INSTANCE = new LicenseGenerator();
    }
}
