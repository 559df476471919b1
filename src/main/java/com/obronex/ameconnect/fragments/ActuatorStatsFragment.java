/*
 * Shows an actuator's log counters and a total-cycle count that needs both the log and the
 * system-parameter responses. initLayout builds two titled sections of rows. Each response handler
 * stores its response, and the log handler also fills six rows directly. updateAggregatedData
 * computes the total only when both responses are held, then drops both so that the next total
 * waits for a fresh pair.
 */
package com.obronex.ameconnect.fragments;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.bluetooth.BaseRequest;
import com.obronex.ameconnect.bluetooth.requests.LogRequest;
import com.obronex.ameconnect.bluetooth.requests.SystemParamRequest;
import com.obronex.ameconnect.helpers.ObronexResponseHelper;
import com.obronex.ameconnect.views.dialogs.InfoDialog;
import com.obronex.ameconnect.views.rows.RowSingleContentView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *
 * Fragment to show actuator statistics (log)
 *
 **/
public class ActuatorStatsFragment extends ActuatorDataFragmentBase {
    /**
     * Created by initLayout; the log handler writes to them, so the layout must exist before a log
     * response is handled.
     */
    private RowSingleContentView mPowerUpRow, mSelfCalibrationRow, mEndPositionRow,
                                 mTotalCycleRow, mMotorDisconnectRow, mLowStrokeRow, mHighTempRow;
    /**
     * Each of these holds the latest response of its type until both are present for the cycle
     * total.
     */
    private LogRequest mLogRequest;
    private SystemParamRequest mSysParamsResponse;

    public ActuatorStatsFragment() {
        super(new BaseRequest[]{
                new LogRequest(),
                new SystemParamRequest()});
    }

    @Override
    protected void initLayout(LayoutManipulator layoutManipulator) {
        // The call order here is the order of the rows on screen.
        layoutManipulator.addTitleRow(R.string.actuator_stats_title);
        mPowerUpRow = layoutManipulator.addSingleContentRow(R.string.actuator_stats_powerup);
        mSelfCalibrationRow = layoutManipulator.addSingleContentRow(R.string.actuator_stats_self_calibration);
        mEndPositionRow = layoutManipulator.addSingleContentRow(R.string.actuator_stats_end_position);
        mTotalCycleRow = layoutManipulator.addSingleContentRow(R.string.actuator_stats_total_cycle);
        layoutManipulator.addTitleRow(R.string.actuator_errors_title);
        mMotorDisconnectRow = layoutManipulator.addSingleContentRow(R.string.actuator_errors_motor_disconnect);
        mLowStrokeRow = layoutManipulator.addSingleContentRow(R.string.actuator_errors_low_stroke);
        mHighTempRow = layoutManipulator.addSingleContentRow(R.string.actuator_errors_high_temp);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResponse(SystemParamRequest response) {
        // Stores the response and tries to aggregate, because the log may already be waiting.
        mSysParamsResponse = response;
        updateAggregatedData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResponse(LogRequest response) {
        mLogRequest = response;
        // The total-cycle row is not set here because its value also needs the system parameters.
        mPowerUpRow.setLeftText(response.getPowerUp());
        mSelfCalibrationRow.setLeftText(response.getSelfCalibration());
        mEndPositionRow.setLeftText(response.getEndPosition());
        mMotorDisconnectRow.setLeftText(response.getMotorDisconnects());
        mLowStrokeRow.setLeftText(response.getLowStrokes());
        mHighTempRow.setLeftText(response.getHighTemp());
        updateAggregatedData();
    }

    private void updateAggregatedData() {
        // If the log arrives first, this returns early, and the later system-parameter response
        // completes the pair and computes the total.
        if (mLogRequest == null || mSysParamsResponse == null) {
            return;
        }

        mTotalCycleRow.setLeftText(ObronexResponseHelper.getCycles(mLogRequest, mSysParamsResponse));

        // Clearing both means a later single response cannot be paired with an older one; each
        // total uses a new log and new system parameters.
        mLogRequest = null;
        mSysParamsResponse = null;

    }

    @Override
    public void showHelp() {
        new InfoDialog(getContext(), getString(R.string.help_stats)).show();
    }

}
