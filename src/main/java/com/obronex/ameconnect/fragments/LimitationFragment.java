/*
 * Shows the connected actuator's live position and lets the user jog it up, down or stop, and
 * store the current position as the top or bottom stroke limit. The base class polls once a second
 * through issueRequests. Each tick animates the moving block from the stored motor data and
 * requests new motor parameters. Every third tick it also requests system parameters and moves the
 * limit shadows to the device's limits. EventBus handlers only store responses in the
 * communication interface, where the polling code reads them back. Service mode is enabled on
 * resume and disabled on pause.
 */
package com.obronex.ameconnect.fragments;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.bluetooth.requests.InputOutputParamRequest;
import com.obronex.ameconnect.bluetooth.requests.MotorParamRequest;
import com.obronex.ameconnect.bluetooth.requests.SimpleRequest;
import com.obronex.ameconnect.bluetooth.requests.SystemParamRequest;
import com.obronex.ameconnect.enums.Actuator;
import com.obronex.ameconnect.enums.Command;
import com.obronex.ameconnect.helpers.ObronexResponseHelper;
import com.obronex.ameconnect.helpers.LocaleCompat;
import com.obronex.ameconnect.interfaces.FragmentCommunicationInterface;
import com.obronex.ameconnect.views.PositionIndicatorView;
import com.obronex.ameconnect.views.dialogs.InfoDialog;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LimitationFragment extends MainActivityBaseFragment {

    /**
     * Passed to the base class as the polling period, so issueRequests runs once per second while
     * the fragment is resumed.
     */
    private static final int REFRESH_INTERVAL_MS = 1000;

    /**
     * Counts polling ticks so that system parameters are fetched, and limits synced, only on every
     * third tick.
     */
    private int mCounter = 0;
    /**
     * Last known limits in raw device units, taken from system data or from the limit buttons; the
     * buttons check new positions against them to keep the 500-unit gap.
     */
    private int mTopLimit = 0;
    private int mBottomLimit = 0;

    /**
     * Set when a limit button stores that limit; the next sync in issueRequests leaves that limit
     * alone and then clears both flags.
     */
    private boolean mManualTopFlag = false;
    private boolean mManualBottomFlag = false;

    // Position animation
    private PositionIndicatorView mPositionIndicator;
    /**
     * Pixel heights of the track and of the moving block, captured once by layout listeners; both
     * stay 0 until the first layout pass.
     */
    private int mVirtualHeight;
    private int mBlockHeight;
    private FrameLayout mStretch;
    private RelativeLayout mBlock;
    private ObjectAnimator mAnimator;

    // Limitation animation
    private PositionIndicatorView mTopLimitationIndicator;
    private PositionIndicatorView mBottomLimitationIndicator;

    private ImageView mTopShadow;
    private ImageView mTopShadowSideline;
    /**
     * Screen Y coordinates of the top shadow's edges; only their difference, the shadow's unscaled
     * height, is used as the divisor for its scale factor.
     */
    private float topShadowStart;
    private float topShadowEnd;

    private ImageView mBottomShadow;
    private ImageView mBottomShadowSideline;
    /**
     * For the bottom shadow, start is the lower edge and end the upper edge, so start minus end is
     * positive and equals the shadow's height.
     */
    private float bottomShadowStart;
    private float bottomShadowEnd;

    /**
     * Rod image height in pixels, the length onto which limit fractions are mapped.
     */
    private float mVirtualRodHeight;

    private ImageView mTopMovingLine;
    private ImageView mBottomMovingLine;

    //  Available stroke animation
    private ObjectAnimator mAvailableStrokeAnimator;

    /**
     * Locale of the current configuration, used to format the displayed lengths to two decimals.
     */
    private Locale locale;

    public LimitationFragment() {
        super(REFRESH_INTERVAL_MS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locale = LocaleCompat.getLocale((getResources().getConfiguration()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_limitation, container, false);

        mPositionIndicator = (PositionIndicatorView) layout.findViewById(R.id.view_position_indicator);
        mTopLimitationIndicator = (PositionIndicatorView) layout.findViewById(R.id.view_top_limit_indicator);
        mBottomLimitationIndicator = (PositionIndicatorView) layout.findViewById(R.id.view_bottom_limit_indicator);

        Button topLimitButton = (Button) layout.findViewById(R.id.button_up_lim);
        Button bottomLimitButton = (Button) layout.findViewById(R.id.button_down_lim);

        ImageButton upButton = (ImageButton) layout.findViewById(R.id.button_up);
        Button stopButton = (Button) layout.findViewById(R.id.button_stop);
        ImageButton downButton = (ImageButton) layout.findViewById(R.id.button_down);

        final ImageView rodView = (ImageView) layout.findViewById(R.id.image_actuator_middle);
        mStretch = (FrameLayout) layout.findViewById(R.id.layout_middle_stretch);
        mBlock = (RelativeLayout) layout.findViewById(R.id.layout_moving);

        mTopShadow = (ImageView) layout.findViewById(R.id.top_shadow);
        mTopShadowSideline = (ImageView) layout.findViewById(R.id.top_shadow_sideline);
        mTopMovingLine = (ImageView) layout.findViewById(R.id.top_moving_indicator);
        mBottomShadow = (ImageView) layout.findViewById(R.id.bottom_shadow);
        mBottomShadowSideline = (ImageView) layout.findViewById(R.id.bottom_shadow_sideline);
        mBottomMovingLine = (ImageView) layout.findViewById(R.id.bottom_moving_indicator);

        // Each of these listeners removes itself on its first call, so the sizes come from the
        // first layout pass and are not updated on later relayouts.
        rodView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mVirtualRodHeight = rodView.getHeight();

                ViewTreeObserver obs = rodView.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        });

        mTopShadow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] location = new int[2];
                mTopShadow.getLocationOnScreen(location);
                topShadowStart = location[1];
                topShadowEnd = topShadowStart + mTopShadow.getHeight();

                // A pivot at the top edge makes scaling stretch the top shadow downward from the
                // top of the rod.
                mTopShadow.setPivotY(0);
                mTopShadowSideline.setPivotY(0);

                ViewTreeObserver obs = mTopShadow.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        });

        mBottomShadow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] location = new int[2];
                mBottomShadow.getLocationOnScreen(location);
                bottomShadowEnd = location[1];
                bottomShadowStart = bottomShadowEnd + mBottomShadow.getHeight();

                // A pivot at the bottom edge makes the bottom shadow grow upward; the sideline
                // uses the shadow's height as its pivot, not its own height.
                mBottomShadow.setPivotY(mBottomShadow.getHeight());
                mBottomShadowSideline.setPivotY(mBottomShadow.getHeight());

                ViewTreeObserver obs = mBottomShadow.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        });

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

        // Animates the block's vertical translation; animateValve sets the end value and the
        // duration before each start.
        mAnimator = new ObjectAnimator();
        mAnimator.setTarget(mBlock);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setProperty(View.TRANSLATION_Y);

        mAvailableStrokeAnimator = new ObjectAnimator();
        mAvailableStrokeAnimator.setTarget(layout.findViewById(R.id.image_actuator_middle));
        mAvailableStrokeAnimator.setInterpolator(new LinearInterpolator());
        mAvailableStrokeAnimator.setProperty(View.SCALE_Y);

        // Up and down highlight their own button and reset the opposite one, and stop resets both,
        // so these listeners show at most one direction as active.
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCommunicationInterface().getDeviceCommander().send(new SimpleRequest(Command.GO_UP));
                clickButton(v);
                resetButton(downButton);
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCommunicationInterface().getDeviceCommander().send(new SimpleRequest(Command.STOP));
                resetButton(upButton);
                resetButton(downButton);
            }
        });

        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCommunicationInterface().getDeviceCommander().send(new SimpleRequest(Command.GO_DOWN));
                clickButton(v);
                resetButton(upButton);
            }
        });

        bottomLimitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentCommunicationInterface fci = getCommunicationInterface();
                // Current motor position in device units, from the last MotorParamRequest stored
                // by onDeviceResponse.
                float position = fci.getMotorData().getPosition();

                // Keep a minimum gap of 500 device units below the top limit
                if ((500 + position) <= mTopLimit) {
                    // Example: with a top limit of 3000, position 2600 is rejected (3100 > 3000)
                    // and 2400 is accepted. The position is truncated to int and sent as a decimal
                    // string with LIMIT_BOTTOM, followed by a separate SET request.
                    mManualBottomFlag = true;
                    animateBottomLimit(position);
                    mBottomLimit = (int) position;
                    fci.getDeviceCommander().send(new SimpleRequest(Command.LIMIT_BOTTOM, String.valueOf(mBottomLimit)));
                    fci.getDeviceCommander().send(new SimpleRequest(Command.SET));
                }
            }
        });

        topLimitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentCommunicationInterface fci = getCommunicationInterface();
                float position = fci.getMotorData().getPosition();

                // Keep a minimum gap of 500 device units above the bottom limit, known only with
                // the system data
                if (fci.getSystemData() != null && (mBottomLimit + 500) <= position) {
                    // Example: with a bottom limit of 1000, any position of 1500 or more is
                    // accepted. The flag makes the next sync skip this limit, so the stored value
                    // stays even if the polled system data still holds the old one.
                    mManualTopFlag = true;
                    animateTopLimit(position);
                    mTopLimit = (int) position;
                    fci.getDeviceCommander().send(new SimpleRequest(Command.LIMIT_TOP, String.valueOf(mTopLimit)));
                    fci.getDeviceCommander().send(new SimpleRequest(Command.SET));
                }
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        getCommunicationInterface().getDeviceCommander().send(new SimpleRequest(Command.ENABLE_SERVICE_MODE));
    }

    @Override
    public void onPause() {
        super.onPause();
        getCommunicationInterface().getDeviceCommander().send(new SimpleRequest(Command.DISABLE_SERVICE_MODE));
    }

    @Override
    public void onStop() {
        mAnimator.cancel();
        super.onStop();
    }

    @Override
    public void showHelp() {
        new InfoDialog(getContext(), getString(R.string.help_limitation)).show();
    }

    @Override
    public void issueRequests() {
        // The block is redrawn on every tick before new motor parameters are requested, so it
        // shows the data from the previous response.
        animateValve();

        FragmentCommunicationInterface fci = getCommunicationInterface();
        fci.refreshMotorParams();

        // Because of the pre-increment, mCounter reaches 3 on the third tick, which triggers a
        // refresh and resets it to 0; at 1000 ms that is about every 3 seconds.
        if (++mCounter > 2) {
            fci.refreshSystemParams();
            mCounter = 0;

            // This reads the system data stored earlier, not the response to the refresh just
            // requested, which arrives later through onDeviceResponse.
            SystemParamRequest systemParamRequest = fci.getSystemData();

            if (systemParamRequest != null) {
                int topLimit = systemParamRequest.getTopLimit();
                int bottomLimit = systemParamRequest.getBottomLimit();

                // A limit is animated only when its value changed and no button set it since the
                // last sync. The flags are cleared afterwards even if nothing changed, so a manual
                // set skips exactly one sync in which system data is present.
                if (topLimit != mTopLimit && !mManualTopFlag) {
                    animateTopLimit(topLimit);
                    mTopLimit = topLimit;
                }

                if (bottomLimit != mBottomLimit && !mManualBottomFlag) {
                    animateBottomLimit(bottomLimit);
                    mBottomLimit = bottomLimit;
                }

                mManualTopFlag = false;
                mManualBottomFlag = false;
            }
        }
    }

    /**
     * Responses arrive on the main thread through EventBus and are only stored; the polling
     * methods read them from the communication interface.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceResponse(MotorParamRequest response) {
        getCommunicationInterface().setMotorData(response);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceResponse(InputOutputParamRequest response) {
        getCommunicationInterface().setInputOutputData(response);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceResponse(SystemParamRequest response) {
        getCommunicationInterface().setSystemData(response);
    }

    /**
     * Gives the button the active background, plus a white arrow icon for an ImageButton or white
     * text for a Button.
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
     * Restores the inactive background and the red arrow icon.
     */
    private void resetButton(ImageButton button) {
        button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_normal));
        button.setImageResource(R.drawable.ic_arrow_red);
    }

    /**
     * Requests whichever of the three data sets is still missing; nothing is drawn until
     * isDataRefreshed reports true.
     */
    private void animateValve() {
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
            Actuator actuator = getCommunicationInterface().getConnectedActuator();

            // The position and the full height are both converted from device units with the
            // connected actuator, so their ratio is a fraction of the stroke.
            double position = ObronexResponseHelper.calculateActualLength(actuator, getCommunicationInterface().getMotorData().getPosition());
            double fullHeight = ObronexResponseHelper.calculateActualLength(actuator, getCommunicationInterface().getSystemData().getFullHeight());

            // If the position is negative or the full height is not positive, nothing is drawn and
            // both parameter sets are requested again.
            if (position >= 0 && fullHeight > 0) {
                mAnimator.setDuration(200);
                mAvailableStrokeAnimator.setDuration(200);

                // Example: a 400 px track, a 100 px block, position 30 and full height 120 give
                // coefficient 0.25 and pos = 0.75 × 300 = 225 px down. A position above the full
                // height makes pos negative, which is clamped to 0 at 100%.
                float vLen = mVirtualHeight - mBlockHeight;
                float coefficient = (float) (position / fullHeight);
                float pos = (float) (1.0 - coefficient) * (mVirtualHeight - mBlockHeight);
                if (pos > vLen) {
                    pos = vLen;
                    coefficient = 0;
                } else if (pos < 0) {
                    pos = 0;
                    coefficient = 1;
                }

                // Only an end value is given, so the animator runs from the block's current
                // translation to pos. The percentage is truncated, so 0.256 shows as 25.
                mAnimator.setFloatValues(pos);
                mAnimator.start();
                mPositionIndicator.setPercentText(String.valueOf((int) (coefficient * 100.0)));
                mPositionIndicator.setValueText(String.format(locale, "%.2f", position));
            } else {
                getCommunicationInterface().refreshSystemParams();
                getCommunicationInterface().refreshMotorParams();
            }
        }
    }

    private void animateTopLimit(float toPosition) {
        Actuator actuator = getCommunicationInterface().getConnectedActuator();

        // Both lengths use the same conversion, so coefficient is the limit's fraction of the full
        // stroke.
        float position = (float) ObronexResponseHelper.calculateActualLength(actuator, toPosition);
        float realHeight = (float) ObronexResponseHelper.calculateActualLength(actuator, getCommunicationInterface().getSystemData().getFullHeight());

        float coefficient = position / realHeight;

        // Example: a 500 px rod and coefficient 0.8 give a 100 px band above the limit; with a 50
        // px shadow, k = 2 scales the shadow to 100 px, and the moving line shifts 100 px down.
        float virtualDeltaLength = mVirtualRodHeight * (1 - coefficient);


        float k = virtualDeltaLength / Math.abs(topShadowEnd - topShadowStart);

        ObjectAnimator.ofFloat(mTopShadow, "scaleY", k).setDuration(200).start();
        ObjectAnimator.ofFloat(mTopShadowSideline, "scaleY", k).setDuration(200).start();
        ObjectAnimator.ofFloat(mTopMovingLine, "translationY", virtualDeltaLength).setDuration(200).start();

        mTopLimitationIndicator.setPercentText(String.valueOf((int) (coefficient * 100.0)));
        mTopLimitationIndicator.setValueText(String.format(locale, "%.2f", position));
    }

    private void animateBottomLimit(float toPosition) {
        Actuator actuator = getCommunicationInterface().getConnectedActuator();

        float position = (float) ObronexResponseHelper.calculateActualLength(actuator, toPosition);
        float realHeight = (float) ObronexResponseHelper.calculateActualLength(actuator, getCommunicationInterface().getSystemData().getFullHeight());

        float coefficient = position / realHeight;

        // Example: a 500 px rod and coefficient 0.2 give a 100 px band below the limit; the shadow
        // scales by 100 divided by its height from its bottom pivot, and the line moves 100 px up.
        float virtualDeltaLength = mVirtualRodHeight * coefficient;
        float k = virtualDeltaLength / Math.abs(bottomShadowStart - bottomShadowEnd);

        ObjectAnimator.ofFloat(mBottomShadow, "scaleY", k).setDuration(200).start();
        ObjectAnimator.ofFloat(mBottomShadowSideline, "scaleY", k).setDuration(200).start();
        ObjectAnimator.ofFloat(mBottomMovingLine, "translationY", 0 - virtualDeltaLength).setDuration(200).start();

        mBottomLimitationIndicator.setPercentText(String.valueOf((int) (coefficient * 100.0)));
        mBottomLimitationIndicator.setValueText(String.format(locale, "%.2f", position));
    }
}
