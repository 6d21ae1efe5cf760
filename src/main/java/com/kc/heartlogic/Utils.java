/*
 * Converts raw ECG ADC samples to millivolts and also holds small helpers for time, screen units,
 * rounding and heart-rate range. The array converter can first run the whole buffer through a new
 * Preprocess median filter, then passes each sample to the scalar converter, which picks a formula
 * by board version. setUtcInstant gets epoch milliseconds from NTP or from the device clock.
 * UtcInstantToDateString formats an instant through UtcToLoc, which, like LocToUtc, returns its
 * input unshifted, so SimpleDateFormat applies the device zone. All members are static and share
 * no mutable state besides the default format string.
 */
package com.kc.heartlogic;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;

import com.kc.heartlogic.ObsoloteADCCompat.Preprocess;
import com.kc.heartlogic.device.PCB83ed;
import com.kc.heartlogic.device.PCB91;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class Utils {
    /**
     * Pattern used when a caller passes a null or empty format: year, month, day, an underscore,
     * then 24-hour time with no separators.
     */
    static String DT_DEFAULT_FORMAT = "yyyyMMdd_HHmmss";

    public Utils() {
    }

    public static Float[] convertADC2MV(int[] ecgADC, float adcReference, int batteryVoltage, boolean medianFilterEnable, LibConfig.PCB_VERSION_TYPES pcb_version_type) {
        // A battery voltage below Battery.CoinCellMinVoltage is treated as
        // Battery.CoinCellMaxVoltage. The chosen voltage is then divided by
        // LibConfig.FULL_BITS_ECG_SAMPLE to give a per-count step.
        float batteryReference = (float)(batteryVoltage < Battery.CoinCellMinVoltage ? Battery.CoinCellMaxVoltage : batteryVoltage) / LibConfig.FULL_BITS_ECG_SAMPLE;
        List<Float> list = new ArrayList();
        int[] medianBuffer = new int[ecgADC.length];
        // A new Preprocess is built for each call, so the filter's rolling history and trees start
        // empty for every buffer rather than carrying over from earlier calls.
        if (medianFilterEnable) {
            Preprocess p = new Preprocess();
            medianBuffer = p.median(ecgADC, ecgADC.length);
        }

        for(int i = 0; i < ecgADC.length; ++i) {
            // Fake samples are detected on the raw input, not the filtered value, and are mapped
            // straight to 40.0 without conversion.
            if (ecgADC[i] == ECGFileHeader.FakeValueForSample) {
                list.add(40.0F);
            } else {
                // The battery-derived step is passed in the scalar method's adcReference slot, and
                // this method's adcReference is passed in its adcZero slot, which is the divisor.
                // Gain is fixed at 1.
                list.add(1.0F * convertADC2MV(medianFilterEnable ? medianBuffer[i] : ecgADC[i], batteryReference, adcReference, 1.0F, pcb_version_type));
            }
        }

        return list.toArray(new Float[0]);
    }

    public static float convertADC2MV(int ecgADC, float adcReference, float adcZero, float gain, LibConfig.PCB_VERSION_TYPES pcb_version_type) {
        if (ecgADC == ECGFileHeader.FakeValueForSample) {
            return 40.0F;
        } else {
            // A null board version is handled as PCB_8, which selects the generic formula below.
            if (pcb_version_type == null) {
                pcb_version_type = LibConfig.PCB_VERSION_TYPES.PCB_8;
            }

            // PCB_9 and PCB_8_ed delegate to their device classes. Any other version uses (ecgADC
            // - LibConfig.ADC_ZERO) * adcReference / adcZero. Whichever formula is chosen, the
            // value is then scaled by gain.
            float val = pcb_version_type == LibConfig.PCB_VERSION_TYPES.PCB_9 ? PCB91.convertADC2MV(ecgADC) : (pcb_version_type == LibConfig.PCB_VERSION_TYPES.PCB_8_ed ? PCB83ed.convertADC2MV(ecgADC) : (ecgADC - LibConfig.ADC_ZERO) * adcReference / adcZero);
            return val * gain;
        }
    }

    public static float mm2px(Context context, float mm) {
        // Millimetres are converted to pixels using the display's DPI.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, context.getResources().getDisplayMetrics());
    }

    public static float roundToPrecision(double value, int precision) {
        // Rounds half up at the given number of decimals. For example, value 3.14159 with
        // precision 2 gives scale 100, Math.round(314.159) = 314, and 314 / 100 = 3.14.
        int scale = (int) Math.pow(10.0D, precision);
        double tmp = Math.round(value * scale);

        return (float) (tmp / scale);
    }

    /**
     * Returns epoch milliseconds. It first asks pool.ntp.org, waiting up to 10 s for the answer,
     * and falls back to the device clock.
     * The NTP query is blocking network I/O, and Android forbids it on the main thread, so call
     * this from a background thread.
     */
    public static long setUtcInstant() {
        // The device clock is the default result, so it is returned if every later step fails.
        long utcInstant = System.currentTimeMillis();
        boolean ntpSynced = false;
        Log.d("Utils_PacketTime", "----------------------------------------------------------------");

        try {
            NTPUDPClient timeClient = new NTPUDPClient();
            // Bounds how long getTime waits for the server's reply.
            timeClient.setDefaultTimeout(10000);
            timeClient.open();
            InetAddress inetAddress = InetAddress.getByName("pool.ntp.org");
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            // Uses the server's transmit timestamp from its reply, already in epoch milliseconds.
            long returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();   //server time
            // Seconds are computed only for the log lines below.
            long dateFrCal = returnTime / 1000L;

            timeClient.close();
            utcInstant = returnTime;

            Log.d("Utils_PacketTime", "Current timestamp (UTC): " + String.valueOf(dateFrCal));
            Log.d("Utils_PacketTime", "The current UTC time in milliseconds is - " + "NTPUDPClient" + " epochSeconds: " + String.valueOf(dateFrCal));
            Log.d("Utils_PacketTime", "The current UTC time in milliseconds is - " + "DONE");
            Log.d("Utils_PacketTime", "*******************************************************************");
            // Set only after the NTP result has been stored, so any exception above leaves the
            // fallback enabled.
            ntpSynced = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Utils_PacketTime", "The current UTC time in milliseconds is - " + e.getMessage());
        }

        try {
            // fall back to the device clock when the NTP query failed
            if (!ntpSynced && Build.VERSION.SDK_INT >= 26) {
                Instant clock = Clock.systemDefaultZone().instant();
                long zoneDaylightSavingSeconds = 0L;
                // The standard offset and the daylight-saving seconds are computed only for
                // logging. They do not change the returned value.
                ZoneOffset zoneOffset = ZoneId.of(ZoneId.systemDefault().toString()).getRules().getStandardOffset(clock);
                if (Clock.systemDefaultZone().getZone().getRules().isDaylightSavings(clock)) {
                    zoneDaylightSavingSeconds = Clock.systemDefaultZone().getZone().getRules().getDaylightSavings(clock).getSeconds();
                }

                long zoneTotalSeconds = zoneOffset.getTotalSeconds();
                // The device instant is already UTC, as the NTP time is, so it is returned
                // unchanged; the daylight-saving amount is only logged.
                Instant insUTC = clock;
                Date insUTCDT = Date.from(insUTC);
                Date clockDT = Date.from(clock);
                Log.d("Utils_PacketTime", "clock: " + clock.toEpochMilli() + ", clockDT: " + clockDT.toString());
                Log.d("Utils_PacketTime", ", insUTC: " + insUTC.toEpochMilli() + ", insUTCDT: " + insUTCDT.toString() + ", ZoneOffset.UTC:" + ZoneOffset.UTC.toString() + ", zone1Offset: " + zoneOffset.toString() + ", zoneTotalSeconds: " + zoneTotalSeconds + ", zoneDaylightSavingSeconds: " + zoneDaylightSavingSeconds);
                // On API 26 or higher without NTP, the result is the system clock's instant. Below
                // API 26 the currentTimeMillis value from the start is kept.
                utcInstant = insUTC.toEpochMilli();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Utils_PacketTime", "The current UTC time in milliseconds is part2 - " + e.getMessage());
        }

        Log.d("Utils_PacketTime", "RESULT utcInstant: " + utcInstant);
        Log.d("Utils_PacketTime", "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        return utcInstant;
    }

    public static String UtcInstantToDateString(long utcInstantMillis, String format) {
        // Defaults the output locale to English, so month and day names in the pattern come out in
        // English.
        return UtcInstantToDateString(utcInstantMillis, format, Locale.ENGLISH);
    }

    public static String UtcInstantToDateString(long utcInstantMillis, String format, Locale outLocale) {
        Log.d("Utils_PacketTime", "------------------------------UtcInstantToDateString----------------------------------");
        // UtcToLoc returns its argument unchanged on every path, so the formatter receives the
        // original instant.
        long dateTimeMillis = UtcToLoc(utcInstantMillis);
        if (format == null || format.length() == 0) {
            format = DT_DEFAULT_FORMAT;
        }

        // A new formatter is built for each call. It uses the device's default time zone, which
        // turns the UTC instant into local wall-clock text.
        DateFormat df = new SimpleDateFormat(format, outLocale);
        // DateFormat.format accepts the boxed long as epoch milliseconds.
        return df.format(dateTimeMillis);
    }

    // UTC 시간값을 현재 시간 시간값으로 변환
    public static long UtcToLoc(long utcInstantMillis) {
        // On every path, including API levels below 26 and caught exceptions, this input value is
        // what gets returned. The zone and daylight-saving lookup below only feeds the log.
        long dateTimeMillis = utcInstantMillis;
        long addTime = 0L;
        Log.d("Utils_PacketTime", "------------------------------UtcToLoc----------------------------------");

        try {
            if (Build.VERSION.SDK_INT >= 26) {
                Instant Nowdefault = Clock.systemDefaultZone().instant();
                String defaultZone = ZoneId.systemDefault().toString();
                ZoneOffset defaultZoneOffset = ZoneId.systemDefault().getRules().getStandardOffset(Nowdefault);
                Locale defaultLocale = Locale.getDefault();
                long zoneDaylightSavingSeconds = 0L;

                if (ZoneId.systemDefault().getRules().isDaylightSavings(Nowdefault)) {
                    zoneDaylightSavingSeconds = ZoneId.systemDefault().getRules().getDaylightSavings(Nowdefault).getSeconds();
                }

                Log.d("Utils_PacketTime", "UtcInstantToDateString: defaultZone: " + defaultZone + ", defaultZoneOffset: " + defaultZoneOffset + ", defaultLocale: " + defaultLocale.toString());
                addTime = zoneDaylightSavingSeconds * 1000L;
                // Date and the formatters apply the device zone, DST included, themselves, so
                // the instant is not shifted.
                dateTimeMillis = utcInstantMillis;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Utils_PacketTime", "The current UTC time in milliseconds is part2 - " + e.getMessage());
            Log.d("Utils_PacketTime", "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        }

        return dateTimeMillis;
    }

    /**
     * Exact inverse of UtcToLoc: like it, it leaves the instant unshifted, so UtcToLoc then
     * LocToUtc gives back the input.
     */
    public static long LocToUtc(long dateTimeMillis) {
        long utcInstantMillis = dateTimeMillis;
        long addTime = 0L;
        // The log header reads UtcToLoc even though this is LocToUtc, so search the log by that
        // text for both methods.
        Log.d("Utils_PacketTime", "------------------------------UtcToLoc----------------------------------");

        try {
            if (Build.VERSION.SDK_INT >= 26) {
                Instant Nowdefault = Clock.systemDefaultZone().instant();
                String defaultZone = ZoneId.systemDefault().toString();
                ZoneOffset defaultZoneOffset = ZoneId.systemDefault().getRules().getStandardOffset(Nowdefault);
                Locale defaultLocale = Locale.getDefault();
                long zoneDaylightSavingSeconds = 0L;

                if (ZoneId.systemDefault().getRules().isDaylightSavings(Nowdefault)) {
                    zoneDaylightSavingSeconds = ZoneId.systemDefault().getRules().getDaylightSavings(Nowdefault).getSeconds();
                }

                Log.d("Utils_PacketTime", "UtcInstantToDateString: defaultZone: " + defaultZone + ", defaultZoneOffset: " + defaultZoneOffset + ", defaultLocale: " + defaultLocale.toString());
                addTime = zoneDaylightSavingSeconds * 1000L;
                // As in UtcToLoc, the daylight-saving amount in addTime is computed but not
                // applied.
                utcInstantMillis = dateTimeMillis;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Utils_PacketTime", "The current UTC time in milliseconds is part2 - " + e.getMessage());
            Log.d("Utils_PacketTime", "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        }

        return utcInstantMillis;
    }

    // ★★★★★★★ 45 ~ 145 within
    public static boolean hrIsInNormalRange(int hr) {
        // Both bounds are exclusive, so 45 and 145 return false while 46 and 144 return true.
        return hr > 45 && hr < 145;
    }
}
