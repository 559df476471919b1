/*
 * Keeps the shared-preference file name and key strings in one place so every caller uses
 * identical keys.
 */
package com.obronex.ameconnect.helpers;

public class Constants {

    public static final String MY_PREFERENCES = "myPreferences";
    public static final String CONNECTED_BLUETOOTH_NAME = "ConnectedBluetoothName";
    public static final String DEMO_MODE = "demoMode";
    public static final String NEW_BLUETOOTH_NAME = "NewBluetoothMode";
}
