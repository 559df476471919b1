/*
 * Contract for sending requests and reading the device mode: manual is 0, controller is 1.
 */
package com.obronex.ameconnect.interfaces;

import com.obronex.ameconnect.bluetooth.BaseRequest;

public interface DeviceCommander {
    int MODE_MANUAL = 0;
    int MODE_CONTROLLER = 1;

    boolean send(BaseRequest request);

    int getMode();

    boolean isConnected();
    void setBroadcastFailedResponses(boolean broadcastFailedResponses);
}
