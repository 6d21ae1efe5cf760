package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseOptions (Firebase is not served here): the options of the
 * default app, read from nothing.
 */
public final class FirebaseOptions {

    public static FirebaseOptions fromResource(Context context) {
        // Always gives empty options, while Firebase's version reads them from string resources.
        return new FirebaseOptions();
    }
}
