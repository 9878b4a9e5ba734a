/*
 * Names GATT services by UUID string from a table filled once at class load; lookup() matches the
 * string exactly and gives "Unknown" for any other key, null included.
 */
package com.cyratia.share.bluetooth;

import java.util.HashMap;

/**
 * Names of the GATT services this package works with, by their full lower-case UUID string.
 */
public class AllGattServices {
    static final HashMap<String, String> names = new HashMap<>();

    static {
        names.put("00001809-0000-1000-8000-00805f9b34fb", "Health Thermometer");
        names.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate");
        names.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
        names.put("00001816-0000-1000-8000-00805f9b34fb", "Cycling Speed and Cadence");
        names.put("00001818-0000-1000-8000-00805f9b34fb", "Cycling Power");
        names.put("00001826-0000-1000-8000-00805f9b34fb", "Fitness Machine");
    }

    /**
     * Same rule as AllGattCharacteristics.lookup: only the full lower-case form is found.
     */
    public static String lookup(String uuid) {
        String name = names.get(uuid);
        return name == null ? "Unknown" : name;
    }
}
