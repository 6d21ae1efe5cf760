package com.dallatec.ecgpatch.standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dallatec.ecgpatch.services.MessengerService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the ECG patch, which cannot be had here (a device is not rebuilt). On Robolectric's
 * Bluetooth shadows it advertises as ECG_PATCH with the 0xFFE0 service, accepts the GATT connection
 * the app's service makes, and serves 0xFFE0 (ECG notify, write, clock, firmware config, scrambling
 * off), the battery service and the device-information service. It streams the ADC samples of an
 * input file (one value a line, 200 Hz, looped) as this build unpacks them: 20-byte notifications of
 * a header byte (0x80, tag bit 0x10), a sequence byte (0 to 251) and twelve 12-bit samples, each
 * epoch of twelve packets interleaved. It can drop the link. Time is the test's: stream(seconds)
 * sends that many seconds of ECG and moves the clock on.
 */
public class PatchStandIn {

    public static final String NAME = "ECG_PATCH";

    public final String address;

    private final int[] samples;
    private final BluetoothGattCharacteristic ecg = characteristic(MessengerService.HEART_RATE_MEASURED_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying;

    private final int[] epoch = new int[144];
    private int row = 12;
    private int next;
    private int sequence;
    private long streamed;
    private boolean tagPressed, tagged;

    public PatchStandIn(String address, String ecgResource, String firmware, String hardware, int batteryMillivolts) throws Exception {
        this.address = address;
        this.samples = read(ecgResource);

        BluetoothGattService ecgService = new BluetoothGattService(MessengerService.HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ecg.addDescriptor(new BluetoothGattDescriptor(MessengerService.CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        ecgService.addCharacteristic(ecg);
        ecgService.addCharacteristic(characteristic(MessengerService.WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE));
        ecgService.addCharacteristic(value(characteristic(MessengerService.GTE_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE), new byte[4]));
        // bytes 2 and 3 hold the firmware options; the top bit of byte 3 (scrambling) is off
        ecgService.addCharacteristic(value(characteristic(MessengerService.FIRMWARE_CONFIGURATION_UUID, BluetoothGattCharacteristic.PROPERTY_READ), new byte[]{1, 0, 0x0C, 0x00}));
        services.add(ecgService);

        BluetoothGattService battery = new BluetoothGattService(MessengerService.BATTERY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // millivolts, high byte first
        battery.addCharacteristic(value(characteristic(MessengerService.BATTERY_LEVEL_UUID, BluetoothGattCharacteristic.PROPERTY_READ), new byte[]{(byte) (batteryMillivolts >> 8), (byte) batteryMillivolts}));
        services.add(battery);

        BluetoothGattService info = new BluetoothGattService(MessengerService.DEVICE_INFO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(value(characteristic(MessengerService.FIRMWARE_REV_UUID, BluetoothGattCharacteristic.PROPERTY_READ), firmware.getBytes(StandardCharsets.US_ASCII)));
        info.addCharacteristic(value(characteristic(MessengerService.HARDWARE_REV_UUID, BluetoothGattCharacteristic.PROPERTY_READ), hardware.getBytes(StandardCharsets.US_ASCII)));
        info.addCharacteristic(value(characteristic(MessengerService.SYSTEM_ID_UUID, BluetoothGattCharacteristic.PROPERTY_READ), systemId(address)));
        services.add(info);
    }

    /** Starts advertising: scans of the phone's adapter now find the patch by name and service. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] advert = new byte[7 + 2 + name.length];
        byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF, (byte) (name.length + 1), 0x09};
        System.arraycopy(head, 0, advert, 0, head.length);
        System.arraycopy(name, 0, advert, head.length, name.length);
        // Every scan reports the patch at a fixed -60 dBm, whereas a real patch's signal strength
        // varies with its distance from the phone.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advert), -60, SystemClock.elapsedRealtimeNanos()));
    }

    /** A new GATT client: the patch serves its services and answers the connection a moment later. */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : services)
            shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(ecg);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new PatchSide());
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** True once the app has turned the ECG notifications on. */
    public boolean isNotifying() {
        return isConnected() && notifying;
    }

    /** The link drops (the patch is out of reach); the patch goes on advertising. */
    public void dropLink() {
        if (isConnected())
            shadowOf(gatt).notifyDisconnection(address);
    }

    /** The tag button: the packets of the next epoch carry the tag bit. */
    public void pressTag() {
        tagPressed = true;
    }

    /** Sends the given seconds of ECG, 200 samples a second, moving the app's clock on a second at a time. */
    public void stream(int seconds) {
        for (int s = 0; s < seconds; s++) {
            long due = (streamed + 200) / 12 - streamed / 12;
            streamed += 200;
            for (int p = 0; p < due && isNotifying(); p++)
                notifyPacket();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private void notifyPacket() {
        if (row == 12) {
            for (int i = 0; i < epoch.length; i++)
                epoch[i] = samples[next++ % samples.length];
            row = 0;
            tagged = tagPressed;
            tagPressed = false;
        }
        // packet r of an epoch carries samples r, 12 + r, 24 + r ... of it, two to every three bytes
        byte[] packet = new byte[20];
        packet[0] = (byte) (tagged ? 0x90 : 0x80);
        packet[1] = (byte) sequence;
        for (int c = 0; c < 12; c += 2) {
            int a = epoch[c * 12 + row], b = epoch[(c + 1) * 12 + row], k = 2 + c / 2 * 3;
            packet[k] = (byte) a;
            packet[k + 1] = (byte) (((a >> 8) & 0xF) << 4 | ((b >> 8) & 0xF));
            packet[k + 2] = (byte) b;
        }
        row++;
        sequence = (sequence + 1) % 252;
        ecg.setValue(packet);
        app.onCharacteristicChanged(gatt, ecg, packet);
    }

    /** The patch's side of the GATT calls: takes the writes, hands every callback on to the app. */
    private class PatchSide extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying |= descriptor.getUuid().equals(MessengerService.CONFIG_DESCRIPTOR);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattCharacteristic value(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        return characteristic;
    }

    /** The system id as patches form it from their address: three bytes, two zeros, three bytes, low byte first. */
    private static byte[] systemId(String address) {
        String[] part = address.split(":");
        byte[] id = new byte[8];
        for (int i = 0; i < 6; i++)
            id[i < 3 ? 7 - i : 5 - i] = (byte) Integer.parseInt(part[i], 16);
        return id;
    }

    public static int[] read(String resource) throws Exception {
        List<Integer> values = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(PatchStandIn.class.getResourceAsStream(resource), StandardCharsets.US_ASCII))) {
            for (String line; (line = in.readLine()) != null; )
                if (!line.trim().isEmpty())
                    values.add(Integer.parseInt(line.trim()));
        }
        return values.stream().mapToInt(Integer::intValue).toArray();
    }
}
