package com.elberen.bt.common;

/**
 * Bluetooth constants that are not part of the BluetoothDevice and BluetoothAdapter classes.
 */
public class BluetoothConstants {
    /**
     * AVRC is connected.
     */
    public static final int AVRC_STATE_CONNECTED = 10;
    /**
     * AVRC is disconnected.
     */
    public static final int AVRC_STATE_DISCONNECTED = 11;

    /**
     * Build-in FTP Server (OBEX) profiles.
     */
    public static final int PROFILE_ID_FTP_SERVER = 1001;
    /**
     * Message Access Profile.
     */
    public static final int PROFILE_ID_MAP = 1002;
    /**
     * Bluetooth Low Energy GATT Profile.
     */
    public static final int PROFILE_ID_GATT = 1003;
    /**
     * Bluetooth HID Device profile.
     */
    public static final int PROFILE_ID_HID_DEVICE = 1005;
    /**
     * SIM Access Profile.
     */
    public static final int PROFILE_ID_SAP = 1004;
    /**
     * Bluetooth AVRCP Profile.
     */
    public static final int PROFILE_ID_AVRCP = 1006;
}
