/*
 * Holds the devices found by a scan plus a map from address to a user-given name, and binds each
 * row with the name and address. addItem rejects any address already listed, so repeated scan
 * reports leave one row each. Neither clear, addItem nor setCustomName notifies the adapter, so
 * rows on screen change only after the caller notifies it.
 */
package com.obronex.ameconnect.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.ameconnect.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists discovered devices, one row per address, under their custom name when one is set.
 */
public class BluetoothItemAdapter extends RecyclerView.Adapter<BluetoothItemAdapter.ViewHolder> {
    private final LayoutInflater mInflater;
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    /**
     * Keyed by address and not emptied by clear, so a name set once still applies when a later
     * scan finds the same device.
     */
    private final Map<String, String> mCustomNames = new HashMap<>();

    public BluetoothItemAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void clear() {
        mDevices.clear();
    }

    /**
     * A scan reports the same device many times; a device already listed is not added again.
     */
    public void addItem(BluetoothDevice device) {
        // Linear search by address, so each add costs one pass over the list.
        for (BluetoothDevice listed : mDevices) {
            if (listed.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        mDevices.add(device);
    }

    public BluetoothDevice getItem(int position) {
        return mDevices.get(position);
    }

    public void setCustomName(String address, String name) {
        mCustomNames.put(address, name);
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_bluetooth_device, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BluetoothDevice device = mDevices.get(position);
        // For example, an address mapped to "Lift 2" shows "Lift 2"; an unmapped one shows
        // getName, which may be null for a device that did not report a name.
        String customName = mCustomNames.get(device.getAddress());
        holder.mNameText.setText(customName != null ? customName : device.getName());
        holder.mAddressText.setText(device.getAddress());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mNameText;
        final TextView mAddressText;

        ViewHolder(View itemView) {
            super(itemView);
            mNameText = (TextView) itemView.findViewById(R.id.text_device_name);
            mAddressText = (TextView) itemView.findViewById(R.id.text_device_address);
        }
    }
}
