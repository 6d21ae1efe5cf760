package com.dallatec.ecgpatch.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dallatec.ecgpatch.AppHost;
import com.dallatec.ecgpatch.models.DBModel;
import com.dallatec.ecgpatch.models.HRModel;
import com.dallatec.ecgpatch.models.PacketDeviceInfoModel;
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
    private final int[] samples = new int[7992];
    private final boolean[] symptoms = new boolean[UtilityFunctions.SYMPTOMS_LIST.length];

    private PacketFunctions record() {
        for (int i = 0; i < samples.length; i++)
            samples[i] = 2048 + (i % 200 == 40 ? 900 : i % 7);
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
}
