/*
 * Manages one Bluetooth LE sensor connection of a given type ("hrt", "pwr", "cad", "tmp", "fit" or
 * "any"). The constructor picks the characteristic UUID prefixes for that type, and connect()
 * binds a matching BluetoothLeService subclass and asks it to connect. A broadcast receiver then
 * handles the service's intents: on service discovery it resolves the characteristics, starts
 * notifications, and runs a worker thread that reads the battery and read characteristics and
 * writes the control bytes one second apart. btLeService, bt_connect_id and the characteristic
 * fields are shared by the receiver, the service callbacks and those threads. Results leave the
 * class only through writeLog, handle_message, update_device and update_data, which are empty
 * here.
 */
package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.cyratia.share.system.MyThread;

import java.util.List;

/**
 * One instance serves one sensor type; connect() can be called again, and each call starts a fresh
 * connection id and binding.
 */
public class Bluetooth {
    Context context;
    final int UINT8 = BluetoothGattCharacteristic.FORMAT_UINT8;
    /**
     * Compared with the EXTRA_TYPE of every broadcast, and selects both the UUID prefixes and the
     * service class that connect() binds.
     */
    String bt_type;
    BroadcastReceiver btReceiver = null;
    ServiceConnection btServiceConnection;

    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected and close(); the receiver and
     * worker threads read it, so any of them may find it null.
     */
    BluetoothLeService btLeService = null;

    /**
     * Each uuid field holds the first eight hex digits of a characteristic UUID and is matched
     * with startsWith against UUID.toString(), which is lowercase; an empty uuid means the
     * characteristic is not searched for.
     */
    String bt_notify_uuid = "";
    String bt_notify_name = "";
    BluetoothGattCharacteristic bt_notify_characteristic = null;

    String bt_read_uuid = "";
    String bt_read_name = "";
    BluetoothGattCharacteristic bt_read_characteristic = null;

    String bt_battery_uuid = "";
    String bt_battery_name = "";
    BluetoothGattCharacteristic bt_battery_characteristic = null;

    String bt_control_uuid = "";
    String bt_control_name = "";
    String bt_control_op = "";
    /**
     * Written only on the first services discovery after connect(), and only while bt_auto_control
     * is true.
     */
    byte[] bt_control_bytes = null;
    BluetoothGattCharacteristic bt_control_characteristic = null;

    String bt_init_uuid = "";
    String bt_init_name = "";
    byte[] bt_init_bytes = null;
    BluetoothGattCharacteristic bt_init_characteristic = null;

    /**
     * bt_device_addr comes from ACTION_CONNECTED and is emptied on disconnect, while
     * bt_connect_addr keeps the address last passed to connect().
     */
    String bt_device_addr = "";
    String bt_device_name = "";
    String bt_connect_addr = "";
    String bt_connect_data = "";
    /**
     * Seeded with the current milliseconds mod 1000 (0 to 999) and incremented by every connect();
     * a seed of 345 gives id 346 for the first connection. Broadcasts carrying any other id are
     * dropped.
     */
    int bt_connect_id = 0;
    /**
     * Reset to 0 by connect() and incremented on each discovery that finds the notify
     * characteristic, so a value of 1 marks the first discovery of a connection.
     */
    int bt_connect_count = 0;
    /**
     * Handed to the service only in onServiceConnected, so a change takes effect at the next
     * connect().
     */
    boolean bt_auto_connect = false;
    boolean bt_auto_control = true;
    /**
     * When false, ACTION_DATA_AVAILABLE broadcasts are processed without being logged.
     */
    boolean bt_log_data = false;

    /**
     * These empty subclasses give each sensor type its own service class for connect() to bind, so
     * two types never bind the same service component.
     */
    public static class HrateLeService extends BluetoothLeService { }
    public static class PowerLeService extends BluetoothLeService { }

    public static class CadenceLeService extends BluetoothLeService { }
    public static class TemperatureLeService extends BluetoothLeService { }

    public static class FitnessLeService extends BluetoothLeService { }

    /**
     * Every type gets the battery characteristic. For "any" or an unknown type the notify uuid
     * stays empty, so every discovery reports "unavailable".
     */
    public Bluetooth(Context context, String type) {
        this.context = context;
        bt_type = type;
        bt_connect_id = (int) (System.currentTimeMillis() % 1000);

        bt_battery_name = "Battery Level";
        bt_battery_uuid = "00002a19";

        if (bt_type.equals("hrt")) {
            bt_notify_name = "Heart Rate Measurement";
            bt_notify_uuid = "00002a37";
        }

        if (bt_type.equals("pwr")) {
            bt_notify_name = "Cycling Power Measurement";
            bt_notify_uuid = "00002a63";

            bt_control_name = "Cycling Power Control Point";
            bt_control_uuid = "00002a66";
            bt_control_op = "Zero Offset";
            bt_control_bytes = new byte[]{0x0c}; // Zero Offset
        }

        if (bt_type.equals("cad")) {
            bt_notify_name = "CSC Measurement";
            bt_notify_uuid = "00002a5b";
        }

        if (bt_type.equals("tmp")) {
            bt_notify_name = "Temperature Measurement";
            bt_notify_uuid = "0000fff6";
            // Only "tmp" sets a read characteristic, which the worker thread reads once after
            // discovery and read() can read again on request.
            bt_read_name = "Real Time Data";
            bt_read_uuid = "0000fff2";
        }

        if (bt_type.equals("fit")) {
            bt_notify_name = "Indoor Bike Data";
            bt_notify_uuid = "00002ad2";
        }

        // Each broadcast is checked against the type, then the connection id, then logged, and
        // only then dispatched by action; the receiver runs on the main thread.
        btReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                final int id = intent.getIntExtra("EXTRA_ID", 0);
                final String type = intent.getStringExtra("EXTRA_TYPE");
                final String name = intent.getStringExtra("EXTRA_NAME");
                final String addr = intent.getStringExtra("EXTRA_ADDR");
                final String data = intent.getStringExtra("EXTRA_DATA");

                // process data only if type matches this bluetooth type
                if (!type.equals(bt_type)) return;

                // ignore broadcasts from other connections
                if (id != bt_connect_id) {
                    // Late broadcasts from a connection replaced by connect() still carry the old
                    // id; for example, after the id moves from 346 to 347, a 346 disconnect is
                    // logged here and ignored.
                    writeLog("WRONG ID: " + id + " != " + bt_connect_id);
                    return;
                }

                // Only data broadcasts are filtered, so connection events are always logged.
                if (!action.equals("ACTION_DATA_AVAILABLE") || bt_log_data) {
                    writeLog("");
                    writeLog("BT Receiver (" + type + ")");
                    writeLog(action);
                    if (name != null) writeLog("name = " + name);
                    if (addr != null) writeLog("addr = " + addr);
                    if (data != null) writeLog("data = " + data);
                }

                if (action.equals("ACTION_ERROR")) {
                    // Returns before any state changes, so an error leaves the current device
                    // fields untouched.
                    handle_message("Error: " + data);
                    return;
                }

                if (action.equals("ACTION_CONNECTED")) {
                    bt_device_addr = addr;
                    bt_device_name = name;
                    // Kept so that a later "available" status can report the same connection data.
                    bt_connect_data = data;
                    update_device(name, addr, "connected", data);
                }

                if (action.equals("ACTION_DISCONNECTED")) {
                    // The stored name and address are reported before they are cleared; swapping
                    // the order would report empty values.
                    update_device(bt_device_name, bt_device_addr, "disconnected", "");
                    bt_device_addr = "";
                    bt_device_name = "";
                    return;
                }

                if (action.equals("ACTION_SERVICES_DISCOVERED")) {
                    // Refills all five characteristic fields from the service's current GATT
                    // table.
                    scanCharacteristics(btLeService);
                    if (bt_notify_characteristic == null) {
                        // Without the notify characteristic, no notifications start and
                        // bt_connect_count stays unchanged.
                        update_device(bt_device_name, bt_device_addr, "unavailable", "");
                    } else {
                        update_device(bt_device_name, bt_device_addr, "available", bt_connect_data);
                        // Incremented before the thread starts, so the thread's check
                        // bt_connect_count <= 1 passes only on the first discovery; a rediscovery
                        // makes it 2, which skips the writes but still repeats the reads and
                        // notifications.
                        bt_connect_count++;

                        // The notify subscription starts at once on the receiver thread. The
                        // thread spaces the remaining requests one second apart, up to about six
                        // seconds in all: battery, read, control notify, control write, init
                        // notify, init write.
                        btLeService.startNotification(bt_notify_characteristic);

                        new MyThread() {
                            public void run() {
                                // The service may be cleared by onServiceDisconnected() or close()
                                // before or while this thread runs, so it keeps its own reference.
                                final BluetoothLeService leService = btLeService;
                                if(leService == null) return;

                                // battery status
                                if(bt_battery_characteristic != null) {
                                    sleep(1000);
                                    leService.readCharacteristic(bt_battery_characteristic);
                                }

                                // read data (temperature only)
                                if(bt_read_characteristic != null) {
                                    sleep(1000);
                                    leService.readCharacteristic(bt_read_characteristic);
                                }

                                // start control notification and write control command
                                if(bt_auto_control && bt_control_characteristic != null) {
                                    sleep(1000);
                                    leService.startNotification(bt_control_characteristic);

                                    // write control point characteristic
                                    if(bt_control_bytes != null && bt_connect_count <= 1) {
                                        // For bt_control_bytes {0x0c} this gives "0x0C".
                                        String bytes = byteString(bt_control_bytes);
                                        writeLog(bt_control_op + "  " + bt_control_name);
                                        writeLog(bytes);
                                        handle_message(bt_control_op + "  " + bytes);
                                        sleep(1000);
                                        leService.writeCharacteristic(bt_control_characteristic, bt_control_bytes);
                                    }
                                }

                                // start init notification and write init bytes
                                if(bt_init_characteristic != null) {
                                    sleep(1000);
                                    leService.startNotification(bt_init_characteristic);

                                    // write init bytes characteristic
                                    if(bt_init_bytes != null && bt_connect_count <= 1) {
                                        String bytes = byteString(bt_init_bytes);
                                        writeLog("Init: " + bt_init_name);
                                        writeLog(bytes);
                                        handle_message( bt_init_name + "  " + bytes);
                                        sleep(1000);
                                        leService.writeCharacteristic(bt_init_characteristic, bt_init_bytes);
                                    }
                                }
                            }
                        }.start();
                    }
                    return;
                }

                // Any action not matched above ends here without effect.
                if (action.equals("ACTION_DATA_AVAILABLE")) {
                    // handle incoming data
                    if(data == null) return;

                    // split data at space separator
                    String[] ss = data.split(" ");
                    // Tokens are passed on as text; consecutive spaces produce empty tokens, so "1
                    // 2" yields ["1", "", "2"].
                    if(ss.length > 0) update_data(ss);
                }
            }
        };
    }

    /**
     * The full characteristic listing from scanCharacteristics(service) goes to writeLogBT; all
     * other log lines go to writeLog.
     */
    public void writeLog(String s) { }
    public void writeLogBT(String s) { }

    /**
     * These setters take effect only at the next services discovery, when scanCharacteristics
     * reads the fields. The uuid must be a lowercase prefix of the UUID string, and an empty uuid
     * disables the search.
     */
    public void setNotifyCharacteristic(String uuid, String name) {
        bt_notify_uuid = uuid;
        bt_notify_name = name;
    }

    public void setControlCharacteristic(String uuid, String name) {
        bt_control_uuid = uuid;
        bt_control_name = name;
    }

    public void setBatteryCharacteristic(String uuid, String name) {
        bt_battery_uuid = uuid;
        bt_battery_name = name;
    }

    public void setAutoConnect(boolean auto) {
        bt_auto_connect = auto;
    }

    /**
     * When false, the worker thread neither subscribes to nor writes the control characteristic.
     */
    public void setAutoControl(boolean auto) {
        bt_auto_control = auto;
    }

    public void setLogData(boolean log) {
        bt_log_data = log;
    }

    public boolean getAutoConnect() {
        return bt_auto_connect;
    }

    public int getConnectCount() {
        return bt_connect_count;
    }

    /**
     * This address is still returned after a disconnect, unlike getDeviceAddress(), which is empty
     * until ACTION_CONNECTED and after a disconnect.
     */
    public String getConnectAddress() {
        return bt_connect_addr;
    }

    public String getDeviceAddress() { return bt_device_addr;  }

    public String getDeviceName() { return bt_device_name;  }

    public String getType() { return bt_type;  }

    /**
     * "hrt" gives "HRT".
     */
    public String getLabel() { return bt_type.toUpperCase(); }

    /**
     * Formats two uppercase hex digits per byte, with negative bytes shown as unsigned: {0x0c,
     * (byte)0xAB} gives "0x0CAB", and an empty array gives just "0x".
     */
    String byteString(byte[] bytes) {
        String s = "0x";
        for(int i = 0; i < bytes.length; i++)
            s += String.format("%02X", bytes[i]);
        return s;
    }

    /**
     * Must be called before connect(), since broadcasts sent while no receiver is registered are
     * never seen.
     */
    public void registerReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_ERROR");
        filter.addAction("ACTION_CONNECTED");
        filter.addAction("ACTION_DISCONNECTED");
        filter.addAction("ACTION_SERVICES_DISCOVERED");
        filter.addAction("ACTION_DATA_AVAILABLE");
        // From Android 13 on, the flag limits the receiver to broadcasts from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(btReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(btReceiver, filter);
    }

    public void unregisterReceiver() {
        // Throws IllegalArgumentException if the receiver is not registered.
        context.unregisterReceiver(btReceiver);
    }

    /**
     * Logs the label and then either "CHARACTERISTIC NOT FOUND" or the characteristic's uuid
     * prefix and its notify, read, write and indicate flags.
     */
    void logCharacteristic(String label, BluetoothGattCharacteristic c) {
        writeLog("");
        writeLog(label);

        if(c == null) {
            writeLog("CHARACTERISTIC NOT FOUND");
            return;
        }

        int props = c.getProperties();
        // Takes the same eight-character prefix that the uuid fields store.
        writeLog(c.getUuid().toString().substring(0, 8));

        if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            writeLog("PROPERTY_NOTIFY");

        if ((props & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
            writeLog("PROPERTY_READ");

        if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
            writeLog("PROPERTY_WRITE");

        if ((props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
            writeLog("PROPERTY_INDICATE");
    }

    /**
     * With a null searchuuid this only logs every service and characteristic and returns null.
     * Otherwise it logs only the search result and returns the last characteristic, across all
     * services, whose UUID starts with searchuuid.
     */
    BluetoothGattCharacteristic scanCharacteristics(BluetoothLeService service, String searchuuid, String searchname) {
        writeLog("");
        if(searchuuid == null) writeLog("Scan GATT Characteristics");
        else {
            writeLog("Find GATT Characteristic");
            writeLog(searchname);
            writeLog("uuid =  " + searchuuid);
        }
        BluetoothGattCharacteristic found_char = null;

        List<BluetoothGattService> gatts = service.getSupportedGattServices();
        if (gatts == null || gatts.size() == 0) {
            writeLog("No GATT services found");
            // Returns before anything is searched, so no characteristic result is logged.
            return null;
        }
        for (BluetoothGattService gatt : gatts) {
            List<BluetoothGattCharacteristic> chars = gatt.getCharacteristics();
            String uuid = gatt.getUuid().toString();
            String name = AllGattServices.lookup(uuid);

            if (searchuuid == null) {
                writeLog("");
                writeLog(name);
            }
            for (BluetoothGattCharacteristic ch : chars) {
                uuid = ch.getUuid().toString();
                name = AllGattCharacteristics.lookup(uuid);

                // save searched characteristic
                if (searchuuid != null && uuid.startsWith(searchuuid))
                    found_char = ch;

                // log all characteristics
                if (searchuuid == null) {
                    int props = ch.getProperties();
                    String ps = "";
                    if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                        ps += "notify ";
                    if ((props & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
                        ps += "read ";
                    if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                        ps += "write ";
                    if ((props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
                        ps += "indicate ";
                    writeLog("  " + name);
                    writeLog("    uuid  = " + uuid.substring(0, 8));
                    writeLog("    props = " + ps);
                }
            }
        }
        if (searchuuid != null)
            logCharacteristic(searchname, found_char);
        return found_char;
    }

    /**
     * If the service lists no GATT services, it returns before clearing the fields, so they keep
     * the characteristics found at the previous discovery.
     */
    void scanCharacteristics(BluetoothLeService service) {
        writeLog("Scan GATT Characteristics");
        writeLogBT("Scan GATT Characteristics");

        List<BluetoothGattService> gatts = service.getSupportedGattServices();
        if (gatts == null || gatts.size() == 0) {
            writeLog("No GATT services found");
            return;
        }
        // Cleared first so that a uuid changed by a setter, or a different device, cannot leave a
        // match from an earlier scan.
        bt_notify_characteristic = null;
        bt_read_characteristic = null;
        bt_init_characteristic = null;
        bt_control_characteristic = null;
        bt_battery_characteristic = null;
        for (BluetoothGattService gatt : gatts) {
            List<BluetoothGattCharacteristic> chars = gatt.getCharacteristics();
            String uuid = gatt.getUuid().toString();
            String name = AllGattServices.lookup(uuid);

            writeLogBT("");
            writeLogBT(name);
            for (BluetoothGattCharacteristic ch : chars) {
                // All five prefixes are tested against every characteristic, so when several
                // match, the last one in service order is kept.
                uuid = ch.getUuid().toString();
                name = AllGattCharacteristics.lookup(uuid);

                // find notify, read, init, control and battery characteristics
                if (!bt_notify_uuid.equals("")  && uuid.startsWith(bt_notify_uuid))
                    bt_notify_characteristic = ch;
                if (!bt_read_uuid.equals("") && uuid.startsWith(bt_read_uuid))
                    bt_read_characteristic = ch;
                if (!bt_init_uuid.equals("") && uuid.startsWith(bt_init_uuid))
                    bt_init_characteristic = ch;
                if (!bt_control_uuid.equals("") && uuid.startsWith(bt_control_uuid))
                    bt_control_characteristic = ch;
                if (!bt_battery_uuid.equals("") && uuid.startsWith(bt_battery_uuid))
                    bt_battery_characteristic = ch;

                // log all characteristics
                int props = ch.getProperties();
                String ps = "";
                if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                    ps += "notify ";
                if ((props & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
                    ps += "read ";
                if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                    ps += "write ";
                if ((props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
                    ps += "indicate ";
                writeLogBT("  " + name);
                writeLogBT("    uuid  = " + uuid.substring(0, 8));
                writeLogBT("    props = " + ps);
            }
        }

        // log selected characteristics
        if (!bt_notify_name.equals(""))
            logCharacteristic(bt_notify_name, bt_notify_characteristic);

        // A characteristic with an empty name is neither searched for nor logged; only battery and
        // notify have names for every type except "any".
        if (!bt_read_name.equals(""))
            logCharacteristic(bt_read_name, bt_read_characteristic);

        if (!bt_init_name.equals(""))
            logCharacteristic(bt_init_name, bt_init_characteristic);

        if (!bt_control_name.equals(""))
            logCharacteristic(bt_control_name, bt_control_characteristic);

        if (!bt_battery_name.equals(""))
            logCharacteristic(bt_battery_name, bt_battery_characteristic);
    }

    /**
     * "battery" is the only status request acted on; any other string is ignored, as is any
     * request made before the service binds.
     */
    public void status(String s) {
        // request immediate status information
        if (btLeService == null) return;
        if (s.equals("battery")) {
            if (bt_battery_characteristic != null)
                btLeService.readCharacteristic(bt_battery_characteristic);
        }
    }

    /**
     * Does nothing until the service is bound and a read characteristic was found.
     */
    public void read() {
        // request immediate data read
        if (btLeService == null) return;
        if (bt_read_characteristic != null) {
            btLeService.readCharacteristic(bt_read_characteristic);
        }
    }

    /**
     * Builds len bytes of value, lowest byte first: value 0x1234 with len 2 gives {0x34, 0x12},
     * and with len 3 gives {0x34, 0x12, 0x00}. Java takes int shift distances mod 32, so a fifth
     * byte repeats the lowest byte, and a negative len throws NegativeArraySizeException.
     */
    public void writeControl(String s, int value, int len) {
        // write control point characteristic
        if (bt_control_characteristic == null) {
            // The error is reported only when the characteristic is missing; a missing service
            // skips the write without a message.
            handle_message("Error: " + s + " failed.");
            return;
        }
        byte[] bytes = new byte[len];
        for(int i = 0; i < len; i++) {
            bytes[i] = (byte) ((value >> (i * 8)) & 0xff);
        }
        if(btLeService != null)
            btLeService.writeCharacteristic(bt_control_characteristic, bytes);
    }

    /**
     * Each call invalidates broadcasts from earlier connections, disconnects and unbinds an earlier
     * binding, and clears the data display through update_data(null).
     */
    public void connect(String address) {
        // start bluetooth service connection
        bt_connect_id++;
        writeLog("");
        writeLog("connect " + bt_type);
        // The id is incremented before the earlier connection is dropped, so that connection's
        // late broadcasts already fail the receiver's id check.
        writeLog("connect id = " + bt_connect_id);
        writeLog("address = " + address);
        writeLog("");
        if(btServiceConnection != null) disconnect();
        bt_device_addr = "";
        bt_connect_addr = address;
        bt_connect_count = 0;
        update_data(null);

        btServiceConnection = new ServiceConnection() {

            // Type and auto-connect are set on the service before its connect() call, which the
            // thread below makes.
            public void onServiceConnected(ComponentName name, IBinder service) {
                writeLog("onServiceConnected");

                // get bluetooth service
                btLeService = BluetoothLeService.getService(service);
                if (btLeService == null) {
                    writeLog("btLeService = null");
                    return;
                }
                btLeService.setType(bt_type);
                btLeService.setAutoConnect(bt_auto_connect);
                btLeService.setLogWriter(new BluetoothLeService.LogWriter() {
                    public void write(String s) { writeLog(s); }
                });
                // The thread reads btLeService and bt_connect_id when it runs 500 ms later, so a
                // close() or another connect() in that gap changes what it uses.
                new MyThread() {
                    public void run() {
                        // wait some time then try to connect to bluetooth service
                        sleep(500);
                        if (btLeService == null ||
                                !btLeService.connect(address, bt_connect_id))
                            writeLog("btLeService.connect: failed");
                        else
                            writeLog("btLeService.connect: ok");
                    }
                }.start();
            }

            // Android calls this when the bound service is lost, not on unbindService, which is
            // why disconnect() clears its own state.
            public void onServiceDisconnected(ComponentName name) {
                writeLog("onServiceDisconnected");
                if (btLeService != null) btLeService.close();
                btLeService = null;
            }
        };

        // bind bluetooth service (start connection)
        writeLog("bind LE Services");
        // Each type binds its own service class, and "any" binds the base class.
        Intent service = null;
        if (bt_type.equals("hrt")) service = new Intent(context, HrateLeService.class);
        if (bt_type.equals("pwr")) service = new Intent(context, PowerLeService.class);
        if (bt_type.equals("cad")) service = new Intent(context, CadenceLeService.class);
        if (bt_type.equals("tmp")) service = new Intent(context, TemperatureLeService.class);
        if (bt_type.equals("fit")) service = new Intent(context, FitnessLeService.class);
        if (bt_type.equals("any")) service = new Intent(context, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later, on the
        // main thread.
        context.bindService(service, btServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // disconnect and unbind bluetooth service
    public void disconnect() {
        writeLog("btLeService.disconnect " + bt_type);
        // When no service is bound yet, this returns without unbinding and leaves
        // btServiceConnection set.
        if (btLeService == null) {
            writeLog("btLeService == null");
            return;
        }

        // Exceptions are only logged, so the unbind below still runs when the disconnect throws.
        try {
            btLeService.disconnect();
        } catch(Exception e) {
            writeLog(e.toString());
        }

        writeLog("unbind btServiceConnection");
        try {
            context.unbindService(btServiceConnection);
        } catch (Exception e) {
            writeLog(e.toString());
        }
        // Cleared so that the next connect() does not try to disconnect this binding again.
        btServiceConnection = null;
        update_data(null);
    }

    // close bluetooth service
    public void close() {
        // Closes the service without unbinding it, so btServiceConnection stays set and the next
        // connect() calls disconnect() on it.
        writeLog("BLUETOOTH: CLOSE");
        if (btLeService != null)
            btLeService.close();
        btLeService = null;
    }

    public void handle_message(String msg) { }
    /**
     * The status argument is "connected", "disconnected", "available" or "unavailable".
     */
    public void update_device(String name, String addr, String status, String data) { }
    /**
     * A null array means clear, and is sent by connect() and disconnect().
     */
    public void update_data(String[] data) { }
}
