/*
 * Appends text lines to ECGdataPoint.txt in the folder given by Config.getLogFolderPath, and also
 * echoes each line to logcat. All state is static and shared. createLogFolder creates the folder
 * and file as needed, opens an appending writer and sets InitedLogRoot. Log reopens the file when
 * it is not initialised or the file has disappeared, and a failed write clears the flag so the
 * next call reopens it.
 */
package com.dallatec.ecgpatch.fragments;

import android.content.Context;
import android.util.Log;

import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.utility.Config;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class Logger {
    static OutputStreamWriter outStreamWriter;
    static FileOutputStream outStream;
    static File out;
    public static boolean  InitedLogRoot = false;
    private static String logFileName = "ECGdataPoint.txt";

    public static void createLogFolder(Context context) {
        try {
            // A null context falls back to G.context.
            if (context == null) context = G.context;
            out = new File(Config.getLogFolderPath(context), logFileName);

            File dir = new File(Config.getLogFolderPath(context));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!out.exists()) {
                out.createNewFile();
            }
            // Append mode keeps the lines written in earlier sessions.
            outStream = new FileOutputStream(out, true);
            outStreamWriter = new OutputStreamWriter(outStream);
            InitedLogRoot = true;

        } catch (Exception e) {
            Log.e("ContentValues", "create LogFolder Exception: " + e.getStackTrace());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void Log(Context context, String TAG, String line) {
        Log.d(TAG, line);
        // Because of short-circuiting, out.exists() is checked only when InitedLogRoot is true,
        // since out may still be null before the first successful open.
        if (!InitedLogRoot || !out.exists()) {
            createLogFolder(context);
        }
        // If reopening failed, the flag stays false and the line reaches logcat only.
        if (InitedLogRoot && out.exists()) {
            if (outStreamWriter != null) {
                try {
                    // Each line gets a CRLF ending and is flushed at once.
                    outStreamWriter.append(line + "\r\n");
                    outStreamWriter.flush();
                } catch (IOException e) {
                    Log.e("ContentValues", "Log Exception: " + e.getStackTrace());
                    InitedLogRoot = false;
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }
}
