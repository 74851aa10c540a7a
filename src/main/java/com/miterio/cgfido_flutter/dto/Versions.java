/*
 * Holds three version strings, one for the app, one for the FIDO client and one for the RP SDK, as
 * a plain mutable bean whose getters and setters store and return values without any checks.
 */
package com.miterio.cgfido_flutter.dto;

public class Versions {
    private String appVersion;
    private String cgFidoClientVersion;
    private String cgRpSDKVersion;

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getCgFidoClientVersion() {
        return cgFidoClientVersion;
    }

    public void setCgFidoClientVersion(String cgFidoClientVersion) {
        this.cgFidoClientVersion = cgFidoClientVersion;
    }

    public String getCgRpSDKVersion() {
        return cgRpSDKVersion;
    }

    public void setCgRpSDKVersion(String cgRpSDKVersion) {
        this.cgRpSDKVersion = cgRpSDKVersion;
    }
}
