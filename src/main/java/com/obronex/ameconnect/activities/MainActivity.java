/*
 * Picks one communicator when the activity is created, shows the controller screen first, and lets
 * the hosted screens reach that link and the last replies through the
 * FragmentCommunicationInterface methods. Screens ask for fresh data through the refresh methods,
 * each of which sends a new request through the communicator and returns at once. The setters hold
 * the last system, motor and input/output data until they are replaced. The communicator lives
 * from onCreate to onDestroy; only in the LE case does onCreate also bind the service and register
 * a receiver, and onDestroy undoes both.
 */
package com.obronex.ameconnect.activities;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.bluetooth.BluetoothCommunicator;
import com.obronex.ameconnect.bluetooth.BluetoothLeCommunicator;
import com.obronex.ameconnect.bluetooth.BluetoothLeService;
import com.obronex.ameconnect.bluetooth.Communicator;
import com.obronex.ameconnect.bluetooth.ObronexDevice;
import com.obronex.ameconnect.bluetooth.requests.InputOutputParamRequest;
import com.obronex.ameconnect.bluetooth.requests.MotorParamRequest;
import com.obronex.ameconnect.bluetooth.requests.SystemParamRequest;
import com.obronex.ameconnect.enums.Actuator;
import com.obronex.ameconnect.fragments.ControllerFragment;
import com.obronex.ameconnect.fragments.DiagnosticsFragment;
import com.obronex.ameconnect.fragments.ExchangeFragment;
import com.obronex.ameconnect.helpers.Constants;
import com.obronex.ameconnect.interfaces.DemoCommunicator;
import com.obronex.ameconnect.interfaces.FragmentCommunicationInterface;
import com.obronex.ameconnect.interfaces.IHelp;
import com.obronex.ameconnect.views.NavigationBar;

/**
 * Hosts the controller, diagnostics and exchange screens over one communicator: the demo one, or
 * the classic or LE link to the device handed over in the "device" extra.
 */
public class MainActivity extends BaseActivity implements FragmentCommunicationInterface {

    /**
     * Always assigned in onCreate, since each of its three branches sets it, and used by every
     * refresh method and by onDestroy.
     */
    private Communicator mCommunicator;
    private NavigationBar mNavigationBar;

    /**
     * Each of these three stays null until its setter is called; isDataRefreshed needs all three.
     */
    private SystemParamRequest mSystemData;
    private MotorParamRequest mMotorData;
    private InputOutputParamRequest mInputOutputData;
    private Actuator mConnectedActuator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates into the frame that BaseActivity.onCreate creates, so super.onCreate has to run
        // first or the parent is null.
        getLayoutInflater().inflate(R.layout.activity_main, mContentBaseLayout, true);

        ObronexDevice device = (ObronexDevice) getIntent().getSerializableExtra("device");
        // The demo preference wins even when a device was passed, and a missing extra also falls
        // back to demo; for example, preference false and no "device" extra gives a
        // DemoCommunicator.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.DEMO_MODE, false) || device == null) {
            mCommunicator = new DemoCommunicator();
        } else if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            mCommunicator = new BluetoothCommunicator(device, this);
        } else {
            mCommunicator = new BluetoothLeCommunicator(device, this);
            // BIND_AUTO_CREATE starts BluetoothLeService if it is not running, and the
            // communicator's own ServiceConnection receives the binder.
            bindService(new Intent(this, BluetoothLeService.class), mCommunicator.getServiceConnection(), Context.BIND_AUTO_CREATE);
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
            filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
            filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
            filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
            // This receiver gets the four GATT actions that BluetoothLeService broadcasts.
            registerReceiver(mCommunicator.getBroadcastReceiver(), filter);
        }

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the fragment manager restores the shown screen itself, so the controller
        // is added only on a fresh start; adding it again would put a second one in the container.
        if (savedInstanceState == null) {
            ControllerFragment controllerFragment = new ControllerFragment();
            fm.beginTransaction()
                    .add(R.id.fragment_container, controllerFragment, controllerFragment.getClass().getSimpleName())
                    .commit();
        }
        // Back steps and tab switches change the shown screen; the bar follows it.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refreshUI();
            }
        });

        mNavigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        // Diagnostics and exchange fragments are created once here, and the bar keeps those
        // instances for its taps.
        mNavigationBar.setHomeClick(fm, null);
        mNavigationBar.setDiagnosticsClick(this, fm, new DiagnosticsFragment());
        mNavigationBar.setExchangeClick(this, fm, new ExchangeFragment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The receiver and service are released only for the LE communicator because only that
        // branch registered them; unregisterReceiver throws IllegalArgumentException for a
        // receiver that was never registered.
        mCommunicator.stop();
        if (mCommunicator instanceof BluetoothLeCommunicator) {
            unregisterReceiver(mCommunicator.getBroadcastReceiver());
            unbindService(mCommunicator.getServiceConnection());
        }
        super.onDestroy();
    }

    private Fragment getShownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public void onHelpClicked() {
        // Help reaches the screen currently in the container, and only when it implements IHelp;
        // otherwise the tap does nothing.
        Fragment fragment = getShownFragment();
        if (fragment instanceof IHelp) {
            ((IHelp) fragment).showHelp();
        }
    }

    @Override
    public Communicator getDeviceCommander() {
        return mCommunicator;
    }

    @Override
    public void switchFragment(Fragment fragment, boolean forward, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment's tag is always its class name; the tag argument only names the back stack
        // entry, which is added only when forward is true so that Back returns to the previous
        // screen.
        ft.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName());
        if (forward) {
            ft.addToBackStack(tag);
        }
        ft.commit();
    }

    @Override
    public void refreshFragment(Fragment fragment) {
        // Detaching and reattaching in one transaction destroys and rebuilds the fragment's view,
        // so onCreateView runs again with the current data.
        getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
    }

    @Override
    public SystemParamRequest getSystemData() {
        return mSystemData;
    }

    @Override
    public void setSystemData(SystemParamRequest data) {
        mSystemData = data;
    }

    @Override
    public InputOutputParamRequest getInputOutputData() {
        return mInputOutputData;
    }

    @Override
    public void setInputOutputData(InputOutputParamRequest data) {
        mInputOutputData = data;
    }

    @Override
    public MotorParamRequest getMotorData() {
        return mMotorData;
    }

    @Override
    public void setMotorData(MotorParamRequest data) {
        mMotorData = data;
    }

    @Override
    public boolean isDataRefreshed() {
        // For example, with system and motor data set but no input/output data this is false.
        return mSystemData != null && mMotorData != null && mInputOutputData != null;
    }

    @Override
    public Actuator getConnectedActuator() {
        return mConnectedActuator;
    }

    @Override
    public void setConnectedActuator(Actuator connectedActuator) {
        mConnectedActuator = connectedActuator;
    }

    @Override
    public void refreshData() {
        // Sends three separate requests, system then motor then input/output; their replies come
        // later and are not returned here.
        refreshSystemParams();
        refreshMotorParams();
        refreshInputOutputParams();
    }

    @Override
    public void refreshUI() {
        // Called on every back stack change and from screens such as ExchangeFragment in onResume,
        // so the bar matches the shown screen.
        mNavigationBar.refreshDisplay(getShownFragment());
    }

    @Override
    public void refreshSystemParams() {
        mCommunicator.send(new SystemParamRequest());
    }

    @Override
    public void refreshInputOutputParams() {
        mCommunicator.send(new InputOutputParamRequest());
    }

    @Override
    public void refreshMotorParams() {
        mCommunicator.send(new MotorParamRequest());
    }
}
