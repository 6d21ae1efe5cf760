/*
 * Queues batches of ECG ADC samples and computes heart rate from them on one background worker
 * thread at a time. The singleton keeps the first non-null context it is given and later casts it
 * to MessengerService to publish results. addToBuffer appends a batch to a shared list under that
 * list's lock, then starts a new worker if there is none, the last one has died, or the last one
 * flagged itself stopped. The worker removes batches oldest first and runs Pan-Tompkins on each.
 * It stores and sends the heart rate and exits once the list is empty, so the next addToBuffer
 * call starts a fresh worker.
 */
package com.dallatec.ecgpatch.services;

import android.content.Context;
import android.util.Log;

import com.dallatec.ecgpatch.utility.Config;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.PanTompkins.PanTompkins;
import com.kc.heartlogic.PanTompkins.ResultInfo;

import java.util.ArrayList;
import java.util.List;

public class HRCalcThread {
    private final String TAG = HRCalcThread.class.getSimpleName();
    /**
     * Lazily created singleton, shared by every caller of getInstance.
     */
    private static HRCalcThread instance = null;

    Thread thHRCalc;
    /**
     * Shared FIFO queue; the producer and the worker add and remove under a lock on this list
     * object.
     */
    List<HRCalcAccessories> thHRCalcBuffer = new ArrayList<>();
    /**
     * Set true by the worker as it exits and reset to false before a new worker starts, so
     * addToBuffer knows it must start another thread.
     */
    boolean hasStopped = false;

    private Context context;



    /**
     * Creates the singleton on first use and sets its context only while it is still null, so
     * later contexts are ignored.
     */
    public static HRCalcThread getInstance(Context context) {
        if (instance == null) {
            instance = new HRCalcThread();
        }
        if (instance.context == null)
            instance.context = context;
        return instance;
    }

    /**
     * Enqueues one batch together with its gain, battery value and PCB version, then makes sure a
     * worker is running to process it.
     */
    public void addToBuffer(int[] adcVals,
                                              float gainRawVal, int vBatt, LibConfig.PCB_VERSION_TYPES pcbVersion) {
        Log.d(TAG, "hasStopped: " + hasStopped + " - add2thHRCalc: thHRCalc " +
                (thHRCalc == null ?
                        "=null" : ("state: " + thHRCalc.getState().toString() + " - BufferSize:" + thHRCalcBuffer.size())));
        synchronized (thHRCalcBuffer) {
            if (thHRCalcBuffer == null)
                thHRCalcBuffer = new ArrayList<>();
            boolean added = thHRCalcBuffer.add(new HRCalcAccessories(adcVals,
                    gainRawVal, vBatt, pcbVersion));
            Log.d(TAG, "                            thChRdr0 added: " + added +
                    " newSize: " + thHRCalcBuffer.size());
        }

        // Example: a worker drains the last batch, sets hasStopped to true and ends; the next call
        // finds hasStopped true or the thread dead and starts a new thread.
        if (thHRCalc == null || !thHRCalc.isAlive() || hasStopped) {
            Log.d(TAG, "on_create_new_Thread: " +
                    "\r\nthHRCalc" + (thHRCalc == null ? "=null" : "!null") +
                    (thHRCalc == null ? "" :
                            ("\r\ncurState: " + thHRCalc.getState().toString() +
                                    "\r\nisAlive:" + thHRCalc.isAlive() +
                                    "\r\nisDaemon:" + thHRCalc.isDaemon() +
                                    "\r\nisInterrupted:" + thHRCalc.isInterrupted() +
                                    "\r\nBuffer" + (thHRCalcBuffer == null ? "=NULL" :
                                    (".len:" + thHRCalcBuffer.size())))));

            thHRCalc = new Thread(new Runnable() {
                @Override
                public void run() {
                    hasStopped = false;

                    // The loop ends as soon as the queue is empty; batches added afterwards are
                    // picked up by a new worker started from addToBuffer.
                    while (thHRCalcBuffer.size() > 0) {
                        try {
                            if (thHRCalcBuffer.size() == 0)
                                Thread.sleep(100);
                            else {
                                HRCalcAccessories hrCalcItem = null;
                                synchronized (thHRCalcBuffer) {
                                    // remove(0) takes the oldest batch, so heart rates are
                                    // computed in arrival order.
                                    hrCalcItem = thHRCalcBuffer.remove(0);
                                    Log.d(TAG, "                            thChRdr1 removed: " +
                                            "newSize: " + thHRCalcBuffer.size());
                                }
                                if (hrCalcItem == null) {
                                    Log.w(TAG, "Error obtaining cal value");
                                    return;
                                }

                                // Each batch is analysed independently by a new PanTompkins
                                // instance. The result's hr goes into the service's HR field, the
                                // full result is kept in lastPantompkinsRes, and hr is sent
                                // through sendHR.
                                ResultInfo pantompkinsRes = new PanTompkins(200).
                                        runOnADCsamples(hrCalcItem.adcVals, hrCalcItem.gainRawVal,
                                                hrCalcItem.vBatt, Config.BASELINE_ON_FOR_HISTORY, hrCalcItem.pcbVersion);

                                ((MessengerService) context).HR = pantompkinsRes.hr;
                                // Save pantompkin details for future use
                                ((MessengerService) context).lastPantompkinsRes = pantompkinsRes;
                                Log.d(TAG, "heart rate calculation : " + pantompkinsRes.hr);
                                ((MessengerService) context).sendHR(pantompkinsRes.hr);
                            }
                        } catch (Exception e) {
                            // A failure on one batch, including a failed cast of the context, is
                            // reported to Crashlytics, and the loop goes on with the next batch.
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    hasStopped = true;
                    Log.d(TAG, "on_stopping_Thread: thHRCalc");
                }
            });
            // Cleared before start so the flag does not stay true from the previous worker while
            // the new one is starting.
            hasStopped = false;
            thHRCalc.start();
        }
    }

    /**
     * Holds the inputs for one batch; the sample array is stored by reference, not copied.
     */
    private class HRCalcAccessories {
        HRCalcAccessories(int[] adcVals,
                          float gainRawVal, int vBatt, LibConfig.PCB_VERSION_TYPES pcbVersion) {

            this.adcVals = adcVals;
            this.gainRawVal = gainRawVal;
            this.vBatt = vBatt;
            this.pcbVersion = pcbVersion;
        }

        int[] adcVals;
        float gainRawVal;
        int vBatt;
        LibConfig.PCB_VERSION_TYPES pcbVersion;
    }
}
