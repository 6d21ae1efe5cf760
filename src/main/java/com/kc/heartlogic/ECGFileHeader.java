package com.kc.heartlogic;

/**
 * A real sample equal to this value cannot be told from a lost one.
 */
public class ECGFileHeader {
    /**
     * The value that stands for a lost (fake) sample in every stored and plotted signal.
     */
    public static final int FakeValueForSample = 40;
}
