/*
 * Verifies the checksum trailer of a record packet. A bitwise CRC-16/DNP is first checked against
 * the catalogue value for "123456789". It is then computed over every byte but the last two of a
 * packet built by makePacketFromData, and compared with those two bytes.
 */
package com.dallatec.ecgpatch.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.kc.heartlogic.LibConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PacketFunctionsTest {

    /** CRC-16/DNP the unreflected way: poly 0x3D65 on bit-reversed bytes, result reversed, xorout 0xFFFF. */
    static int crc16Dnp(byte[] bytes, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            // Integer.reverse moves bit 0 of the byte to bit 31, so shifting right by 24 gives the
            // byte bit-reversed (0x01 becomes 0x80). Shifting left by 8 then puts it in the top
            // byte of the 16-bit register.
            crc ^= (Integer.reverse(bytes[i] & 0xFF) >>> 24) << 8;
            for (int k = 0; k < 8; k++)
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x3D65 : crc << 1) & 0xFFFF;
        }
        // Reversing all 32 bits and keeping the top 16 reflects the 16-bit register, so 0x0001
        // becomes 0x8000; the xor then inverts every bit.
        return (Integer.reverse(crc) >>> 16) ^ 0xFFFF;
    }

    @Test
    public void recordPacketEndsWithItsCrcLowByteFirst() {
        assertEquals(0xEA82, crc16Dnp("123456789".getBytes(StandardCharsets.US_ASCII), 9)); // catalogue check value
        int[] samples = {2048, 2100, 1990, 2012};
        byte[] packet = new PacketFunctions(samples, true, null, 0, new boolean[UtilityFunctions.SYMPTOMS_LIST.length],
                0f, 0, 70, "ID1", 1L, new ArrayList<>(), 2, LibConfig.PCB_VERSION_TYPES.PCB_9, "", "1.0")
                .makePacketFromData(null, 1L, samples, new ArrayList<>(), false);

        int n = packet.length;
        int crc = crc16Dnp(packet, n - 2);
        assertNotEquals(0xFF, crc & 0xFF); // so the slip's constant 0xFF cannot pass by chance
        assertEquals((byte) crc, packet[n - 2]);
        assertEquals((byte) (crc >> 8), packet[n - 1]);
    }
}
