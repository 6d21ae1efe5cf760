/*
 * Collects the Bluetooth GATT UUIDs for the ECG service and its signal characteristic, and for the
 * standard Device Information service with its System ID, firmware and hardware revision
 * characteristics. Also defines the sample encoding codes.
 */
package com.dallatec.ecgpatch.DeviceAlpha;

import java.util.UUID;

public class AlphaDevice {

    public static final UUID ALPHA_ECG_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID ALPHA_ECG_SIGNAL_CHAR = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");


    /**
     * Maps each sample header case decoded by AlphaExtractor to a byte code from 0 to 2.
     */
    enum ENCODING_TYPE {
        CASE_A_8BIT((byte) 0),
        CASE_B_12BIT((byte) 1),
        CASE_C_20BIT((byte) 2);

        private final byte val;

        ENCODING_TYPE(byte b) {
            val = b;
        }

        public byte getValue() {
            return val;
        }
    };
    /**
     * Selects code 2, the 20-bit absolute case.
     */
    private static final byte ALPHA_CODING_SCHEMA = ENCODING_TYPE.CASE_C_20BIT.getValue();

    public static final UUID ALPHA_DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID ALPHA_SYSTEM_ID_UUID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    public static final UUID ALPHA_FIRMWARE_REV_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID ALPHA_HARDWARE_REV_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
}
