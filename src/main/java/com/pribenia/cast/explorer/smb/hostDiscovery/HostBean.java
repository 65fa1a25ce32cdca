/*
 * Holds the details of one discovered network host and lets them travel between components inside
 * a Parcel. The no-argument constructor fills fixed defaults, and the private Parcel constructor
 * rebuilds an instance through readFromParcel. writeToParcel and readFromParcel must handle the
 * fields in the same order and with matching types, or every value after a mismatch is read
 * wrongly.
 */
package com.pribenia.cast.explorer.smb.hostDiscovery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

class HostBean implements Parcelable {
    private int                           protocolVersion;
    private int                           firmwareVersion;
    public  int                           status;
    int     connectionCount;
    String  hostName;
    public String ipAddress;
    String  macAddress;
    private String serialNumber;

    public String deviceName;

    public HashMap<Integer, String> properties;


    private HashMap<Integer, String>  extraProperties;
    private ArrayList<Integer>        openPorts;
    private ArrayList<Integer>        closedPorts;

    /**
     * Versions start at 1, status and count at 0, serial and device name read Unknown, and the
     * maps and port lists stay null until set.
     */
    HostBean() {
        protocolVersion = 1;
        firmwareVersion = 1;
        status = 0;
        connectionCount = 0;
        hostName = null;
        ipAddress = null;
        macAddress = "00:00:00:00:00:00";
        serialNumber = "Unknown";
        deviceName = "Unknown";
        properties = null;
        extraProperties = null;
        openPorts = null;
        closedPorts = null;
    }

    private HostBean(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(protocolVersion);
        dest.writeInt(firmwareVersion);
        dest.writeString(hostName);
        dest.writeString(ipAddress);
        dest.writeString(macAddress);
        dest.writeString(serialNumber);
        dest.writeString(deviceName);
        dest.writeInt(connectionCount);
        dest.writeInt(status);
        // writeMap and writeList accept null, and the matching reads give null back.
        dest.writeMap(properties);
        dest.writeMap(extraProperties);
        dest.writeList(openPorts);
        dest.writeList(closedPorts);
    }

    private void readFromParcel(Parcel in) {
        protocolVersion = in.readInt();
        firmwareVersion = in.readInt();
        hostName = in.readString();
        ipAddress = in.readString();
        macAddress = in.readString();
        serialNumber = in.readString();
        deviceName = in.readString();
        connectionCount = in.readInt();
        status = in.readInt();
        // A null loader makes the map's values load with the default class loader; the port lists
        // use the loader of Integer.
        properties = in.readHashMap(null);
        extraProperties = in.readHashMap(null);
        openPorts = in.readArrayList(Integer.class.getClassLoader());
        closedPorts = in.readArrayList(Integer.class.getClassLoader());

    }

    /**
     * A raw creator whose typed helpers do the work; createFromParcel and newArray only delegate
     * to them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public HostBean createHostBean(Parcel in) {
            return new HostBean(in);
        }

        public HostBean[] newHostBeanArray(int size) {
            return new HostBean[size];
        }

        @Override
        public Object createFromParcel(final Parcel parcel) {
            return createHostBean(parcel);
        }

        @Override
        public Object[] newArray(final int i) {
            return newHostBeanArray(i);
        }
    };
}
