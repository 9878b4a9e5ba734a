/*
 * Maps characteristic UUID strings to readable names. The constants and two extra keys go into one
 * static table when the class loads, and lookup() answers from it, giving "Unknown" for any key
 * not in the table.
 */
package com.cyratia.share.bluetooth;

import java.util.HashMap;

/**
 * The GATT characteristics this package works with, each as the full lower-case UUID string that
 * BluetoothGattCharacteristic.getUuid().toString() gives.
 */
public class AllGattCharacteristics {
    public static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    public static final String TEMPERATURE_MEASUREMENT = "00002a1c-0000-1000-8000-00805f9b34fb";
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String CSC_MEASUREMENT = "00002a5b-0000-1000-8000-00805f9b34fb";
    public static final String CYCLING_POWER_MEASUREMENT = "00002a63-0000-1000-8000-00805f9b34fb";
    public static final String CYCLING_POWER_CONTROL_POINT = "00002a66-0000-1000-8000-00805f9b34fb";
    public static final String INDOOR_BIKE_DATA = "00002ad2-0000-1000-8000-00805f9b34fb";

    /**
     * Package-visible and filled only by the static block; two different keys share the name
     * Temperature Measurement.
     */
    static final HashMap<String, String> names = new HashMap<>();

    static {
        names.put(BATTERY_LEVEL, "Battery Level");
        names.put(TEMPERATURE_MEASUREMENT, "Temperature Measurement");
        names.put(HEART_RATE_MEASUREMENT, "Heart Rate Measurement");
        names.put(CSC_MEASUREMENT, "CSC Measurement");
        names.put(CYCLING_POWER_MEASUREMENT, "Cycling Power Measurement");
        names.put(CYCLING_POWER_CONTROL_POINT, "Cycling Power Control Point");
        names.put(INDOOR_BIKE_DATA, "Indoor Bike Data");
        // HM10 temperature sensor
        names.put("0000fff2-0000-1000-8000-00805f9b34fb", "Real Time Data");
        names.put("0000fff6-0000-1000-8000-00805f9b34fb", "Temperature Measurement");
    }

    /**
     * Exact string match, so an upper-case or short form such as "2a37" gives "Unknown", and so
     * does null, since HashMap.get(null) finds no entry here.
     */
    public static String lookup(String uuid) {
        String name = names.get(uuid);
        return name == null ? "Unknown" : name;
    }
}
