package com.dallatec.ecgpatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dallatec.ecgpatch.services.MessengerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Does the host's part of starting the app under Robolectric, as Android would: creates
 * MessengerService for whoever binds it, and starts the launcher activity named in the manifest.
 */
public class AppHost {

    public static MessengerService service;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static MessengerService createService() {
        service = Robolectric.buildService(MessengerService.class).create().get();
        Intent intent = new Intent(app(), MessengerService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MessengerService.class), service.onBind(intent));
        return service;
    }

    /** Wi-Fi connected and mobile data off, named as Android names them (Robolectric's carry no type name). */
    public static void wifi() {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.CONNECTED));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.DISCONNECTED));
    }

    private static NetworkInfo network(int type, String name, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    public static Class<? extends Activity> launcher() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        return Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
    }

    /** Starts the launcher; where it hands on to another activity, starts that one too, and returns the last. */
    public static Activity launch() throws ClassNotFoundException {
        // each test has its own application, which needs its own service bound
        if (service == null || service.getApplication() != app())
            createService();
        Activity activity = Robolectric.buildActivity(launcher()).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && activity.isFinishing()) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(next), next).setup();
            activity = controller.get();
            next = shadowOf(activity).getNextStartedActivity();
        }
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }
}
