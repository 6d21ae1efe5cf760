/*
 * Robolectric tests of which screen the app opens at start-up, depending on the activation time
 * and authentication code held in Storage. With neither, sign-in shows. With both, MainActivity
 * shows the dashboard, and each bottom tab swaps the fragment in mainFragment. With only an
 * activation time, a code dialog is shown whose cancel closes the app.
 */
package com.dallatec.ecgpatch.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import androidx.fragment.app.Fragment;

import com.dallatec.ecgpatch.AppHost;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.fragments.DashboardFragment;
import com.dallatec.ecgpatch.fragments.HistoryFragment;
import com.dallatec.ecgpatch.fragments.SettingFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void freshInstallShowsSignIn() throws Exception {
        Activity activity = AppHost.launch();

        assertEquals(SignInActivity.class, activity.getClass());
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.etPhone));
    }

    @Test
    public void activatedAppOpensMainOnHomeAndEachTab() throws Exception {
        Storage.setAppActivationTime(AppHost.app(), System.currentTimeMillis());
        Storage.setAuthentication(AppHost.app(), "test");

        MainActivity main = (MainActivity) AppHost.launch();
        assertTrue(current(main) instanceof DashboardFragment);
        // no packet ID yet: the start-up notification asks for one
        assertTrue(AppHost.notifications().contains(main.getString(R.string.notif_strartup_setID)));

        BottomNavigationView tabs = main.findViewById(R.id.bottomTabs);
        tabs.setSelectedItemId(R.id.menu_history);
        AppHost.idle();
        assertTrue(current(main) instanceof HistoryFragment);
        tabs.setSelectedItemId(R.id.menu_setting);
        AppHost.idle();
        assertTrue(current(main) instanceof SettingFragment);
        tabs.setSelectedItemId(R.id.menu_home);
        AppHost.idle();
        assertTrue(current(main) instanceof DashboardFragment);
    }

    @Test
    public void authenticationCodeIsAskedWhileNoneIsStoredAndCancelClosesTheApp() throws Exception {
        Storage.setAppActivationTime(AppHost.app(), System.currentTimeMillis());

        MainActivity main = (MainActivity) AppHost.launch();
        Dialog asked = null;
        // Keeps the last shown dialog that has a continue button; if none is found, asked stays
        // null and the click below throws, failing the test.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown.isShowing() && shown.findViewById(R.id.continueBtn) != null)
                asked = shown;
        asked.findViewById(R.id.cancelBtn).performClick();
        assertTrue(main.isFinishing());
    }

    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
    }
}
