/*
 * Plain data holder; every field is a string and stays null until set.
 */
package com.miterio.cgfidosdk.model;

/**
 * Device description sent to the RP server as "deviceInfo"; osVersion is the SDK level as a
 * string.
 */
public class DeviceInfo {
    public String deviceId;
    public String deviceModel;
    public String brand;
    public String os;
    public String osVersion;
}
