/*
 * Talks to MessengerService over its Messenger binder, the way an app client does. bind creates
 * and binds the service and keeps the binder's Messenger, and send posts a message whose replyTo
 * is a client that copies each reply into replies. Message 1 registers a client, 8 initialises and
 * answers with the link state, and 11 passes the note, mode, symptoms and filter flags. The tests
 * then read private fields by reflection. The last test calls the GATT callback on its own thread
 * to see discovery finish when the connection-priority request fails.
 */
package com.dallatec.ecgpatch.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.dallatec.ecgpatch.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessengerServiceTest {

    private final List<Message> replies = new ArrayList<>();
    /**
     * Replies are copied with Message.obtain because the looper recycles a message once its
     * handler returns, which would clear the fields read later.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> replies.add(Message.obtain(msg))));
    private Messenger service;

    /**
     * The binding only connects when the looper runs, so idle comes before service is used. The
     * instance AppHost created is returned so tests can read its fields.
     */
    private MessengerService bind() {
        MessengerService created = AppHost.createService();
        Intent intent = new Intent(AppHost.app(), MessengerService.class);
        AppHost.app().bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = new Messenger(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AppHost.idle();
        return created;
    }

    /**
     * replyTo tells the service where to answer. idle runs both the service's handler and the
     * reply handler before returning.
     */
    private void send(int what, Bundle bundle) throws Exception {
        Message msg = Message.obtain(null, what, bundle);
        msg.replyTo = client;
        service.send(msg);
        AppHost.idle();
    }

    /**
     * getDeclaredField sees only fields declared on MessengerService itself, private ones
     * included.
     */
    private static Object field(MessengerService service, String name) throws Exception {
        java.lang.reflect.Field field = MessengerService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }

    @Test
    public void initializeAnswersWithTheStateAndInfoIsStored() throws Exception {
        MessengerService created = bind();
        send(1, null);

        Bundle init = new Bundle();
        init.putString("id", "ABCDEF123456");
        init.putByte("gain", (byte) 2);
        init.putBoolean("make_smooth", true);
        // The init bundle sets make_smooth but not make_median, and the service stores false for
        // the missing flag.
        send(8, init);

        Bundle state = (Bundle) replies.get(replies.size() - 1).obj;
        assertEquals(8, replies.get(replies.size() - 1).what);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, state.getInt("state"));
        assertFalse(state.getBoolean("auto_reconnect"));
        assertEquals("ABCDEF123456", field(created, "packetId"));
        assertEquals((byte) 2, field(created, "gain"));
        assertEquals(true, field(created, "makeSmooth"));
        assertEquals(false, field(created, "makeMedian"));

        boolean[] symptoms = new boolean[10];
        symptoms[4] = true;
        Bundle info = new Bundle();
        info.putString("note", "walking");
        info.putInt("mode", 2);
        info.putBooleanArray("alarm", symptoms);
        info.putString("id", "ABCDEF123456");
        info.putBoolean("make_median", true);
        // This bundle carries make_median but not make_smooth, and makeSmooth then reads false, so
        // each message sets both flags from its own bundle.
        send(11, info);

        assertEquals("walking", field(created, "note"));
        assertEquals(2, field(created, "mode"));
        assertArrayEquals(symptoms, (boolean[]) field(created, "alarm"));
        assertEquals(true, field(created, "makeMedian"));
        assertEquals(false, field(created, "makeSmooth"));
    }

    @Test
    public void everyClientGetsTheHeartRate() throws Exception {
        MessengerService created = bind();
        send(1, null);
        // A second client registers with message 1, and sendHR must reach both clients.
        List<Message> others = new ArrayList<>();
        Message register = Message.obtain(null, 1);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> others.add(Message.obtain(msg))));
        service.send(register);
        AppHost.idle();

        created.sendHR(72);
        AppHost.idle();
        assertEquals(72, ((Bundle) replies.get(replies.size() - 1).obj).getInt("HEART_RATE"));
        assertEquals(72, ((Bundle) others.get(others.size() - 1).obj).getInt("HEART_RATE"));
    }

    @Test
    public void discoveryEndsWhenThePriorityRequestIsRefused() throws Exception {
        BluetoothGattCallback callback = (BluetoothGattCallback) field(bind(), "mGattCallback");
        // A GATT object is made for a remote device, so the callback receives a BluetoothGatt
        // whose priority request can be set to fail.
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:64:E3:10:20:30").connectGatt(AppHost.app(), false, new BluetoothGattCallback() {
        });
        shadowOf(gatt).setRequestConnectionPriorityResult(false);
        // The callback runs on a daemon thread, so a hang can neither block the test nor keep the
        // JVM alive. After five seconds the thread must have ended.
        Thread discovery = new Thread(() -> callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        discovery.setDaemon(true);
        discovery.start();
        discovery.join(5000);
        assertFalse(discovery.isAlive());
    }
}
