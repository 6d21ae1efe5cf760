/*
 * Checks Settings and Info actions by launching MainActivity, switching tabs, clicking views and
 * answering dialogs, then reading stored values, the service's private fields, toasts and started
 * intents. The helpers chain together: launch sets main, and settings selects the tab and returns
 * its fragment's view. click, type and answer idle the looper after each tap, so handlers have run
 * before the asserts. Values bound for the service are only checked after patchConnected
 * broadcasts the connected action. storeRecord writes database rows directly, so the database jobs
 * have data before launch.
 */
package com.dallatec.ecgpatch.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dallatec.ecgpatch.AppHost;
import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.models.PacketDeviceInfoModel;
import com.dallatec.ecgpatch.services.MessengerService;
import com.dallatec.ecgpatch.utility.HRDatabase;
import com.dallatec.ecgpatch.utility.MainDatabase;
import com.dallatec.ecgpatch.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgpatch.utility.PacketFunctions;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.kc.heartlogic.LibConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** The jobs of the Settings tab and of Home's Info overlay, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A twelve-character id, the length the packet-id prompts accept.
     */
    private static final String ID = "ABCDEF123456";
    private static final String MAC = "11:22:33:44:55:66";
    private final Context app = AppHost.app();
    private MainActivity main;

    /**
     * Unlike PatchTest, no user id or address is stored, so launch asks for a packet id and no
     * patch is paired.
     */
    @Before
    public void activate() {
        Storage.setAppActivationTime(app, System.currentTimeMillis());
        Storage.setAuthentication(app, "test");
    }

    private View launch() throws Exception {
        main = (MainActivity) AppHost.launch();
        return main.findViewById(android.R.id.content);
    }

    /**
     * Returns the view of whatever fragment the tab placed in mainFragment, after idling so that
     * it is attached.
     */
    private View settings() {
        ((BottomNavigationView) main.findViewById(R.id.bottomTabs)).setSelectedItemId(R.id.menu_setting);
        AppHost.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFragment).getView();
    }

    /** The service reports the patch connected, so the app's writeNote reaches it (message 11). */
    private void patchConnected() {
        app.sendBroadcast(new Intent(MessengerService.ACTION_GATT_CONNECTED));
        AppHost.idle();
    }

    private static Object service(String field) {
        return ReflectionHelpers.getField(AppHost.service, field);
    }

    private String string(int id) {
        return main.getString(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        AppHost.idle();
    }

    /**
     * Sets the field, then clicks done through the dialog's decor view, so click's idle runs as
     * well.
     */
    private static void type(Dialog dialog, int input, int done, String value) {
        ((EditText) dialog.findViewById(input)).setText(value);
        click(dialog.getWindow().getDecorView(), done);
    }

    /**
     * Casts the newest dialog, which only works when the last action opened an AlertDialog, such
     * as a confirmation or a choice list.
     */
    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(int button) {
        alert().getButton(button).performClick();
        AppHost.idle();
    }

    /**
     * The samples are a base of 2048 plus a 0-to-6 ripple from i % 7, with 900 added at 40, 240,
     * 440 and every 200 after that, for 7992 samples in all.
     */
    private void storeRecord(long time, String packetId) {
        int[] samples = new int[7992];
        for (int i = 0; i < samples.length; i++)
            samples[i] = 2048 + (i % 200 == 40 ? 900 : i % 7);
        // The record goes in through addToDB with the given time and packet id, and a device-info
        // row is added at the same time. clearCache then has rows to remove, and the resend test
        // can find the record by time.
        new PacketFunctions(samples, true, "note", 1, new boolean[UtilityFunctions.SYMPTOMS_LIST.length], 1.5f, 2900, 75, packetId,
                time, new ArrayList<>(Arrays.asList(120)), 2, LibConfig.PCB_VERSION_TYPES.PCB_8, MAC, "2.1.0").addToDB(app, null);
        PacketDeviceInfoDatabase.addRow(new PacketDeviceInfoModel(time, MAC, "2.1.0", LibConfig.PCB_VERSION_TYPES.PCB_8, "1.0"), app);
    }

    @Test
    public void packetIdIsTakenOnlyWithTwelveCharacters() throws Exception {
        launch();
        // The launch prompt is picked from the shown dialogs by its btnDone view. Six characters
        // get the incorrect-id toast, and the user id stays empty.
        Dialog home = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.btnDone) != null).findFirst().get();
        type(home, R.id.input, R.id.btnDone, "ABC123");
        assertEquals(string(R.string.incorrectPID), ShadowToast.getTextOfLatestToast());
        assertEquals("", Storage.getUserId(app));

        View view = settings();
        patchConnected();
        assertEquals(string(R.string.NotSet), text(view, R.id.tvPacketIdValue));
        click(view, R.id.packetIdLayout);
        // Eleven characters fail too. Twelve characters pass, but need a confirmation before they
        // are stored.
        type(ShadowDialog.getLatestDialog(), R.id.inputNote, R.id.doneBtn, "ABCDEF12345");
        assertEquals(string(R.string.incorrectPID), ShadowToast.getTextOfLatestToast());

        click(view, R.id.packetIdLayout);
        type(ShadowDialog.getLatestDialog(), R.id.inputNote, R.id.doneBtn, ID);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ID, Storage.getUserId(app));
        assertEquals(ID, service("packetId"));
        assertEquals(ID, text(view, R.id.tvPacketIdValue));
        // Once the id is set, the packet-id row stops taking clicks.
        assertFalse(view.findViewById(R.id.packetIdLayout).isClickable());
    }

    @Test
    public void farsiRestartsMainRightToLeft() throws Exception {
        launch();
        Spinner languages = settings().findViewById(R.id.langValue);
        assertEquals(2, languages.getCount());
        assertEquals("English", languages.getItemAtPosition(0));
        assertEquals("Farsi", languages.getItemAtPosition(1));

        // setNewLocale(.., true) ends the process with System.exit(0) after queuing the restart;
        // here that exit is refused, so the test JVM lives on to see what came before it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        System.setSecurityManager(new NoExit());
        try {
            languages.setSelection(1);
            // The exit is refused inside a task queued on the looper, so idle is what throws the
            // SecurityException.
            assertThrows(SecurityException.class, AppHost::idle);
        } finally {
            System.setSecurityManager(null);
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }

        assertEquals("fa", G.localeManager.getLanguage());
        // The restart intent must target MainActivity with exactly NEW_TASK and CLEAR_TASK.
        // Building an activity from it must give a Farsi locale and a right-to-left window.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        MainActivity farsi = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("fa", farsi.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, farsi.getWindow().getDecorView().getLayoutDirection());
    }

    /**
     * Allows every permission check, so the test can install it and later remove it, and turns any
     * System.exit into a SecurityException carrying the status.
     */
    private static class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void linksOpenBrowserAndDialer() throws Exception {
        // A browser activity matching https VIEW intents is registered first, so the FAQ and
        // website links have an activity to resolve to.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        launch();
        View view = settings();

        click(view, R.id.FAQ);
        Intent faq = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(string(R.string.PatchFaqWebAddress), faq.getDataString());
        click(view, R.id.tvCompanyWebAddress);
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(string(R.string.CompanyWebAddress), site.getDataString());
        // Contact must open the dialer with tel: followed by the company phone string.
        click(view, R.id.contactUs);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + string(R.string.CompanyPhone), dial.getDataString());
    }

    @Test
    public void clearCacheEmptiesTheThreeDatabases() throws Exception {
        // The record is stored before launch, under the packet id ID.
        storeRecord(1700000000000L, ID);
        launch();
        View view = settings();

        click(view, R.id.clearCache);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, MainDatabase.getAllCount(app));
        assertEquals(0, HRDatabase.getAllCount(app));
        // Device info has no count check here, so it is checked by its last row being null, and
        // the other two databases by a count of zero.
        assertNull(PacketDeviceInfoDatabase.getLastRow(app));
    }

    @Test
    public void forgetDeviceClearsThePairingAndClosesTheLink() throws Exception {
        // A paired address and a firmware value exist before launch. The service's mAddress is set
        // by reflection because no link was ever made.
        Storage.setMacAddress(app, MAC);
        G.setFirmwareValue("2.1.0");
        launch();
        View view = settings();
        ReflectionHelpers.setField(AppHost.service, "mAddress", MAC);
        assertTrue(text(view, R.id.tvFirmwareVersion).startsWith(MAC));

        click(view, R.id.forgetDevice);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming must empty the address in Storage, the firmware value and the service's
        // field, show a toast and hide the firmware row.
        assertEquals("", Storage.getMacAddress(app));
        assertEquals("", G.getFirmwareValue());
        assertEquals("", service("mAddress"));
        assertEquals(string(R.string.forget_device_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view.findViewById(R.id.fwLayout).getVisibility());

        // A second forget finds no address, so it only shows the noPairedDevice toast.
        click(view, R.id.forgetDevice);
        assertEquals(string(R.string.noPairedDevice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resendRebuildsEveryRecordUnsentAndStartsTheSync() throws Exception {
        long time = 1700000000000L;
        // The record is stored under an old id and marked sent, so nothing is unsent before resend
        // is pressed.
        storeRecord(time, "OLDID0000000");
        MainDatabase.updateRowPacketSentState(MainDatabase.getByDT(app, time).getID(), true, app);
        launch();
        View view = settings();

        click(view, R.id.resendLayout);
        // Without a user id, resend only shows a toast and leaves the record marked sent.
        assertEquals(string(R.string.pleaseFirstSetPacketId), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MainDatabase.getUnSentData(app, false, 10).size());

        Storage.setUserId(app, ID);
        // Async tasks run inline, so the rebuild has finished when click returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        click(view, R.id.resendLayout);
        // The toast counts the one record. Afterwards the record is unsent, carries ID instead of
        // the old id, and a manual connectivity broadcast has gone out.
        assertEquals(string(R.string.ScheduledToSyncData) + " 1" + string(R.string.records) + "...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainDatabase.getUnSentData(app, false, 10).size());
        assertEquals(ID, MainDatabase.getModelBaseTime(time, app).getPacketID());
        assertTrue(shadowOf(AppHost.app()).getBroadcastIntents().stream()
                .anyMatch(i -> MessengerService.ACTION_MANULAY_CONNECTIVITY_ACTION.equals(i.getAction())));
    }

    @Test
    public void notificationToggleIsStoredAndReachesTheService() throws Exception {
        launch();
        View view = settings();
        patchConnected();

        // One click turns notifications off both in Storage and in the service's enableNotif.
        click(view, R.id.notification_enable);
        assertFalse(Storage.getNotificationEnable(app));
        assertEquals(false, service("enableNotif"));
    }

    @Test
    public void lastSyncTimeShowsTheNewerOfStoredAndReported() throws Exception {
        launch();
        View view = settings();
        // With no time stored or reported, the field reads unavailable.
        assertEquals(string(R.string.unAvailable), text(view, R.id.tvLastSyncTime));

        long stored = 1700000000000L;
        Storage.setLastSyncTime(app, stored);
        Bundle report = new Bundle();
        report.putLong("lastSyncedTime", stored + 60000);
        // Message 26 reports a sync time, and the screen keeps the newer of the two. A report one
        // minute after the stored time is shown, while one a minute before leaves the stored time,
        // both formatted in the default time zone.
        AppHost.service.sendMsgToUI(26, report);
        AppHost.idle();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        assertEquals(format.format(stored + 60000), text(view, R.id.tvLastSyncTime));
        report.putLong("lastSyncedTime", stored - 60000);
        AppHost.service.sendMsgToUI(26, report);
        AppHost.idle();
        assertEquals(format.format(stored), text(view, R.id.tvLastSyncTime));
    }

    @Test
    public void infoOverlayStoresSendsAndShowsNoteModeAndSymptoms() throws Exception {
        // Info opens from bigBtn on Home, so no tab switch is needed.
        View view = launch();
        patchConnected();
        click(view, R.id.bigBtn);
        View info = main.getSupportFragmentManager().findFragmentByTag("info").getView();

        // Each value is checked three ways: in Storage, in the service's field, and in the
        // overlay's text.
        click(info, R.id.note_layout);
        type(ShadowDialog.getLatestDialog(), R.id.inputNote, R.id.doneBtn, "after stairs");
        assertEquals("after stairs", Storage.getNote(app));
        assertEquals("after stairs", service("note"));
        assertEquals("after stairs", text(info, R.id.note_text));

        click(info, R.id.mode_layout);
        ListView modes = alert().getListView();
        // Mode position 1 gives mode 1 and the ACTIVITY_LIST[1] label. Symptom position 2 below
        // sets alarm[2] in both Storage and the service.
        modes.performItemClick(null, 1, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Storage.getMode(app));
        assertEquals(1, service("mode"));
        assertEquals(string(UtilityFunctions.ACTIVITY_LIST[1]), text(info, R.id.mode_text));

        click(info, R.id.alarm_layout);
        ListView symptoms = alert().getListView();
        symptoms.performItemClick(null, 2, 2);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Storage.getAlarm(app)[2]);
        assertTrue(((boolean[]) service("alarm"))[2]);
        assertEquals(UtilityFunctions.getSymptomStr(main, Storage.getAlarm(app)), text(info, R.id.alarm_text));

        // Tapping the overlay's root view removes the info fragment.
        info.performClick();
        AppHost.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("info"));
    }
}
