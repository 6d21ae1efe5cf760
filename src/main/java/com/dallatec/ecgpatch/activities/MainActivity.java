/*
 * Hosts the bottom-navigation fragments and connects them to a bound MessengerService. Commands go
 * to the service as Messenger messages with numeric codes, and state, live ECG samples, heart rate
 * and pocket-recording events come back through IncomingHandler. A broadcast receiver copies GATT
 * connection, battery, firmware, PCB and tag values into the shared G state and refreshes the
 * visible chart. Fragments call back through the implemented interfaces to connect, write notes,
 * drive pocket recording and open fullscreen charts, which are added over the tabs in
 * whole_fragment and removed again in onBackPressed. Saved strips are read from the databases,
 * converted to millivolts, filtered, scanned for R-peaks and handed to an ExportECG task.
 */
package com.dallatec.ecgpatch.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.achartengine.model.TimeSeries;
import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.fragments.DashboardFragment;
import com.dallatec.ecgpatch.fragments.DataFragment;
import com.dallatec.ecgpatch.fragments.HeartRateFragment;
import com.dallatec.ecgpatch.fragments.HistoryFragment;
import com.dallatec.ecgpatch.fragments.InfoFragment;
import com.dallatec.ecgpatch.fragments.LiveFragment;
import com.dallatec.ecgpatch.fragments.PocketHistoryFragment;
import com.dallatec.ecgpatch.fragments.ProfileFragmentV1;
import com.dallatec.ecgpatch.fragments.SettingFragment;
import com.dallatec.ecgpatch.models.DBModel;
import com.dallatec.ecgpatch.models.HRModel;
import com.dallatec.ecgpatch.models.PacketDeviceInfoModel;
import com.dallatec.ecgpatch.models.RowPacketModel;
import com.dallatec.ecgpatch.services.MessengerService;
import com.dallatec.ecgpatch.utility.ArrayListHelper;
import com.dallatec.ecgpatch.utility.CSVFile;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.DataLogger;
import com.dallatec.ecgpatch.utility.GraphConfig;
import com.dallatec.ecgpatch.utility.HRDatabase;
import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.dallatec.ecgpatch.utility.MainDatabase;
import com.dallatec.ecgpatch.utility.NetUtil;
import com.dallatec.ecgpatch.utility.Notification;
import com.dallatec.ecgpatch.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgpatch.utility.PacketFunctions;
import com.dallatec.ecgpatch.utility.Preprocess;
import com.dallatec.ecgpatch.utility.UtilityFunctions;
import com.dallatec.ecgpatch.utility.Utils;
import com.dallatec.ecgpatch.utility.Validity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.Battery;
import com.kc.heartlogic.ExportECG;
import com.kc.heartlogic.ExportECGParams;
import com.kc.heartlogic.ILibExHandler;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.LibExHandlerData;
import com.kc.heartlogic.PanTompkins.PanTompkins;
import com.kc.heartlogic.PanTompkins.ResultInfo;
import com.kc.heartlogic.dsp.AdaptiveMedianFilter;
import com.kc.heartlogic.dsp.Invert;
import com.kc.heartlogic.dsp.MovingAverage;
import com.kc.heartlogic.wavelet.WaveletDenoiser;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Each implemented interface is a callback set through which the fragments ask this activity to
 * reach the service or another fragment. ILibExHandler lets the heartlogic library hand its
 * exceptions to manageEx.
 */
public class MainActivity extends AppCompatActivity implements
        DashboardFragment.onDeviceChosen,
        DashboardFragment.pocketBridge,
        DashboardFragment.FirmwareWriter,
        DashboardFragment.FullscreenCallback,
        SettingFragment.writeNoteService, SettingFragment.BLEListener,
        SettingFragment.profileListener,
        HeartRateFragment.HeartRateFragmentListener, DataFragment.OnFragmentInteractionListener,
        InfoFragment.OnInfoChangeListener, ILibExHandler {

    /**
     * Visible only on the home tab, and only for non-pocket devices. A click opens InfoFragment
     * over the tabs.
     */
    FrameLayout alarmBtn;
    BottomNavigationView bottomNav;
    private static final String TAG = "MainActivity";
    /**
     * Static, so one logger is shared by every instance of this activity. onDestroy releases it
     * and sets it back to null.
     */
    static DataLogger dataArrayLogger;
    Dialog dialogPacketID;
    /**
     * The running export. exportToFile refuses to start another one until this task reports
     * FINISHED.
     */
    AsyncTask<ExportECGParams, Integer, Integer> exporterTask;
    /**
     * Holds the first four chars of the stored authentication string as ints, filled in
     * checkAuthentication. The array is passed with every live data array to the live fragment's
     * dataReceived.
     */
    int[] codeInt = new int[4];
    FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * Null until onServiceConnected wraps the binder, and set back to null in
     * onServiceDisconnected. Every send is guarded by this field or by mServiceConnected.
     */
    private Messenger mService;

    /**
     * Set from a non-zero recTime in openSaveGraphDialog. A zero recTime keeps the previous value,
     * so the dialog then saves and exports the last recording again.
     */
    long lastRecTime;
    /**
     * Keeps readDeviceInfoRunnable from being posted twice. It is set when polling starts and
     * cleared on GATT disconnect and on service disconnect, so the next connection restarts
     * polling.
     */
    boolean timerHasStarted = false;
    /**
     * Routes incoming live data and heart rate either to the fullscreen liveFragmentInstance
     * (true) or to the dashboard's embedded live fragment (false). Set by fullscreenLive and
     * cleared in onBackPressed.
     */
    boolean liveInFullscreen = false;
    private boolean mServiceConnected = false;
    /**
     * selectFragment recreates these tab fragments on every tab change. Most handlers null-check
     * them, because a tab that was never opened leaves its field null.
     */
    private PocketHistoryFragment pocketHistoryFragment = null;
    private HistoryFragment historyFragmentInstance = null;
    private DashboardFragment homeFragInstance = null;
    private LiveFragment liveFragmentInstance = null;
    private HeartRateFragment heartRateFragmentInstance = null;
    private DataFragment dataFragmentInstance = null;
    private SettingFragment settingFragmentInstance = null;
    private ProfileFragmentV1 profileFragmentV1 = null;

    /**
     * When true, exportToFile takes samples from raw CSV resources listed in staticData instead of
     * the recording. staticReportCounter starts at -1, so the first export uses index 0 and each
     * later export moves to the next entry.
     */
    boolean genStaticReport = false;
    int staticReportCounter = -1;
    int[] staticData = new int[0];

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale manager before anything else runs, so every
        // resource lookup in this activity uses the chosen language.
        super.attachBaseContext(G.localeManager.setLocale(newBase));
        Log.d(TAG,"attachBaseContext");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup order: build the tabs, load the database natives, register the receiver, ask for
        // authentication and storage permission, then measure the display. The static context is
        // published last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initiateIcons();

        try {
            // SQLCipher's native libraries must be loaded before any encrypted database is opened.
            // A failure here is logged and startup continues.
            SQLiteDatabase.loadLibs(MainActivity.this);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG,ex.getStackTrace().toString());
        }

        // Registered as not exported, so only broadcasts from this app or the system reach it.
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(this, gattUpdateReceiver, makeIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        checkAuthentication();

        permissions();
        Utils.GetDisplayMetrics(getApplicationContext());

        // Until this line the static context still holds the previous activity or null. Code that
        // runs earlier in onCreate and reads MainActivity.context sees that old value.
        context = this;
    }

    /**
     * Static handle to the most recently created activity. sendInitialMessage, writeNote,
     * exportToFile and setPacketIdDlg read settings and create tasks through it.
     */
    public static MainActivity context;

    /**
     * Adds the profile fragment over the current screen instead of replacing it, under the tag
     * "profileTag", so onBackPressed can find and remove it. The instance is created once and then
     * reused.
     */
    @Override
    public void showProfileFragment() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);

        if (profileFragmentV1 == null) {
            profileFragmentV1 = ProfileFragmentV1.newInstance();
        }
        ft.add(R.id.whole_fragment, profileFragmentV1, "profileTag");
        ft.addToBackStack("ProfileV1");
        ft.commit();
    }

    @Override
    public void onFragmentInteraction(boolean isHeartRate, boolean fullscreenMode) {
        if (fullscreenMode) {

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (isHeartRate) {
                // The instance has to exist before updateSeriesInFullscreenMode runs, because that
                // method writes the series straight into it.
                if (heartRateFragmentInstance == null) {
                    heartRateFragmentInstance = HeartRateFragment.newInstance(true);
                }

                updateSeriesInFullscreenMode(true);

                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                transaction.replace(R.id.whole_fragment, heartRateFragmentInstance);
                transaction.commit();
            } else {
                if (dataFragmentInstance == null) {
                    dataFragmentInstance = DataFragment.newInstance(true);
                }

                updateSeriesInFullscreenMode(false);

                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                transaction.replace(R.id.whole_fragment, dataFragmentInstance);
                transaction.commit();
            }
        } else {
            // Dereferences historyFragmentInstance without a check, so this path expects the
            // history tab to have been opened.
            historyFragmentInstance.onFragmentTransaction(isHeartRate);
        }
    }

    @Override
    public void onTimeSelectedInHR(long unAccurateTime) {
        historyFragmentInstance.set_currentShownLogTimeunAccurate(unAccurateTime);
        historyFragmentInstance.updateTimeReCalculate(unAccurateTime, false);
    }

    @Override
    public void fullScreenData(boolean isItHeartRate, boolean requestCommand) {
        if (requestCommand) {
            onBackPressed();
        } else {
            // The fullscreen series come from the history fragment, so without it there is nothing
            // to show.
            if (historyFragmentInstance == null) {
                return;
            }

            if (isItHeartRate) {
                if (heartRateFragmentInstance == null) {
                    Log.d(TAG, "new instance of heart rate fragment is created");
                    heartRateFragmentInstance = HeartRateFragment.newInstance(true);
                }
            } else {
                if (dataFragmentInstance == null) {
                    Log.d(TAG, "new instance of heart rate fragment is created");
                    dataFragmentInstance = DataFragment.newInstance(true);
                }
            }

            // The series are filled before the transaction commits, so the chart has its data when
            // its view is created.
            updateSeriesInFullscreenMode(isItHeartRate);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The tag is "heart_rate" or "dats_history", depending on the chart chosen.
            transaction.add(R.id.whole_fragment, isItHeartRate ? heartRateFragmentInstance : dataFragmentInstance, isItHeartRate ? "heart_rate" : "dats_history");
            transaction.addToBackStack("data");
            transaction.commit();
        }
    }

    @Override
    public void fullscreenLive() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        liveFragmentInstance = LiveFragment.newInstance(true);
        transaction.add(R.id.whole_fragment, liveFragmentInstance, "live");
        transaction.addToBackStack("live");
        transaction.commit();

        homeFragInstance.liveFragmentInstance.pauseShow();

        liveInFullscreen = true;
    }

    /**
     * Copies the history fragment's current series into the fullscreen chart. For heart rate it
     * goes through updateHRTimeSeries. For the signal it reads the "signal" and "tags" entries and
     * the "pcbVer" ordinal from the bundle.
     */
    private void updateSeriesInFullscreenMode(boolean isItHeartRate) {
        Bundle previousSeries = historyFragmentInstance.getTimeSeries();

        if (isItHeartRate) {
            //to get last HR
            updateHRTimeSeries();
        } else {
            TimeSeries tempSeries = (TimeSeries) previousSeries.getSerializable("signal");
            ArrayList<Integer> tagIndexes = (ArrayList<Integer>) previousSeries.getSerializable("tags");
            // "pcbVer" is stored as an enum ordinal. For example, 0 maps to the first
            // PCB_VERSION_TYPES constant, and a value outside the enum's range throws
            // ArrayIndexOutOfBoundsException.
            LibConfig.PCB_VERSION_TYPES pcbType = LibConfig.PCB_VERSION_TYPES.values()[previousSeries.getInt("pcbVer")];
            dataFragmentInstance.updateTimeSeries(tempSeries, false, tagIndexes, pcbType);
        }
    }

    @Override
    public void updateHRTimeSeries() {
        if (historyFragmentInstance == null) {
            return;
        }
        Bundle currentSeries = historyFragmentInstance.getTimeSeries();
        if (currentSeries == null) {
            return;
        }

        TimeSeries hrSeries = (TimeSeries) currentSeries.getSerializable("hr");
        long minX = currentSeries.getLong("minx");
        long minY = currentSeries.getLong("miny");
        long currentDate = currentSeries.getLong("beginday");

        HeartRateFragment historyHeartRateFragment = historyFragmentInstance.heartRateFragmentInstance;
        historyHeartRateFragment.updateTimeSeries(hrSeries, currentDate, minX, minY);
        // The fullscreen heart-rate fragment exists only once it was opened.
        if (heartRateFragmentInstance != null)
            heartRateFragmentInstance.updateTimeSeries(hrSeries, currentDate, minX, minY);
    }

    void doBindService() {
        // Skips everything while already bound. On Android O and later the service is started as a
        // foreground service before binding, so it keeps running independently of this binding.
        if (!mServiceConnected || mService == null) {
            Intent intent = new Intent(MainActivity.this, MessengerService.class);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);

            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            Log.d(TAG, "binding ... ");
        }
    }

    /**
     * Callbacks for the MessengerService binding. The connect callback registers the reply
     * messenger, sends the initial settings and may start device-info polling. The disconnect
     * callback clears the binding state.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            mServiceConnected = true;

            try {
                // Message 1 carries mMessenger as replyTo, which is how the service learns where
                // to send its replies (the log calls it MSG_INITIALIZE).
                Message msg = Message.obtain(null, 1);
                Log.d(TAG, "ServiceConnectionObject: onServiceConnected");
                msg.replyTo = mMessenger;
                mService.send(msg);
                Log.d(TAG, "MSG_INITIALIZE sent to incomingHandler after service connected");
            } catch (RemoteException e) {
                Log.d(TAG, "ServiceConnectionObject: ex" + e.getMessage());
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Only a stored user id of exactly 12 chars is sent to the service. For example, an
            // 11-char id, or none at all, shows the startup notification asking for the id
            // instead.
            if (!Storage.getUserId(getApplicationContext()).equals("") && Storage.getUserId(getApplicationContext()).length() == 12) {
                sendInitialMessage();
            } else {
                Notification.showNotificationForPush(getApplicationContext(), null, Notification.NOTIF_ID.Main, MainActivity.this.getString(R.string.notif_strartup_setID), R.drawable.logo_zivatec, true);
            }

            if (homeFragInstance != null) homeFragInstance.checkBluetoothStatus();

            // Starts device-info polling here only if BLE was already connected when the service
            // bound. Otherwise the GATT-connected broadcast starts it later.
            if (!timerHasStarted) {
                if (G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
                    readDeviceInfoHandler.postDelayed(readDeviceInfoRunnable, deviceInfoTimeToStartDelayMs);
                    timerHasStarted = true;
                }
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Log.d(TAG, "ServiceConnectionObject: onBindingDied");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "ServiceConnectionObject: onServiceDisconnected");
            mService = null;
            mServiceConnected = false;
            timerHasStarted = false;
        }
    };

    /**
     * Only does anything while bound. It sends message 2 with the reply messenger before
     * unbinding, and it is called only from onDestroy.
     */
    void doUnbindService() {
        if (mServiceConnected) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            unbindService(serviceConnection);
            mServiceConnected = false;
            Log.d(TAG, "Unbinding...");
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStartCalled");

        // Runs on every start. doBindService does nothing while the binding is still up, and
        // onStop does not unbind, so the binding normally lasts until onDestroy.
        doBindService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStopCalled");
    }

    @Override
    public void onBackPressed() {
        boolean backStatus = fragmentManager.popBackStackImmediate();
        Log.d(TAG, "back stack " + backStatus);

        if (!backStatus) {
            Log.d(TAG, "fragment not found");
            super.onBackPressed();
        } else {
            // The profile fragment is added under "profileTag", so it is found by that tag rather
            // than by a field.
            Fragment fragment = fragmentManager.findFragmentByTag("profileTag");
            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }

            // The fullscreen chart instances stay in their fields after removal, so the next
            // fullscreen request reuses them.
            if (heartRateFragmentInstance != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(heartRateFragmentInstance);
                transaction.commit();
            }

            if (dataFragmentInstance != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(dataFragmentInstance);
                transaction.commit();
            }

            if (liveFragmentInstance != null) {
                // Paused before removal so the fullscreen chart stops drawing. liveInFullscreen is
                // then cleared, which sends incoming samples back to the embedded chart.
                liveFragmentInstance.pauseShow();

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(liveFragmentInstance);
                fragmentTransaction.commit();
                liveInFullscreen = false;

                // For pocket devices, the embedded chart resumes only while hasSignalForDraw is
                // true, meaning connected with the pocket timer running. Otherwise the dashboard
                // puts its pocket buttons back in their starting state.
                if (LibConfig.DeviceIsPocket()) {
                    if (homeFragInstance != null && homeFragInstance.liveFragmentInstance != null)
                        if (hasSignalForDraw()) {
                            homeFragInstance.liveFragmentInstance.playShow();
                        } else {
                            homeFragInstance.initialPocketButtons();
                        }
                }
            }
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Checks the storage write permission and requests it when missing.
     *
     * @return true if the permission is already granted
     */
    public boolean permissions() {
        // API 22 and below grant permissions at install time, so there is nothing to check or
        // request.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            return true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            Log.d("Device", "WRITE permission denied to" + ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
            // Request code 2 also arrives in onRequestPermissionsResult, whose switch only handles
            // code 5, so nothing follows a grant here.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
            return false;
        } else {
            Log.d("splash", "External permission is OK");

            return true;
        }
    }

    /**
     * Returns whether both location permissions are granted right now, not the result of the
     * request it may start. For example, with coarse granted and fine denied, only fine is
     * requested and the method returns false.
     */
    public boolean checkLocationPermissions() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            return true;
        boolean coarsePermission = true;
        boolean finePermission = true;
        // The grant state is read through G.context, while rationale checks and requests go
        // through this activity.
        if (ContextCompat.checkSelfPermission(G.context,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("Device", "COARSE permission denied " + ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION));
            coarsePermission = false;
        } else {
            Log.d("Device", "COARSE permission is OK");
        }
        if (ContextCompat.checkSelfPermission(G.context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("Device", "FINE permission denied " + ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION));
            finePermission = false;

        } else {
            Log.d("Device", "FINE permission is OK");
        }

        if (!coarsePermission || !finePermission) {
            boolean isNeedToExplain = false;
            List<String> permissionList = new ArrayList<>();
            if (!coarsePermission) {
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                // If either permission needs a rationale, the explanation dialog is shown before
                // the request for all the missing ones.
                isNeedToExplain |= ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (!finePermission) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                isNeedToExplain |= ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (isNeedToExplain) {
                // Uses request code 5, which onRequestPermissionsResult answers by letting the
                // dashboard scan.
                showExplanation(MainActivity.this, getString(R.string.PermissionNeeded), getString(R.string.ForFindingBLE), permissionList.toArray(new String[0]), 5);

            } else {
                ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), 5);
            }
        }
        Log.d(TAG, "checkPermissions res: " + (coarsePermission && finePermission));

        return coarsePermission && finePermission;
    }

    /**
     * Requests the permissions only when OK is pressed. The dialog has no other button, so
     * dismissing it another way requests nothing.
     */
    private void showExplanation(final Activity activity, String title, String message, final String[] permission, final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(activity, permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 5:
                // Empty grantResults, as when the request is cancelled, count as denied. Any
                // single denial among several also counts as denied, because contains looks for
                // PERMISSION_DENIED.
                if (grantResults.length > 0
                        && !ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)
                ) {
                    Log.d(TAG, "Permission Granted!");
                    if (homeFragInstance != null) {
                        homeFragInstance.updateUI_doScan();
                    }
                } else {
                    Log.d(TAG, "Permission Denied!");
                }
                break;
        }
    }

    /**
     * Shows a cancelable dialog asking the user to fill in the profile. Its button opens the
     * profile fragment and then closes the dialog.
     */
    public void checkProfileStatus() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_interactive_message);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(wmlp);

        TextView tvMsg = dialog.findViewById(R.id.tvMsg);
        TextView doBtn = dialog.findViewById(R.id.doBtn);
        dialog.setCancelable(true);

        tvMsg.setText(R.string.orderTofillProfile);
        doBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfileFragment();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();

    }

    public void checkAuthentication() {
        // With no stored authentication, a non-cancelable dialog is shown. Cancel finishes the
        // activity, and Enter in the text field triggers the continue button.
        if (Storage.getAuthentication(MainActivity.this).equals("")) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_authentication);
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setAttributes(wmlp);


            final EditText inputNote = (EditText) dialog.findViewById(R.id.inputNote);
            final TextView continueBtn = (TextView) dialog.findViewById(R.id.continueBtn);
            TextView btnCancel = (TextView) dialog.findViewById(R.id.cancelBtn);
            dialog.setCancelable(false);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    MainActivity.this.finish();
                }
            });
            inputNote.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    Log.d(TAG, "key code and event " + keyCode + "  " + event);
                    // Only the ACTION_DOWN of Enter is consumed, so the continue action runs once
                    // per key press rather than on both down and up.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        continueBtn.callOnClick();
                        return true;
                    }
                    return false;
                }
            });
            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    continueClicked(v);
                }

                // Stores the chars of Validity.InEffectivePass as the authentication string,
                // copies the first four into codeInt, and calls writeNote. If BLE is already
                // connected, the device then gets a note bundle carrying this xor_code.
                private void continueClicked(View v) {
                    inputNote.getText().toString();
                    char[] decoded = Validity.InEffectivePass;

                    Log.d(TAG, "decoded " + Arrays.toString(decoded));
                    Storage.setAuthentication(v.getContext(), new String(decoded));
                    codeInt[0] = decoded[0];
                    codeInt[1] = decoded[1];
                    codeInt[2] = decoded[2];
                    codeInt[3] = decoded[3];
                    Log.d(TAG, "xor code: " + Arrays.toString(codeInt));
                    writeNote();
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else {
            // A stored authentication string shorter than four chars would throw
            // ArrayIndexOutOfBoundsException here.
            char[] codeArr = Storage.getAuthentication(MainActivity.this).toCharArray();
            codeInt[0] = (int) codeArr[0];
            codeInt[1] = (int) codeArr[1];
            codeInt[2] = (int) codeArr[2];
            codeInt[3] = (int) codeArr[3];
            Log.d(TAG, "xor code: " + Arrays.toString(codeInt));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy called");

        // The cache is kept during a configuration change, so a recreated activity still finds its
        // temp files. The export folder is cleared every time.
        if (!isChangingConfigurations()) {
            deleteTempFiles(getCacheDir());
        }

        deleteTempFiles(new File(Config.getExportFolderPath(getApplicationContext())));

        // Static flag, so clearing it lets the next activity instance show the packet-ID dialog
        // again.
        setPIDwarningShown = false;

        // Unless this config flag is set, the device link stays with the service after the
        // activity closes.
        if (Config.KILL_SERVICE_ON_APP_CLOSED) {
            stopBLE();
        }

        // Unbinds first, then stops device-info polling and removes the receiver, so no callbacks
        // reach an activity that is going away.
        doUnbindService();
        readDeviceInfoHandler.removeCallbacks(readDeviceInfoRunnable);
        unregisterReceiver(gattUpdateReceiver);

        if (dataArrayLogger != null) {
            dataArrayLogger.release();
            dataArrayLogger = null;
        }
    }

    /**
     * Static, so the packet-ID dialog is shown at most once across activity instances until
     * onDestroy clears it.
     */
    static boolean setPIDwarningShown = false;

    /**
     * Removes whichever history item does not match the device type, so only PocketHistoryFragment
     * or HistoryFragment can ever be chosen. It then opens the first remaining item by calling
     * selectFragment directly.
     */
    private void initiateIcons() {
        alarmBtn = findViewById(R.id.bigBtn);
        alarmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoFragment();
            }
        });
        bottomNav = findViewById(R.id.bottomTabs);
        if (LibConfig.DeviceIsPocket())
            bottomNav.getMenu().removeItem(R.id.menu_history);
        else
            bottomNav.getMenu().removeItem(R.id.menu_history_pocket);
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                selectFragment(item);
                return true;
            }
        });

        selectFragment(bottomNav.getMenu().getItem(0));
        bottomNav.getMenu().getItem(0).setChecked(true);

    }

    private void showInfoFragment() {
        // A new InfoFragment on every click, added over the tabs with an unnamed back-stack entry,
        // so a back press pops it.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        InfoFragment infoFragment = new InfoFragment();
        ft.add(R.id.whole_fragment, infoFragment, "info");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Creates a new fragment for the tapped item each time, so tab state is not kept. It replaces
     * mainFragment with commitAllowingStateLoss, which does not throw when called after the
     * activity state was saved.
     */
    private void selectFragment(MenuItem item) {
        Fragment frag = null;
        Log.d(TAG, " selected: " + bottomNav.getSelectedItemId() + "if home: " + R.id.menu_home);

        // Pauses the embedded live chart only when moving away from the home tab, so it does not
        // keep drawing in the background.
        if (bottomNav.getSelectedItemId() == R.id.menu_home && item.getItemId() != R.id.menu_home) {
            if (homeFragInstance != null)
                if (homeFragInstance.liveFragmentInstance != null)
                    homeFragInstance.liveFragmentInstance.pauseShow();
        }
        switch (item.getItemId()) {
            case R.id.menu_history_pocket:
                // The pocket-history case leaves alarmBtn's visibility as it was.
                frag = pocketHistoryFragment = PocketHistoryFragment.newInstance();
                break;
            case R.id.menu_history:
                frag = historyFragmentInstance = HistoryFragment.newInstance();
                alarmBtn.setVisibility(View.GONE);
                break;
            case R.id.menu_home:
                frag = homeFragInstance = DashboardFragment.newInstance();
                alarmBtn.setVisibility(LibConfig.DeviceIsPocket() ? View.GONE : View.VISIBLE);

                break;
            case R.id.menu_setting:
                frag = settingFragmentInstance = SettingFragment.newInstance();
                alarmBtn.setVisibility(View.GONE);
                break;
        }
        if (frag != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.mainFragment, frag);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean connectBLE(String name, String address) {
        Log.d(TAG, "connectBLE called");
        G.mBLEState = BluetoothProfile.STATE_CONNECTING;

        Storage.setMacAddress(context, address);
        Log.d(TAG, "deviceMacInAPP set 00:" + address + " read:" + Storage.getMacAddress(getApplicationContext()));

        if (mService != null) {
            try {
                Log.d(TAG, "MSG_CONNECT_BLE sent");

                Bundle connectData = new Bundle();
                connectData.putString("address", address);
                connectData.putString("xor_code", Storage.getAuthentication(MainActivity.this));

                Message msg = Message.obtain(null, 7, connectData);
                mService.send(msg);
            } catch (RemoteException e) {
                Log.d(TAG, "MSG_CONNECT_BLE sent exception \n" + e.getMessage());
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }


            selectFragment(bottomNav.getMenu().getItem(0));
            bottomNav.getMenu().getItem(0).setChecked(true);
            Log.d(TAG, "start service called");
        } else {
            Log.d(TAG, "connectBLE called - mService is null");
            doBindService();
            return false;
        }
        return true;
    }

    @Override
    public void sendInitialMessage() {
        if (mServiceConnected) {
            try {
                Bundle initData = new Bundle();
                initData.putString("id", Storage.getUserId(MainActivity.context));
                initData.putByte("gain", UtilityFunctions.getGainCode(MainActivity.context));
                initData.putBoolean("notification", Storage.getNotificationEnable(MainActivity.context));
                initData.putBoolean("make_smooth", Storage.getFilterMovingAvgEnabled(MainActivity.context));
                initData.putBoolean("make_median", Storage.getMedianFilterEnabled(MainActivity.context));
                Log.d("FiltMA", "sendInitialMessage - make_smooth: " + Storage.getFilterMovingAvgEnabled(MainActivity.context) + ", makeMedian: " + Storage.getMedianFilterEnabled(MainActivity.context) + ", id: " + Storage.getUserId(MainActivity.context));
                Message msg = Message.obtain(null, 8, initData);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public boolean sendPocketReadyToRecordCmd() {
        if (mServiceConnected && G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
            try {
                serviceIsWaiting4StableSignal = true;
                Message msg = Message.obtain(null, 23, null);
                msg.replyTo = mMessenger;
                mService.send(msg);

                Log.d(TAG, "MSG_POCKET_READY_TO_RECORD sent");
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean sendPocketStartRecordCmd() {
        if (mServiceConnected && G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
            try {
                Message msg = Message.obtain(null, 17, null);
                mService.send(msg);

                Log.d(TAG, "MSG_POCKET_START_RECORD sent");
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean sendPocketStopRecordCmd() {
        if (mServiceConnected) {
            try {
                serviceIsWaiting4StableSignal = false;
                Message msg = Message.obtain(null, 18, null);
                mService.send(msg);

                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
        }
        return false;
    }

    /**
     * True from the first pocket timer tick until finish or stop. hasSignalForDraw uses it to
     * decide whether a pocket chart has signal.
     */
    boolean pocketTimerIsRunning = false;

    @Override
    public void stopBLE() {
        Log.d(TAG, "stop BLE : " + mServiceConnected + G.mBLEState);
        if (mServiceConnected) {
            try {
                Message msg = Message.obtain(null, 6);
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        G.mBLEState = BluetoothProfile.STATE_DISCONNECTED;

        Log.d(TAG, "stop service called " + (mService != null));
    }

    @Override
    public void writeBLE(Byte code) {
        Log.d(TAG, "write BLE code : " + code);
        if (mServiceConnected && G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
            try {
                Bundle writeData = new Bundle();
                writeData.putByte("code", code);

                Message msg = Message.obtain(null, 4, writeData);
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void writeNote() {
        if (mServiceConnected && G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
            try {
                Bundle noteData = new Bundle();
                noteData.putString("note", Storage.getNote(MainActivity.this.getApplicationContext()));
                noteData.putBoolean("note_remove", false);
                noteData.putInt("mode", Storage.getMode(MainActivity.this.getApplicationContext()));
                noteData.putBooleanArray("alarm", Storage.getAlarm(MainActivity.this.getApplicationContext()));
                noteData.putBoolean("alarm_remove", false);
                noteData.putString("xor_code", Storage.getAuthentication(MainActivity.this));
                noteData.putByte("gain", UtilityFunctions.getGainCode(MainActivity.this.getApplicationContext()));
                noteData.putBoolean("notification", Storage.getNotificationEnable(MainActivity.this));
                noteData.putString("id", Storage.getUserId(MainActivity.this.getApplicationContext()));
                noteData.putBoolean("make_smooth", Storage.getFilterMovingAvgEnabled(MainActivity.this.getApplicationContext()));
                noteData.putBoolean("make_median", Storage.getMedianFilterEnabled(MainActivity.context));
                Log.d("FiltMA", "writeNote - make_smooth: " + Storage.getFilterMovingAvgEnabled(MainActivity.this.getApplicationContext()) + ", makeMedian: " + Storage.getMedianFilterEnabled(MainActivity.context));
                Message msg = Message.obtain(null, 11, noteData);
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void writeNote(boolean note_remove, boolean alarm_remove) {
        if (mServiceConnected && G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
            try {
                Bundle noteData = new Bundle();
                noteData.putString("note", Storage.getNote(MainActivity.this));
                noteData.putBoolean("note_remove", note_remove);
                noteData.putInt("mode", Storage.getMode(MainActivity.this));
                noteData.putBooleanArray("alarm", Storage.getAlarm(MainActivity.this));
                noteData.putBoolean("alarm_remove", alarm_remove);
                noteData.putString("xor_code", Storage.getAuthentication(MainActivity.this));
                noteData.putByte("gain", UtilityFunctions.getGainCode(MainActivity.this));
                noteData.putBoolean("notification", Storage.getNotificationEnable(MainActivity.this));
                noteData.putString("id", Storage.getUserId(MainActivity.this));
                noteData.putBoolean("make_smooth", Storage.getFilterMovingAvgEnabled(MainActivity.this.getApplicationContext()));
                noteData.putBoolean("make_median", Storage.getMedianFilterEnabled(MainActivity.context));
                Log.d("FiltMA", "writeNote - make_smooth: " + Storage.getFilterMovingAvgEnabled(MainActivity.this.getApplicationContext()) + ", makeMedian: " + Storage.getMedianFilterEnabled(MainActivity.context));
                Message msg = Message.obtain(null, 11, noteData);
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Requires both the flag and the messenger. isServiceConnected_bleConnected checks only the
     * flag and the BLE state.
     */
    public boolean isServiceConnected() {
        return mService != null && mServiceConnected;
    }

    public boolean isServiceConnected_bleConnected() {
        return mServiceConnected && G.mBLEState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Created at field initialisation, so it posts to the looper of the thread that constructs the
     * activity.
     */
    Handler noteHandler = new Handler();// For eliminate note from internal Mem
    Runnable noteRunnable = new Runnable() {
        @Override
        public void run() {
            Storage.setNote(getApplicationContext(), "");
        }
    };

    @Override
    public void eliminateNote() {
        noteHandler.removeCallbacks(noteRunnable);
        noteHandler.postDelayed(noteRunnable, 60 * 1000L);
    }

    Handler alarmHandler = new Handler();// For eliminate alarm from internal Mem
    Runnable alarmRunnable = new Runnable() {
        @Override
        public void run() {
            // Keeps the stored array's length and sets every flag to false.
            boolean[] alarm = Storage.getAlarm(MainActivity.this.getApplicationContext());
            for (int i = 0; i < alarm.length; i++) {
                alarm[i] = false;
            }
            Storage.setAlarm(getApplicationContext(), alarm);
        }
    };

    @Override
    public void eliminateAlarm() {
        alarmHandler.removeCallbacks(alarmRunnable);
        alarmHandler.postDelayed(alarmRunnable, 60 * 1000L);
    }

    // read device information every 1 seconds if needed
    int deviceInfoTimeToStartDelayMs = 500, deviceInfoTimeIntervalMs = 1000;
    Handler readDeviceInfoHandler = new Handler();
    /**
     * Starts 500 ms after a connection, then repeats every 1000 ms. Each tick asks for at most one
     * missing item, in the order firmware config (message 30), hardware revision (29), firmware
     * revision (15). The answers arrive through gattUpdateReceiver into G. For example, once the
     * config broadcast has arrived, the next tick asks for the hardware revision.
     */
    Runnable readDeviceInfoRunnable = new Runnable() {
        @Override
        public void run() {
            if (mService != null && G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
                try {
                    String firmwareRevVal = G.getFirmwareValue();
                    LibConfig.PCB_VERSION_TYPES hardwareRevVal = G.getHardwareValue();
                    byte[] firmwareConfigVal = G.getFirmwareConfig();
                    // if one of required info are not filled, read from device:
                    boolean hardwareExits = (hardwareRevVal != null),
                            firmwareExits = firmwareRevVal != null && firmwareRevVal.length() > 0,
                            firmwareConfigExits = firmwareConfigVal != null && firmwareConfigVal.length > 0;

                    Log.d(TAG, "firmwareRevVal " + firmwareRevVal);
                    Log.d(TAG, "hardwareRevVal " + hardwareRevVal);
                    Log.d(TAG, "firmwareConfigVal " + (firmwareConfigVal == null ? "" : ArrayListHelper.ArrayToString(firmwareConfigVal, true)));

                    // devInfo is completed so don't continue doing this service:
                    if (hardwareExits && firmwareExits && firmwareConfigExits) {
                        // Returning here skips the repost at the end, which ends polling.
                        // timerHasStarted stays true until a disconnect.
                        return;
                    }

                    if (!firmwareConfigExits) {
                        Log.d(TAG, "firmwareConfigVal broadcast read cmd");
                        Message msg = Message.obtain(null, 30);
                        mService.send(msg);

                        Log.d(TAG, "firmwareConfigVal post delayed to next " + deviceInfoTimeIntervalMs + " checking");
                    } else if (!hardwareExits) {
                        Log.d(TAG, "hardwareRevVal broadcast read cmd");
                        Message msg = Message.obtain(null, 29);
                        mService.send(msg);

                        Log.d(TAG, "hardwareRevVal post delayed to next " + deviceInfoTimeIntervalMs + " checking");
                    } else if (!firmwareExits) {
                        Log.d(TAG, "firmwareRevVal broadcast read cmd");
                        Message msg = Message.obtain(null, 15);
                        mService.send(msg);

                        Log.d(TAG, "firmwareRevVal post delayed to next " + deviceInfoTimeIntervalMs + " checking");
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                Log.d(TAG, "DeviceInfo post delayed to next " + deviceInfoTimeIntervalMs);
            }

            // The runnable reposts itself every interval, even after a RemoteException or while
            // disconnected, until all device info is present or the activity is destroyed.
            readDeviceInfoHandler.postDelayed(readDeviceInfoRunnable, deviceInfoTimeIntervalMs);
        }
    };

    /**
     * Set from the service's sync-finished message. Each becomes -1 when its key is missing, and
     * null only when the message has no bundle.
     */
    public Long lastSyncedTime = null, lastUpdatedRecordDT = null;

    /**
     * Runs handleMessage on the thread whose looper it was built with. Each case reads
     * mActivityWR.get() without a null check, so a collected activity or a missing fragment raises
     * an exception, which the outer catch records instead of crashing.
     */
    static class IncomingHandler extends Handler {// static with a weak reference so the activity is not leaked
        private final WeakReference<MainActivity> mActivityWR;

        public IncomingHandler(MainActivity activity) {
            mActivityWR = new WeakReference<MainActivity>(activity);
        }


        // Handling received messages
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "IncomingHandler received msg on App: " + MessengerService.MSGtoStr(msg.what));

            Bundle bundle = null;
            try {
                switch (msg.what) {
                    // Stores the reported address only for a connected state with a non-empty
                    // address. A disconnect keeps the last saved MAC.
                    case 8: // connection state
                        bundle = (Bundle) msg.obj;
                        G.mBLEState = bundle.getInt("state");
                        G.autoReconnectStatus = bundle.getBoolean("auto_reconnect");

                        if (bundle.getInt("state") == BluetoothProfile.STATE_CONNECTED) {
                            if (!bundle.getString("address").equals("")) {
                                if (mActivityWR.get().getApplicationContext() != null) {
                                    String addressToSave = bundle.getString("address");
                                    Storage.setMacAddress(mActivityWR.get().getApplicationContext(), addressToSave);
                                    Log.d(TAG, "deviceMacInAPP set 01:" + addressToSave + " read:" + Storage.getMacAddress(mActivityWR.get().getApplicationContext()));
                                }
                            }
                        }
                        break;
                    case 14: // auto reconnect status
                        bundle = (Bundle) msg.obj;
                        G.autoReconnectStatus = bundle.getBoolean("auto_reconnect");
                        break;
                    case 9: // live data array
                        bundle = (Bundle) msg.obj;

                        // Per the log, index 1 carries an id and the ECG samples fill the
                        // remaining length minus 2. The array is passed on as it is, together with
                        // codeInt.
                        int[] data = bundle.getIntArray("DATA");
                        Log.d(TAG, "id received: " + data[1] + ", ecgSampleLen: " + (data.length - 2));
                        int hRate = bundle.getInt("hr", 0);
                        Log.d(TAG, "DataReceived.MSG_DATA_ARRAY: " + mActivityWR.get().liveInFullscreen);

                        if (mActivityWR.get().liveInFullscreen) {//for fullscreen live mode
                            if (mActivityWR.get().liveFragmentInstance != null) {
                                mActivityWR.get().liveFragmentInstance.checkAutoPlay();
                                mActivityWR.get().liveFragmentInstance.dataReceived(data, hRate, mActivityWR.get().codeInt);
                            }
                        } else {
                            // The embedded chart gets data only while the home tab is selected,
                            // and other tabs drop the samples. A null homeFragInstance ends up in
                            // the outer catch.
                            if (mActivityWR.get().homeFragInstance.liveFragmentInstance != null) {
                                if (mActivityWR.get().bottomNav.getSelectedItemId() == R.id.menu_home) {
                                    mActivityWR.get().homeFragInstance.liveFragmentInstance.checkAutoPlay();
                                    mActivityWR.get().homeFragInstance.liveFragmentInstance.dataReceived(data, hRate, mActivityWR.get().codeInt);
                                }
                            }
                        }
                        break;
                    case 10: // heart rate
                        bundle = (Bundle) msg.obj;

                        int HR = bundle.getInt("HEART_RATE", 0);
                        Log.d(TAG, "MSG_HR received: " + HR);

                        // The shared heart rate is updated even when no chart is showing it.
                        G.setHR(HR);

                        if (mActivityWR.get().liveInFullscreen) {//for fullscreen live mode
                            if (mActivityWR.get().liveFragmentInstance != null)
                                mActivityWR.get().liveFragmentInstance.heartRateReceived(HR);
                        } else {
                            if (mActivityWR.get().homeFragInstance.liveFragmentInstance != null) {
                                if (mActivityWR.get().bottomNav.getSelectedItemId() == R.id.menu_home)
                                    mActivityWR.get().homeFragInstance.liveFragmentInstance.heartRateReceived(HR);
                            }
                        }
                        break;
                    case 18: // pocket recording stopped
                        bundle = (Bundle) msg.obj;
                        boolean showExport = bundle.getBoolean("showExport");
                        // The dashboard pauses first. The finish handling runs only if the pocket
                        // timer was ever created, and it passes the service's showExport flag on.
                        mActivityWR.get().homeFragInstance.doPauseRecording(false);
                        if (mActivityWR.get().downTimerPocket != null) {
                            mActivityWR.get().downTimerOnFinish(showExport);
                        }
                        mActivityWR.get().serviceIsWaiting4StableSignal = false;
                        break;
                    case 19: // pocket recording started
                        if (mActivityWR.get().homeFragInstance != null && mActivityWR.get().bottomNav.getSelectedItemId() == R.id.menu_home)
                            mActivityWR.get().homeFragInstance.resetPocketTimer();
                        break;
                    case 20: // poor signal while recording
                        if (mActivityWR.get().homeFragInstance != null)
                            mActivityWR.get().homeFragInstance.poorSignalDetected();
                        break;
                    case 21: // recording is ready to save
                        bundle = (Bundle) msg.obj;
                        long recTime = bundle.getLong("recTime");

                        // Opens the save dialog for the recording the service reports. A recTime
                        // of 0 makes the dialog reuse lastRecTime.
                        mActivityWR.get().openSaveGraphDialog(recTime);
                        break;
                    case 22: // bluetooth status changed
                        if (mActivityWR.get().homeFragInstance != null && mActivityWR.get().bottomNav.getSelectedItemId() == R.id.menu_home)
                            mActivityWR.get().homeFragInstance.updateUIonBTstatusChanged();
                        break;
                    case 23: // ready to record
                        bundle = (Bundle) msg.obj;
                        boolean isReady = bundle.getBoolean("readyToRecord");
                        Log.d(TAG, "MSG_POCKET_READY_TO_RECORD received - isReady: " + isReady);
                        // The service's answer replaces the flag set optimistically in
                        // sendPocketReadyToRecordCmd.
                        mActivityWR.get().serviceIsWaiting4StableSignal = isReady;
                        break;
                    case 24: // wait time until the signal is stable
                        Long waitTime = null;
                        bundle = (Bundle) msg.obj;
                        try {
                            // getLong returns 0 for a missing key, so waitTime stays null only if
                            // the bundle itself is null and the call throws.
                            waitTime = bundle.getLong("waitTDiff");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "waitTime:" + (waitTime == null ? "NULL" : waitTime));
                        if (mActivityWR.get().homeFragInstance != null)
                            mActivityWR.get().homeFragInstance.showWait4StableSignal(waitTime);
                        break;
                    case 25: // loss rate info
                        bundle = (Bundle) msg.obj;

                        Float lossRate = null, lossMin = null, lossAvg = null, lossMax = null, lossTotal = null;
                        // A missing key reads as -1, while a null bundle leaves all five values
                        // null for the dashboard.
                        lossRate = (bundle == null ? null : bundle.getFloat("LossRateVal", -1f));
                        lossMin = (bundle == null ? null : bundle.getFloat("lossMin", -1f));
                        lossAvg = (bundle == null ? null : bundle.getFloat("lossAvg", -1f));
                        lossMax = (bundle == null ? null : bundle.getFloat("lossMax", -1f));
                        lossTotal = (bundle == null ? null : bundle.getFloat("lossTotal", -1f));

                        if (mActivityWR.get().homeFragInstance != null) {
                            mActivityWR.get().homeFragInstance.updateLossRate(lossRate, lossMin, lossAvg, lossMax, lossTotal);
                        }
                        break;
                    case 26: // sync finished
                        bundle = (Bundle) msg.obj;
                        mActivityWR.get().lastSyncedTime = (bundle == null ? null : bundle.getLong("lastSyncedTime", -1L));
                        mActivityWR.get().lastUpdatedRecordDT = (bundle == null ? null : bundle.getLong("lastUpdatedRecordDT", -1L));

                        if (mActivityWR.get().settingFragmentInstance != null)
                            mActivityWR.get().settingFragmentInstance.setLastSyncTime();

                        // Both fragments are updated only when lastUpdatedRecordDT is non-null,
                        // that is, when a bundle arrived.
                        if (mActivityWR.get().historyFragmentInstance != null && mActivityWR.get().lastUpdatedRecordDT != null)
                            mActivityWR.get().historyFragmentInstance.updateRecordSentStatus(mActivityWR.get().lastUpdatedRecordDT, true);

                        if (mActivityWR.get().pocketHistoryFragment != null && mActivityWR.get().lastUpdatedRecordDT != null)
                            mActivityWR.get().pocketHistoryFragment.updateStripRecordDetail(mActivityWR.get().lastUpdatedRecordDT);
                        break;
                    default:
                        super.handleMessage(msg);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
                Log.d(TAG, "catch ex in msgHandler");
            }
        }
    }

    /**
     * Passed as replyTo in messages 1, 2, 8 and 23, so the service can reach IncomingHandler. The
     * handler keeps only a weak reference to this activity.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this)); //this messenger should be used for connect Service to MainActivity class


    /**
     * Lists every broadcast action that gattUpdateReceiver expects: connect, disconnect and the
     * six device-value actions.
     */
    private static IntentFilter makeIntentFilter() {//what actions should be hold on
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MessengerService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(MessengerService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(MessengerService.ACTION_BATTERY_VALUE);
        intentFilter.addAction(MessengerService.ACTION_FIRMWARE_REV_VALUE);
        intentFilter.addAction(MessengerService.ACTION_FIRMWARE_CONFIG_VALUE);
        intentFilter.addAction(MessengerService.ACTION_PCB_VERSION_VALUE);
        intentFilter.addAction(MessengerService.ACTION_INTERNAL_MACADD_VALUE);
        intentFilter.addAction(MessengerService.ACTION_TAG_PUSHED_VALUE);

        return intentFilter;
    }

    /**
     * Value broadcasts such as tags, battery, firmware, config, MAC and PCB store their value and
     * return early. Only connect and disconnect, or an unmatched action, fall through to the
     * acknowledgement, battery reset and dashboard refresh at the end.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (MessengerService.ACTION_TAG_PUSHED_VALUE.equals(action)) {
                String tagsPushedValue = intent.getStringExtra("TAG_EVENT_VALUE");

                // The dashboard is touched only while it is attached, meaning it has a context,
                // and while its tab is selected.
                if (homeFragInstance != null && bottomNav.getSelectedItemId() == R.id.menu_home && homeFragInstance.getContext() != null)
                    homeFragInstance.showTagEventCounter(tagsPushedValue);
                return;
            } else if (MessengerService.ACTION_BATTERY_VALUE.equals(action)) {
                // A missing extra reads as 0 before Battery converts it.
                G.setBatteryValue(Battery.batteryValue(intent.getIntExtra("BATTERY_VALUE", 0)));
                if (homeFragInstance != null && bottomNav.getSelectedItemId() == R.id.menu_home && homeFragInstance.getContext() != null) {
                    homeFragInstance.updateBattery();
                }
                return;
            } else if (MessengerService.ACTION_FIRMWARE_REV_VALUE.equals(action)) {
                String firmwareRevVal = intent.getStringExtra("FIRMWARE_VALUE");
                Log.d(TAG, "firmwareRevVal set to:" + firmwareRevVal);
                G.setFirmwareValue(firmwareRevVal);
                return;
            } else if (MessengerService.ACTION_FIRMWARE_CONFIG_VALUE.equals(action)) {
                byte[] firmwareConfigVal = intent.getByteArrayExtra("FIRMWARE_CONFIG_VALUE");
                Log.d(TAG, "firmwareConfigVal set to:" + firmwareConfigVal);
                G.setFirmwareConfig(firmwareConfigVal);
                return;
            } else if (MessengerService.ACTION_INTERNAL_MACADD_VALUE.equals(action)) {
                String MacAddress = intent.getStringExtra("INTERNAL_MACADD_VALUE");
                Log.d(TAG, "MacAddressVal set to:" + MacAddress);
                G.setDeviceInternalMacAddressValue(MacAddress);
                return;
            } else if (MessengerService.ACTION_PCB_VERSION_VALUE.equals(action)) {
                String PCBVersion = intent.getStringExtra("PCB_VERSION_VALUE");
                Log.d(TAG, "PCBVersion set to:" + PCBVersion);
                // The PCB string becomes the library's PCB type and is stored in both LibConfig
                // and G. The visible chart then rebuilds its config for that board.
                LibConfig.setPCBVersion(LibConfig.convertPCBstrToType(PCBVersion));
                G.setHardwareValue(LibConfig.getPCBVersion());
                if (liveInFullscreen) {
                    if (liveFragmentInstance != null && liveFragmentInstance.getContext() != null) {
                        liveFragmentInstance.resetChartConfig();

                    }
                } else {
                    if (homeFragInstance != null && homeFragInstance.getContext() != null && bottomNav.getSelectedItemId() == R.id.menu_home) {
                        homeFragInstance.liveFragmentInstance.resetChartConfig();
                    }
                }
                return;
            } else if (MessengerService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.d(TAG, "Action GATT Disconnected");
                // Clearing these values makes readDeviceInfoRunnable read them all again after the
                // next connection. Pocket recording is paused because the signal is gone.
                Storage.setIsNus(context, false);
                G.mBLEState = BluetoothProfile.STATE_DISCONNECTED;

                Log.d(TAG, "firmwareRevVal cleared");
                G.setFirmwareValue("");//clear firmware version and pcb version too while disconnect.
                G.setHardwareValue(null);
                G.setFirmwareConfig(null);
                G.setDeviceInternalMacAddressValue("");

                timerHasStarted = false;
                if (homeFragInstance != null) {
                    if (LibConfig.DeviceIsPocket()) {
                        homeFragInstance.doPauseRecording(true);
                    }
                }
            } else if (MessengerService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.d(TAG, "Action GATT Connected");
                G.mBLEState = BluetoothProfile.STATE_CONNECTED;

                // Polling starts only once per connection, even if the service connection also
                // tries to start it.
                if (!timerHasStarted) {
                    readDeviceInfoHandler.postDelayed(readDeviceInfoRunnable, deviceInfoTimeToStartDelayMs);
                    timerHasStarted = true;
                }
            }

            // Tells the service the UI has taken the new state. The battery is reset to the value
            // for -1, so the old level is not shown until a new battery broadcast arrives.
            sendAckToService();

            G.setBatteryValue(Battery.batteryValue(-1));
            if (homeFragInstance != null && bottomNav.getSelectedItemId() == R.id.menu_home && homeFragInstance.getContext() != null) {
                homeFragInstance.connectionStateChanged();
                homeFragInstance.updateBattery();

            }
        }
    };

    // call when UI showed new state .
    private void sendAckToService() {
        if (mServiceConnected) {
            try {
                Message msg = Message.obtain(null, 13);
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * True while recording waits for a stable signal. It is set by the ready request, replaced by
     * the code-23 reply, and cleared by the stop command and by the recording-stopped message.
     */
    public boolean serviceIsWaiting4StableSignal = false;

    @Override
    public void initPocketTimer() {
        if (downTimerPocket == null) {
            downTimerPocket = new CountDownTimer(40 * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    downTimerOnTick(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    downTimerOnFinish(false);
                }
            };
        }
        downTimerPocket.cancel();
    }

    /**
     * Called from the timer's own finish with showExport false, and from the service's
     * recording-stopped message with its flag. The dashboard is told only when it is attached,
     * visible and not covered by fullscreen live.
     */
    private void downTimerOnFinish(boolean showExport) {
        pocketTimerIsRunning = false;
        if (!liveInFullscreen)
            if (homeFragInstance != null && homeFragInstance.getContext() != null && bottomNav.getSelectedItemId() == R.id.menu_home)
                homeFragInstance.pocketTimerOnFinish(showExport);
    }

    /**
     * Each tick marks the timer as running and forwards the remaining milliseconds to the visible
     * dashboard.
     */
    private void downTimerOnTick(long millisUntilFinished) {
        pocketTimerIsRunning = true;

        if (!liveInFullscreen)
            if (homeFragInstance != null && homeFragInstance.getContext() != null && bottomNav.getSelectedItemId() == R.id.menu_home)
                homeFragInstance.pocketTimerOnTicked(millisUntilFinished);
    }

    CountDownTimer downTimerPocket;

    @Override
    public void startPocketTimer() {
        initPocketTimer(); //to ensure that timer initialized
        if (downTimerPocket != null) downTimerPocket.start();
        pocketTimerIsRunning = false;
    }

    @Override
    public void stopPocketTimer() {
        if (downTimerPocket != null) downTimerPocket.cancel();
        pocketTimerIsRunning = false;
    }

    /**
     * Non-pocket devices have signal whenever the service is bound and BLE is connected. Pocket
     * devices also need the 40 s timer to be ticking. For example, a connected pocket device with
     * a stopped timer returns false.
     */
    public boolean hasSignalForDraw() {
        return (isServiceConnected_bleConnected() && (!LibConfig.DeviceIsPocket() || (LibConfig.DeviceIsPocket() && pocketTimerIsRunning)));
    }

    public void openSaveGraphDialog(long recTime) {
        // retrieve data and do save : //
        if (!permissions()) {
            return;
        }

        if (recTime != 0)
            lastRecTime = recTime;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_note);

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(wmlp);

        final TextView titleNote = dialog.findViewById(R.id.titleNote);
        titleNote.setText(LibConfig.getBuildForLab() ? R.string.addNameVal : R.string.addNoteVal);
        final EditText inputNote = dialog.findViewById(R.id.inputNote);
        // Lab builds start with an empty name. Other builds suggest "EKG_" followed by the
        // recording time formatted by the library.
        final String defaultFileName = LibConfig.getBuildForLab() ? "" : "EKG_" + com.kc.heartlogic.Utils.UtcInstantToDateString(lastRecTime, "");
        inputNote.setText(defaultFileName);
        inputNote.selectAll();
        final TextView doneBtn = dialog.findViewById(R.id.doneBtn);
        doneBtn.setText(R.string.saveVal);

        inputNote.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    doneBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedDescriptionFileName = inputNote.getText().toString().trim();
                // A blank entry falls back to the default name, which in a lab build is itself
                // empty.
                if (selectedDescriptionFileName.trim().length() == 0)
                    selectedDescriptionFileName = defaultFileName;
                //set description and remove old one
                setNoteInRecordedStrip(v.getContext(), lastRecTime, selectedDescriptionFileName);
                //export to file...
                exportToFile(selectedDescriptionFileName, lastRecTime, true, true);
                if (homeFragInstance != null && homeFragInstance.liveFragmentInstance != null) {
                    homeFragInstance.liveFragmentInstance.doResetGraphForRedrawing();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns false when permission is missing, true when there is no stored signal for recTime,
     * and false after starting an export or when one is already running.
     */
    public boolean exportToFile(String selectedDescriptionFileName, long recTime, boolean openAfterSave, boolean showOptions) {
        if (!permissions()) {
            return false;
        }
        DBModel dbModel = MainDatabase.getModelBaseTime(recTime, G.context);
        if (dbModel == null || dbModel.getEcgSignal() == null || dbModel.getEcgSignal().length == 0) {
            Toast.makeText(G.context, getString(R.string.dataNotFoundForExport), Toast.LENGTH_SHORT).show();
            return true;
        }

        HRModel hrModel = HRDatabase.getByTime(dbModel.getTime(), context);
        // The notes from the heart-rate row and the strip row are merged. Equal notes appear once,
        // and different ones are joined with a space. For example, "a" and "b" give "a b", and ""
        // and "b" give " b".
        String historyNote = (hrModel != null) ? (hrModel.getNote() == null || hrModel.getNote().length() <= 0) ? "" : hrModel.getNote() : "";
        DBModel dbData = MainDatabase.getModelBaseTime(dbModel.getTime(), context);
        String historyNote2 = (dbData != null) ? (dbData.getNote() == null || dbData.getNote().length() <= 0) ? "" : dbData.getNote() : "";

        historyNote = historyNote.equals(historyNote2) ? historyNote : historyNote + " " + historyNote2;
        String activityStr = hrModel != null ? UtilityFunctions.getActivityStr(context, hrModel.getMode()) : "";
        String symptomStr = hrModel != null ? UtilityFunctions.getSymptomStr(context, hrModel.getAlarm()) : "";

        ArrayList<Integer> tagIndexes = (dbData != null) ? dbData.getTagIndexes() : null;
        PacketDeviceInfoModel deviceConfig = PacketDeviceInfoDatabase.getByTime(context, dbModel.getTime());
        String deviceMACAddress = deviceConfig != null ? deviceConfig.getDeviceMacAddress() : "";
        String firmWareVersion = deviceConfig != null ? deviceConfig.getDeviceFirmwareVersion() : "";
        String appVersion = deviceConfig != null ? deviceConfig.getAppVersion() : "";
        // Falls back to PCB_8 when no device-info row exists for this time.
        LibConfig.PCB_VERSION_TYPES pcbVersion = deviceConfig != null ? deviceConfig.getDevicePCBVersion() : LibConfig.PCB_VERSION_TYPES.PCB_8;

        int rangeLength = dbModel.getEcgSignal().length;
        // Expands the stored signal over its full length with the stored authentication array,
        // giving one int per sample.
        int[] signalArrayFilteredFakes = ArrayUtils.toPrimitive(HeartRateSensor.getArrayList(dbModel.getEcgSignal(),
                0, rangeLength, Storage.getAuthArray(G.context))
                .toArray(new Integer[0]));
        //fake remover: fake samples take the value of their neighbour
        int sampleCount = signalArrayFilteredFakes.length;
        int[] decompressedSignalArrayFilteredFakes = new int[sampleCount];
        System.arraycopy(signalArrayFilteredFakes, 0, decompressedSignalArrayFilteredFakes, 0, signalArrayFilteredFakes.length);

        // Fake samples are filled from a real neighbour. If sample 0 is real, the fill runs
        // forward, so [5, F, F, 7] becomes [5, 5, 5, 7]. Otherwise it runs backward from the
        // second-to-last sample, so [F, F, 3, F, 4] becomes [3, 3, 3, 4, 4].
        if (!HeartRateSensor.checkSampleIsInFakePacket(decompressedSignalArrayFilteredFakes, 0, 1)) {
            for (int i = 1; i < signalArrayFilteredFakes.length; i++) {
                if (HeartRateSensor.checkSampleIsInFakePacket(decompressedSignalArrayFilteredFakes, i, 1)) {
                    decompressedSignalArrayFilteredFakes[i] = decompressedSignalArrayFilteredFakes[i - 1];
                }
            }
        } else {
            for (int i = signalArrayFilteredFakes.length - 2; i >= 0; i--) {
                if (HeartRateSensor.checkSampleIsInFakePacket(decompressedSignalArrayFilteredFakes, i, 1)) {
                    decompressedSignalArrayFilteredFakes[i] = decompressedSignalArrayFilteredFakes[i + 1];
                }
            }
        }
        ArrayUtils.subarray(decompressedSignalArrayFilteredFakes,
                sampleCount - Math.round((LibConfig.DeviceIsPocket() ? 0.8f : 1.0f) * sampleCount),
                sampleCount);
        if (Config.BASELINE_ON_FOR_HISTORY) {
            // The median baseline runs on the filled copy, so the fakes do not disturb it. The
            // loop below reads from this copy only when the baseline is on.
            decompressedSignalArrayFilteredFakes = (new Preprocess()).median(decompressedSignalArrayFilteredFakes, sampleCount);
        }

        dbModel.getHR();
        // Gain chain: the packet scale gives an app gain level, the level gives divideLevel =
        // 2^level (level 2 gives 4), and that gives the raw gain. The reporting gain is stored
        // times ten, so a stored 10 becomes 1.0.
        float packetGain = dbModel.getScale();
        byte packetGainLevel = UtilityFunctions.getGainAppLevel(packetGain);
        float packetGainRepGain = ((Storage.getReportingGain(G.context)) / 10f);
        int divideLevel = (int) Math.pow(2, packetGainLevel);
        float gainValue = UtilityFunctions.getGainRawValue(divideLevel);
        // A battery reading below CoinCellMinVoltage is replaced by CoinCellMaxVoltage before it
        // is divided by FULL_BITS_ECG_SAMPLE to get the per-count scale.
        float packetVcc = (float) (dbModel.getBattery() < Battery.CoinCellMinVoltage ? Battery.CoinCellMaxVoltage : dbModel.getBattery()) / GraphConfig.FULL_BITS_ECG_SAMPLE;
        // Baseline offset added to every real sample further down: 1.0 for PCBs in use with 2-byte
        // samples, 1.5 otherwise.
        float packetBaseLineMV = (LibConfig.PCBVerIsInUsed() && Config.SAMPLE_BYTE_COUNT_IN_DB_PACKET == 2) ? 1.0f : 1.5f;
        List<Float> samplesMV = new ArrayList<>();
        // Walks the raw samples from first to last, so leading fake samples are
        // dropped until the first real one is seen, while fake samples inside the signal become
        // the 40 marker. For example raw [fake, fake, a, fake, b] gives [mv(a), 40, mv(b)].
        for (int i = 0; i < signalArrayFilteredFakes.length; i++) {
            if (!HeartRateSensor.checkSampleIsInFakePacket(signalArrayFilteredFakes, i, 1)) {
                samplesMV.add(com.kc.heartlogic.Utils.convertADC2MV(Config.BASELINE_ON_FOR_HISTORY ? decompressedSignalArrayFilteredFakes[i] :
                        signalArrayFilteredFakes[i], packetVcc, gainValue, packetGainRepGain, pcbVersion));
            } else if (!samplesMV.isEmpty()) {
                samplesMV.add(40f); // marker value for fake samples inside the signal
            } //else (samplesMV.isEmpty()) then ignore fake packets before signal that are filled with 0
        }

        Float[] exportSamples;
        // Static-report path: reads every non-empty cell of the next CSV resource as a float, row
        // by row. Cells that fail to parse are recorded and skipped.
        if (genStaticReport) {
            staticReportCounter++;
            InputStream stream = getResources().openRawResource(staticData[staticReportCounter]);
            List rows = new CSVFile(stream).read();
            List<Float> staticSamples = new ArrayList<>();
            for (int row = 0; row < rows.size(); row++) {
                for (int col = 0; col < ((String[]) rows.get(row)).length; col++) {
                    try {
                        String value = ((String[]) rows.get(row))[col].trim();
                        if (value != null && !value.isEmpty()) {
                            staticSamples.add(Float.valueOf(value));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            exportSamples = staticSamples.toArray(new Float[0]);
        } else {
            exportSamples = samplesMV.toArray(new Float[0]);
            Log.d(TAG, "export RealSampleCount: " + exportSamples.length + ", RealSampleDuration:" + exportSamples.length * 5 + "sec");
        }

        // Min and max are computed before the baseline offset and are only logged.
        float[] minMaxMV = ArrayListHelper.getMinMax_ignoreFakes(ArrayUtils.toPrimitive(exportSamples));
        Log.d("gainD", "minMVs:" + minMaxMV[0] + ", maxMVs: " + minMaxMV[1]);
        for (int i = 0; i < exportSamples.length; i++) {
            // The 40 marker is left untouched, so markers keep their value. A real sample that
            // converts to exactly 40 is also left without the offset.
            if (exportSamples[i].floatValue() != 40f) {
                exportSamples[i] = exportSamples[i] + packetBaseLineMV;
            }
        }

        // R-peak detection
        ResultInfo peakInfo = new PanTompkins(200).runOnMVsamples(exportSamples);
        int detectedHR = peakInfo.hr;
        int[] rPeaks = new int[peakInfo.rPeaks.size()];
        // Same length as the exported signal, with 1 at each detected peak index. It is passed to
        // ExportECG together with the peak locations.
        int[] rPeakMarks = new int[exportSamples.length];
        for (int i = 0; i < peakInfo.rPeaks.size(); i++) {
            // Each detected R-peak index must lie inside exportSamples, or this write throws.
            // rPeakMarks keeps the same length as the signal and holds 1 at each peak.
            rPeakMarks[peakInfo.rPeaks.get(i).intValue()] = 1;
            rPeaks[i] = peakInfo.rPeaks.get(i).intValue();
        }
        int[] peakLocations = new int[peakInfo.locs_out.size()];
        for (int i = 0; i < peakInfo.locs_out.size(); i++) {
            peakLocations[i] = peakInfo.locs_out.get(i).intValue();
        }
        double[] signalLevels = new double[peakInfo.sigL_ss.size()];
        for (int i = 0; i < peakInfo.sigL_ss.size(); i++) {
            signalLevels[i] = peakInfo.sigL_ss.get(i).doubleValue();
        }
        double[] noiseLevels = new double[peakInfo.noiseL_ss.size()];
        for (int i = 0; i < peakInfo.noiseL_ss.size(); i++) {
            noiseLevels[i] = peakInfo.noiseL_ss.get(i).doubleValue();
        }
        double[] thresholds = new double[peakInfo.thrs_ss.size()];
        for (int i = 0; i < peakInfo.thrs_ss.size(); i++) {
            thresholds[i] = peakInfo.thrs_ss.get(i).doubleValue();
        }

        Float[] filteredSignal;
        // When the median filter is on, smoothing and inversion go into filteredSignal and
        // exportSamples is not smoothed in this block. When it is off, filteredSignal stays null and
        // exportSamples is smoothed below instead.
        if ((Storage.getMedianFilterEnabled(G.context))) {
            // The detected R-peak indexes guide the adaptive median filter.
            filteredSignal = new AdaptiveMedianFilter<Float>().apply(exportSamples, 200, rPeaks, null);
            if ((Storage.getFilterMovingAvgEnabled(G.context))) {
                switch (Config.WHICH_SMOOTHING_ACTIVE) {
                    case MOVING_AVG:
                        // Window of 5, with the packet gain passed along to the moving average.
                        filteredSignal = MovingAverage.exec(filteredSignal, 5, packetGain);
                        break;
                    case WAVELET:
                        final WaveletDenoiser<Float> denoiser = new WaveletDenoiser<Float>();
                        filteredSignal = ArrayUtils.toObject(denoiser.Run(ArrayUtils.toPrimitive(filteredSignal), 200));
                        break;
                    default:
                        break;
                }
            }
            if ((Storage.getInvertSignalEnabled(G.context)))
                filteredSignal = Invert.Run(filteredSignal);
        } else {
            filteredSignal = null;
        }

        if (!(Storage.getMedianFilterEnabled(G.context)) && (Storage.getFilterMovingAvgEnabled(G.context))) {
            switch (Config.WHICH_SMOOTHING_ACTIVE) {
                case MOVING_AVG:
                    exportSamples = MovingAverage.exec(exportSamples, 5, packetGain);
                    break;
                case WAVELET:
                    final WaveletDenoiser<Float> denoiser = new WaveletDenoiser<Float>();
                    exportSamples = ArrayUtils.toObject(denoiser.Run(ArrayUtils.toPrimitive(exportSamples), 200));
                    break;
                default:
                    break;
            }
        }

        // exportSamples is inverted here even when the median path already inverted filteredSignal.
        // Only one of the two arrays is exported.
        if ((Storage.getInvertSignalEnabled(G.context)))
            exportSamples = Invert.Run(exportSamples);

        ArrayList<Float[]> dataArray = new ArrayList<Float[]>();
        // The filtered signal wins when present. dataArray is always empty at this point, so the
        // else branch always takes exportSamples.
        if (filteredSignal != null && filteredSignal.length > 0) {
            dataArray.add(filteredSignal);
        } else if (dataArray.size() == 0) {
            dataArray.add(exportSamples);
        }

        // Only one export runs at a time. A second request while one is running only shows a
        // toast.
        AsyncTask<ExportECGParams, Integer, Integer> runningTask = this.exporterTask;
        if (runningTask != null && runningTask.getStatus() != AsyncTask.Status.FINISHED) {
            Toast.makeText(G.context, getString(R.string.isProcessing), Toast.LENGTH_SHORT).show();
        } else if (genStaticReport) {
            // The static report names its output after the raw resource entry. The patient name,
            // date name and heart rate come from the helper methods, and the MAC and firmware
            // fields stay blank.
            String resourceEntryName = getResources().getResourceEntryName(staticData[staticReportCounter]);
            String staticPName = getStaticPName(resourceEntryName);
            String staticPDateName = getStaticPDateName(resourceEntryName);
            int staticHR = getPHR(resourceEntryName);
            MainActivity exportContext = MainActivity.context;
            String exportFolderPath = Config.getExportFolderPath(exportContext);
            long time = dbModel.getTime();
            LibConfig.PCB_VERSION_TYPES staticPcbVersion = LibConfig.PCB_VERSION_TYPES.PCB_8_ed;
            int reportingSpeed = Storage.getReportingSpeed(G.context);
            this.exporterTask = new ExportECG(exportContext, exportFolderPath, resourceEntryName, staticPName,
                    staticPDateName, time, staticHR, historyNote, activityStr, symptomStr, tagIndexes, "", "", "2.6.15R",
                    staticPcbVersion, packetGainRepGain, reportingSpeed, openAfterSave, showOptions, rPeakMarks, peakLocations)
                    .execute(new ExportECGParams[]{new ExportECGParams(dataArray)});
        } else {
            MainActivity exportContext = MainActivity.context;
            String exportFolderPath = Config.getExportFolderPath(exportContext);
            long time = dbModel.getTime();
            int reportingSpeed = Storage.getReportingSpeed(G.context);
            // A normal export uses the user's file name, the heart rate found by Pan-Tompkins and
            // the stored device info for this recording time.
            this.exporterTask = new ExportECG(exportContext, exportFolderPath, selectedDescriptionFileName, "", "", time,
                    detectedHR, historyNote, activityStr, symptomStr, tagIndexes, deviceMACAddress, firmWareVersion,
                    appVersion, pcbVersion, packetGainRepGain, reportingSpeed, openAfterSave, showOptions, rPeakMarks,
                    peakLocations)
                    .execute(new ExportECGParams[]{new ExportECGParams(dataArray)});
        }
        return false;
    }

    @Override
    public void manageEx(LibExHandlerData data) {
        if (data != null) {
            Exception reportableEx = data.reportableEx;
            if (reportableEx != null) {
                reportableEx.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(data.reportableEx);
            }
        }
    }

    /**
     * Walks a folder recursively but never enters subfolders named "log", and deletes only .jpg
     * and .pdf files. It then tries to delete the folder itself, which succeeds only if the folder
     * is now empty. A plain file passed in is deleted whatever its extension.
     */
    private boolean deleteTempFiles(File file) {
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        if (child.isDirectory() && !child.getName().equals("log")) {
                            deleteTempFiles(child);
                        } else if (isJPGorPDF(child)) {
                            child.delete();
                        }
                    }
                }
            }
            return file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    public static boolean isMatchWithPhoneNumber(String s) {
        // Matches "09" followed by exactly nine digits, eleven chars in all. "09123456789"
        // matches, while "9123456789" and "091234567890" do not.
        return Pattern.compile("^09\\d{9}$").matcher(s).matches();
    }

    boolean isJPGorPDF(File file) {
        // The extension is taken from the last dot in the full path, compared without regard to
        // case. "/x/A.PDF" counts, while "/a.b/file" yields ".b/file" and does not.
        int extensionIndex = file.getAbsolutePath().lastIndexOf(".");
        if (extensionIndex < 0) {
            return false;
        }
        String extension = file.getAbsolutePath().substring(extensionIndex);
        return extension.toLowerCase().equals(".jpg") || extension.toLowerCase().equals(".pdf");
    }

    public void setPacketIdDlg(View view) {
        // Shown at most once until onDestroy clears the static flag, and never twice at the same
        // time.
        if (dialogPacketID != null && dialogPacketID.isShowing()) {
            return;
        }
        if (setPIDwarningShown) {
            return;
        }
        setPIDwarningShown = true;
        dialogPacketID = new Dialog(view.getContext());
        dialogPacketID.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPacketID.setContentView(R.layout.dialog_packetid);
        WindowManager.LayoutParams wmlp = dialogPacketID.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogAnimation;
        dialogPacketID.getWindow().setAttributes(wmlp);
        final EditText inputId = dialogPacketID.findViewById(R.id.input);
        TextView btnDone = dialogPacketID.findViewById(R.id.btnDone);
        TextView btnDoLater = dialogPacketID.findViewById(R.id.btnDoLater);
        inputId.setHint(getString(R.string.hint_PacketID));
        inputId.setText(Storage.getUserId(context));
        Utils.setPacketIDEditTextFilter(inputId);
        // An id of exactly 12 chars is stored and sent with writeNote. Any other length only shows
        // a toast. Either way the dialog is dismissed, and the static flag keeps it from opening
        // again.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.context == null) {
                    // Error code 20 means no activity was available to save through. Code 21 comes
                    // from a missing resource while saving.
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.Unable2SavePacketID) + getString(R.string.errorCode) + ": 20",
                            Toast.LENGTH_LONG).show();
                } else {
                    try {
                        String packetId = inputId.getText().toString();
                        if (packetId.length() != 12) {
                            Toast.makeText(MainActivity.context, R.string.incorrectPID, Toast.LENGTH_LONG).show();
                        } else {
                            Storage.setUserId(MainActivity.context, packetId);
                            writeNote();
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.Unable2SavePacketID) + getString(R.string.errorCode) + ": 21",
                                Toast.LENGTH_LONG).show();
                    }
                    dialogPacketID.dismiss();
                }
            }
        });
        btnDoLater.setOnClickListener(v -> dialogPacketID.dismiss());
        dialogPacketID.show();
    }

    public void setNoteInRecordedStrip(Context context, long recTime, String note) {
        // Rebuilds the stored packet with the new note and the original samples, tags and device
        // info, then overwrites the strip row. The heart-rate row's note is updated, or the row is
        // created if missing, and a sync is triggered.
        DBModel dbModel = MainDatabase.getModelBaseTime(recTime, context);
        if (dbModel == null || dbModel.getEcgSignal() == null || dbModel.getEcgSignal().length == 0) {
            Log.d(TAG, " dbModel.getSignalArray is null or empty");
            return;
        }
        PacketDeviceInfoModel deviceConfig = PacketDeviceInfoDatabase.getByTime(context, recTime);
        String deviceMACAddress = deviceConfig != null ? deviceConfig.getDeviceMacAddress() : "";
        String firmWareVersion = deviceConfig != null ? deviceConfig.getDeviceFirmwareVersion() : "";
        if (deviceConfig != null) {
            deviceConfig.getAppVersion();
        }
        LibConfig.PCB_VERSION_TYPES pcbVersion = deviceConfig != null ? deviceConfig.getDevicePCBVersion() : LibConfig.PCB_VERSION_TYPES.PCB_8;
        byte[] packet = new PacketFunctions(dbModel.getEcgSignal(), true, note, dbModel.getMode(),
                dbModel.getAlarm(), dbModel.getScale(), dbModel.getBattery(),
                dbModel.getHR(), Storage.getUserId(context), dbModel.getTime(),
                dbModel.getTagIndexes(), dbModel.getSampleByteCount(), pcbVersion, deviceMACAddress, firmWareVersion)
                .makePacketFromData(context, dbModel.getTime(), dbModel.getEcgSignal(),
                        dbModel.getTagIndexes(), true);
        MainDatabase.updateRowPacket(new RowPacketModel(dbModel.getID(), dbModel.getTime(), packet, false), context);
        HRModel hrModel = HRDatabase.getByTime(recTime, context);
        if (hrModel == null) {
            HRDatabase.addRowPacket(new HRModel(dbModel.getMode(), dbModel.getAlarm(),
                    dbModel.getTime(), note, dbModel.getHR(), dbModel.getScale(),
                    dbModel.getBattery()), context);
        } else {
            hrModel.setNote(note);
            HRDatabase.updateRowPacket(hrModel, context);
        }
        broadcastToSyncMan(context);
    }

    public void broadcastToSyncMan(Context context) {
        // A null context falls back to G.context. With a network, it notifies and broadcasts the
        // manual connectivity action. Without one, it only shows the unavailable-network
        // notification.
        if (context == null) {
            context = G.context;
        }
        if (NetUtil.isNetworkConnected(context)) {
            Notification.showNotificationForPush(context, new Intent(context, MainActivity.class),
                    Notification.NOTIF_ID.UploadToServer, getString(R.string.notif_cloud_connect),
                    R.drawable.cloud_connect, false);
            context.sendBroadcast(new Intent(MessengerService.ACTION_MANULAY_CONNECTIVITY_ACTION));
        } else {
            Notification.showNotificationForPush(context, new Intent(context, MainActivity.class),
                    Notification.NOTIF_ID.UploadToServer, getString(R.string.notif_unavailable_network),
                    R.drawable.cloud_disconnect, false);
        }
    }

    public void executeNonECGDetector() {
    }

    public void executeWaveletTest() {
    }

    int getPHR(String resourceName) {
        return 0;
    }

    String getStaticPDateName(String resourceName) {
        return "";
    }

    String getStaticPName(String resourceName) {
        return "";
    }
}
