/*
 * Holds the license certificate, service URL and web-settings flag that MidaTor reads once in its
 * constructor. The certificate and URL go into the authenticator's settings list, and enrollUser
 * reads the flag to choose between a restricted-mode web-settings update and a direct device
 * compliance check.
 */
package com.midator;

/**
 * Settings given to MidaTor at construction; a null certificate or URL becomes "" there.
 */
public class MidaTorProperties {
    private String licenseCertificate;
    private String serviceUrl;
    /**
     * Defaults to false, so enrollUser consults web settings unless this is set true.
     */
    private boolean disableWebSettings;

    /**
     * Leaves the certificate and URL null and the flag false.
     */
    public MidaTorProperties() {
        this(null);
    }

    public MidaTorProperties(String licenseCertificate, String serviceUrl) {
        this.licenseCertificate = licenseCertificate;
        this.serviceUrl = serviceUrl;
    }

    public MidaTorProperties(String licenseCertificate) {
        this(licenseCertificate, null);
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getLicenseCertificate() {
        return licenseCertificate;
    }

    public void setLicenseCertificate(String licenseCertificate) {
        this.licenseCertificate = licenseCertificate;
    }

    public boolean isDisableWebSettings() {
        return disableWebSettings;
    }

    public void setDisableWebSettings(boolean disableWebSettings) {
        this.disableWebSettings = disableWebSettings;
    }
}
