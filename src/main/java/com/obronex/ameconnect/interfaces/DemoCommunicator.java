/*
 * Simulates a connected device without any Bluetooth link. The constructor starts two
 * self-rescheduling Handler loops. One posts fixed system, input/output, motor and log parameter
 * events to EventBus every 100 ms; the motor event carries the current simulated position. The
 * other moves that position one step every 100 ms in the current direction. send never transmits
 * anything; it only changes the mode, the direction or the movement bounds, which the movement
 * loop reads on its next tick. stop removes both loops and returns manual mode to controller mode.
 */
package com.obronex.ameconnect.interfaces;

import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.os.Handler;
import android.util.Log;

import com.obronex.ameconnect.bluetooth.BaseRequest;
import com.obronex.ameconnect.bluetooth.Communicator;
import com.obronex.ameconnect.bluetooth.ObronexDevice;
import com.obronex.ameconnect.bluetooth.requests.InputOutputParamRequest;
import com.obronex.ameconnect.bluetooth.requests.LogRequest;
import com.obronex.ameconnect.bluetooth.requests.MotorParamRequest;
import com.obronex.ameconnect.bluetooth.requests.SystemParamRequest;
import com.obronex.ameconnect.enums.Command;

import org.greenrobot.eventbus.EventBus;

public class DemoCommunicator extends Communicator {

    /**
     * Starts in controller mode. The service-mode commands in send toggle it, and stop resets it.
     */
    private int mMode = MODE_CONTROLLER;

    /**
     * Handler() binds to the Looper of the constructing thread, so both loops and send-driven
     * field changes run on that thread, and construction throws on a thread without a Looper.
     */
    private final Handler handler = new Handler();
    private final Handler actuatorHandler = new Handler();

    /**
     * The position starts at the top of the full range, equal to maxHeight.
     */
    private int actuatorPosition = 44155;
    /**
     * These are the movement bounds. GO_UP and GO_DOWN reset them to 0..44155, while a
     * go-to-position command narrows one of them to the target so motion ends there. The step size
     * is maxHeight / 100, so narrowing maxHeight also shrinks the step, e.g. 20000 gives 200.
     */
    private int maxHeight = 44155;
    private int minHeight = 0;

    /**
     * Direction codes read by moveActuator; MOVING_STOP holds the current position.
     */
    private static final int MOVE_DOWN = 0;
    private static final int MOVE_UP = 1;
    private static final int MOVING_STOP = 3;
    private int movingDirection = MOVING_STOP;


    public DemoCommunicator() {
        // Both loops begin at once and keep reposting themselves until stop removes them.
        handler.post(postParameters);
        actuatorHandler.post(moveActuator);
    }

    private Runnable postParameters = new Runnable() {
        @Override
        public void run() {

            EventBus.getDefault().post(new SystemParamRequest("AME 230 SD", "113", 625, 208, 44155, 32945, 2323, 1200, 6352, 0, 6567));
            EventBus.getDefault().post(new InputOutputParamRequest(40, 7, 0, 10000, 5000, 256.5, 2481, 3, 0));
            // Only this event changes between ticks, because it reads the live actuatorPosition.
            EventBus.getDefault().post(new MotorParamRequest(actuatorPosition, 28.53));
            EventBus.getDefault().post(new LogRequest(75, 6, 62035, 0, 0, 0, 372226650));

            // Reposting itself makes this a fixed 100 ms broadcast loop.
            handler.postDelayed(this, 100);
        }
    };

    private Runnable moveActuator = new Runnable() {
        @Override
        public void run() {

            switch (movingDirection) {
                case MOVE_DOWN:
                    // Each tick moves maxHeight / 100, e.g. 441 for 44155. A step that would
                    // reach or pass the floor snaps exactly to minHeight.
                    if (actuatorPosition > minHeight && (actuatorPosition - (maxHeight / 100) > minHeight)) {
                        Log.d("Prevs actuator position", String.valueOf(actuatorPosition));
                        actuatorPosition = actuatorPosition - (maxHeight / 100);
                        Log.d("New actuator position", String.valueOf(actuatorPosition));
                    } else {
                        // Example: at position 300 with step 441, 300 - 441 = -141 is not above 0,
                        // so the position lands on exactly 0. Later ticks keep snapping it to
                        // minHeight.
                        actuatorPosition = minHeight;
                    }
                    break;
                case MOVE_UP:
                    // A step that would reach or pass the ceiling snaps exactly to maxHeight.
                    if (actuatorPosition < maxHeight && (actuatorPosition + (maxHeight / 100) < maxHeight)) {
                        actuatorPosition = actuatorPosition + (maxHeight / 100);
                    } else {
                        // Example: a go-to from 10000 to 20000 sets maxHeight to 20000 and the
                        // step to 200. At 19800, 19800 + 200 is not below 20000, so the position
                        // snaps to 20000 and stays there while the direction is still MOVE_UP.
                        actuatorPosition = maxHeight;
                    }
                    break;
                case MOVING_STOP:
                    break;
                default:
                    break;
            }

            // The loop reposts even when stopped, so it idles rather than ending.
            actuatorHandler.postDelayed(this, 100);
        }
    };

    @Override
    public boolean send(BaseRequest request) {
        // Any non-null request returns true, whether or not it was recognized; only null gives
        // false.
        boolean value = false;
        if (request != null) {
            //Mode commands
            if (Command.ENABLE_SERVICE_MODE.getCommand().equals(request.getRequestString())) {
                mMode = MODE_MANUAL;
            } else if (Command.DISABLE_SERVICE_MODE.getCommand().equals(request.getRequestString())) {
                mMode = MODE_CONTROLLER;
            }
            //Controller live control commands
            else if (Command.GO_DOWN.getCommand().equalsIgnoreCase(request.getRequestString())) {
                // Restoring the full range undoes bounds narrowed by an earlier go-to-position
                // command.
                maxHeight = 44155;
                minHeight = 0;
                movingDirection = MOVE_DOWN;
            } else if (Command.GO_UP.getCommand().equalsIgnoreCase(request.getRequestString())) {
                maxHeight = 44155;
                minHeight = 0;
                movingDirection = MOVE_UP;
            } else if (Command.STOP.getCommand().equalsIgnoreCase(request.getRequestString())) {
                movingDirection = MOVING_STOP;
            }
            //Moving actuator to position command
            else if (request.getRequestString().contains(Command.GO_TO_POSITION.getCommand())) {
                int futureActuatorPosition = Integer.parseInt(request.getRequestString().substring(4));
                // A target equal to the current position takes the else branch: minHeight becomes
                // the current position and MOVE_DOWN snaps to it, so the actuator stays put.
                if (actuatorPosition < futureActuatorPosition) {
                    maxHeight = futureActuatorPosition;
                    movingDirection = MOVE_UP;
                } else {
                    minHeight = futureActuatorPosition;
                    movingDirection = MOVE_DOWN;
                }
            }
            value = true;
        }
        return value;
    }

    @Override
    public void reConnect() {

    }

    @Override
    public ServiceConnection getServiceConnection() {
        // No real service, receiver or device exists here, so these accessors return null.
        return null;
    }

    @Override
    public BroadcastReceiver getBroadcastReceiver() {
        return null;
    }

    @Override
    public ObronexDevice getDevice() {
        return null;
    }

    @Override
    public int getMode() {
        return mMode;
    }

    @Override
    public boolean isConnected() {
        // Reports connected unconditionally so callers treat the simulation as a live device.
        return true;
    }

    @Override
    public int getConnectionStatus() {
        // 3: connected, as the demo always is.
        return 3;
    }

    @Override
    public void setBroadcastFailedResponses(boolean broadcastFailedResponses) {
        // no implementation needed
    }

    @Override
    public void stop() {
        // Removing the pending callbacks ends both loops; only a new instance starts them again.
        handler.removeCallbacks(postParameters);
        actuatorHandler.removeCallbacks(moveActuator);

        if (mMode == MODE_MANUAL) {
            mMode = MODE_CONTROLLER;
        }
    }
}
