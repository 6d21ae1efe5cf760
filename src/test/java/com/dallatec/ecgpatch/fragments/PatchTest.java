/*
 * Drives the app end to end against a Bluetooth ECG patch built in setUp, which advertises a
 * recorded signal, firmware 2.1.0 and a battery reading of 2900, and checks what reaches the
 * screens, the databases and the service. setUp stores an activated profile and starts advertising
 * before each test, and tearDown drops the link. Most tests call connect first, which saves the
 * patch address and launches MainActivity so Home links by itself. The picker test instead
 * launches with no saved address and taps the patch in the device list. Tests then push packets
 * with stream, wait with AppHost.waitFor, and read fragment, service and database state directly.
 */
package com.dallatec.ecgpatch.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dallatec.ecgpatch.AppHost;
import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.models.DBModel;
import com.dallatec.ecgpatch.models.HRModel;
import com.dallatec.ecgpatch.models.PacketDeviceInfoModel;
import com.dallatec.ecgpatch.standins.PatchStandIn;
import com.dallatec.ecgpatch.utility.HRDatabase;
import com.dallatec.ecgpatch.utility.MainDatabase;
import com.dallatec.ecgpatch.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgpatch.utility.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.kc.heartlogic.Battery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs under Robolectric, so the Android framework, its looper and the Bluetooth calls all run
 * inside the JVM, and AppHost.advance moves their clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchTest {

    /**
     * The address the patch advertises. connect saves it, and the picker test expects it to be
     * stored after the tap.
     */
    private static final String MAC = "C4:64:E3:10:20:30";
    private PatchStandIn patch;
    /**
     * Each test sets this through its launch, not setUp, so home() and status() only work after a
     * launch.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // An activation time, authentication, a twelve-character user id and a profile are in
        // place before any launch. SettingsTest shows that without a user id, a packet-id prompt
        // appears at launch.
        Storage.setAppActivationTime(AppHost.app(), System.currentTimeMillis());
        Storage.setAuthentication(AppHost.app(), "test");
        Storage.setUserId(AppHost.app(), "ABCDEF123456");
        Storage.setProfilePhoneNo(AppHost.app(), "09123456789");
        Storage.setProfileName(AppHost.app(), "Test");
        Storage.setProfileGender(AppHost.app(), "F");
        Storage.setProfileBirthDate(AppHost.app(), "1980-01-01");
        AppHost.bluetooth();
        // The firmware 2.1.0 and the value 2900 come back in the asserts, as the firmware texts
        // and as Battery.batteryValue(2900).
        patch = new PatchStandIn(MAC, "/ecg-75bpm.txt", "2.1.0", "8.3", 2900);
        // Advertising here lets both the picker's scan and connect's automatic scan find the patch
        // within their five-second advance.
        patch.advertise();
    }

    /** The link drops and the service's reader thread ends, saving what it holds, before the next test. */
    @After
    public void tearDown() throws Exception {
        patch.dropLink();
        // The thread is read by reflection from the service AppHost holds. It is null if no link
        // ever started reading, and the 10-second join bounds the wait if it never ends.
        Thread reader = ReflectionHelpers.getField(AppHost.service, "thCharacteristicReader");
        if (reader != null)
            reader.join(10000);
    }

    /**
     * Home is whatever fragment sits in R.id.mainFragment, so this cast holds only while the Home
     * tab is selected. The dropped-link test switches back to Home before calling status.
     */
    private DashboardFragment home() {
        return (DashboardFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
    }

    private String status() {
        return home().tvBLEconnectionStatus.getText().toString();
    }

    @Test
    public void pickerListsThePatchAndATapConnects() throws Exception {
        // No address is saved here, so launch shows the device picker, and the five seconds let
        // the scan fill its list.
        main = (MainActivity) AppHost.launch();
        AppHost.advance(Duration.ofSeconds(5));

        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView devices = picker.findViewById(R.id.devicesRV);
        // Child 0 of the list is expected to be the patch advertised in setUp.
        TextView name = devices.getChildAt(0).findViewById(R.id.bluetoothName);
        assertEquals(PatchStandIn.NAME, name.getText().toString());
        devices.getChildAt(0).findViewById(R.id.bluetoothLayout).performClick();
        AppHost.advance(Duration.ofSeconds(5));

        // A tap alone must end with notifications enabled, the address saved, Home showing
        // connected and the battery value converted from the patch's 2900.
        assertTrue(patch.isNotifying());
        assertEquals(MAC, Storage.getMacAddress(main));
        assertEquals(main.getString(R.string.connected), status());
        assertEquals(Battery.batteryValue(2900), G.getBatteryValue());
        // buttonImg opens a dialog whose device line is the address, a CRLF, then the firmware
        // version.
        home().buttonImg.performClick();
        Dialog connected = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.connected), ((TextView) connected.findViewById(R.id.btStatus)).getText().toString());
        assertEquals(MAC + "\r\n2.1.0", ((TextView) connected.findViewById(R.id.deviceStatus)).getText().toString());
        ((BottomNavigationView) main.findViewById(R.id.bottomTabs)).setSelectedItemId(R.id.menu_setting);
        AppHost.idle();
        String device = ((TextView) main.findViewById(R.id.tvFirmwareVersion)).getText().toString();
        assertTrue(device, device.contains("Firmware 2.1.0"));
    }

    /** With the patch's address saved, Home finds and connects it by itself. */
    private void connect() throws Exception {
        Storage.setMacAddress(AppHost.app(), MAC);
        main = (MainActivity) AppHost.launch();
        AppHost.advance(Duration.ofSeconds(5));
        assertTrue(patch.isNotifying());
        assertEquals(main.getString(R.string.connected), status());
    }

    /** The x of the newest point the live chart drew. */
    private static double drawn(LiveFragment live) {
        return Math.max(live.series0.getMaxX(), live.series1.getMaxX());
    }

    @Test
    public void liveChartDrawsThePatchAndShowsItsRate() throws Exception {
        // Both filters are off, so the chart draws samples unchanged and the peak of 1975 can be
        // compared exactly.
        Storage.setFilterMovingAvgEnabled(AppHost.app(), false);
        Storage.setMedianFilterEnabled(AppHost.app(), false);
        connect();
        LiveFragment live = home().liveFragmentInstance;
        // The chart only fills after play is pressed, which is why the buffer count below starts
        // from zero.
        live.getView().findViewById(R.id.playBtn).performClick();

        patch.stream(4);
        // every complete epoch reaches the chart: 66 packets, 5 epochs of 144 samples
        AppHost.waitFor(() -> live.gBufferCh1.writePtr == 720);
        assertEquals(720, live.gBufferCh1.writePtr);
        assertEquals(1975, Math.max(live.series0.getMaxY(), live.series1.getMaxY()), 0);
        // More packets are streamed until the rate text ends in bpm, then the number before it is
        // parsed.
        patch.stream(5);
        AppHost.waitFor(() -> live.heartRateText.getText().toString().endsWith("bpm"));
        // the input's 75 bpm, or 74: the service adds a sample every 1000 and truncates the rate
        int rate = Integer.parseInt(live.heartRateText.getText().toString().replace("bpm", ""));
        assertTrue("rate " + rate, rate == 75 || rate == 74);

        // After pause, the newest drawn x must stay put while samples still arrive in the buffer.
        // The sleep lets a drawing tick already under way finish before that x is captured.
        live.getView().findViewById(R.id.pauseBtn).performClick();
        Thread.sleep(100);
        double paused = drawn(live);
        int received = live.gBufferCh1.writePtr;
        patch.stream(1);
        // writePtr wraps at 2000, so the growth is taken modulo 2000. For example, moving from
        // 1950 to 94 gives (94 - 1950 + 2000) % 2000 = 144, one full epoch received.
        AppHost.waitFor(() -> (live.gBufferCh1.writePtr - received + 2000) % 2000 >= 144);
        assertEquals(paused, drawn(live), 0);
        // The executor is captured before fit, so the assert checks the one that was drawing even
        // if fit replaces the field.
        ScheduledExecutorService drawing = live.executorService;
        live.getView().findViewById(R.id.fitBtn).performClick();
        assertTrue(drawing.isShutdown());
        assertEquals(View.VISIBLE, live.getView().findViewById(R.id.pauseBtn).getVisibility());

        // Fullscreen adds a separate LiveFragment tagged live and turns the activity to landscape.
        // That fragment needs its own play before it draws.
        main.findViewById(R.id.fullscreen).performClick();
        AppHost.idle();
        LiveFragment full = (LiveFragment) main.getSupportFragmentManager().findFragmentByTag("live");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        full.getView().findViewById(R.id.playBtn).performClick();
        patch.stream(2);
        AppHost.waitFor(() -> drawn(full) > 0);
        assertTrue(drawn(full) > 0);
        full.getView().findViewById(R.id.normalScreen).performClick();
        AppHost.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    /**
     * Returns true once any alarm is pending, which the tests use as the sign that a record
     * reached the database.
     */
    private boolean recordSaved() {
        // each saved record arms the service's patch-liveness alarm
        return shadowOf(AppHost.app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm() != null;
    }

    @Test
    public void recordKeepsTheSamplesAndTheNoteModeAndSymptomsFromInfo() throws Exception {
        // Note, mode and symptoms are set through the Info overlay before any packet arrives, so
        // the first record must carry all three.
        connect();
        main.findViewById(R.id.bigBtn).performClick();
        AppHost.idle();
        View info = main.getSupportFragmentManager().findFragmentByTag("info").getView();
        info.findViewById(R.id.note_layout).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.inputNote)).setText("after stairs");
        note.findViewById(R.id.doneBtn).performClick();
        info.findViewById(R.id.mode_layout).performClick();
        AlertDialog mode = (AlertDialog) ShadowDialog.getLatestDialog();
        // List position 2 is picked and confirmed, and the record must then hold mode 2. Symptom
        // position 4 likewise sets alarm[4].
        mode.getListView().performItemClick(null, 2, 2);
        mode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        info.findViewById(R.id.alarm_layout).performClick();
        AlertDialog symptoms = (AlertDialog) ShadowDialog.getLatestDialog();
        symptoms.getListView().performItemClick(null, 4, 4);
        symptoms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // 41 packets are enough for the service to save one record. The liveness test uses the
        // same count, and the tag test reaches it as 3 + 1 + 37.
        patch.stream(41);
        AppHost.waitFor(this::recordSaved);
        DBModel record = MainDatabase.getModelBaseTime(0, Long.MAX_VALUE, main).get(0);
        assertEquals("after stairs", record.getNote());
        assertEquals(2, record.getMode());
        assertTrue(record.getAlarm()[4]);
        // The record's first 999 samples must equal the input file from its start, wrapping around
        // with i % input.length if the file is shorter.
        int[] input = PatchStandIn.read("/ecg-75bpm.txt");
        for (int i = 0; i < 999; i++)
            assertEquals(input[i % input.length], record.getEcgSignal()[i]);
        // The heart-rate row must carry the same note and mode. The device-info row must carry the
        // patch's address and firmware.
        HRModel hr = HRDatabase.getLastRow(main);
        assertEquals(75, hr.getHR());
        assertEquals("after stairs", hr.getNote());
        assertEquals(2, hr.getMode());
        PacketDeviceInfoModel device = PacketDeviceInfoDatabase.getLastRow(main);
        assertEquals(MAC, device.getDeviceMacAddress());
        assertEquals("2.1.0", device.getDeviceFirmwareVersion());
    }

    @Test
    public void livenessAlarmClosesASilentLink() throws Exception {
        connect();
        patch.stream(41);
        AppHost.waitFor(this::recordSaved);
        AlarmManager alarms = AppHost.app().getSystemService(AlarmManager.class);

        // the patch sends nothing more: the service's wall clock (not Robolectric's) says the last
        // record was made 21 minutes ago
        ReflectionHelpers.setField(AppHost.service, "lastCreatedPacketTime", System.currentTimeMillis() - 21 * 60000L);
        // Firing the pending alarm directly runs the liveness check now. With the 21-minute gap,
        // it must clear mBluetoothGatt and post the check-connectivity notification.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        AppHost.idle();

        assertNull(ReflectionHelpers.getField(AppHost.service, "mBluetoothGatt"));
        assertTrue(AppHost.notifications().contains(main.getString(R.string.notif_checkConnectivity)));
    }

    @Test
    public void tagShowsOnHomeAndIsStoredWithTheRecord() throws Exception {
        connect();
        patch.stream(3);
        // The press comes after three packets, and a fourth follows so that Home can show the
        // pressed message.
        patch.pressTag();
        patch.stream(1);
        String pressed = main.getString(R.string.tagButtonPressed);
        AppHost.waitFor(() -> pressed.equals(home().tvTagEventCounter.getText().toString()));
        assertEquals(pressed, home().tvTagEventCounter.getText().toString());

        // 37 more packets make 41 in all, the count that ends in a saved record.
        patch.stream(37);
        AppHost.waitFor(this::recordSaved);
        // the tagged epoch starts at packet 60, sample 720
        assertEquals(Arrays.asList(720), MainDatabase.getModelBaseTime(0, Long.MAX_VALUE, main).get(0).getTagIndexes());
    }

    @Test
    public void droppedLinkShowsOnHomeAndTheLinkComesBack() throws Exception {
        connect();
        // Right after the drop, Home must show scanning and a disconnect notification must be
        // posted. Three seconds later the same patch must be linked again, with a connected
        // notification.
        patch.dropLink();
        AppHost.idle();
        assertEquals(main.getString(R.string.scanning), status());
        assertTrue(AppHost.notifications().contains(main.getString(R.string.notif_ble_disconnected)));
        AppHost.advance(Duration.ofSeconds(3));
        assertTrue(patch.isNotifying());
        assertEquals(main.getString(R.string.connected), status());
        assertTrue(AppHost.notifications().contains(Utils.makeTextCompatibleWithAppType(main, R.string.notif_patch_connected)));

        // away from Home, the service reconnects by itself
        BottomNavigationView tabs = main.findViewById(R.id.bottomTabs);
        tabs.setSelectedItemId(R.id.menu_setting);
        AppHost.idle();
        patch.dropLink();
        AppHost.advance(Duration.ofSeconds(3));
        assertTrue(patch.isNotifying());
        // Returning to Home must show connected after a reconnect that happened while another tab
        // was open.
        tabs.setSelectedItemId(R.id.menu_home);
        AppHost.idle();
        assertEquals(main.getString(R.string.connected), status());

        // the phone is turned while the patch's details are read again: the old screen stops asking
        Handler polling = ReflectionHelpers.getField(main, "readDeviceInfoHandler");
        Runnable poll = ReflectionHelpers.getField(main, "readDeviceInfoRunnable");
        // The poll must be queued on the handler before recreate and gone after it, so the old
        // activity leaves nothing posted.
        assertTrue(polling.hasCallbacks(poll));
        main.recreate();
        AppHost.idle();
        assertFalse(polling.hasCallbacks(poll));

        // the link ends with the service
        AppHost.service.onDestroy();
        assertFalse(patch.isConnected());
    }
}
