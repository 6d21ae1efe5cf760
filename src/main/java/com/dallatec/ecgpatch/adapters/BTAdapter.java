/*
 * Shows Bluetooth devices as list rows with each device's name and address, and turns a tap on a
 * row into a connection request. The device list is read by reference for the count, for binding
 * and for taps. A tap passes the tapped device's name and address to the chosen-device callback,
 * then fires the extra click listener.
 */
package com.dallatec.ecgpatch.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.fragments.DashboardFragment;

import java.util.ArrayList;

public class BTAdapter extends RecyclerView.Adapter<BTAdapter.MainViewHolder> {

    /**
     * Gets the name and address of the tapped device; it is called only from row clicks.
     */
    private DashboardFragment.onDeviceChosen mCallback;

    private ArrayList<BluetoothDevice> mDevices;
    private Context context;
    private View.OnClickListener listener;

    private final String TAG = BTAdapter.class.getSimpleName();

    /**
     * The list is kept by reference, so the item count, binding and tap lookups all read whatever
     * the caller's list holds at that moment.
     */
    public BTAdapter(ArrayList<BluetoothDevice> mDevices, Context context, DashboardFragment.onDeviceChosen mCallback, View.OnClickListener listener) {
        this.mDevices = mDevices;
        this.context = context;
        this.listener = listener;
        this.mCallback = mCallback;
    }

    @Override
    public MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItemView = LayoutInflater.from(context).inflate(R.layout.item_bluetooth, parent, false);

        return new MainViewHolder(listItemView);
    }

    @Override
    public void onBindViewHolder(final MainViewHolder holder, final int position) {
        BluetoothDevice device = mDevices.get(position);
        holder.bluetoothName.setText(device.getName());
        holder.bluetoothId.setText(device.getAddress());
    }

    @Override
    public int getItemCount() {
        // Logs the size on every call, and RecyclerView calls this often.
        Log.d(TAG, "mDevices size " + mDevices.size());
        return mDevices.size();
    }


    public class MainViewHolder extends RecyclerView.ViewHolder {
        protected TextView bluetoothName, bluetoothId;
        protected LinearLayout bluetoothLayout;

        public MainViewHolder(View itemView) {
            super(itemView);

            bluetoothName = itemView.findViewById(R.id.bluetoothName);
            bluetoothId = itemView.findViewById(R.id.bluetoothAddress);

            bluetoothLayout = itemView.findViewById(R.id.bluetoothLayout);

            bluetoothLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "Starting the BLE Service ");
                    // The position is read when the click happens, so the device comes from the
                    // row's current adapter position, not the position it was first bound at.
                    mCallback.connectBLE(mDevices.get(getAdapterPosition()).getName(),
                            mDevices.get(getAdapterPosition()).getAddress());

                    // Runs after the connection request, and the listener gets null, so it must
                    // not use its view argument.
                    listener.onClick(null);
                }
            });
        }
    }
}
