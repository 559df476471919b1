/*
 * Builds a menu screen whose three settings buttons push a new screen onto the back stack and
 * whose rename button opens a dialog prefilled with the saved module name. The dialog result sends
 * the rename command sequence that fits the link type, then stores the new prefixed name in
 * preferences, on the stream reader and in the device database. onResume refreshes the navigation
 * bar.
 */
package com.obronex.ameconnect.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.bluetooth.Communicator;
import com.obronex.ameconnect.bluetooth.ObronexDevice;
import com.obronex.ameconnect.bluetooth.ObronexStreamReader;
import com.obronex.ameconnect.bluetooth.requests.SimpleRequest;
import com.obronex.ameconnect.database.DatabaseManager;
import com.obronex.ameconnect.enums.Command;
import com.obronex.ameconnect.helpers.Constants;
import com.obronex.ameconnect.views.dialogs.BluetoothRenameDialog;
import com.obronex.ameconnect.views.dialogs.InfoDialog;
import com.obronex.ameconnect.views.dialogs.InputDialog;

/**
 * Menu screen whose buttons open the settings screens and rename the Bluetooth module.
 */
public class ExchangeFragment extends MainActivityBaseFragment {

    public ExchangeFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_exchange, container, false);

        // Each listener keeps the one fragment created with this view, so repeated taps reuse that
        // instance until the view is built again.
        layout.findViewById(R.id.button_limitation).setOnClickListener(createOnClickListener(new LimitationFragment()));
        layout.findViewById(R.id.button_speed).setOnClickListener(createOnClickListener(new ActuatorSpeedFragment()));
        layout.findViewById(R.id.button_terminal).setOnClickListener(createOnClickListener(new TerminalFragment()));
        layout.findViewById(R.id.button_rename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        return layout;
    }

    @Override
    public void showHelp() {
        new InfoDialog(getContext(), getString(R.string.help_exchange)).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the navigation bar in step with this screen when it is shown again.
        getCommunicationInterface().refreshUI();
    }

    private View.OnClickListener createOnClickListener(final Fragment fragment) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // forward true adds a back stack entry named "NavigationBar", so Back returns to
                // this menu.
                getCommunicationInterface().switchFragment(fragment, true, "NavigationBar");
            }
        };
    }

    /**
     * The module keeps the "AME" prefix that discovery looks for; the typed name follows it. In
     * demo mode there is no module, so nothing is sent or saved.
     */
    private void showRenameDialog() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        BluetoothRenameDialog dialog = new BluetoothRenameDialog(getContext(),
                preferences.getString(Constants.CONNECTED_BLUETOOTH_NAME, ""));
        dialog.setOnDialogResult(new InputDialog.OnDialogResult() {
            @Override
            public void returnResult(String result) {
                Communicator communicator = getCommunicationInterface().getDeviceCommander();
                ObronexDevice device = communicator.getDevice();
                // For example, " Lift 2 " becomes "Lift 2" and is stored as "AME Lift 2".
                String name = result.trim();
                if (device == null) {
                    return;
                }

                // Classic and LE modules take different command sets; each sequence enters a mode
                // first and resets the module last, and the requests are sent in this order.
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    communicator.send(new SimpleRequest(Command.REMOTE_MODE));
                    communicator.send(new SimpleRequest(Command.RENAME_BLUETOOTH, name));
                    communicator.send(new SimpleRequest(Command.REMEMBER_NAME));
                    communicator.send(new SimpleRequest(Command.RESET_BLUETOOTH));
                } else {
                    communicator.send(new SimpleRequest(Command.COMMAND_MODE));
                    communicator.send(new SimpleRequest(Command.RENAME_BLUETOOTH_LE, name));
                    communicator.send(new SimpleRequest(Command.RESET_BLUETOOTH_LE));
                }

                String newName = "AME " + name;
                // Stored under NEW_BLUETOOTH_NAME, a different key from the
                // CONNECTED_BLUETOOTH_NAME that prefills the dialog.
                preferences.edit().putString(Constants.NEW_BLUETOOTH_NAME, newName).apply();
                // A static setter, so it applies to the reader class and not to one reader
                // instance.
                ObronexStreamReader.setNewBluetoothName(newName);
                // The record keeps the device's address and type with the new name.
                new DatabaseManager(getContext()).insertDevice(
                        new ObronexDevice(newName, device.getAddress(), device.getType()));
            }
        });
        dialog.show();
    }
}
