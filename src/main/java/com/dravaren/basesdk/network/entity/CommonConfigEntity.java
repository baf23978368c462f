/*
 * Holds the service phone and the agreement and privacy page addresses read from a service reply;
 * absent values stay null.
 */
package com.dravaren.basesdk.network.entity;

/**
 * The app's operating settings.
 */
public class CommonConfigEntity {
    private String servicePhone;
    private String agreementUrl;
    private String privacyUrl;

    public String getServicePhone() {
        return servicePhone;
    }

    public String getAgreementUrl() {
        return agreementUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }
}
