/*
 * Robolectric tests of the history tab in MainActivity. Each test writes ECG records into the app
 * databases through PacketFunctions and the device-info table, then opens the history tab and
 * drives it through its pickers, buttons, dialogs and charts. The helpers follow one pattern: act
 * on a view or on the latest dialog, then call AppHost.idle(). The default time zone is forced to
 * UTC before each test and put back afterwards, so records placed relative to DAY show at known
 * times. Assertions read shown text, the fragment in the history container, Storage values,
 * database rows, and private fields of the chart fragment and the export task through reflection.
 */
package com.dallatec.ecgpatch.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dallatec.ecgpatch.AppHost;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.fragments.DataFragment;
import com.dallatec.ecgpatch.fragments.HeartRateFragment;
import com.dallatec.ecgpatch.fragments.HistoryFragment;
import com.dallatec.ecgpatch.models.DBModel;
import com.dallatec.ecgpatch.models.HRModel;
import com.dallatec.ecgpatch.models.PacketDeviceInfoModel;
import com.dallatec.ecgpatch.models.RowPacketModel;
import com.dallatec.ecgpatch.services.MessengerService;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.HRDatabase;
import com.dallatec.ecgpatch.utility.MainDatabase;
import com.dallatec.ecgpatch.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgpatch.utility.PacketFunctions;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.kc.heartlogic.ExportECG;
import com.kc.heartlogic.LibConfig;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    static final long DAY = 1767225600000L; // 2026-01-01 00:00 UTC
    /**
     * Device address written with every stored record and device-info row; the report test expects
     * it back in the exported header.
     */
    static final String MAC = "11:22:33:44:55:66";
    final Application app = AppHost.app();
    /**
     * Captured when the test instance is built, before startInUtc changes the default, so
     * restoreZone can put back the zone the run started with.
     */
    final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startInUtc() {
        // Fixing the zone makes records stored at DAY plus whole hours show at those hours;
        // without it, the logTime and logDate assertions would depend on the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** 40 s of a 75 bpm ECG at 200 Hz in 12-bit ADC values (1 mV = 268 steps); the first samples are lost (40). */
    static int[] ecg(int lost) {
        // Each sample i sits at phase (i / 200) % 0.8 s of a beat, so beats repeat every 160
        // samples. The R wave is centred at phase 0.2, so the first R peak is sample 40: there mv
        // is about 1.19994 and the value is round(1615 + 321.58) = 1937. Samples with index below
        // lost are filled with the constant 40 instead.
        int[] x = new int[7992];
        for (int i = 0; i < x.length; i++) {
            double ph = (i / 200.0) % 0.8;
            double mv = 0.1 * Math.exp(-Math.pow((ph - 0.08) / 0.02, 2)) - 0.2 * Math.exp(-Math.pow((ph - 0.17) / 0.01, 2))
                    + 1.2 * Math.exp(-Math.pow((ph - 0.2) / 0.012, 2)) - 0.25 * Math.exp(-Math.pow((ph - 0.23) / 0.01, 2))
                    + 0.3 * Math.exp(-Math.pow((ph - 0.45) / 0.05, 2));
            x[i] = i < lost ? 40 : (int) Math.round(1615 + 268 * mv);
        }
        return x;
    }

    /**
     * Stores one record with a single symptom flag set, the given note, mode and tag indexes,
     * samples from ecg(24), and a device-info row with the same time. Both are written straight to
     * the databases through app, so store must run before openHistory for the screen to list them.
     */
    void store(long time, String note, int mode, int symptom, Integer... tags) {
        // The array must match SYMPTOMS_LIST in length; an index of symptom outside it throws
        // ArrayIndexOutOfBoundsException.
        boolean[] symptoms = new boolean[UtilityFunctions.SYMPTOMS_LIST.length];
        symptoms[symptom] = true;
        new PacketFunctions(ecg(24), true, note, mode, symptoms, 1f / 190, 2900, 75, "ABCDEF123456", time,
                new ArrayList<>(Arrays.asList(tags)), 2, LibConfig.PCB_VERSION_TYPES.PCB_8, MAC, "2.1.0").addToDB(app, null);
        PacketDeviceInfoDatabase.addRow(new PacketDeviceInfoModel(time, MAC, "2.1.0", LibConfig.PCB_VERSION_TYPES.PCB_8, "3.4.5"), app);
    }

    MainActivity openHistory() throws Exception {
        // Runs AsyncTask work on the calling thread, so records are loaded before the next
        // assertion rather than on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With an activation time and an authentication code stored, launch lands in MainActivity.
        // LaunchTest shows that without them the app opens sign-in or asks for the code.
        Storage.setAppActivationTime(app, System.currentTimeMillis());
        Storage.setAuthentication(app, "test");
        MainActivity main = (MainActivity) AppHost.launch();
        ((BottomNavigationView) main.findViewById(R.id.bottomTabs)).setSelectedItemId(R.id.menu_history);
        AppHost.idle();
        return main;
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static Fragment chart(MainActivity main) {
        HistoryFragment history = (HistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        return history.getChildFragmentManager().findFragmentById(R.id.history_container);
    }

    static void pick(int hour, int minute) {
        // The latest dialog must be the time picker just opened by a click on timeLayout; any
        // other dialog makes the cast throw.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Taps the chart where it draws a heart rate above 5 bpm. */
    static void tapHeartRate(View chart) {
        // Draws the chart once into an off-screen bitmap so it has laid out its points before they
        // are looked up by screen coordinate.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        GraphicalView view = (GraphicalView) chart;
        // Scans the view in 2-pixel steps, column by column, and taps the first point whose value
        // exceeds 5. If no point qualifies, no touch is sent and the caller's following dialog
        // lookup acts on whatever dialog came last.
        for (int x = 0; x < chart.getWidth(); x += 2)
            for (int y = 0; y < chart.getHeight(); y += 2) {
                SeriesSelection point = view.getChart().getSeriesAndPointForScreenCoordinate(x, y);
                if (point != null && point.getValue() > 5) {
                    // A down and an up at the same coordinate make a tap rather than a drag.
                    chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                    chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                    return;
                }
            }
    }

    static View inChart(MainActivity main, int id) {
        return chart(main).getView().findViewById(id);
    }

    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        AppHost.idle();
    }

    /** Shows the record stored at 10:00 of DAY. */
    MainActivity openRecord() throws Exception {
        // openHistory shows the newest record. Picking 10:00 in the time dialog selects the record
        // stored at that minute.
        MainActivity main = openHistory();
        click(main, R.id.timeLayout);
        pick(10, 0);
        return main;
    }

    @Test
    public void dayViewStepsThroughRecordsAndCharts() throws Exception {
        // Noon on the day before DAY; the only record the date picker step at the end can reach.
        store(DAY - 12 * 3600000L, "yesterday", 1, 0);
        store(DAY + 10 * 3600000L, "after stairs", 2, 3, 1200, 1212, 1224, 1236, 1248, 1260, 1272, 1284, 1296,
                1308, 1320, 1332, 1344, 1356, 1368, 1380, 1392, 1404);
        // 40 s after the first record, so both show as 10 : 00 and are told apart only by their
        // notes.
        store(DAY + 10 * 3600000L + 40000, "walk", 2, 3);
        store(DAY + 10 * 3600000L + 300000, "rest", 5, 0);
        MainActivity main = openHistory();
        assertEquals("Thu 01-Jan", text(main, R.id.logDate));
        // The newest record of the day, 10:05, is shown first, with the heart-rate chart and no
        // info card.
        assertEquals("10 : 05", text(main, R.id.logTime));
        assertTrue(chart(main) instanceof HeartRateFragment);
        assertEquals(View.GONE, main.findViewById(R.id.infoCard).getVisibility());

        click(main, R.id.timeLayout);
        pick(10, 0);
        assertTrue(chart(main) instanceof DataFragment);
        // The mode 2 and symptom index 3 passed to store are expected to show as the labels in
        // this string, and a freshly stored record as not synced.
        assertEquals("75bpm|after stairs|Biking|Normal, |Not synced", text(main, R.id.hrLog) + "|" + text(main, R.id.noteLog)
                + "|" + text(main, R.id.modeLog) + "|" + text(main, R.id.alarmLog) + "|" + text(main, R.id.tvSentToServer));
        HistoryFragment history = (HistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        // The 18 stored tag indexes run from 1200 to 1404 in steps of 12.
        assertEquals(Arrays.asList(1200, 1368), history.getTimeSeries().getSerializable("tags")); // one mark per press and cycle

        // Sample 40 is the first R peak of ecg(); its value is kept so that returning to this
        // record can be checked.
        double filtered = signal(main).getY(40);
        // nextECG_button moves to the next later record of the day, and preECG_button moves back.
        click(main, R.id.nextECG_button);
        assertEquals("10 : 00 walk", text(main, R.id.logTime) + " " + text(main, R.id.noteLog));
        click(main, R.id.preECG_button);
        assertEquals(filtered, signal(main).getY(40), 0); // the loaded record is filtered once, not again
        click(main, R.id.nextECG_button);
        click(main, R.id.nextECG_button);
        assertEquals("10 : 05 rest", text(main, R.id.logTime) + " " + text(main, R.id.noteLog));
        click(main, R.id.preECG_button);
        assertEquals("10 : 00 walk", text(main, R.id.logTime) + " " + text(main, R.id.noteLog));

        // Full screen adds the fragment tagged dats_history and turns the activity to landscape;
        // back removes it and restores portrait.
        inChart(main, R.id.fullscreen).performClick();
        AppHost.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dats_history").isAdded());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        main.onBackPressed();
        AppHost.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        inChart(main, R.id.expandBtn).performClick();
        GraphicalView ecg = (GraphicalView) ((ViewGroup) inChart(main, R.id.hr_chart)).getChildAt(0);
        ecg.draw(new Canvas(Bitmap.createBitmap(ecg.getWidth(), ecg.getHeight(), Bitmap.Config.ARGB_8888)));
        // 1001 - 24 = 977 points are drawn.
        assertEquals(1001 - 24, ecg.getChart().getLastPlotPointsCount()); // 5 s at 200 Hz less the lost samples

        inChart(main, R.id.to_hr).performClick();
        AppHost.idle();
        assertTrue(chart(main) instanceof HeartRateFragment);
        inChart(main, R.id.expandBtn).performClick();
        inChart(main, R.id.fullscreen).performClick();
        AppHost.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("heart_rate").isAdded());
        main.onBackPressed();
        AppHost.idle();

        click(main, R.id.timeLayout);
        // No record is stored at 11:00, so the screen falls back to the heart-rate chart with the
        // info card hidden.
        pick(11, 0);
        assertTrue(chart(main) instanceof HeartRateFragment);
        assertEquals(View.GONE, main.findViewById(R.id.infoCard).getVisibility());

        click(main, R.id.dateLayout);
        DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 11 is the last month; this picks the day
        // before DAY, where only the noon record exists.
        dates.updateDate(2025, 11, 31);
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("Wed 31-Dec", text(main, R.id.logDate));
        // Tapping a heart-rate point opens a confirm dialog; its positive button loads the record
        // at that point into the ECG view.
        tapHeartRate(((ViewGroup) inChart(main, R.id.hr_chart)).getChildAt(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(chart(main) instanceof DataFragment);
        assertEquals("12 : 00 yesterday", text(main, R.id.logTime) + " " + text(main, R.id.noteLog));
    }

    /**
     * Selects list row item in the latest AlertDialog, unless item is negative, then presses
     * button. With item -1 the button acts on whatever the dialog already holds.
     */
    static void choose(int item, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (item >= 0)
            shadowOf(dialog.getListView()).performItemClick(item);
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    static void writeNote(MainActivity main, String note) {
        // No idle after done: the edit is left pending until the next click, which does idle.
        click(main, R.id.note_layout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputNote)).setText(note);
        dialog.findViewById(R.id.doneBtn).performClick();
    }

    @Test
    public void editedRecordIsRebuiltUnsentAndSynced() throws Exception {
        long time = DAY + 10 * 3600000L;
        for (long t : new long[]{time, time + 40000}) {
            store(t, "after stairs", 2, 3);
            MainDatabase.updateRowPacketSentState(MainDatabase.getByDT(app, t).getID(), true, app);
        }
        // This live mode must stay 4 while a record's mode is edited, which the None step checks.
        Storage.setMode(app, 4); // the live mode, set from the Info overlay
        MainActivity main = openRecord();
        assertEquals("Done", text(main, R.id.tvSentToServer));

        writeNote(main, "after lunch");
        // A pending edit shows the save and discard buttons; discard restores the stored note and
        // hides them.
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_buttons_layout).getVisibility());
        click(main, R.id.discard_button);
        assertEquals("after stairs", text(main, R.id.noteLog));
        assertEquals(View.GONE, main.findViewById(R.id.edit_buttons_layout).getVisibility());

        writeNote(main, "after lunch");
        click(main, R.id.mode_layout);
        choose(-1, DialogInterface.BUTTON_NEGATIVE); // None
        assertEquals(4, Storage.getMode(app));
        click(main, R.id.mode_layout);
        // List row 1 is expected to show as Running and to be saved as mode 1.
        choose(1, DialogInterface.BUTTON_POSITIVE);
        click(main, R.id.alarm_layout);
        choose(0, DialogInterface.BUTTON_POSITIVE);
        click(main, R.id.alarm_layout);
        // Row 5 is clicked and then the dialog is cancelled, so that change is dropped and only
        // the symptoms at index 0 and 3 remain.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(5);
        ShadowDialog.getLatestDialog().cancel();
        assertEquals("after lunch|Running|Dizziness, Normal, ", text(main, R.id.noteLog) + "|" + text(main, R.id.modeLog) + "|" + text(main, R.id.alarmLog));

        click(main, R.id.save_button);
        // Row 0 of the resend dialog, noted as one minute, applies the edit to the 10:00 record
        // and to the one 40 s after it.
        choose(0, DialogInterface.BUTTON_POSITIVE); // resend 1 minute
        boolean[] symptoms = new boolean[UtilityFunctions.SYMPTOMS_LIST.length];
        symptoms[0] = symptoms[3] = true;
        // The edit must reach both the main table and the heart-rate table for each of the two
        // records, and each must be unsent again.
        for (long t : new long[]{time, time + 40000}) {
            DBModel record = MainDatabase.getModelBaseTime(t, app);
            HRModel hr = HRDatabase.getByTime(t, app);
            assertEquals("after lunch 1 after lunch 1", record.getNote() + " " + record.getMode() + " " + hr.getNote() + " " + hr.getMode());
            assertArrayEquals(symptoms, record.getAlarm());
            assertArrayEquals(symptoms, hr.getAlarm());
            assertFalse(MainDatabase.getByDT(app, t).getIsSent());
        }
        assertEquals("Not synced", text(main, R.id.tvSentToServer));
        assertEquals(View.GONE, main.findViewById(R.id.edit_buttons_layout).getVisibility());
        // Saving sends the manual connectivity broadcast, which is expected to start a new sync of
        // the unsent rows.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> MessengerService.ACTION_MANULAY_CONNECTIVITY_ACTION.equals(i.getAction())));
    }

    @Test
    public void recordCutShortAfterItsSamplesShowsAndItsFailedResendSaysSo() throws Exception {
        long time = DAY + 10 * 3600000L;
        store(time, "after stairs", 2, 3);
        RowPacketModel row = MainDatabase.getByDT(app, time);
        // the samples' width follows the marker; the tags and the note are cut off
        int end = new String(row.getData(), StandardCharsets.ISO_8859_1).indexOf("XTAA") + 6;
        // The bytes are read as ISO-8859-1, so each byte maps to one char and indexOf returns a
        // byte offset. The row is rewritten with only the bytes up to 6 past the marker's start,
        // that is the 4 marker bytes and 2 more, and unsent.
        MainDatabase.updateRowPacket(new RowPacketModel((int) row.getID(), time, Arrays.copyOf(row.getData(), end), false), app);
        MainActivity main = openRecord();
        // All 7992 samples still load from the cut row.
        assertEquals(7992, signal(main).getItemCount());

        writeNote(main, "after lunch");
        click(main, R.id.save_button);
        choose(0, DialogInterface.BUTTON_POSITIVE);
        // With the tags and note cut off, the resend fails, and the user is shown the TryAgain
        // toast rather than a silent success.
        assertEquals(main.getString(R.string.TryAgain), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordInADaylightSavingZoneShowsAndIsPickedAtItsLocalTime() throws Exception {
        // Set after startInUtc has run; restoreZone still restores the zone captured at
        // construction.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        store(DAY + 15 * 3600000L, "after stairs", 2, 3); // 10:00 in New York
        MainActivity main = openHistory();
        // Both the shown time and the time picker use the local zone, not UTC.
        assertEquals("10 : 00", text(main, R.id.logTime));
        click(main, R.id.timeLayout);
        pick(10, 0);
        assertEquals("10 : 00 after stairs", text(main, R.id.logTime) + " " + text(main, R.id.noteLog));
    }

    @Test
    public void recordOfLostSamplesFromABoard9PatchKeepsItsYAxisInOrder() throws Exception {
        // LibConfig holds the board version globally, so it is set back to PCB_8 in finally;
        // otherwise the version would carry over into later tests in the same run.
        LibConfig.setPCBVersion(LibConfig.PCB_VERSION_TYPES.PCB_9); // as the connected patch reports it
        try {
            // ecg(7992) makes every sample the lost-sample constant, so the trace is flat.
            new PacketFunctions(ecg(7992), true, "", 2, new boolean[UtilityFunctions.SYMPTOMS_LIST.length], 1f / 190, 2900, 75, "ABCDEF123456",
                    DAY + 10 * 3600000L, new ArrayList<>(), 2, LibConfig.PCB_VERSION_TYPES.PCB_9, MAC, "2.1.0").addToDB(app, null);
            MainActivity main = openRecord();
            // yAxisMin and yAxisMax are private floats of the chart fragment, read through
            // reflection; a flat trace must still give a minimum below the maximum.
            assertTrue((float) FieldUtils.readField(chart(main), "yAxisMin", true) < (float) FieldUtils.readField(chart(main), "yAxisMax", true));
        } finally {
            LibConfig.setPCBVersion(LibConfig.PCB_VERSION_TYPES.PCB_8);
        }
    }

    static TimeSeries signal(MainActivity main) {
        HistoryFragment history = (HistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        // The history fragment hands over the shown trace under the key signal; the tests read its
        // Y values by sample index.
        return (TimeSeries) history.getTimeSeries().getSerializable("signal");
    }

    static void pickReporting(MainActivity main, int layout, int value) {
        click(main, layout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker)).setValue(value);
        dialog.findViewById(R.id.doneBtn).performClick();
    }

    @Test
    public void displayOptionsRedrawAndReportingValuesReachTheReport() throws Exception {
        store(DAY + 10 * 3600000L, "after stairs", 2, 3);
        MainActivity main = openRecord();
        // With moving-average filtering on by default, sample 40, the first R peak, is also the
        // trace maximum.
        double smoothed = signal(main).getY(40); // the first R peak, drawn smoothed as stored by default
        assertEquals(signal(main).getMaxY(), smoothed, 0);
        click(main, R.id.filterMovingAvgLayout);
        assertFalse(Storage.getFilterMovingAvgEnabled(app));
        // Turning the filter off raises the peak, and turning it back on gives back exactly the
        // smoothed value.
        assertTrue(signal(main).getY(40) > smoothed);
        click(main, R.id.filterMovingAvgLayout);
        assertTrue(Storage.getFilterMovingAvgEnabled(app));
        assertEquals(smoothed, signal(main).getY(40), 0);
        click(main, R.id.invertSignalLayout);
        assertTrue(Storage.getInvertSignalEnabled(app));
        // Inversion is stored and redraws the trace so that the R peak sits more than 200 below
        // sample 30.
        assertTrue(signal(main).getY(40) < signal(main).getY(30) - 200); // the R peak points down

        pickReporting(main, R.id.reportingSpeedLayout, 1);
        pickReporting(main, R.id.reportingGainLayout, 2);
        assertEquals("50mm/s 20mm/mV", text(main, R.id.reportingSpeedValue) + " " + text(main, R.id.reportingGainValue));
        assertEquals(50, Storage.getReportingSpeed(app));
        assertEquals(20, Storage.getReportingGain(app));
        click(main, R.id.tvExportPaper);
        // The export task receives the chosen speed of 50, and the gain of 20 mm/mV reaches it as
        // a scale of 2f.
        assertEquals(50, FieldUtils.readField(main.exporterTask, "_Speed", true));
        assertEquals(2f, FieldUtils.readField(main.exporterTask, "_Scale", true));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reportButtonWritesThePdfAndOffersAViewer() throws Exception {
        store(DAY + 10 * 3600000L, "after stairs", 2, 3);
        MainActivity main = openRecord();
        click(main, R.id.tvExportPaper);

        // The file name is built from the record's local time and its note.
        File pdf = new File(Config.getExportFolderPath(app), "EKG_20260101_100000_after stairs.pdf");
        assertTrue(pdf.length() > 0);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer gets a content URI from the app's file provider with the encoded file name
        // and a read grant, not a file path.
        assertEquals(Uri.parse("content://com.dallatec.ecgpatch.provider/export/" + Uri.encode(pdf.getName())), viewer.getData());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // header and trace: the heart rate found in the trace, the device, the app version, one mark per beat
        ExportECG report = (ExportECG) main.exporterTask;
        assertEquals(75, FieldUtils.readField(report, "_HR", true));
        // The device address and the firmware value come from the device-info row that store
        // writes with each record.
        assertEquals(MAC + " 3.4.5", FieldUtils.readField(report, "_DeviceMac", true) + " " + FieldUtils.readField(report, "_AppVersion", true));
        int[] marks = (int[]) FieldUtils.readField(report, "_RPeaksMarkInd", true);
        assertEquals(7992 - 24, marks.length); // the lost samples before the first one are left out
        // R peaks fall at samples 40 + 160k; below 7992 that gives k = 0 to 49, so 50 peaks. All
        // lie after the 24 lost samples, and a sum of 50 means one mark of 1 at each peak and 0
        // elsewhere.
        assertEquals(50, Arrays.stream(marks).sum());
    }

    @Test
    public void backClosesTheProfileUnderAnotherOverlay() throws Exception {
        MainActivity main = openHistory();
        main.showProfileFragment();
        // The data overlay is opened over the profile; one back press must still remove the
        // profile fragment.
        main.fullScreenData(true, false);
        AppHost.idle();
        main.onBackPressed();
        AppHost.idle();
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("profileTag").isAdded());
    }
}
