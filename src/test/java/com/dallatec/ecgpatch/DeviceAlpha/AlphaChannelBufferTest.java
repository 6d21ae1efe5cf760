/*
 * Checks how AlphaChannelBuffer handles packet sequence numbers: a gap must be counted the same
 * across the numbers' wrap, and a repeated packet must yield null.
 */
package com.dallatec.ecgpatch.DeviceAlpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlphaChannelBufferTest {

    /** Filler samples put before a one-sample packet numbered sn that follows one numbered lastSn. */
    private static int fillerBetween(int lastSn, int sn) {
        AlphaChannelBuffer buffer = new AlphaChannelBuffer();
        // As built here, a packet carries its sequence number in two big-endian bytes, followed by
        // the sample bytes.
        buffer.dataReceived(new byte[]{(byte) (lastSn >> 8), (byte) lastSn, 0x01});
        return buffer.dataReceived(new byte[]{(byte) (sn >> 8), (byte) sn, 0x01}).get(0).length - 2;
    }

    @Test
    public void gapAcrossTheWrapCountsLikeTheSameGapWithout() {
        // samples 11 to 20 are lost
        assertEquals(10, fillerBetween(10, 21));
        // Equal counts follow if the numbers run modulo 4096: after 4090, the lost numbers 4091 to
        // 4095 and 0 to 4 make ten.
        assertEquals(fillerBetween(10, 21), fillerBetween(4090, 5));
    }

    @Test
    public void aPacketThatArrivesTwiceIsDroppedTheSecondTime() {
        AlphaChannelBuffer buffer = new AlphaChannelBuffer();
        byte[] twoSamples = {0, 10, 0x01, 0x01};
        buffer.dataReceived(twoSamples);
        // The same bytes carry the same sequence number, so the second delivery counts as a
        // repeat.
        assertNull(buffer.dataReceived(twoSamples));
    }
}
