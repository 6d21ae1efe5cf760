package com.kc.heartlogic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void roundToPrecisionRoundsToTheGivenDecimals() {
        assertEquals(1.23f, Utils.roundToPrecision(1.23456, 2), 0);
        assertEquals(2.68f, Utils.roundToPrecision(2.6789, 2), 0);
    }
}
