/*
 * Uploads rows that are not yet sent from the local database to a TCP server, using a single
 * HandlerThread. start posts a socket connection at once and the sender loop after startDelay;
 * because both run on the same looper, the connection attempt runs first. Each round fetches up to
 * 100 unsent rows and writes each one's bytes to the socket. A written row is marked sent, the UI
 * is told, and a progress notification is shown. The round stops at the first failure and the loop
 * posts itself again every syncInterval until ShouldStop is set. The static flags handlerHasTask
 * and ShouldStop are shared between start, stop and the loop and keep a second loop from being
 * scheduled.
 */
package com.dallatec.ecgpatch.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.fragments.Logger;
import com.dallatec.ecgpatch.models.RowPacketModel;
import com.dallatec.ecgpatch.utility.Config;
import com.dallatec.ecgpatch.utility.MainDatabase;
import com.dallatec.ecgpatch.utility.NetUtil;
import com.dallatec.ecgpatch.utility.Notification;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.List;

public class SyncManager {
    /**
     * Pocket devices start after 2 s and repeat every 1 s; other devices wait 30 s and repeat
     * every 20 s.
     */
    private final int startDelay = LibConfig.DeviceIsPocket() ? 2000 : 30000;
    private final int syncInterval = LibConfig.DeviceIsPocket() ? 1000 : 20000;

    /**
     * Starts true; start clears it, stop sets it. The sender checks it before each packet and
     * again when deciding whether to reschedule.
     */
    public static boolean ShouldStop = true;
    Context context;
    private Handler mHandler = null;
    /**
     * True while a sender run is posted or running; it keeps start from posting a second loop.
     */
    private static boolean handlerHasTask = false;
    /**
     * Set on start and cleared after the first packet is sent; it is only logged and fed to
     * textCuff.
     */
    private static boolean handlerFirstLoop = false;
    private HandlerThread mHandlerThread = null;
    private static String TAG = SyncManager.class.getSimpleName();
    public static SyncManager instance = null;
    /**
     * Static, and overwritten from Config by every constructor call.
     */
    private static String ServerIP = "";
    private static int ServerPort;
    Socket socket;
    DataOutputStream out;
    /**
     * dos wraps out, so writes to dos pass through out to the socket stream.
     */
    DataOutputStream dos;
    MessengerService serviceLocalInstance;

    public SyncManager(Context context) {
        this.context = context;
        ServerIP = Config.SYNC_SERVER_IP;
        ServerPort = Config.SYNC_SERVER_PORT;
    }

    /**
     * Synchronized lazy singleton; ctx is used only when the instance is first created.
     */
    public static synchronized SyncManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new SyncManager(ctx);
        }

        return instance;
    }

    /**
     * All runnables posted to mHandler run one after another on this thread's looper, so socket
     * setup and sending never overlap.
     */
    public void startHandlerThread() {
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Can be called again while running: it then only replaces serviceLocalInstance and clears
     * ShouldStop.
     */
    public void start(final Context ctx, MessengerService serviceLocalInstance) {
        this.serviceLocalInstance = serviceLocalInstance;
        if (mHandlerThread == null) {
            Log.d(TAG, "creating mHandlerThread");
            startHandlerThread();
        }

        // Example: stop() then start() before the pending run fires leaves handlerHasTask true, so
        // no new loop is posted, but ShouldStop is false again and the pending run keeps going and
        // reschedules itself.
        if (!handlerHasTask) {
            // A failed connection here is not fatal, because SendBySocket reconnects when the
            // socket is not alive.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    renewSocket();
                }
            }, 0);
            mHandler.postDelayed(syncManagerDataSender(ctx), startDelay);
            handlerHasTask = true;
            handlerFirstLoop = true;
            Log.d(TAG, "handlerFirstLoop: " + handlerFirstLoop);
        }
        ShouldStop = false;
    }

    private Runnable syncManagerDataSender(final Context ctx) {
        return new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "SyncManager thread is Live!");
                try{
                    // Fetches at most 100 rows per round; rows that stay unsent are fetched again
                    // in later rounds.
                    List<RowPacketModel> psl = MainDatabase.getUnSentData(ctx, true, 100);
                    // The last sync time is stamped before and after the loop whenever rows exist,
                    // even if none of them is sent.
                    if (psl.size() > 0)
                        Storage.setLastSyncTime(ctx, System.currentTimeMillis());
                    // Stops at the first failed packet and retries on the next round
                    for (int i = 0; i < psl.size(); i++) {
                        // Checked before each packet, so stop() or a lost network ends the round
                        // early and leaves the remaining rows unsent.
                        if (!ShouldStop && (NetUtil.isNetworkConnected(ctx))) {
                            RowPacketModel ps = psl.get(i);
                            boolean sendStat;
                            try {
                                Log.d(TAG, "handlerFirstLoop stat:" + handlerFirstLoop);
                                Log.d(TAG, "packet length"+ps.getData().length +" - DT row: "+new Date(ps.getTime()).toString());
                                // SendBySocket catches its own exceptions, so this catch mainly
                                // covers reading the row and logging.
                                sendStat = SendBySocket(ps.getData());
                                Log.d(TAG, "sendStat:" + sendStat);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                Logger.Log(ctx, TAG, ex.getMessage());
                                break;
                            }
                            // A row is marked sent only after write and flush succeed.
                            if (sendStat == true) {
                                MainDatabase.updateRowPacketSentState(ps.getID(), sendStat, ctx);
                                Log.d(TAG, "Row Sent with ID: " + ps.getID());
                                try{
                                    Bundle msgBundle = new Bundle();
                                    msgBundle.putLong("lastSyncedTime", System.currentTimeMillis());
                                    msgBundle.putLong("lastUpdatedRecordDT", ps.getTime());
                                    // Message 26 carries the upload time and the row's own
                                    // timestamp; if it fails, the row is still marked sent.
                                    serviceLocalInstance.sendMsgToUI(26, msgBundle);
                                } catch (Exception ex) {
                                    Logger.Log(ctx, TAG, ex.getMessage());
                                    ex.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                }
                                String textCuff = handlerFirstLoop ? "" : "";
                                // Replaces the placeholders with progress; for example, the third
                                // row of 40 gives *A*=3 and *B*=40.
                                Notification.showNotificationForPush(ctx, new Intent(ctx, MainActivity.class), Notification.NOTIF_ID.UploadToServer,
                                        ctx.getString(R.string.notif_cloud_connect_with_counter).replace("*A*",
                                                (i + 1) + "").replace("*B*", psl.size() + "") + textCuff, R.drawable.cloud_connect, true);

                                handlerFirstLoop = false;
                                Log.d(TAG, "handlerFirstLoop:" + handlerFirstLoop);
                            } else {
                                // A failed send shows the disconnect notification and ends the
                                // round; that row is retried next round.
                                Notification.showNotificationForPush(ctx, new Intent(ctx, MainActivity.class), Notification.NOTIF_ID.UploadToServer,
                                        ctx.getString(R.string.notif_unavailable_network), R.drawable.cloud_disconnect, false);
                                break;
                            }
                        } else {
                            Notification.showNotificationForPush(ctx, new Intent(ctx, MainActivity.class), Notification.NOTIF_ID.UploadToServer,
                                    ctx.getString(R.string.notif_unavailable_network), R.drawable.cloud_disconnect, false);
                            break;
                        }
                    }
                    if (psl.size() > 0)
                        Storage.setLastSyncTime(ctx, System.currentTimeMillis());

                }
                catch (Exception e){
                    Logger.Log(ctx, "SyncManager", e.getMessage());
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                finally {
                    // Runs even after an exception, so the loop keeps going until ShouldStop. When
                    // stopping, it clears handlerHasTask so a later start can post a new loop.
                    if (!ShouldStop) {
                        mHandler.postDelayed(this, syncInterval);
                        handlerHasTask = true;
                    } else {
                        handlerHasTask = false;
                        serviceLocalInstance = null;
                    }
                }
                }
        };
    }


    /**
     * Posted runnables are not removed; the pending run sees ShouldStop and ends the loop without
     * posting itself again.
     */
    public void stop() {
        ShouldStop = true;
        serviceLocalInstance = null;
        CloseSocket();
        Logger.Log(context, TAG, "Force to stop SyncManager sender thread");
    }


    /**
     * Opens a new connection and replaces socket, out and dos. Keep-alive is on, read timeout 0
     * means none, and TCP_NODELAY makes each packet go out at once. Returns false on IOException.
     */
    private boolean renewSocket() {
        try {
            Log.d(TAG, "socket is renewed!!");
            socket = new Socket(ServerIP, ServerPort);
            socket.setKeepAlive(true);
            socket.setSoTimeout(0);
            socket.setTcpNoDelay(true);
            out = new DataOutputStream(socket.getOutputStream());
            dos = new DataOutputStream(out);

            return true;
        } catch (IOException e) {
            Logger.Log(context, TAG, e.getMessage());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

            return false;
        }
    }

    /**
     * Null or empty data returns false without touching the socket, which makes the caller end the
     * round.
     */
    private boolean SendBySocket(byte[] data) {
        if (data == null || data.length == 0)
            return false;
        // Because of short-circuit evaluation, renewSocket runs only when the current socket is
        // not alive.
        try {
            // send by socket
            if (!(isSocketAlive() || renewSocket())) {
                Notification.showNotificationForPush(context, new Intent(context, MainActivity.class), Notification.NOTIF_ID.UploadToServer,
                        context.getString(R.string.notif_unavailable_network), R.drawable.cloud_disconnect, false);
                return false;
            }
            dos.write(data);
            dos.flush();

            return true;
        } catch (Exception e) {
            Logger.Log(context, TAG, e.getMessage());
            // Closing after a write failure nulls socket, so the next call reconnects.
            CloseSocket();
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

            return false;
        }
    }

    /**
     * Alive means non-null, not closed locally, and, when ENABLE_NET_PING is set, PING_HOST
     * answers a ping; isClosed alone does not show a remote disconnect.
     */
    private boolean isSocketAlive() {

        try {
            boolean connected = socket != null && !socket.isClosed();
            if (connected && Config.ENABLE_NET_PING) {
                connected = NetUtil.isReachableByPing(Config.PING_HOST,0);
                Log.d(TAG, "socket is "+(connected ? "" : "un")+"Reachable");
            }
            return connected;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * Sets socket to null so isSocketAlive returns false and the next send opens a new connection.
     */
    private void CloseSocket() {
        try {
            if (socket != null) {
                socket.close();
                socket = null;
                Log.d(TAG, "socket is closed!");
            }
        } catch (Exception e) {
            Logger.Log(context, TAG, e.getMessage());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
