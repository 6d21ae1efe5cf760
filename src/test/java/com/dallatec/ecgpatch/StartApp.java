package com.dallatec.ecgpatch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dallatec.ecgpatch.standins.SyncServerStandIn;
import com.dallatec.ecgpatch.standins.WebServiceStandIn;
import com.dallatec.ecgpatch.utility.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would (README: "Start the app"): the stand-ins of stubs/test on this
 * machine, the launcher activity from the manifest, and a screenshot of what shows in
 * target/start.png. Not one of the tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // AppHost points Config at this machine first; the stand-ins then take the web service and sync
        AppHost.app();
        WebServiceStandIn web = new WebServiceStandIn();
        SyncServerStandIn sync = new SyncServerStandIn();
        Config.WEB_SERVICE_URL = web.baseUrl();
        // Only the port changes; the sync address stays the local one that AppHost set.
        Config.SYNC_SERVER_PORT = sync.port();

        Activity activity = AppHost.launch();

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this needs the laid-out screen that
        // setup() gives.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the run.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " is showing: " + png.getAbsolutePath());
        web.stop();
        sync.stop();
    }
}
