/*
 * Lists nearby devices whose name starts with "AME" and opens MainActivity with the chosen one
 * passed as an ObronexDevice extra. Discovery starts in onCreate through the same listener as the
 * discovery button. That listener checks Bluetooth support and enabled state, asks for coarse
 * location on Android M and later, and then runs the LE discoverer. The LE discoverer's
 * onSwitchDiscoveryType callback starts classic discovery, and the classic listener's
 * onDiscoveryFinished ends the searching UI. Both listeners route every visual change through
 * toggleDiscovery. A state-change receiver and mRestartBluetoothAdapter restart the adapter after
 * an LE scan registration failure, and the demo button and onResume set and clear the DEMO_MODE
 * preference.
 */
package com.obronex.ameconnect.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.adapters.BluetoothItemAdapter;
import com.obronex.ameconnect.bluetooth.BluetoothDiscoverer;
import com.obronex.ameconnect.bluetooth.BluetoothLeDiscoverer;
import com.obronex.ameconnect.bluetooth.ObronexDevice;
import com.obronex.ameconnect.database.DatabaseManager;
import com.obronex.ameconnect.helpers.Constants;
import com.obronex.ameconnect.helpers.RecyclerViewTouchListener;
import com.obronex.ameconnect.interfaces.ClickListener;
import com.obronex.ameconnect.views.DividerItemDecoration;
import com.obronex.ameconnect.views.dialogs.InfoDialog;

import java.lang.reflect.Method;

/**
 * Activity that discovers nearby devices
 */
public class DiscoveryActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DiscoveryActivity.class.getSimpleName();

    private BluetoothItemAdapter mBluetoothItemAdapter;
    private BluetoothDiscoverer mBluetoothDiscoverer;
    private BluetoothLeDiscoverer mBluetoothLeDiscoverer;
    private RecyclerView mBluetoothRecyclerView;
    private View mSearchLayout;
    private View mNoDevicesText;
    private View mNoDevicesHelpText;
    private View mDevicesLayout;
    private View mNoBluetoothText;
    private ImageView mActuatorImage;
    private ProgressBar mProgressBar;
    private ViewSwitcher mSwitcher;
    private Button mDiscoveryButton;
    private Button demoButton;
    /**
     * Non-null only while the search animation loop is scheduled; toggleDiscovery uses null to
     * decide whether the loop must be started or stopped.
     */
    private Handler mHandler;
    /**
     * Set only when an LE scan fails to register; the receiver then re-enables the adapter once it
     * is off and rescans once it is on, clearing the flag.
     */
    private Boolean mRestartBluetoothAdapter = false;
    /**
     * Created lazily, on the first LE result whose name matches the prefix.
     */
    private DatabaseManager mDatabaseManager;

    /**
     * A device is listed only if its name begins with this text: "AME-01" is added, while "Phone"
     * or a null name is skipped.
     */
    private static final String DEVICE_NAME_PREFIX = "AME";

    /**
     * Matched in onRequestPermissionsResult to pick out the location permission request made by
     * startDiscovery.
     */
    private static final int REQUEST_COARSE_LOCATION = 2;
    /**
     * Reassigned from sharedPreferences each time a preference is written.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_discovery, mContentBaseLayout, true);

        // Init bluetooth discoverers
        mBluetoothDiscoverer = new BluetoothDiscoverer(this);
        // Listener fields are set by field initializers, which run before onCreate, so non-null
        // listeners are registered here.
        mBluetoothDiscoverer.setListener(mBluetoothListener);

        mBluetoothLeDiscoverer = new BluetoothLeDiscoverer(this);
        mBluetoothLeDiscoverer.setListener(mBluetoothLeListener);

        // Get UI views
        mDevicesLayout = findViewById(R.id.layout_bluetooth_devices);
        mSearchLayout = findViewById(R.id.layout_search);
        mNoDevicesText = findViewById(R.id.text_no_devices);
        mNoDevicesHelpText = findViewById(R.id.text_no_devices_help);
        mNoBluetoothText = findViewById(R.id.text_no_bluetooth_warning);

        mSwitcher = (ViewSwitcher) findViewById(R.id.switcher_bt);
        mActuatorImage = (ImageView) findViewById(R.id.img_actuator_animate);
        mBluetoothRecyclerView = (RecyclerView) findViewById(R.id.recycler_bluetooth);
        mDiscoveryButton = (Button) findViewById(R.id.button_discovery);
        mDiscoveryButton.setOnClickListener(mDiscoveryClickListener);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        demoButton = (Button) findViewById(R.id.button_demo);
        demoButton.setOnClickListener(this);

        // Setup recycler view adapter
        mBluetoothItemAdapter = new BluetoothItemAdapter(this);
        mBluetoothRecyclerView.setAdapter(mBluetoothItemAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mBluetoothRecyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, 1);
        mBluetoothRecyclerView.addItemDecoration(itemDecoration);

        // Taps and long presses on rows reach mDeviceClickListener with the adapter position.
        mBluetoothRecyclerView.addOnItemTouchListener(
                new RecyclerViewTouchListener(this, mBluetoothRecyclerView, mDeviceClickListener));

        mNoBluetoothText.setVisibility(View.GONE);
        mNoDevicesHelpText.setVisibility(View.GONE);
        mNoDevicesText.setVisibility(View.GONE);

        // Runs the same checks as a tap on the discovery button, so a scan, an enable prompt or a
        // permission prompt starts as soon as the screen opens.
        mDiscoveryClickListener.onClick(mDiscoveryButton);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Must stay registered for the adapter restart sequence to finish; it is unregistered in
        // onDestroy.
        registerReceiver(mReceiver, filter); /** Listening for broadcast about bluetooth state change **/
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_COARSE_LOCATION: {
                // An empty result array, as when the request is interrupted, is handled like a
                // denial.
                if (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getBaseContext(), getString(R.string.discovery_denied_permission), Toast.LENGTH_LONG).show();
                } else { // Permission granted, start discovery
                    // Only the LE scan is started here, matching startDiscovery; classic discovery
                    // follows from the LE listener.
                    mBluetoothLeDiscoverer.startDiscovery();
                }
            }
        }
    }

    /**
     * Toggle UI controls and animations depending on the discovery state
     *
     * @param inProgress   if devices discovery is in progress
     * @param devicesFound if any device were found
     */
    private void toggleDiscovery(final boolean inProgress, final boolean devicesFound) {
        // Example: (true,false) shows the search layout with the Bluetooth image, hides the
        // progress bar, makes the discovery button invisible, hides the demo button and no-device
        // text, and starts the animation; (false,false) shows the no-device image, discovery and
        // demo buttons and no-device text; (true,true) shows the device list with the progress
        // bar.
        Log.d(TAG, String.format("toggleDiscovery(): inProgress: %s devicesFound: %s", inProgress, devicesFound));
        mSearchLayout.setVisibility(!devicesFound ? View.VISIBLE : View.GONE);
        mDevicesLayout.setVisibility(devicesFound ? View.VISIBLE : View.GONE);

        // Change images
        mActuatorImage.setImageResource(!inProgress && !devicesFound ? R.drawable.ic_no_bt_device : R.drawable.ic_bt);
        // The progress bar appears only on the list view, while a scan is still adding devices.
        mProgressBar.setVisibility(inProgress && devicesFound ? View.VISIBLE : View.GONE);

        // Button visibility handling
        mDiscoveryButton.setVisibility(!inProgress ? View.VISIBLE : View.INVISIBLE);
        demoButton.setVisibility(!inProgress && !devicesFound ? View.VISIBLE : View.GONE);
        mNoDevicesText.setVisibility(inProgress || devicesFound ? View.GONE : View.VISIBLE);

        // If discovering is in progress - start animation
        if (inProgress) {
            // Starting only when no handler exists keeps a single loop; the first run creates the
            // handler and reschedules itself.
            if (mHandler == null) {
                mSearchAnimationInvocator.run();
            }
        } else {
            // Removing the pending callback and clearing the handler ends the loop and lets a
            // later scan start it again.
            if (mHandler != null) {
                mHandler.removeCallbacks(mSearchAnimationInvocator);
                mHandler = null;
            }
            // Reset the switcher to its first child
            if (mSwitcher.getDisplayedChild() > 0) {
                mSwitcher.showPrevious();
            }
        }
    }

    /**
     * Scheduled runnable that will simulate animations in the loading state
     */
    private Runnable mSearchAnimationInvocator = new Runnable() {
        @Override
        public void run() {
            // Alternates the two switcher children on each run to give a blinking effect.
            if (mSwitcher.getDisplayedChild() == 0) {
                mSwitcher.showNext();
            } else {
                mSwitcher.showPrevious();
            }

            // Schedule next iteration
            if (mHandler == null) {
                mHandler = new Handler();
            }
            // Reposts itself every 600 ms until toggleDiscovery removes the callback and clears
            // mHandler.
            mHandler.postDelayed(mSearchAnimationInvocator, 600L);
        }
    };

    //----------------------------------------------------- Menu and Activity requests -----------------------------------------------------//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    protected void onStop() {
        // Stop bluetooth discovery
        mBluetoothDiscoverer.stop();
        mBluetoothLeDiscoverer.stop();

        super.onStop();
    }

    /**
     * Used by startEnableBluetooth and matched in onActivityResult.
     */
    private static final int BT_REQUEST_CODE = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BT_REQUEST_CODE) {
            // Any result other than cancel rechecks the adapter before scanning, so discovery
            // starts only if Bluetooth really came on.
            if (resultCode != RESULT_CANCELED) {
                if (mBluetoothDiscoverer.isBluetoothEnabled()) {
                    startDiscovery();
                }
            }
        }
    }

    //----------------------------------------------------- Bluetooth -----------------------------------------------------//

    /**
     * Click listener used for start button
     */
    private final View.OnClickListener mDiscoveryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checks run in order: no adapter shows the unsupported warning, a disabled
            // adapter opens the enable prompt, and only then does a scan start.
            if (!mBluetoothDiscoverer.isBluetoothAvailable()) {
                // Check if device has bluetooth adapter
                mBluetoothListener.onBluetoothNotSupported();
            } else if (!mBluetoothDiscoverer.isBluetoothEnabled()) {
                // If bluetooth not enabled - request user to enable it
                mBluetoothListener.onBluetoothNotEnabled();
            } else {
                // If bluetooth is available and enabled - start device discovery
                startDiscovery();
            }
        }
    };

    /**
     * Click listener used for items for discovered devices
     */
    private final ClickListener mDeviceClickListener = new ClickListener() {

        @Override
        public void onClick(View view, int position) {
            // Same availability checks as the discovery button, so a tap with Bluetooth off
            // prompts the user to enable it instead of connecting.
            if (!mBluetoothDiscoverer.isBluetoothAvailable()) {
                // Check if device has bluetooth adapter
                mBluetoothListener.onBluetoothNotSupported();
                Log.e(TAG, "Device does not support bluetooth!");
            } else if (!mBluetoothDiscoverer.isBluetoothEnabled()) {
                // If bluetooth not enabled - request user to enable it
                mBluetoothListener.onBluetoothNotEnabled();
                Log.w(TAG, "Bluetooth disabled!");
            } else {
                // Stop device discovery
                mBluetoothDiscoverer.stop();
                mBluetoothLeDiscoverer.stop();

                // Remember the name of the selected device
                BluetoothDevice device = mBluetoothItemAdapter.getItem(position);
                // The name is saved under CONNECTED_BLUETOOTH_NAME before either branch runs, so
                // it is written even if pairing later fails.
                editor = sharedPreferences.edit();
                editor.putString(Constants.CONNECTED_BLUETOOTH_NAME, device.getName());
                editor.apply();

                // Classic devices go through pairing and navigate only from
                // mBluetoothListener.onDevicePaired; every other type, such as LE, dual or
                // unknown, navigates at once.
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) { //Classic bluetooth device
                    mBluetoothDiscoverer.ensureDevicePaired(device);
                } else { // Low energy device
                    if (mBluetoothLeDiscoverer.isDevicePaired(device)) {
                        // An existing bond is removed through the hidden removeBond method, found
                        // by reflection; any exception is only logged and navigation goes ahead.
                        try { // Reflection to cancel bond
                            Method m = device.getClass()
                                    .getMethod("removeBond", (Class[]) null);
                            m.invoke(device, (Object[]) null);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    // Perform direct navigation
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    intent.putExtra("device", new ObronexDevice(device.getName(), device.getAddress(), device.getType()));
                    startActivity(intent);
                    // Leaves the device list shown with the animation stopped, ready for when the
                    // user returns.
                    toggleDiscovery(false, true);
                }
            }
        }

        @Override
        public void onLongClick(View view, int pos) {
            // A long press behaves exactly like a tap.
            onClick(view, pos);
        }
    };

    /**
     * Method that request bluetooth start discovery
     */
    private void startDiscovery() {
        // Coarse location permissions are required to start discovery on Android M+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The permission result arrives in onRequestPermissionsResult, which starts the LE
            // scan only if it was granted.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
        } else {
            // Start LE discovery
            mBluetoothLeDiscoverer.startDiscovery();
        }
    }

    /**
     * Listener for LE discoverer
     */
    private final BluetoothLeDiscoverer.Listener mBluetoothLeListener = new BluetoothLeDiscoverer.Listener() {
        @Override
        public void onBluetoothNotSupported() {
            mNoBluetoothText.setVisibility(View.VISIBLE);
            Toast.makeText(getBaseContext(), "Bluetooth is not supported on this device", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onBluetoothNotEnabled() {
            mNoBluetoothText.setVisibility(View.VISIBLE);
            startEnableBluetooth();
        }

        @Override
        public void onDiscoveryStarted() {
            mNoBluetoothText.setVisibility(View.GONE);
            // Clears results from an earlier scan and switches the UI to searching with an empty
            // list.
            mBluetoothItemAdapter.clear();
            mBluetoothItemAdapter.notifyDataSetChanged();
            toggleDiscovery(true, false);
        }

        @Override
        public void onDiscoveryFinished() {

        }

        @Override
        public void onDiscoveryFailed(Integer errorCode) {
            // Restart the bluetooth adapter on this scan failure
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                mRestartBluetoothAdapter = true;
                BluetoothAdapter.getDefaultAdapter().disable();
            }
        }

        @Override
        public void onSwitchDiscoveryType() {
            // Hands over from the LE scan to classic discovery; results from both go into the same
            // adapter list.
            mBluetoothDiscoverer.doDiscovery();
        }

        @Override
        public void onDeviceDiscovered(BluetoothDevice foundDevice, String recordDeviceName) {
            // Filters on the name taken from the scan record, not on the device's own name.
            if (foundDevice != null && recordDeviceName != null) {
                if (recordDeviceName.startsWith(DEVICE_NAME_PREFIX)) {
                    if (mDatabaseManager == null) {
                        // Initialise the datamanager if not already initialised
                        mDatabaseManager = new DatabaseManager(getApplicationContext());
                    }

                    ObronexDevice savedDevice = mDatabaseManager.getDeviceByAddress(foundDevice.getAddress());
                    // A custom name stored for this address is given to the adapter before the
                    // item is added, so the row can use it.
                    if (savedDevice != null) {
                        // Use the saved custom name for this device
                        mBluetoothItemAdapter.setCustomName(savedDevice.getAddress(), savedDevice.getName());
                    }

                    mBluetoothItemAdapter.addItem(foundDevice);
                    // The inserted position is taken as the last index: with 3 items after adding,
                    // position 2 is notified.
                    mBluetoothItemAdapter.notifyItemInserted(mBluetoothItemAdapter.getItemCount() - 1);
                    // Keeps the searching state but switches from the search layout to the device
                    // list.
                    toggleDiscovery(true, true);
                }
            }
        }


        @Override
        public void onDevicePaired(BluetoothDevice device, boolean successful) {
            Log.d(TAG, "Pairing completed: " + successful);
            if (successful) {
                // Perform direct navigation
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                intent.putExtra("device", new ObronexDevice(device.getName(), device.getAddress(), device.getType()));
                startActivity(intent);
            }

            // Runs whether pairing succeeded or not, stopping the animation and leaving the list
            // shown.
            toggleDiscovery(false, true);
        }
    };

    /**
     * Handles bluetooth discovery events
     */
    private final BluetoothDiscoverer.Listener mBluetoothListener = new BluetoothDiscoverer.Listener() {
        @Override
        public void onBluetoothNotSupported() {
            mNoBluetoothText.setVisibility(View.VISIBLE);
            Toast.makeText(getBaseContext(), "Bluetooth is not supported on this device", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onBluetoothNotEnabled() {
            mNoBluetoothText.setVisibility(View.VISIBLE);
            startEnableBluetooth();
        }

        @Override
        public void onDiscoveryStarted() {

        }

        @Override
        public void onDiscoveryFinished() {
            // For example, 0 items gives the no-device screen with the demo button, while 2 items
            // leave the list shown.
            boolean devicesFound = mBluetoothItemAdapter.getItemCount() > 0;
            toggleDiscovery(false, devicesFound);
        }

        @Override
        public void onDeviceDiscovered(BluetoothDevice foundDevice) {
            // Classic results are filtered on the device's own name, and no stored custom name is
            // looked up for them.
            if (foundDevice != null && foundDevice.getName() != null) {
                if (foundDevice.getName().startsWith(DEVICE_NAME_PREFIX)) {
                    // Add device to recycler view
                    mBluetoothItemAdapter.addItem(foundDevice);
                    mBluetoothItemAdapter.notifyItemInserted(mBluetoothItemAdapter.getItemCount() - 1);
                    toggleDiscovery(true, true);
                }
            }
        }

        @Override
        public void onDevicePaired(BluetoothDevice device, boolean successful) {

            if (successful) {
                // Perform direct navigation
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                intent.putExtra("device", new ObronexDevice(device.getName(), device.getAddress(), device.getType()));
                startActivity(intent);
            }

            // Runs whether pairing succeeded or not, leaving the list shown with the animation
            // stopped.
            toggleDiscovery(false, true);
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra gives ERROR, which matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // While the restart flag is set, the off state turns the adapter straight
                        // back on.
                        if (mRestartBluetoothAdapter) {
                            BluetoothAdapter.getDefaultAdapter().enable();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (mRestartBluetoothAdapter) {
                            // Once the adapter is back on, the scan runs again and the flag is
                            // cleared, so later user-driven state changes don't start discovery.
                            startDiscovery();
                            mRestartBluetoothAdapter = false;
                        }
                        break;
                }
            }
        }
    };

    @Override
    public void onHelpClicked() {
        // Show modal dialog with help info for BT
        new InfoDialog(this, getString(R.string.help_discovery_enableBT)).show();
    }

    private void startEnableBluetooth() {
        // The user's answer comes back through onActivityResult with BT_REQUEST_CODE.
        Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(btIntent, BT_REQUEST_CODE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == demoButton.getId()) {
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            editor = sharedPreferences.edit();
            // Set before MainActivity starts; onResume sets it back to false when this screen
            // returns.
            editor.putBoolean(Constants.DEMO_MODE, true);
            editor.apply();
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to this screen always leaves demo mode off.
        editor = sharedPreferences.edit();
        editor.putBoolean(Constants.DEMO_MODE, false);
        editor.apply();
        // Hides the discovery button while either discoverer still reports a scan in progress.
        if (mBluetoothDiscoverer.isDiscovery() || mBluetoothLeDiscoverer.isDiscovery()) {
            mDiscoveryButton.setVisibility(View.GONE);
        } else {
            mDiscoveryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        unregisterReceiver(mReceiver);
    }
}
