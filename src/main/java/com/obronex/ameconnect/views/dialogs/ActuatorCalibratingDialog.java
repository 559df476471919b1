/*
 * Shows the progress of an actuator calibration and closes itself once calibration is no longer
 * running. Callers feed it motor and system responses through the two update overloads. Each
 * overload stores the new position or limits and, when something changed, either moves the
 * progress bar or cancels the dialog. The progress bar is looked up in onCreate, so updates should
 * only arrive after the dialog has been created.
 */
package com.obronex.ameconnect.views.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.bluetooth.requests.MotorParamRequest;
import com.obronex.ameconnect.bluetooth.requests.SystemParamRequest;

import java.util.Objects;

public class ActuatorCalibratingDialog extends BaseDialog {

    private static final String TAG = "CalibrationDialog";

    /**
     * Positions are boxed so that null means "not known yet". The context-only constructor leaves
     * them all null, so updateDialogText only logs instead of drawing progress.
     */
    private Integer mStartPosition;
    private Integer mCurrentPosition;
    private Integer mPreviousPosition;
    private Integer mPositionAtPause;
    private Integer mMaxPosition;
    private Integer mMinPosition;
    /**
     * Starts false, so the first motor update that reports calibrating counts as a change and
     * refreshes the dialog.
     */
    private boolean mCalibrating;

    private ProgressBar mProgressBar;
    private TextView mStatusText;

    public ActuatorCalibratingDialog(Context context) {
        super(context, "Calibrating", R.layout.dialog_actuator_calibrating);
    }

    /**
     * Current, previous and start all begin at the same position, so the first update refreshes
     * only if the position moved or the calibrating flag flipped.
     */
    public ActuatorCalibratingDialog(Context context, int startPosition,
                                     int maxPosition, int minPosition) {
        super(context, "Calibrating", R.layout.dialog_actuator_calibrating);
        mCurrentPosition = startPosition;
        mPreviousPosition = startPosition;
        mStartPosition = startPosition;
        mMaxPosition = maxPosition;
        mMinPosition = minPosition;
    }

    public ActuatorCalibratingDialog(Context context, MotorParamRequest motorResponse,
                                     SystemParamRequest systemResponse) {
        super(context, "Calibrating", R.layout.dialog_actuator_calibrating);
        mCurrentPosition = motorResponse.getPosition();
        mPreviousPosition = mCurrentPosition;
        mStartPosition = mCurrentPosition;
        // The maximum comes from the full height here, while update(SystemParamRequest) later
        // replaces it with the top limit.
        mMaxPosition = systemResponse.getFullHeight();
        mMinPosition = systemResponse.getBottomLimit();
        Log.d(TAG, "Start position: " + mStartPosition);
    }

    // Override method from base class and do not do anything
    @Override
    void onOkButtonClicked() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Add custom content layout for this dialog
        getLayoutInflater().inflate(mResourceId, mContentLayout, true);
        // Recognize calibration dialog views
        mProgressBar = (ProgressBar) findViewById(R.id.calibration_progress);
        mStatusText = (TextView) findViewById(R.id.calibration_progress_text);

        // The dismiss button is made visible; BaseDialog.onClick dismisses on any click that
        // reaches it.
        findViewById(R.id.button_dialog_dismiss).setVisibility(View.VISIBLE);

    }

    /**
     * Update current position from data requests
     */
    public void update(final MotorParamRequest motorResponse) {
        // The old position is shifted into mPreviousPosition before being overwritten, so
        // calculateProgressEstimate can tell which way the actuator is moving.
        mPreviousPosition = mCurrentPosition;
        mCurrentPosition = motorResponse.getPosition();
        boolean wasCalibrating = mCalibrating;
        mCalibrating = motorResponse.isCalibrating();
        // equals compares the boxed values; != on Integer would compare references and miss equal
        // positions outside the small cached range. The text is refreshed, and a finished
        // calibration acted on, when the position moved or calibration started or ended.
        if (!Objects.equals(mPreviousPosition, mCurrentPosition) || wasCalibrating != mCalibrating) {
            updateDialogText();
        }

    }

    /**
     * Limits are replaced unconditionally, but the refresh depends only on the last motor update
     * having moved the position; a change in the limits alone does not refresh the dialog.
     */
    public void update(final SystemParamRequest systemResponse) {

        mMaxPosition = systemResponse.getTopLimit();
        mMinPosition = systemResponse.getBottomLimit();
        if (!Objects.equals(mPreviousPosition, mCurrentPosition)) {
            updateDialogText();
        }
    }

    /**
     * There are three outcomes: draw progress when calibrating with all values known, close when
     * not calibrating, or log when calibrating but a value is still null.
     */
    private void updateDialogText() {
        if (isCalibrating() && mMaxPosition != null && mMinPosition != null
                && mCurrentPosition != null && mStartPosition != null) {
            // The cast to int truncates, for example 64.28 becomes 64.
            mProgressBar.setProgress((int) calculateProgressEstimate());

        }
        else if (!isCalibrating()) {
            // This also runs on the refresh triggered by calibration switching from running to
            // stopped, which is how a finished calibration closes the dialog.
            cancel();
        }
        else {
            Log.d(TAG, "No data to display");
        }
    }

    /**
     * Calculate progress of calibration procedure in percent
     */
    private double calculateProgressEstimate() {
        // Worked example with max 100 and start 40: maxMoveValue is 200 and the divisor is 200 -
        // 60 = 140. Moving down to 30 gives (40 - 30) / 140 * 100 ≈ 7.1. Moving up to 50 gives (40
        // + 50) / 140 * 100 ≈ 64.3.
        int maxMoveValue = mMaxPosition * 2;
        int maxCalibrationMoveValue = maxMoveValue - (mMaxPosition - mStartPosition);
        return ((float) (mCurrentPosition < mPreviousPosition ? mStartPosition - mCurrentPosition :
                mStartPosition + mCurrentPosition) / maxCalibrationMoveValue) * 100;
    }

    private boolean isCalibrating() {
        return this.mCalibrating;
    }
}
