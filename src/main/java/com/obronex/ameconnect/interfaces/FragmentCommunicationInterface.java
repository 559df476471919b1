/*
 * Contract that fragments use to reach their host. It gives access to the device communicator and
 * lets a fragment switch or refresh fragments. It also reads and stores the latest system,
 * input/output and motor parameter snapshots and the connected actuator. The refresh calls are
 * split by data group, so a caller can refresh one group or all data and the UI.
 */
package com.obronex.ameconnect.interfaces;

import android.support.v4.app.Fragment;

import com.obronex.ameconnect.bluetooth.Communicator;
import com.obronex.ameconnect.bluetooth.requests.InputOutputParamRequest;
import com.obronex.ameconnect.bluetooth.requests.MotorParamRequest;
import com.obronex.ameconnect.bluetooth.requests.SystemParamRequest;
import com.obronex.ameconnect.enums.Actuator;

public interface FragmentCommunicationInterface {

    Communicator getDeviceCommander();

    void switchFragment(Fragment fragment, boolean forward, String tag);

    void refreshFragment(Fragment fragment);

    SystemParamRequest getSystemData();

    void setSystemData(SystemParamRequest data);

    InputOutputParamRequest getInputOutputData();

    void setInputOutputData(InputOutputParamRequest data);

    MotorParamRequest getMotorData();

    void setMotorData(MotorParamRequest data);

    boolean isDataRefreshed();

    Actuator getConnectedActuator();

    void setConnectedActuator(Actuator connectedActuator);

    void refreshData();

    void refreshUI();

    void refreshSystemParams();

    void refreshInputOutputParams();

    void refreshMotorParams();


}
