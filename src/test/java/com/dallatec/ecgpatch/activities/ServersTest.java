/*
 * Robolectric tests of the app's traffic with a local web service and a local sync server, both
 * started before each test and stopped after it. Config is pointed at them after AppHost has set
 * its own defaults. The tests drive sign-in, the profile form, logout and record sync through the
 * UI or ServerRequest, then check what the servers received and what the screens show.
 * Asynchronous answers are awaited with AppHost.waitFor.
 */
package com.dallatec.ecgpatch.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallatec.ecgpatch.AppHost;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.standins.SyncServerStandIn;
import com.dallatec.ecgpatch.standins.WebServiceStandIn;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.MainDatabase;
import com.dallatec.ecgpatch.utility.PacketFunctions;
import com.dallatec.ecgpatch.utility.ServerRequest;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.kc.heartlogic.LibConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {

    private WebServiceStandIn web;
    private SyncServerStandIn sync;

    @Before
    public void startServers() throws Exception {
        // AppHost points Config at this machine first; the stand-ins then take the web service and sync
        AppHost.app();
        web = new WebServiceStandIn();
        sync = new SyncServerStandIn();
        // Config holds these in static fields, so every request made in the test goes to the local
        // servers.
        Config.WEB_SERVICE_URL = web.baseUrl();
        Config.SYNC_SERVER_PORT = sync.port();
    }

    @After
    public void stopServers() throws Exception {
        web.stop();
        sync.stop();
    }

    @Test
    public void signInRefusesAWrongNumberThenTheServiceRefusesTheCode() throws Exception {
        Activity signIn = AppHost.launch();
        TextView message = signIn.findViewById(R.id.tvMsg);

        ((EditText) signIn.findViewById(R.id.etPhone)).setText("9123456789");
        signIn.findViewById(R.id.btnSignIn).performClick();
        // A number without the leading zero is refused on the device, so no request reaches the
        // service.
        assertEquals(signIn.getString(R.string.wrongPhoneNumber), message.getText().toString());
        assertTrue(web.lastRequest.isEmpty());

        ((EditText) signIn.findViewById(R.id.etPhone)).setText("09123456789");
        signIn.findViewById(R.id.btnSignIn).performClick();
        AppHost.waitFor(() -> signIn.findViewById(R.id.llCode).getVisibility() == View.VISIBLE);
        assertEquals("AppSignInWithPID", web.lastRequest.get("function"));
        assertEquals("09123456789", web.lastRequest.get("phone"));

        int[] digits = {R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4};
        for (int digit : digits)
            ((EditText) signIn.findViewById(digit)).setText("7");
        signIn.findViewById(R.id.btnVerify).performClick();
        // Four digits of 7 are sent as the code 7777; the service refuses it, and its refusal text
        // is shown as is.
        AppHost.waitFor(() -> WebServiceStandIn.INVALID_CODE.equals(message.getText().toString()));
        assertEquals("7777", web.lastRequest.get("vc"));
        assertEquals(WebServiceStandIn.INVALID_CODE, message.getText().toString());
        // A refused code leaves the activation time at 0 and the sign-in screen open.
        assertEquals(0, Storage.getAppActivationTime(signIn));
        assertTrue(!signIn.isFinishing());
    }

    @Test
    public void aSuccessWithNoBodyIsRefusedWithoutACrash() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noContent.createContext("/", exchange -> {
            // A length of -1 tells HttpExchange there is no response body, so each request gets a
            // 204 with no content.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noContent.start();
        Config.WEB_SERVICE_URL = "http://127.0.0.1:" + noContent.getAddress().getPort() + "/";
        AppHost.network();
        List<Boolean> answers = new ArrayList<>();

        ServerRequest.appSignInAndGetPID(AppHost.app(), "09123456789", (ok, jr) -> answers.add(ok));
        ServerRequest.updateProfileInfo(AppHost.app(), "09123456789", "Sara", "1980", "1", (ok, jr) -> answers.add(ok));
        AppHost.waitFor(() -> answers.size() == 2);
        noContent.stop(0);
        // Each callback must be called once with false rather than the app crashing on the empty
        // answer.
        assertEquals(Arrays.asList(false, false), answers);
    }

    private MainActivity startActivated() throws Exception {
        Storage.setAppActivationTime(AppHost.app(), System.currentTimeMillis());
        Storage.setAuthentication(AppHost.app(), "test");
        return (MainActivity) AppHost.launch();
    }

    private void openSettings(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottomTabs)).setSelectedItemId(R.id.menu_setting);
        AppHost.idle();
    }

    @Test
    public void profileReachesTheWebServiceAndLogoutSignsOut() throws Exception {
        Storage.setProfilePhoneNo(AppHost.app(), "09123456789");
        MainActivity main = startActivated();
        openSettings(main);
        main.findViewById(R.id.profileCardview).performClick();
        AppHost.idle();
        TextView message = main.findViewById(R.id.tvMsg);

        // Saving with empty fields shows FillProfileItems and sends nothing.
        main.findViewById(R.id.doneBtn).performClick();
        assertEquals(main.getString(R.string.FillProfileItems), message.getText().toString());
        assertTrue(web.lastRequest.isEmpty());

        ((EditText) main.findViewById(R.id.txtProfileName)).setText("Sara");
        ((EditText) main.findViewById(R.id.txtProfileBirthYear)).setText("1980");
        ((Spinner) main.findViewById(R.id.spProfileGender)).setSelection(1);
        main.findViewById(R.id.doneBtn).performClick();
        AppHost.waitFor(() -> main.getString(R.string.doneVal).equals(message.getText().toString()));
        assertEquals(main.getString(R.string.doneVal), message.getText().toString());
        // The service stores the profile under the phone number saved in Storage before launch.
        assertEquals("Sara", web.profiles.get("09123456789").get("name"));
        assertEquals("1980", web.profiles.get("09123456789").get("birthyear"));
        assertEquals("1", web.profiles.get("09123456789").get("gender"));

        // saved again and the profile left before the answer comes
        main.findViewById(R.id.doneBtn).performClick();
        // Leaving the profile before the answer arrives must not crash; the answer still updates
        // the message view held here.
        main.onBackPressed();
        AppHost.waitFor(() -> main.getString(R.string.doneVal).equals(message.getText().toString()));
        assertEquals(main.getString(R.string.doneVal), message.getText().toString());
        main.findViewById(R.id.profileCardview).performClick();
        AppHost.idle();

        main.findViewById(R.id.llLogout).performClick();
        AppHost.idle();
        View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive);
        dialog.performClick();
        // Confirming logout clears the activation time and starts SignInActivity.
        assertEquals(0, Storage.getAppActivationTime(main));
        assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncSendsTheUnsentRecordsAndShowsTheTime() throws Exception {
        Storage.setUserId(AppHost.app(), "ABCDEF123456");
        for (long time : new long[]{1700000000000L, 1700000040000L})
            new PacketFunctions(new int[7992], true, "", -1, new boolean[UtilityFunctions.SYMPTOMS_LIST.length], 1f, 2900, 70,
                    "ABCDEF123456", time, new ArrayList<>(), 2, LibConfig.PCB_VERSION_TYPES.PCB_8, "11:22:33:44:55:66", "2.1.0")
                    .addToDB(AppHost.app(), null);
        MainActivity main = startActivated();
        openSettings(main);
        TextView lastSync = main.findViewById(R.id.tvLastSyncTime);
        assertEquals(main.getString(R.string.unAvailable), lastSync.getText().toString());

        main.broadcastToSyncMan(main);
        // Moves the clock 6 s and then 31 s more, so the sync started by the broadcast above can
        // run.
        AppHost.advance(Duration.ofSeconds(6));
        AppHost.advance(Duration.ofSeconds(31));
        AppHost.waitFor(() -> MainDatabase.getUnSentData(main, false, 10).isEmpty());

        assertEquals(2, sync.records.size());
        // The *A* and *B* placeholders of the counter notification are both expected to read 2
        // after both records are sent.
        assertTrue(AppHost.notifications().contains(main.getString(R.string.notif_cloud_connect_with_counter).replace("*A*", "2").replace("*B*", "2")));
        assertEquals(0, MainDatabase.getUnSentData(main, false, 10).size());
        // The last sync time leaves the unavailable text once the sync has finished.
        AppHost.waitFor(() -> !main.getString(R.string.unAvailable).equals(lastSync.getText().toString()));
        assertNotEquals(main.getString(R.string.unAvailable), lastSync.getText().toString());
    }
}
