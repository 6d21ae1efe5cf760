/*
 * Holds lookup tables and small conversions: string-resource lists for activities, symptoms and
 * resend intervals; mappings between stored gain levels, raw gain values and scale coefficients;
 * and byte packing of floats, shorts and ints. getGainScaleCoeff turns a gain multiplier into a
 * scale, and getGainAppLevel turns a scale back into a level.
 */
package com.dallatec.ecgpatch.utility;

import android.content.Context;

import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.services.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UtilityFunctions {
    /**
     * Entries are read by position, so reordering a list changes what an activity index or a
     * symptom flag position passed to the methods below means.
     */
    public static final int[] ACTIVITY_LIST = { R.string.mode_Workout_Aerobics, R.string.mode_Running, R.string.mode_Biking, R.string.mode_OtherSports, R.string.mode_Insomnia, R.string.mode_Asleep};
    public static final int[] SYMPTOMS_LIST = { R.string.alarm_Dizziness, R.string.alarm_Stress, R.string.alarm_Palpitation, R.string.alarm_Normal, R.string.alarm_HeavyBreathing, R.string.alarm_GeneralChestPain, R.string.alarm_HeartBurn, R.string.alarm_Fainting, R.string.alarm_EpilepticSeizure, R.string.alarm_Headache};
    public static final int[] RESEND_DATA_DURATION_LIST = { R.string.resend_1min, R.string.resend_5min, R.string.resend_15min, R.string.resend_30min, R.string.resend_1hour, R.string.resend_2hours};
    /**
     * Parallel to RESEND_DATA_DURATION_LIST by position: index 2 pairs resend_15min with 15 * 60 *
     * 1000 = 900000 ms, so both arrays must keep the same order and length.
     */
    public static final int[] RESEND_DATA_DURATION_MS_LIST = { 1 * 60 * 1000, 5 * 60 * 1000, 15 * 60 * 1000, 30 * 60 * 1000, 60 * 60 * 1000, 2 * 60 * 60 * 1000};

    public static String[] getStringResIDValues(Context context,final int[] StringResIDs) {
        // A null id array yields an empty result rather than an exception.
        int len = StringResIDs == null ? 0 : StringResIDs.length;
        String[] values = new String[len];
        for (int i = 0; i < len; i++) values[i] = context.getString(StringResIDs[i]);
        return values;
    }
    public static String getActivityStr(Context context, int activityinex) {
        // A negative index means no activity and gives an empty string; a non-negative index must
        // be below ACTIVITY_LIST length, e.g. 1 gives the mode_Running string.
        if(activityinex < 0)  return "";
        else return context.getString(ACTIVITY_LIST[activityinex]);

    }
    public static Byte getGainCode(Context context) {
        byte gain;
        // Stored levels 0 to 3 map to GAIN_MIN, GAIN_1, GAIN_2 and GAIN_MAX; any other stored
        // value falls back to GAIN_MIN.
        switch (Storage.getGain(context)) {
            case 0:
                gain = com.dallatec.ecgpatch.services.Constants.GAIN_MIN;
                break;
            case 1:
                gain = com.dallatec.ecgpatch.services.Constants.GAIN_1;
                break;
            case 2:
                gain = com.dallatec.ecgpatch.services.Constants.GAIN_2;
                break;
            case 3:
                gain = com.dallatec.ecgpatch.services.Constants.GAIN_MAX;
                break;
            default:
                gain = com.dallatec.ecgpatch.services.Constants.GAIN_MIN;
                break;
        }

        return  gain;
    }

    public static int getGainRawValue(int gain) {
        int gainRawValue = com.dallatec.ecgpatch.services.Constants.GAIN_RAW_VALUE_0;
        // Only the multipliers 1, 2, 4 and 8 are recognised, mapping in order to GAIN_RAW_VALUE_0
        // through GAIN_RAW_VALUE_3; any other gain keeps GAIN_RAW_VALUE_0.
        switch (gain) {
            case 1:
                gainRawValue = com.dallatec.ecgpatch.services.Constants.GAIN_RAW_VALUE_0;
                break;
            case 2:
                gainRawValue = com.dallatec.ecgpatch.services.Constants.GAIN_RAW_VALUE_1;
                break;
            case 4:
                gainRawValue = com.dallatec.ecgpatch.services.Constants.GAIN_RAW_VALUE_2;
                break;
            case 8:
                gainRawValue = com.dallatec.ecgpatch.services.Constants.GAIN_RAW_VALUE_3;
                break;
        }

        return  gainRawValue;
    }
    public static float getGainScaleCoeff(int gain) {
        return  1f/getGainRawValue(gain);
    }
    public static  byte getGainAppLevel(float gainScale) {
        byte gain = com.dallatec.ecgpatch.services.Constants.GAIN_MIN;
        try {
            // Inverts the scale and rounds, so a scale of 1f/120 (about 0.00833) becomes 120 and
            // selects GAIN_2. The fixed values 65, 90, 120 and 160 are tried before the
            // GAIN_RAW_VALUE constants, and a value matching none leaves GAIN_MIN.
            float RawValue = Math.round(1f / gainScale);
            if(RawValue == 65) gain = com.dallatec.ecgpatch.services.Constants.GAIN_MIN;
            else if(RawValue == 90) gain = com.dallatec.ecgpatch.services.Constants.GAIN_1;
            else if(RawValue == 120) gain = com.dallatec.ecgpatch.services.Constants.GAIN_2;
            else if(RawValue == 160) gain = com.dallatec.ecgpatch.services.Constants.GAIN_MAX;
            else {
                // otherwise match against the configured raw gain values
                if(RawValue == com.dallatec.ecgpatch.services.Constants.GAIN_RAW_VALUE_0) {
                    gain = com.dallatec.ecgpatch.services.Constants.GAIN_MIN;
                } else if(RawValue == com.dallatec.ecgpatch.services.Constants.GAIN_RAW_VALUE_1) {
                    gain = com.dallatec.ecgpatch.services.Constants.GAIN_1;
                } else if(RawValue == com.dallatec.ecgpatch.services.Constants.GAIN_RAW_VALUE_2) {
                    gain = com.dallatec.ecgpatch.services.Constants.GAIN_2;
                } else if(RawValue == com.dallatec.ecgpatch.services.Constants.GAIN_RAW_VALUE_3) {
                    gain = com.dallatec.ecgpatch.services.Constants.GAIN_MAX;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
         // The chosen level goes through Utils.log with 2 before being narrowed to a byte.
         return  (byte)com.dallatec.ecgpatch.utility.Utils.log(gain,2);
    }
    public static String getSymptomStr(Context context,final boolean[] symptoms) {
        // Null or empty input gives an empty string. Each true flag at position i appends the
        // SYMPTOMS_LIST[i] string plus ", ", so {false, true, true} gives the alarm_Stress and
        // alarm_Palpitation strings with a trailing separator. symptoms must be no longer than
        // SYMPTOMS_LIST.
        if(symptoms == null || symptoms.length == 0) return  "";
        StringBuilder sBuild = new StringBuilder();
        for(int i = 0; i < symptoms.length; i++) {
            if(symptoms[i]) {
                sBuild.append(context.getString(SYMPTOMS_LIST[i])).append(", ");
            }
        }
        return sBuild.toString();
    }
    public static byte[] floatToBytes(float f) {
        // Writes the IEEE 754 bits in little-endian order, so 1.0f becomes {0x00, 0x00, 0x80,
        // 0x3F}.
        byte[] bArray = new byte[4];
        ByteBuffer buff = ByteBuffer.wrap(bArray, 0, 4).order(ByteOrder.LITTLE_ENDIAN);
        buff.putFloat(f);
        return bArray;
    }
    public static float bytesToFloat(final byte[] bArray, int start) {
        // Reads bytes start to start + 3 as a little-endian float, the inverse of floatToBytes;
        // fewer than 4 bytes from start makes wrap throw IndexOutOfBoundsException.
        ByteBuffer buff = ByteBuffer.wrap(bArray, start, 4).order(ByteOrder.LITTLE_ENDIAN);
        return buff.getFloat();
    }

    public static int bytesToInt(final byte[] data, int start, int len, ByteOrder order) {
        int iRet = 0;

        if (data == null || data.length == 0) return  iRet;
        if (start < 0 || start >= data.length) return  iRet;
        // Null, empty, an out-of-range start, a len outside 1 to 4, or a span past the array end
        // all give 0, which looks the same as decoded zero bytes.
        if (len <= 0 || len > 4 || ((start + len) > data.length)) return  iRet;

        int count = Math.min(len,4);
        for(int i=0; i < count; i++) {
            int shl = 0;
            if(order == ByteOrder.LITTLE_ENDIAN)
                shl = 8 * i;
            else
                shl = 8 * (count - 1 - i);
            // Each byte is masked to 0..255 before shifting, so {0x01, 0x02} gives 513
            // little-endian and 258 big-endian; four 0xFF bytes wrap to -1.
            iRet += (data[start + i] & 0xFF) << shl;

        }

        return iRet;
    }

    public static short bytesToShort(final byte[] bytes, int off) {
        short value = 0;
        // Only an array of exactly length 2 is decoded, with bytes[off] as the low byte; any other
        // length returns 0.
        if (bytes == null || bytes.length != 2) {
            return value;
        }
        value = (short) ((bytes[off + 1] & 0xFF) << 8 | (bytes[ off + 0] & 0xFF));
        return value;
    }
    public static short bytesToShortBigEndian(final byte[] bytes, int off) {
        short value = 0;
        if (bytes == null || (bytes.length - off) < 2) {
            return value;
        }
        // Needs at least 2 bytes from off; bytes[off] is the high byte, so {0x12, 0x34} gives
        // 0x1234 = 4660.
        value = (short) ((bytes[off + 0] & 0xFF) << 8 | (bytes[ off + 1] & 0xFF));
        return value;
    }

    public static boolean isValidPacketID(String packetID) {
        // A packet id is valid only when it is non-null, at least 12 characters long and not equal
        // to Config.DEFAULT_PACKET_ID.
        return !( packetID == null || packetID.length() < 12 || packetID.equals(Config.DEFAULT_PACKET_ID));
    }

    public static byte CastByte(byte b) {
        if(b > 128) b -= 256;
        return  b;
    }
    public static byte CastByte(int i) {
        // Values above 128 are lowered by 256 before the byte cast, e.g. 200 becomes -56.
        if(i > 128) i -= 256;
        return  (byte)i;
    }

    public static int CastByteToInt(byte b) {
        // Masking undoes sign extension, so (byte) -1 gives 255.
        return b&0xFF;
    }
    public static byte[] shortBigEndianToBytes(short s) {
        byte[] data = new byte[2];
        // High byte first: 0x1234 becomes {0x12, 0x34}, the inverse of bytesToShortBigEndian.
        data[0] = (byte) ((s >> 8) & 0xFF);
        data[1] = (byte) (s & 0xFF);
        return data;
    }
    public static byte[] shortToBytes(short s) {
        byte[] data = new byte[2];
        // Low byte first: 0x1234 becomes {0x34, 0x12}, which bytesToShort reads back as 0x1234.
        data[0] = (byte) (s & 0xFF);
        data[1] = (byte) ((s >> 8) & 0xFF);
        return data;
    }

}
