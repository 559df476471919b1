/*
 * Serializable value that holds a device's name, address and type. The name is trimmed when the
 * object is built, while the address and type are kept exactly as given.
 */
package com.obronex.ameconnect.bluetooth;

import java.io.Serializable;

public class ObronexDevice implements Serializable {

    private final String mName;
    private final String mAddress;
    private final Integer mType;

    public ObronexDevice(String name, String address, Integer type) {
        // A name such as " Unit " is stored as "Unit". A null name stays null instead of throwing.
        mName = name != null ? name.trim() : null;
        mType = type;
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public Integer getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "ObronexDevice{" +
                "mName='" + mName + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mType='" + mType + '\'' +
                '}';
    }
}
