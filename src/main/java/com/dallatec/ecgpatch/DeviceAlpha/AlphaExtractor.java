package com.dallatec.ecgpatch.DeviceAlpha;

import android.util.Log;

import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.google.android.gms.common.util.ArrayUtils;
import com.kc.heartlogic.ArrayListHelper;

import java.nio.ByteOrder;
import java.util.ArrayList;

public class AlphaExtractor {
    private static final String TAG = AlphaExtractor.class.getSimpleName();
    private static final String TAGIO = TAG + "IO";

    /**
     * Returns null for null input. Delta samples start from 0, so a packet whose first sample is a
     * delta is relative to 0, not to the previous packet.
     */
    private static int[] parser_18bit_2p5byte(byte[] inputByte) {
        if (inputByte == null) {
            return null;
        }

        String msg;
        Log.d(TAG, "CALL parser_18bit_2p5byte");

        /*
         * Decodes the samples that follow the two header bytes (prefix, sequence number).
         * Each sample starts with a header in its top bits:
         *   CASE_A: 0 s dddddd              - 8 bits, signed 6-bit delta from the previous sample
         *   CASE_B: 1 0 s ddddddddd         - 12 bits, signed 9-bit delta from the previous sample
         *   CASE_C: 1 1 dddddddddddddddddd  - 20 bits, absolute 18-bit value
         * CASE_B and CASE_C are not byte aligned, so a sample may start at the low nibble of a byte.
         */
        int current_byte_offset = 2;  //first byte is prefix, second byte is sn
        int temp_data_24bit;
        int lastData = 0;
        int case_type;
        int len = inputByte.length;
        boolean case_B_packNum_is_even = true; // false when the next sample starts at the low nibble of a byte
        ArrayList<Integer> outputs = new ArrayList<Integer>();

        while (true) {
            if (!case_B_packNum_is_even) { // high nibble of the current byte is already consumed
                // Fewer than three bytes remain at a nibble offset; only a 12-bit sample can fit,
                // so a trailing 20-bit header ends the parse.
                if (len - 2 <= current_byte_offset) {
                    if (len <= current_byte_offset + 1) {
                        break;
                    }
                    // Masking off the consumed high nibble and shifting left by 12 lines the
                    // sample header up at bit 23, as in the byte-aligned path.
                    temp_data_24bit = (UtilityFunctions.bytesToInt(new byte[]{0x0f, (byte) 0xff}, 0, 2, ByteOrder.BIG_ENDIAN)
                            & UtilityFunctions.bytesToInt(inputByte, current_byte_offset, 2, ByteOrder.BIG_ENDIAN)) << 12;
                    case_type = temp_data_24bit >> 21;

                    if ((case_type >> 1) == 3) { // if CASE_C remains, then doesn't handle that
                        break;
                    }
                } else {
                    // Three bytes are available at a nibble offset; the mask drops the used nibble
                    // and the shift by 4 aligns the header to bit 23.
                    temp_data_24bit = (UtilityFunctions.bytesToInt(new byte[]{0x0f, (byte) 0xff, (byte) 0xff}, 0, 3, ByteOrder.BIG_ENDIAN)
                            & UtilityFunctions.bytesToInt(inputByte, current_byte_offset, 3, ByteOrder.BIG_ENDIAN)) << 4;
                    case_type = temp_data_24bit >> 21;
                }
            } else if (len <= current_byte_offset + 2) {
                if (len > current_byte_offset + 1) { //Just Case_B or Case_A remains
                    temp_data_24bit = UtilityFunctions.bytesToInt(inputByte, current_byte_offset, 2, ByteOrder.BIG_ENDIAN) << 8;
                    case_type = temp_data_24bit >> 21;

                    if ((case_type >> 1) == 3) { // if CASE_C remains, then doesn't handle that
                        break;
                    }
                } else {
                    if (len <= current_byte_offset) {
                        break;
                    }
                    temp_data_24bit = UtilityFunctions.bytesToInt(inputByte, current_byte_offset, 1, ByteOrder.BIG_ENDIAN) << 16;
                    case_type = temp_data_24bit >> 21;

                    if ((case_type >> 2) != 0) {// if CASE_B or CASE_C remain, then doesn't handle them
                        break;
                    }
                }
            } else {
                // Normal path: three bytes are read so that a header at bit 23 can hold a sample
                // of any width; case_type is the top 3 bits.
                temp_data_24bit = UtilityFunctions.bytesToInt(inputByte, current_byte_offset, 3, ByteOrder.BIG_ENDIAN);
                case_type = temp_data_24bit >> 21;
            }
            Log.d(TAG, String.format("data = %06x", temp_data_24bit));

            if ((case_type >> 2) == 0) //CASE_A
            {
                // Bits 16..21 hold the 6-bit magnitude; bit 22 is the sign.
                int virtual_data = (temp_data_24bit % (1 << 22)) >> 16;
                int is_negative = (case_type >> 1) % 2;

                if (is_negative != 0) {
                    outputs.add(lastData - virtual_data);
                    String log_temp = String.format("%s neg, sample=%03x", "case A:", outputs.get(outputs.size() - 1));
                    Log.d(TAG, log_temp);
                } else {
                    outputs.add(lastData + virtual_data);
                    String log_temp = String.format("%s pos, sample=%03x", "case A:", outputs.get(outputs.size() - 1));
                    Log.d(TAG, log_temp);
                }
                lastData = outputs.get(outputs.size() - 1);

                current_byte_offset++;
            } else if ((case_type >> 1) == 2) //CASE_B
            {
                // Bits 12..20 hold the 9-bit magnitude; bit 21 is the sign.
                int virtual_data = ((temp_data_24bit % (1 << 21)) >> 12);
                int is_negative = case_type % 2;

                if (is_negative != 0) {
                    outputs.add(lastData - virtual_data);
                    String log_temp = String.format("%s neg, sample=%03x", "case B:", outputs.get(outputs.size() - 1));
                    Log.d(TAG, log_temp);
                } else {
                    outputs.add(lastData + virtual_data);
                    String log_temp = String.format("%s pos, sample=%03x", "case B:", outputs.get(outputs.size() - 1));
                    Log.d(TAG, log_temp);
                }

                lastData = outputs.get(outputs.size() - 1);
                // Two 12-bit samples take exactly 3 bytes, so the offset advances 1 then 2 bytes.
                case_B_packNum_is_even = !case_B_packNum_is_even; // 12 bits shift the next sample by half a byte
                if (case_B_packNum_is_even) {
                    current_byte_offset += 2;
                } else {
                    current_byte_offset++;
                }
            } else if ((case_type >> 1) == 3) //CASE_C
            {
                // Bits 4..21 hold the 18-bit absolute value, which also becomes the base for
                // following deltas.
                outputs.add((temp_data_24bit % (1 << 22)) >> 4);
                String log_temp = String.format("%s sample=%03x", "case C:", outputs.get(outputs.size() - 1));
                Log.d(TAG, log_temp);

                lastData = outputs.get(outputs.size() - 1);
                // Two 20-bit samples take 5 bytes, so the offset advances 2 then 3 bytes.
                case_B_packNum_is_even = !case_B_packNum_is_even; // 20 bits shift the next sample by half a byte
                if (case_B_packNum_is_even) {
                    current_byte_offset += 3;
                } else {
                    current_byte_offset += 2;
                }
            } else {
                // Nothing advances the offset here, so reaching this branch would loop forever.
                Log.e(TAG, "case is not defined!!!!!");
            }
        }

        msg = ArrayListHelper.ArrayToString(inputByte, true);
        Log.d(TAG, "INPUT: " + msg);
        msg = ArrayListHelper.ArrayToString(outputs, true);
        Log.d(TAG, "OUTPUT: " + msg);

        msg = String.format("sequence num is:        %x", inputByte[1]);
        Log.d(TAG, msg);


        msg = ArrayListHelper.ArrayToString(inputByte, false);
        Log.d(TAGIO, "INPUT: " + msg);
        msg = ArrayListHelper.ArrayToString(outputs, false);
        Log.d(TAGIO, "OUTPUT: " + msg);
        msg = String.format("sequence num is:        %x", inputByte[1]);
        Log.d(TAGIO, msg);


        return ArrayUtils.toPrimitiveArray(outputs);
    }

    public static int[] ParseByes(byte[] inputByte) {

        return parser_18bit_2p5byte(inputByte);
    }
}
