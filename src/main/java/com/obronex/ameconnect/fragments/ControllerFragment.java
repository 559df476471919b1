/*
 * Drives the actuator control screen. The base class's refresh loop calls issueRequests on each
 * tick. That call polls motor and system parameters, moves a block inside a stretch area to mirror
 * the valve position, and sets the button states from the device mode. Button clicks send
 * SimpleRequest commands through the device commander. EventBus responses store the parsed
 * parameters in the communication interface and feed any open calibration dialog. The layout
 * heights are measured once after the first layout and drive the animation math. The name and
 * number labels are filled from cached data on resume or from the first complete system response.
 */
package com.obronex.ameconnect.fragments;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.bluetooth.requests.InputOutputParamRequest;
import com.obronex.ameconnect.bluetooth.requests.MotorParamRequest;
import com.obronex.ameconnect.bluetooth.requests.SimpleRequest;
import com.obronex.ameconnect.bluetooth.requests.SystemParamRequest;
import com.obronex.ameconnect.enums.Actuator;
import com.obronex.ameconnect.enums.Command;
import com.obronex.ameconnect.helpers.ColorResourceHelper;
import com.obronex.ameconnect.helpers.Constants;
import com.obronex.ameconnect.helpers.ObronexResponseHelper;
import com.obronex.ameconnect.helpers.LocaleCompat;
import com.obronex.ameconnect.interfaces.DeviceCommander;
import com.obronex.ameconnect.views.PositionIndicatorView;
import com.obronex.ameconnect.views.dialogs.ActuatorCalibratingDialog;
import com.obronex.ameconnect.views.dialogs.InfoDialog;
import com.obronex.ameconnect.views.dialogs.InputDialog;
import com.obronex.ameconnect.views.dialogs.ValvePositionInputDialog;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ControllerFragment extends MainActivityBaseFragment {

    private static final String TAG = "ControllerFragment";

    /**
     * The normal tick period is handed to the base class by the constructor. When the demo
     * preference is set, onCreateView swaps it for the demo period, giving ten ticks a second.
     */
    private static final int REFRESH_INTERVAL_MS = 1000;
    private static final int REFRESH_INTERVAL_DEMO_MODE = 100;

    /**
     * This starts at 5 so the first tick's pre-increment reaches 6 and refreshes system params at
     * once. After the reset to 0, it fires again on every sixth tick.
     */
    private int mCounter = 5;

    private PositionIndicatorView mPositionIndicator;

    private Button mModeButton;
    private ImageButton mUpButton;
    private Button mStopButton;
    private ImageButton mDownButton;
    private Button mPositionButton;
    private Button mCalibrationButton;

    private ObjectAnimator mAnimator;
    /**
     * These hold the heights of mStretch and mBlock, read once after the first layout. Their
     * difference is how far the block can travel. Both stay 0 until measured, so earlier ticks
     * animate to a translation of 0.
     */
    private int mVirtualHeight;
    private int mBlockHeight;

    private FrameLayout mStretch;
    private RelativeLayout mBlock;

    private TextView mDeviceNameText;
    private TextView mDeviceNumberText;

    /**
     * This is created only by the calibration button. Once created, it keeps receiving updates
     * from responses, onResume and animateValve.
     */
    private ActuatorCalibratingDialog mCalibrationDialog;

    private String mConnectingString;
    /**
     * This is the number of dots appended to the connecting label. issueRequests cycles it through
     * 0 to 3.
     */
    private int mIndex;

    private Resources mResources;

    /**
     * This stays false until a system response has supplied a non-empty title and number. onResume
     * clears it so the labels are rebuilt after each resume.
     */
    private boolean mNameAndNumberSet;

    public ControllerFragment() {
        super(REFRESH_INTERVAL_MS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_controller, container, false);

        mPositionIndicator = (PositionIndicatorView) layout.findViewById(R.id.view_position_indicator);

        mDeviceNameText = (TextView) layout.findViewById(R.id.text_scheme_device_name);
        mDeviceNumberText = (TextView) layout.findViewById(R.id.text_scheme_device_number);
        mConnectingString = getString(R.string.connecting);

        mModeButton = (Button) layout.findViewById(R.id.button_mode);
        mUpButton = (ImageButton) layout.findViewById(R.id.button_up);
        mStopButton = (Button) layout.findViewById(R.id.button_stop);
        mDownButton = (ImageButton) layout.findViewById(R.id.button_down);
        mPositionButton = (Button) layout.findViewById(R.id.button_position);
        mCalibrationButton = (Button) layout.findViewById(R.id.button_calibrate);

        mStretch = (FrameLayout) layout.findViewById(R.id.layout_middle_stretch);
        mBlock = (RelativeLayout) layout.findViewById(R.id.layout_moving);

        // The listener removes itself after its first callback, so the height is captured once.
        // Later size changes are not picked up.
        mStretch.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mVirtualHeight = mStretch.getHeight();
                ViewTreeObserver obs = mStretch.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        });

        mBlock.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBlockHeight = mBlock.getHeight();
                ViewTreeObserver obs = mBlock.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        });

        // The animator is configured once here. Each tick only sets the duration and a single
        // target value, so the animation starts from the block's current translation.
        mAnimator = new ObjectAnimator();
        mAnimator.setTarget(mBlock);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setProperty(View.TRANSLATION_Y);

        mModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCommunicationInterface().refreshData();
                // This is the mode before the toggle. animateValve labels controller mode as auto, so a click
                // here switches to the other mode and updates the buttons ahead of the next
                // refresh.
                int mode = getCommunicationInterface().getDeviceCommander().getMode();
                switch (mode) {
                    case DeviceCommander.MODE_CONTROLLER:
                        getCommunicationInterface().getDeviceCommander().send(new SimpleRequest(Command.ENABLE_SERVICE_MODE));
                        mModeButton.setText(mResources.getString(R.string.controller_button_mode_manual));
                        enableButton(mUpButton, false);
                        enableButton(mStopButton, true);
                        enableButton(mDownButton, false);
                        enableButton(mPositionButton, false);
                        enableButton(mCalibrationButton, false);
                        break;
                    case DeviceCommander.MODE_MANUAL:
                        getCommunicationInterface().getDeviceCommander().send(new SimpleRequest(Command.DISABLE_SERVICE_MODE));
                        mModeButton.setText(mResources.getString(R.string.controller_button_mode_auto));
                        disableButton(mUpButton);
                        disableButton(mStopButton);
                        disableButton(mDownButton);
                        disableButton(mPositionButton);
                        disableButton(mCalibrationButton);
                        break;
                    // Any mode other than the two known ones leaves the labels and buttons
                    // unchanged and only shows a toast.
                    default:
                        Toast.makeText(getActivity(), "Unknown command", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
        mUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCommunicationInterface().getDeviceCommander().send(new SimpleRequest(Command.GO_UP));
                // The clicked arrow is styled as active and the opposite arrow goes back to its
                // normal red state, so at most one direction looks active.
                clickButton(v);
                resetButton(mDownButton);
            }
        });
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCommunicationInterface().getDeviceCommander().send(new SimpleRequest(Command.STOP));
                // Stop clears the active look from both arrows.
                resetButton(mUpButton);
                resetButton(mDownButton);
            }
        });
        mDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCommunicationInterface().getDeviceCommander().send(new SimpleRequest(Command.GO_DOWN));
                clickButton(v);
                resetButton(mUpButton);
            }
        });
        mPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshing is paused while the dialog is open and resumed only from the dismiss
                // listener, however the dialog closes.
                suspendRefreshing();

                ValvePositionInputDialog d = new ValvePositionInputDialog(getContext(), getCommunicationInterface());
                d.setOnDialogResult(new InputDialog.OnDialogResult() {
                    @Override
                    public void returnResult(String result) {
                        try {
                            // The result is parsed and turned back into a string, so "042" is sent
                            // as "42". Input such as " 42" or "abc" throws, is logged, and sends
                            // no command.
                            getCommunicationInterface().getDeviceCommander().send(
                                    new SimpleRequest(Command.GO_TO_POSITION, String.valueOf(Integer.parseInt(result))));
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Error while setting position");
                        }
                        // Both arrows are reset even when parsing failed.
                        resetButton(mUpButton);
                        resetButton(mDownButton);
                    }
                });
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        resumeRefreshing();
                    }
                });
                d.show();
            }
        });
        mCalibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In demo mode nothing is sent and a snackbar is shown instead.
                if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(Constants.DEMO_MODE, false)) {
                    getCommunicationInterface().getDeviceCommander().send(new SimpleRequest(Command.CALIBRATE));

                    MotorParamRequest motorParam = getCommunicationInterface().getMotorData();
                    SystemParamRequest systemParam = getCommunicationInterface().getSystemData();

                    // The progress dialog opens only if motor and system data are already cached.
                    // The calibrate command has been sent either way.
                    if (motorParam != null && systemParam != null) {
                        mCalibrationDialog = new ActuatorCalibratingDialog(getContext(), motorParam, systemParam);
                        mCalibrationDialog.show();
                    }
                } else {
                    Snackbar.make(mCalibrationButton,
                            getActivity().getResources().getString(R.string.not_available_in_demo), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(Constants.DEMO_MODE, false)) {
            changeRefreshRate(REFRESH_INTERVAL_DEMO_MODE);
        }

        // All controls start disabled. They are enabled from the device mode on the first tick
        // that finds refreshed data.
        disableButton(mUpButton);
        disableButton(mStopButton);
        disableButton(mDownButton);
        disableButton(mPositionButton);
        disableButton(mCalibrationButton);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the flag lets the next system response resolve the actuator and labels again.
        mNameAndNumberSet = false;
        Actuator actuator = getCommunicationInterface().getConnectedActuator();

        //Update device name and number
        if (actuator != null) {
            mDeviceNameText.setText(actuator.getFullTitle());
            SystemParamRequest systemParamRequest = getCommunicationInterface().getSystemData();
            if (systemParamRequest != null) {
                String number = systemParamRequest.getNumber();
                if (number != null && !number.isEmpty()) {
                    mDeviceNumberText.setText(getString(R.string.controller_device_number_format, number));
                    // The calibration dialog gets cached values only when a non-empty device
                    // number is present.
                    if (mCalibrationDialog != null) {
                        mCalibrationDialog.update(systemParamRequest);
                        mCalibrationDialog.update(getCommunicationInterface().getMotorData());
                    }
                }
            }
        } else {
            mDeviceNameText.setText(R.string.connecting);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the animation avoids moving views while paused. DISABLE_SERVICE_MODE is the
        // same command the mode button sends to leave manual mode.
        mAnimator.cancel();
        getCommunicationInterface().getDeviceCommander().send(new SimpleRequest(Command.DISABLE_SERVICE_MODE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showHelp() {
        new InfoDialog(getContext(), R.layout.dialog_content_controller_info).show();
    }

    @Override
    public void issueRequests() {
        // animateValve runs first and requests any missing data. Motor params are then refreshed
        // on every tick, and system params only when the counter rolls over.
        animateValve();
        getCommunicationInterface().refreshMotorParams();
        if (++mCounter > 5) {
            getCommunicationInterface().refreshSystemParams();
            mCounter = 0;
        }

        // Set device name label according to connection status (currently connecting or not)
        int status = getCommunicationInterface().getDeviceCommander().getConnectionStatus();
        // Status 0, 2 and 3 each set the label. Any other value leaves the label as it was.
        switch (status) {
            case 0:
                mDeviceNameText.setText(R.string.disconnected);
                break;
            case 2:
                // With mIndex 0 the plain connecting string is shown. mIndex 1 to 3 append that
                // many dots from the "..." suffix. After the three-dot frame, mIndex becomes 4 and
                // is reset to 0.
                mDeviceNameText.setText((mConnectingString + "...").subSequence(0, mConnectingString.length() + mIndex++).toString());
                if (mIndex > 3) {
                    mIndex = 0;
                }
                break;
            case 3:
                Actuator actuator = getCommunicationInterface().getConnectedActuator();
                if (actuator != null) {
                    mDeviceNameText.setText(actuator.getFullTitle());
                }
                break;
        }
    }

    /**
     * Handlers are delivered on the main thread, so they write the views and dialog directly. Each
     * handler first stores the response in the communication interface for the other screens and
     * for animateValve.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceResponse(MotorParamRequest response) {
        getCommunicationInterface().setMotorData(response);
        if (mCalibrationDialog != null) {
            mCalibrationDialog.update(response);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceResponse(InputOutputParamRequest response) {
        getCommunicationInterface().setInputOutputData(response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceResponse(SystemParamRequest response) {
        getCommunicationInterface().setSystemData(response);
        // The actuator is looked up from the reported name and upward force only until the labels
        // are set once. Responses after that only update the cached data.
        if (!mNameAndNumberSet && response != null) {
            Actuator actuator = Actuator.findActuator(response.getName(), response.getForceUp());

            getCommunicationInterface().setConnectedActuator(actuator);

            // When no actuator matches, the raw reported name is used as the title.
            String fullTitle = actuator != null ? actuator.getFullTitle() : response.getName();
            String number = response.getNumber();
            // The flag is set only when both title and number are non-empty. Otherwise every
            // following system response retries.
            if (fullTitle != null && number != null && !fullTitle.isEmpty() && !number.isEmpty()) {
                number = getString(R.string.controller_device_number_format, number);
                mDeviceNameText.setText(fullTitle);
                mDeviceNumberText.setText(number);
                mNameAndNumberSet = true;
                if (mCalibrationDialog != null) {
                    mCalibrationDialog.update(response);
                }
            }
        }
    }

    /**
     * This marks the pressed control as active with a white arrow, or white text for a plain
     * button.
     */
    private void clickButton(View button) {
        button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_normal_active));
        if (button instanceof ImageButton) {
            ((ImageButton) button).setImageResource(R.drawable.ic_arrow_white);
        } else if (button instanceof Button) {
            ((Button) button).setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        }
    }

    /**
     * Enables the control with the normal background and arrow. For text buttons, showRed picks
     * the alt text colour resource, and only the stop button passes true.
     */
    private void enableButton(View button, boolean showRed) {
        button.setEnabled(true);
        button.setBackgroundResource(R.drawable.button_normal);
        if (button instanceof ImageButton) {
            ((ImageButton) button).setImageResource(R.drawable.button_image_arrow);
        } else if (button instanceof Button) {
            ((Button) button).setTextColor(
                    ColorStateList.valueOf(ColorResourceHelper.getColor(getContext(), (showRed) ? R.drawable.button_normal_text_alt : R.drawable.button_normal_text)));
        }
    }

    /**
     * Disables the control and greys out its arrow or text, so clicks are ignored until
     * enableButton runs.
     */
    private void disableButton(View button) {
        button.setEnabled(false);
        button.setBackgroundResource(R.drawable.button_disabled);
        if (button instanceof ImageButton) {
            ((ImageButton) button).setImageResource(R.drawable.ic_arrow_gray);
        } else if (button instanceof Button) {
            ((Button) button).setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextSecondary));
        }
    }

    /**
     * Returns an arrow button to its normal, not-active look with the red arrow.
     */
    private void resetButton(ImageButton button) {
        button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_normal));
        button.setImageResource(R.drawable.ic_arrow_red);
    }

    private void animateValve() {
        // Each missing piece of cached data is requested here. The animation itself waits until
        // isDataRefreshed, because the block below reads the system and motor data directly.
        if (getCommunicationInterface().getSystemData() == null) {
            getCommunicationInterface().refreshSystemParams();
        }
        if (getCommunicationInterface().getMotorData() == null) {
            getCommunicationInterface().refreshMotorParams();
        }
        if (getCommunicationInterface().getInputOutputData() == null) {
            getCommunicationInterface().refreshInputOutputParams();
        }

        if (getCommunicationInterface().isDataRefreshed()) {
            Actuator ac = getCommunicationInterface().getConnectedActuator();
            // Raw height and position are converted with calculateActualLength for the connected
            // actuator, so both are in the same unit before they are divided.
            double fullHeight = ObronexResponseHelper.calculateActualLength(ac, getCommunicationInterface().getSystemData().getFullHeight().intValue());
            double position = ObronexResponseHelper.calculateActualLength(ac, getCommunicationInterface().getMotorData().getPosition());
            if (mCalibrationDialog != null && getCommunicationInterface().getMotorData().isCalibrating()) {
                mCalibrationDialog.update(getCommunicationInterface().getSystemData());
                mCalibrationDialog.update(getCommunicationInterface().getMotorData());
            }

            // A negative position or a zero full height skips the animation and requests both
            // parameter sets again.
            if (position >= 0 && fullHeight > 0) {
                mAnimator.setDuration(200);
                // Example: fullHeight 100, position 25, stretch 500 and block 100 give vLen 400
                // and coefficient 0.25. pos becomes 0.75 × 400 = 300 px down, and the label shows
                // 25%.
                double vLen = mVirtualHeight - mBlockHeight;
                double coefficient = position / fullHeight;
                double pos = (1.0 - coefficient) * (mVirtualHeight - mBlockHeight);    // inverted: 100% at the top, 0% at the bottom

                // A position beyond full height gives a negative pos, which is clamped to 0 (top)
                // and shown as 100%. A negative coefficient is clamped to the bottom and shown as
                // 0%.
                if (pos > vLen) {
                    pos = vLen;
                    coefficient = .0;
                } else if (pos < .0) {
                    pos = .0;
                    coefficient = 1.0;
                }
                mAnimator.setFloatValues((float) pos);
                mAnimator.start();

                Locale locale = LocaleCompat.getLocale(getResources().getConfiguration());

                // The percent uses the clamped coefficient, truncated to an int. The value text
                // shows the unclamped position with two decimals, using the locale's decimal
                // separator.
                mPositionIndicator.setPercentText(String.valueOf((int) (100 * coefficient)));
                mPositionIndicator.setValueText(String.format(locale, "%.2f", position));

            } else {
                getCommunicationInterface().refreshSystemParams();
                getCommunicationInterface().refreshMotorParams();
            }

            // While calibrating, every control is disabled, the mode button included, and the mode
            // button shows the calibrating label.
            if (getCommunicationInterface().getMotorData().isCalibrating()) {
                disableButton(mModeButton);
                mModeButton.setText(R.string.controller_button_mode_calibrating);
                disableButton(mUpButton);
                disableButton(mStopButton);
                disableButton(mDownButton);
                disableButton(mPositionButton);
                disableButton(mCalibrationButton);

            } else {
                // The mode button is re-enabled here after any calibration has ended.
                enableButton(mModeButton, false);
                int mode = getCommunicationInterface().getDeviceCommander().getMode();

                // Runs every tick, so it overrides the labels the mode button set ahead of time.
                // Manual mode has the controls enabled, controller (auto) mode has them disabled.
                switch (mode) {
                    case DeviceCommander.MODE_MANUAL:
                        mModeButton.setText(mResources.getString(R.string.controller_button_mode_manual));
                        enableButton(mUpButton, false);
                        enableButton(mStopButton, true);
                        enableButton(mDownButton, false);
                        enableButton(mPositionButton, false);
                        enableButton(mCalibrationButton, false);
                        break;
                    case DeviceCommander.MODE_CONTROLLER:
                        mModeButton.setText(mResources.getString(R.string.controller_button_mode_auto));
                        disableButton(mUpButton);
                        disableButton(mStopButton);
                        disableButton(mDownButton);
                        disableButton(mPositionButton);
                        disableButton(mCalibrationButton);
                        break;
                    default:
                        Toast.makeText(getActivity(), "Unknown command", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }
}
