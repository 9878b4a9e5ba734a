package com.cyratia.share.bluetooth;

/**
 * The GATT descriptors this package works with, as full lower-case UUID strings.
 */
public class AllGattDescriptors {
    public static final String CLIENT_CHARACTERISTIC_CONFIGURATION = "00002902-0000-1000-8000-00805f9b34fb";
}
