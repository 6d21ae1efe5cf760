/*
 * Holds one public static char array, InEffectivePass, as shared class-level state.
 */
package com.dallatec.ecgpatch.utility;

public class Validity {
    public static char[] InEffectivePass = {};
}
