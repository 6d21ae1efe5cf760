/*
 * Checks that FWConfigData.extractConfig gives null for inputs of two and three bytes, and reports
 * Scrambling for a four-byte input whose last byte is 0x80.
 */
package com.kc.heartlogic;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FWConfigDataTest {

    @Test
    public void configShorterThanFourBytesGivesNull() {
        assertNull(FWConfigData.extractConfig(new byte[2]));
        assertNull(FWConfigData.extractConfig(new byte[3]));
        assertTrue(FWConfigData.extractConfig(new byte[]{0, 0, 0, (byte) 0x80}).Scrambling);
    }
}
