package com.google.firebase;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase's FirebaseApp (Firebase is not served here): keeps the apps initialized
 * in this process and logs the initialization.
 */
public class FirebaseApp {

    private static final List<FirebaseApp> apps = new ArrayList<>();

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (!apps.isEmpty())
            throw new IllegalStateException("FirebaseApp already exists");
        FirebaseApp app = new FirebaseApp();
        apps.add(app);
        Log.d("FirebaseApp", "initializeApp");
        return app;
    }
}
