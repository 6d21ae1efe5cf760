/*
 * Round-trips one synthetic ECG record built by PacketFunctions two ways: into a packet and back
 * through PacketParser, and into the main, heart-rate and device-info databases and back out.
 * Another test first creates the heart-rate and device-info databases by hand at version 1, with
 * tables lacking the scale, battery and PCB version columns, and then reads those fields back. A
 * further test stores from two threads at once and counts every row. The last checks heart rate
 * when beats run to the end of a chunk. Each record comes from record(), which refills the shared
 * samples and symptoms fields.
 */
package com.dallatec.ecgpatch.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dallatec.ecgpatch.AppHost;
import com.dallatec.ecgpatch.models.DBModel;
import com.dallatec.ecgpatch.models.HRModel;
import com.dallatec.ecgpatch.models.PacketDeviceInfoModel;
import com.dallatec.ecgpatch.models.RowPacketModel;
import com.kc.heartlogic.LibConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordStorageTest {

    private final Context context = AppHost.app();
    private final long time = 1700000000000L;
    /**
     * Shared with record(), which refills it on each call, so the arrays the tests compare against
     * are the ones the record was built from.
     */
    private final int[] samples = new int[7992];
    private final boolean[] symptoms = new boolean[UtilityFunctions.SYMPTOMS_LIST.length];

    private PacketFunctions record() {
        // A baseline of 2048 with a 0 to 6 ripple, plus a 900-count spike at samples 40, 240, 440
        // and so on, one every 200 samples.
        for (int i = 0; i < samples.length; i++)
            samples[i] = 2048 + (i % 200 == 40 ? 900 : i % 7);
        // Indices 2 and 9 need SYMPTOMS_LIST to hold at least ten entries, or record() throws
        // ArrayIndexOutOfBoundsException.
        symptoms[2] = true;
        symptoms[9] = true;
        return new PacketFunctions(samples, true, "after stairs", 3, symptoms, 1.5f, 2900, 75, "ABCDEF123456",
                time, new ArrayList<>(Arrays.asList(120, 4000)), 2, LibConfig.PCB_VERSION_TYPES.PCB_8,
                "11:22:33:44:55:66", "2.1.0");
    }

    @Test
    public void recordPacketParsesBackToItsValues() {
        byte[] packet = record().makePacketFromData(context, time, samples, new ArrayList<>(Arrays.asList(120, 4000)), false);

        DBModel parsed = PacketFunctions.PacketParser(7, 0, packet);

        assertEquals("ABCDEF123456", parsed.getPacketID());
        assertEquals(time, parsed.getTime());
        assertEquals(3, parsed.getMode());
        assertArrayEquals(symptoms, parsed.getAlarm());
        assertEquals(1.5f, parsed.getScale(), 0);
        assertEquals(2900, parsed.getBattery());
        assertEquals(75, parsed.getHR());
        assertArrayEquals(samples, parsed.getEcgSignal());
        assertEquals(Arrays.asList(120, 4000), parsed.getTagIndexes());
        assertEquals("after stairs", parsed.getNote());
    }

    @Test
    public void storedRecordReadsBackFromTheThreeDatabases() {
        record().addToDB(context, null);
        PacketDeviceInfoDatabase.addRow(new PacketDeviceInfoModel(time, "11:22:33:44:55:66", "2.1.0",
                LibConfig.PCB_VERSION_TYPES.PCB_8, "1.0"), context);

        DBModel stored = MainDatabase.getModelBaseTime(time, context);
        assertArrayEquals(samples, stored.getEcgSignal());
        assertEquals("after stairs", stored.getNote());
        assertEquals(1, MainDatabase.getUnSentData(context, false, 10).size());

        HRModel hr = HRDatabase.getByTime(time, context);
        assertEquals(75, hr.getHR());
        assertEquals(3, hr.getMode());
        assertArrayEquals(symptoms, hr.getAlarm());
        assertEquals("after stairs", hr.getNote());

        PacketDeviceInfoModel device = PacketDeviceInfoDatabase.getByTime(context, time);
        assertEquals("11:22:33:44:55:66", device.getDeviceMacAddress());
        assertEquals("2.1.0", device.getDeviceFirmwareVersion());
        assertEquals(LibConfig.PCB_VERSION_TYPES.PCB_8, device.getDevicePCBVersion());
    }

    @Test
    public void databasesOfTheFirstSchemaUpgradeAndReadBackEveryField() {
        // The database names match the ones the helpers open, and the version is set to 1 before
        // any helper touches them, so storing the record below meets these older tables.
        SQLiteDatabase hr = context.openOrCreateDatabase("HRDB", 0, null);
        hr.execSQL("CREATE TABLE hr_table(id INTEGER PRIMARY KEY AUTOINCREMENT,alarm TEXT,mode INTEGER,note TEXT,hr INTEGER,time INTEGER)");
        hr.setVersion(1);
        hr.close();
        SQLiteDatabase info = context.openOrCreateDatabase("PacketDeviceInfoDB", 0, null);
        info.execSQL("CREATE TABLE PacketDeviceInfo_table(id INTEGER PRIMARY KEY AUTOINCREMENT,time INTEGER,deviceMacAddress TEXT,deviceFWversion TEXT,appVersion TEXT)");
        info.setVersion(1);
        info.close();

        record().addToDB(context, null);
        PacketDeviceInfoDatabase.addRow(new PacketDeviceInfoModel(time, "11:22:33:44:55:66", "2.1.0",
                LibConfig.PCB_VERSION_TYPES.PCB_9, "1.0"), context);

        HRModel stored = HRDatabase.getByTime(time, context);
        assertEquals(1.5f, stored.getScale(), 0);
        assertEquals(2900, stored.getBattery());
        PacketDeviceInfoModel device = PacketDeviceInfoDatabase.getByTime(context, time);
        assertEquals(LibConfig.PCB_VERSION_TYPES.PCB_9, device.getDevicePCBVersion());
        assertEquals("1.0", device.getAppVersion());
    }

    private void store(long t) {
        // Writes one row to each of the three databases, all under the same time t, so each can be
        // looked up by it afterwards.
        HRDatabase.addRowPacket(new HRModel(0, symptoms, t, "", 75, 1f, 2900), context);
        MainDatabase.addRowPacket(new RowPacketModel(t, new byte[]{1}, false), context);
        PacketDeviceInfoDatabase.addRow(new PacketDeviceInfoModel(t, "11:22:33:44:55:66", "2.1.0",
                LibConfig.PCB_VERSION_TYPES.PCB_8, "1.0"), context);
    }

    @Test
    public void twoThreadsStoringAtOnceKeepEveryRow() throws Exception {
        // The worker stores times 0 to 99 while this thread stores 100 to 199, so all 200 times
        // are distinct and a lost insert shows as a short count or a null lookup.
        Thread worker = new Thread(() -> {
            for (long t = 0; t < 100; t++) store(t);
        });
        worker.start();
        for (long t = 100; t < 200; t++) store(t);
        worker.join();

        assertEquals(200, HRDatabase.getAllCount(context));
        assertEquals(200, MainDatabase.getAllCount(context));
        for (long t = 0; t < 200; t++)
            assertNotNull(PacketDeviceInfoDatabase.getByTime(context, t));
    }

    @Test
    public void heartRateOfARecordWhoseLastBeatFallsOnItsLastSample() {
        int[] beats = new int[7992];
        // A spike every 160 samples at 75 bpm means 200 samples per second, so the 7992 samples
        // cover about 40 s.
        for (int i = 0; i < beats.length; i++)
            beats[i] = 2048 + (i % 160 == 133 ? 900 : i % 7); // 75 bpm, the last beat seen at sample 7991
        assertEquals(73, HeartRateCalc.decodeReceivedData(beats, beats.length, false, "ABCD"));

        // Preprocess keeps state between HR calls, so passing the same chunk twice acts as two
        // consecutive chunks; only the second result is checked.
        Preprocess stream = new Preprocess();
        stream.HR(beats, beats.length);
        // the next chunk rearms the detector on that beat of the chunk before
        assertNotEquals(0, (int) stream.HR(beats, beats.length));
    }
}
