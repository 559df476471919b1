/*
 * Calls a caller makes to start and finish Bluetooth device discovery.
 */
package com.obronex.ameconnect.interfaces;

public interface BluetoothDiscoveryInterface {
    void startDiscovery();
    void finishDiscovery();
}
