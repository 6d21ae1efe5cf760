/*
 * Reads firmware settings from a raw sample block of at least four bytes: bit 7 of the fourth byte
 * sets Scrambling. Null or shorter input gives null.
 */
package com.kc.heartlogic;

public class FWConfigData {
    public boolean Scrambling;
    public static FWConfigData extractConfig(byte[] _4SampleRawData) {
        if (_4SampleRawData == null || _4SampleRawData.length < 4) return null;
        FWConfigData res = new FWConfigData();

        int MSB1 = _4SampleRawData[2];
        int MSB2 = _4SampleRawData[3];

        res.Scrambling = (MSB2 & 0b10000000) == 0b10000000;

        MSB2 &= 0b01111111;

        return res;
    }
}
