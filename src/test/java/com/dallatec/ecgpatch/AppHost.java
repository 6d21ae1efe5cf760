package com.dallatec.ecgpatch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.services.HRCalcThread;
import com.dallatec.ecgpatch.services.MessengerService;
import com.dallatec.ecgpatch.services.SyncManager;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.HRDatabase;
import com.dallatec.ecgpatch.utility.MainDatabase;
import com.dallatec.ecgpatch.utility.Notification;
import com.dallatec.ecgpatch.utility.PacketDeviceInfoDatabase;
import com.kc.heartlogic.LibConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part of starting the app under Robolectric, as Android would: creates
 * MessengerService for whoever binds it, and starts the launcher activity named in the manifest.
 */
public class AppHost {

    public static MessengerService service;
    private static Application current;

    /**
     * Robolectric makes a new Application for each test, so a changed instance marks a new test,
     * and the statics are reset once for it. Anything a test sets before its first call here is
     * undone.
     */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != current) {
            current = app;
            newProcess();
        }
        return app;
    }

    /**
     * Each test is a new process on Android; in one JVM the app's singletons of the last test would
     * stay, holding the last test's databases and sync thread.
     */
    private static void newProcess() {
        // These statics are reached by name through reflection. Renaming one in the app breaks
        // this when the tests run, not when they compile.
        for (Class<?> singleton : new Class<?>[]{MainDatabase.class, HRDatabase.class, PacketDeviceInfoDatabase.class, SyncManager.class})
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        ReflectionHelpers.setStaticField(SyncManager.class, "handlerHasTask", false);
        // Reset with the other sync statics so each test starts from the same sync state.
        SyncManager.ShouldStop = true;
        // the Home ID dialog comes once per process
        ReflectionHelpers.setStaticField(MainActivity.class, "setPIDwarningShown", false);
        // FileProvider keeps the folders of the last test's application
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // the HR thread reports to the service it was made for; the connect guard and the
        // patch's values last reported are kept in statics
        ReflectionHelpers.setStaticField(HRCalcThread.class, "instance", null);
        ReflectionHelpers.setStaticField(MessengerService.class, "deviceFound", false);
        G.autoReconnectStatus = false;
        G.setBatteryValue(0);
        G.setFirmwareValue("");
        G.setFirmwareConfig(null);
        G.setHardwareValue(null);
        // Every test starts from the PCB_8 board version.
        LibConfig.setPCBVersion(LibConfig.PCB_VERSION_TYPES.PCB_8);
        // a notification shown recently in the last test would hold back the same one here
        ReflectionHelpers.setStaticField(Notification.class, "lastNotifDT", 0L);
        // the servers and the ping host are on this machine, at a closed port where no stand-in runs
        Config.WEB_SERVICE_URL = "http://127.0.0.1:1/";
        Config.SYNC_SERVER_IP = "127.0.0.1";
        Config.SYNC_SERVER_PORT = 1;
        Config.PING_HOST = "127.0.0.1";
    }

    /** The texts of the notifications the app shows now. */
    public static List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (android.app.Notification shown : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications())
            texts.add(String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        return texts;
    }

    public static MessengerService createService() {
        // The service is only created, not started; the test and the app share this one instance.
        service = Robolectric.buildService(MessengerService.class).create().get();
        Intent intent = new Intent(app(), MessengerService.class);
        // Any bindService for MessengerService from now on gets this instance's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MessengerService.class), service.onBind(intent));
        return service;
    }

    /** The phone's networks as Android reports them: Wi-Fi connected, mobile data off. */
    public static void network() {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", true));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
    }

    private static NetworkInfo networkInfo(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected);
        // newInstance takes no type name, so it is set through reflection; getTypeName then gives
        // "WIFI" or "MOBILE".
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** The phone's Bluetooth: LE supported and on, location on, the location permissions granted. */
    public static void bluetooth() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static Class<? extends Activity> launcher() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        // The first activity in the manifest that answers MAIN and LAUNCHER. If there is none,
        // get(0) throws.
        return Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
    }

    /** Starts the launcher; where it hands on to another activity, starts that one too, and returns the last. */
    public static Activity launch() throws ClassNotFoundException {
        // The network, storage and service are set up before the activity, whose creation may read
        // or bind them.
        network();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        createService();
        Activity activity = Robolectric.buildActivity(launcher()).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A hand-off is followed only when the activity has finished itself, as SignInActivity
        // does for an activated app. One that starts another and stays ends the chain.
        while (next != null && activity.isFinishing()) {
            // The intent goes along so the next activity sees its extras.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(next), next).setup();
            activity = controller.get();
            next = shadowOf(activity).getNextStartedActivity();
        }
        idle();
        return activity;
    }

    public static void idle() {
        // Runs what is due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run until the condition holds, as real time passes (network answers, worker threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 200 × 50 ms, about 10 s, and returns with no error if the condition never
        // holds, so the caller must check it again.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Moves the app's clock on, running what falls due on the main and background loopers. */
    public static void advance(Duration duration) {
        // The main clock moves first; the other loopers then run only what is due at the new time.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
    }

    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }
}
