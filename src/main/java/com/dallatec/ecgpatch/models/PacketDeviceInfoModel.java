/*
 * Holds device details tied to a timestamp: MAC address, firmware version, a PCB version from
 * LibConfig.PCB_VERSION_TYPES, and the app version. The constructor sets every value; time is the
 * only one with a setter, and the rest stay read-only afterwards.
 */
package com.dallatec.ecgpatch.models;

import com.kc.heartlogic.LibConfig;

public class PacketDeviceInfoModel {
    private long time;  //timestamp
    private String DeviceMacAddress;
    private String DeviceFirmwareVersion;
    private LibConfig.PCB_VERSION_TYPES DevicePCBVersion;
    private String AppVersion;

    public PacketDeviceInfoModel(long time, String deviceMacAddress, String deviceFirmwareVersion, LibConfig.PCB_VERSION_TYPES devicePCBVersion, String appVersion) {
        this.time = time;
        this.DeviceMacAddress = deviceMacAddress;
        this.DeviceFirmwareVersion = deviceFirmwareVersion;
        this.DevicePCBVersion = devicePCBVersion;
        this.AppVersion = appVersion;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDeviceMacAddress() {
        return DeviceMacAddress;
    }

    public String getDeviceFirmwareVersion() {
        return DeviceFirmwareVersion;
    }

    public LibConfig.PCB_VERSION_TYPES getDevicePCBVersion() {
        return DevicePCBVersion;
    }

    public String getAppVersion() {
        return AppVersion;
    }
}
