/*
 * Appends timestamped text to a log file in the app's log folder, named from the given prefix plus
 * the creation time. Every write first calls checkStreams, which opens the file lazily and starts
 * a fresh file when the streams are missing, the folder or file was deleted, or the file is over a
 * day old. Appends from all instances run under the class lock. Errors are printed and sent to
 * Crashlytics rather than thrown, so logging never stops the caller; release flushes and closes
 * the streams.
 */
package com.dallatec.ecgpatch.utility;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DataLogger {

    private String fileName;
    String fileFullName;
    FileOutputStream fosPatch;
    OutputStreamWriter oswPatch;
    File filePatch;
    private Context context;
    long loggerCreationTime;
    String logPath;
    ArrayList<Integer> sqs=new ArrayList<>();
    /**
     * When false, write appends the text exactly as given, with no line break or timestamp.
     */
    boolean addTime=true;
    public DataLogger(Context context, String fileName) {
        this.fileName = fileName;
        this.context = context;
        loggerCreationTime = System.currentTimeMillis();
        // The name has second resolution, so two loggers with the same prefix created in the same
        // second share one file.
        fileFullName = this.fileName + "_" + new SimpleDateFormat("yyMMdd_HHmmss", Locale.ENGLISH).format(new Date(loggerCreationTime)) + ".txt";
        logPath = Config.getLogFolderPath(context);
    }
    public DataLogger(Context context, String fileName,boolean addTime) {
        this.fileName = fileName;
        this.context = context;
        loggerCreationTime = System.currentTimeMillis();
        fileFullName = this.fileName + "_" + new SimpleDateFormat("yyMMdd_HHmmss", Locale.ENGLISH).format(new Date(loggerCreationTime)) + ".txt";
        logPath = Config.getLogFolderPath(context);
        this.addTime=addTime;
    }
    private void checkStreams() {
        try {
            File logFolder = new File(logPath);
            // 1000*60*60*24 is 86,400,000 ms, one day; the file-exists check also recovers when
            // the log file is deleted while its streams are open.
            if (fosPatch == null || oswPatch == null || filePatch == null || !logFolder.exists() || !new File(logFolder,fileFullName).exists()||(filePatch!=null && (System.currentTimeMillis()-loggerCreationTime)>(1000*60*60*24)) ) {
                    // mkdir creates only the last folder level; its parent is the app folder from
                    // getExternalFilesDir.
                    if (!logFolder.exists())logFolder.mkdir();
                    loggerCreationTime = System.currentTimeMillis();
                    fileFullName = fileName + "_" + new SimpleDateFormat("yyMMdd_HHmmss", Locale.ENGLISH).format(new Date(loggerCreationTime)) + ".txt";
                    filePatch = new File(logFolder, fileFullName);
                    filePatch.createNewFile();
                    fosPatch = new FileOutputStream(filePatch, true);
                    oswPatch = new OutputStreamWriter(fosPatch);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    public void release(){
        sqs.clear();
        try {
            if (oswPatch != null) {
                oswPatch.flush();
                oswPatch.close();
            }
            if (fosPatch != null) {
                fosPatch.flush();
                fosPatch.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    public void write(String str) {
        try {
            checkStreams();
            synchronized (DataLogger.class) {
                try{
                    // The timestamp begins with CRLF, so each entry starts on a new line and the
                    // file begins with an empty line.
                    String dateStr = "\r\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date(System.currentTimeMillis()))+": ";
                    oswPatch.append((addTime?dateStr:"")+str);
                    // Flushing every entry keeps the file current if the process dies, at the cost
                    // of one disk write per call.
                    oswPatch.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
