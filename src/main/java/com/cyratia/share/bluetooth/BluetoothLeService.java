/*
 * Runs one Bluetooth LE GATT client connection inside a bound Android service and turns what the
 * remote device reports into broadcast Intents that carry short text messages. A client binds,
 * gets the instance through getService(IBinder), calls connect(), waits for
 * ACTION_SERVICES_DISCOVERED, then reads, writes or subscribes to characteristics taken from
 * getSupportedGattServices(). The GATT callback built in onCreate reports connection changes,
 * reconnects after a drop the client did not ask for, and passes each read or notified value
 * through broadcast(action, ch). That method decodes known characteristics into strings such as
 * "hrt 72". The field bluetoothGatt is shared by client calls, the callback and worker threads;
 * connect, disconnect, close and the reconnect worker synchronize on the service instance.
 * Descriptor and characteristic writes run on worker threads that poll flags set by the callback.
 */
package com.cyratia.share.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cyratia.share.system.MyThread;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Every broadcast carries EXTRA_TYPE (the label from setType) and EXTRA_ID (the id passed to the
 * latest connect()), so receivers can tell the messages of one connection from another's.
 */
public class BluetoothLeService extends Service {
	    
	// actions
    
    public final static String ACTION_CONNECTED  = 
    		"ACTION_CONNECTED";    
    /**
     * Sent only when the link drops while connectAddress is empty, that is after disconnect() or
     * connect(null); any other drop goes to the reconnect path.
     */
    public final static String ACTION_DISCONNECTED  = 
    		"ACTION_DISCONNECTED";    
    /**
     * Sent without device extras, and only when discovery reports success.
     */
    public final static String ACTION_SERVICES_DISCOVERED  = 
    		"ACTION_SERVICES_DISCOVERED";    
    /**
     * Used for both reads and notifications; EXTRA_BYTES always holds the hex dump, while
     * EXTRA_DATA is present only for characteristics that broadcast recognises.
     */
    public static final String ACTION_DATA_AVAILABLE  = 
    		"ACTION_DATA_AVAILABLE";     
    /**
     * Sent only from onConnectionStateChange for a non-success status, with text such as "Connect
     * Failed (133)".
     */
    public static final String ACTION_ERROR  = 
    		"ACTION_ERROR";     
    
	// extras

    public final static String EXTRA_TYPE = "EXTRA_TYPE";
    /**
     * Holds an int, not a string.
     */
    public final static String EXTRA_ID   = "EXTRA_ID";
    public final static String EXTRA_NAME = "EXTRA_NAME";
    public final static String EXTRA_ADDR = "EXTRA_ADDR";
    /**
     * Decoded text that starts with a short tag, for example "bat 87" or "pwr 250 -1 -1 -1 -1 -1
     * -1".
     */
    public final static String EXTRA_DATA = "EXTRA_DATA";
    /**
     * A string such as "0x0201" built by byte_string, not a byte array.
     */
    public final static String EXTRA_BYTES = "EXTRA_BYTES";
    
    // characteristic properties
    
    static final int PROPERTY_READ 		= BluetoothGattCharacteristic.PROPERTY_READ;
    /**
     * Local aliases for the framework property bits, tested against getProperties() before a read
     * or a notification is started.
     */
    static final int PROPERTY_WRITE 	= BluetoothGattCharacteristic.PROPERTY_WRITE;
    static final int PROPERTY_NOTIFY 	= BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    static final int PROPERTY_INDICATE 	= BluetoothGattCharacteristic.PROPERTY_INDICATE;
    
    /**
     * The two values startNotification may write into the client configuration descriptor.
     */
    static final byte[] ENABLE_NOTIFICATION_VALUE =
    		BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
    static final byte[] ENABLE_INDICATION_VALUE = 
    		BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;

    // AllGattCharacteristics
    
    public static final String BATTERY_LEVEL = 
    		AllGattCharacteristics.BATTERY_LEVEL;
    /**
     * broadcast compares these with the full UUID string through equals, so they must match the
     * UUID.toString() form exactly.
     */
    public static final String TEMPERATURE_MEASUREMENT  = 
    		AllGattCharacteristics.TEMPERATURE_MEASUREMENT;
    public static final String HEART_RATE_MEASUREMENT  = 
    		AllGattCharacteristics.HEART_RATE_MEASUREMENT;
    public static final String CYCLING_POWER_MEASUREMENT  = 
    		AllGattCharacteristics.CYCLING_POWER_MEASUREMENT;
    public static final String CYCLING_POWER_CONTROL_POINT  = 
    		AllGattCharacteristics.CYCLING_POWER_CONTROL_POINT;
    public static final String CSC_MEASUREMENT  = 
    		AllGattCharacteristics.CSC_MEASUREMENT;
    public static final String INDOOR_BIKE_DATA  = 
    		AllGattCharacteristics.INDOOR_BIKE_DATA;
    
    // AllGattDescriptors
    
    public static final String CLIENT_CHARACTERISTIC_CONFIGURATION = 
    		AllGattDescriptors.CLIENT_CHARACTERISTIC_CONFIGURATION;
    
    // other
    
    BluetoothDevice bluetoothDevice = null;
    /**
     * Address the client wants to be connected to. While it is non-empty, a drop triggers a
     * reconnect; disconnect() and connect(null) set it to "".
     */
    String connectAddress = "";
    /**
     * Address of the device last reported as connected. connect() reuses the open GATT only when
     * the requested address matches it; an intended disconnect clears it.
     */
    String deviceAddress = "";

    /**
     * Passed to every connectGatt call, so a change takes effect at the next connect() or
     * reconnect.
     */
    boolean autoConnect = false;
    
    /**
     * Label copied into every broadcast and every log line sent to the LogWriter; "any" until
     * setType is called.
     */
    String type = "any";
    
    /**
     * Set by onDescriptorWrite on the callback thread and polled by write_descriptor on a worker
     * thread.
     */
    volatile boolean descriptorWritten = false;
    /**
     * Number of 250 ms polls made by write_descriptor so far; onDescriptorWrite logs it.
     */
    int  descriptorWriteCount = 0;
    /**
     * Makes startNotification workers run one at a time, because they share the flag and counter
     * above.
     */
    final Object descriptorLock = new Object();
    
    /**
     * Set by onCharacteristicWrite and polled by write_characteristic.
     */
    boolean characteristicWritten = false;
    int  characteristicWriteCount = 0;
    
    /**
     * Counts the drops since the last successful connection or connect() call. Reconnecting stops
     * once it reaches 5, so at most four attempts are made in a row.
     */
    int reconnect_count = 0;
    BluetoothManager  bluetoothManager;
    BluetoothAdapter  bluetoothAdapter;
    /**
     * Current GATT client. connect() and the reconnect worker replace it; close() and a failed
     * service discovery set it to null.
     */
    BluetoothGatt    bluetoothGatt;
	/**
	 * Created in onCreate before any Bluetooth check, so binding works even on a device without
	 * Bluetooth.
	 */
	IBinder          iBinder;
	/**
	 * Built in onCreate only when both the manager and the adapter exist; otherwise it stays null.
	 */
	BluetoothGattCallback bluetoothGattCallback;
    /**
     * Set by connect() before any check, so even a failed call changes the id that later
     * broadcasts carry.
     */
    int  connect_id = 0;
    LogWriter logWriter = null;
	
	/**
	 * Its write does nothing unless a subclass overrides it. Receives already prefixed lines, and
	 * "" for the blank separator lines.
	 */
	public abstract static class LogWriter { public void write(String text){} }
	
    /**
     * Lets clients in the same process reach the service object directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    
    /**
     * Always writes to Logcat. The writer gets the line prefixed with the type, except "", which
     * is passed on as a blank separator.
     */
    void log(String info) {
    	Log.d("BLE Service", info);
    	if (logWriter == null) return;
    	if (info.equals("")) logWriter.write("");
    	else logWriter.write("BLE (" + type + ") " + info);
	}
    
    public void setLogWriter(LogWriter w) {
		logWriter = w;
	}
    
    /**
     * The cast holds only for a binder returned by this service's onBind in the same process; any
     * other binder throws ClassCastException.
     */
    public static BluetoothLeService getService(IBinder binder) {
		return ((BluetoothLeService.LocalBinder) binder).getService();
	}
    
    public void setAutoConnect(boolean autoConnect) {
    	this.autoConnect = autoConnect;
    }
    
    public void setType(String type) {
    	this.type = type;
    }
    
    public String getType() {
    	return type;
    }
    
    /**
     * Each byte is put in front of the text built so far, so the hex reads last byte first: bytes
     * {0x01, 0x02} give "0x0201". A negative byte still prints as two digits (-1 gives "FF"), and
     * a null or empty array gives "0x".
     */
    String byte_string(byte[] data) {
    	String buf = "";

    	if (data != null) for (byte b : data) {
    		buf = String.format("%02X", b) + buf;
    	}
    	return "0x" + buf;
    }
    
    /**
     * Short form used in log lines: "12345678-0000-1000-…" becomes "12345678".
     */
    public String getUuid(BluetoothGattCharacteristic ch) {
    	return ch.getUuid().toString().substring(0,8);
    }
    
	// broadcast
    
    void broadcast(String action, BluetoothDevice device, String text) {
		// Type and id are always added. Name and address are added only when a device is given,
		// with a null name sent as "EMPTY NAME". EXTRA_DATA is added only for non-null text, so an
		// empty string is still sent.
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_ID, connect_id);
		if (device != null) {
			String name = device.getName();
	    	if (name == null) name = "EMPTY NAME";
			String address = device.getAddress();
			intent.putExtra(EXTRA_NAME, name);
			intent.putExtra(EXTRA_ADDR, address);
		}
		if (text != null) {
			intent.putExtra(EXTRA_DATA, text);
		}
		sendBroadcast(intent);
    }

    /**
     * Checks the UUID against each known characteristic in turn. The first match formats
     * EXTRA_DATA, broadcasts and returns. getIntValue reads little-endian and returns null for an
     * offset past the end, so each branch expects every field its flags announce to be present.
     */
    void broadcast(String action, BluetoothGattCharacteristic ch) {
		String data = "";
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_ID, connect_id);

		byte[] bytes = ch.getValue();
		String bytes_text = byte_string(bytes);
		String uuid = ch.getUuid().toString();

		intent.putExtra(EXTRA_BYTES, bytes_text);

		// HM10 sensor:
		// temperature 60-70 = 10-20 C
		if (uuid.startsWith("0000fff2")) {
			// Signed 16-bit value at offset 0, minus 50: a raw 72 gives "tmp 22".
			int value = ch.getIntValue(
					BluetoothGattCharacteristic.FORMAT_SINT16, 0);
			value -= 50;
			data = String.format(Locale.US, "tmp %d", value);
			intent.putExtra(EXTRA_DATA, data);
			sendBroadcast(intent);
			return;
		}

		// battery level

		if (uuid.equals(BATTERY_LEVEL)) {
			// First byte read as unsigned: 0x57 gives "bat 87".
			int value = ch
					.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			data = "bat " + value;
			log(data);
			intent.putExtra(EXTRA_DATA, data);
			sendBroadcast(intent);
			return;
		}

		// control point

		if (uuid.equals(CYCLING_POWER_CONTROL_POINT)) {
			// The first three bytes are printed as six hex digits in order: 0x80, 0x01, 0x01 gives
			// "ctrl 800101".
			int op  = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			int a   = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
			int b   = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
			data = String.format("ctrl %02X%02X%02X", op, a, b);
			log(data);
			intent.putExtra(EXTRA_DATA, data);
			sendBroadcast(intent);
			return;
		}

		// *** INDOOR BIKE **** //

		if (uuid.equals(INDOOR_BIKE_DATA)) {
			// offset points at the next field not yet read. Each flag bit that is set adds its
			// field's width in the order the checks below follow. Values whose flag is clear stay
			// -1.
			int offset;
			int speed = -1;
			int cadence = -1;

			// Bit 0 (More Data) clear means the speed follows the flags at bytes 2-3; the other
			// fields start after it at offset 4, or at 2 when bit 0 is set.
			int flags = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
					0x00);
			// Example: flags 0x0044. Bit 0 is clear, so speed is read at 2 and offset becomes 4.
			// Bit 2 gives the cadence at 4, and bit 6 gives the pulse at 6.
			if ((flags & 0x1) == 0) {
				speed = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
						0x02);
				offset = 0x04;
			} else {
				offset = 0x02;
			}

			if ((flags & 0x2) != 0) {
				int value = ch.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT16, offset);
				offset += 2;
			}

			if ((flags & 0x4) != 0) {
				cadence = ch.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT16, offset);
				offset += 2;
			}

			if ((flags & 0x8) != 0) {
				int value = ch.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT16, offset);
				offset += 2;
			}

			int distance = -1;

			if ((flags & 0x10) != 0) {
				int low = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
						offset++);
				int mid = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
						offset++);
				int high = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
						offset++);

				// A 24-bit little-endian value: bytes 0x10, 0x27, 0x00 give 0x002710 = 10000.
				distance = (high << 16) + (mid << 8) + low;
			}

			if ((flags & 0x20) != 0) {
				int value = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16,
						offset);
				offset += 2;
			}

			int pulse = -1;
			if ((flags & 0x40) != 0) {
				pulse = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16,
						offset);
				offset += 2;
			}

			if ((flags & 0x80) != 0) {
				int value = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16,
						offset);
				offset += 2;
			}

			// This flag covers three fields that take 5 bytes in all: two 16-bit values and one
			// byte.
			if ((flags & 0x100) != 0) {
				int resistance = ch.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT16, offset);
				offset += 2;

				int ippower = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
						offset);
				offset += 2;

				int rate = ch.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
			}

			if ((flags & 0x200) != 0) {
				int heart = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
						offset++);
			}

			if ((flags & 0x400) != 0) {
				int meta = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
						offset++);
			}

			if ((flags & 0x800) != 0) {
				int time = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
						offset);
				offset += 2;
			}

			if ((flags & 0x1000) != 0) {
				int bites = ch.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT16, offset);
			}

			// Order is distance, speed, pulse, cadence, each in raw units, for example "fit 10000
			// 2500 -1 180".
			data = "fit " + distance + " " + speed + " " + pulse + " " + cadence;
			intent.putExtra(EXTRA_DATA, data);
			sendBroadcast(intent);
			return;
		}

		// *** THERMOMETER *** //

		if (uuid.equals(TEMPERATURE_MEASUREMENT)) {
			int flags = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x00);
			// The four bytes at offset 1 are an IEEE-11073 FLOAT: a 24-bit mantissa and an 8-bit
			// exponent of ten.
			float temp = ch.getFloatValue(
					BluetoothGattCharacteristic.FORMAT_FLOAT, 0x01);
			// Bit 0 marks a Fahrenheit reading, which is converted here: 98.6 becomes 37.0.
			if ((flags & 0x1) != 0)
				temp = ((temp - 32) * 5 / 9);
			if ((flags & 0x2) != 0) {
				int year = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
				int month = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
				int day = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
				int hour = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
				int min = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10);
				int sec = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11);
			}
			// Hundredths of a degree, rounded: 36.456 gives 3645.6 + 0.5, which truncates to "tmp
			// 3646".
			data = String.format("tmp %d", (int) (100 * temp + 0.5f));

			log("broadcast: tmp");
			log("uuid = " + uuid);
			log("bytes = " + bytes_text);
			log(data);
			intent.putExtra(EXTRA_DATA, data);
			sendBroadcast(intent);
			return;
		}

		// *** HEART RATE *** //

		if (uuid.equals(HEART_RATE_MEASUREMENT)) {
			// Bit 0 chooses a 16-bit or an 8-bit rate at offset 1. offset then moves past the
			// rate, to 3 or 2.
			int flags = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x00);
			int rate = 0;
			int offset;

			if ((flags & 0x1) != 0) {
				rate = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0x01);
				offset = 3;
			} else {
				rate = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x01);
				offset = 2;
			}

			// Bit 3 marks a 2-byte field after the rate, which is stepped over.
			if ((flags & 0x8) != 0) {
				int energy = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
						offset);
				offset += 2;
			}

			data = String.format("hrt %d", rate);

			// Each remaining pair of bytes is one 16-bit interval, divided by 1.024 and rounded.
			// For flags 0x10 and bytes {0x10, 72, 0x00, 0x04}: offset is 2, which is below 3, so
			// 0x0400 = 1024 is read and the result is "hrt 72 1000". A single trailing byte is
			// ignored.
			while (offset < bytes.length - 1) {
				int rr = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
						offset++);
				offset++;
				data += " " + (int) ((rr / 1.024f) + 0.5f);
			}

			intent.putExtra(EXTRA_DATA, data);
			sendBroadcast(intent);
			return;
		}

		// *** POWER METER *** //

		if (uuid.equals(CYCLING_POWER_MEASUREMENT)) {
			// Flags take 16 bits and power sits at the fixed offset 2, so the optional fields
			// start at 4.
			int flags = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0x00);
			int offset = 0x04;

			int balance = -1;
			if ((flags & 1) != 0)
				balance = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
						offset++);

			// Read from a fixed position, so it does not depend on offset or on the balance byte
			// before it.
			int power = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);

			int torque = -1;
			if ((flags & 4) != 0) {
				// Raw torque divided by 32 and rounded: 640 gives 20.
				torque = (int) ((ch.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT16, offset) / 32.0f) + .5f);
				offset += 2;
			}

			long wheel_revs = -1;
			int wheel_time = -1;

			if ((flags & 0x10) != 0) {
				wheel_revs = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,
						offset);
				offset += 4;
				// Divided by 2.048 and rounded: 4096 gives 2000.
				wheel_time = (int) ((ch.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT16, offset) / 2.048f) + .5f);
				offset += 2;
			}

			int crank_revs = -1;
			int crank_time = -1;
			if ((flags & 0x20) != 0) {
				crank_revs = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
						offset);
				// The revolution count and the time are read at offset and offset + 2, then offset
				// jumps by 4. The time is divided by 1.024: 2048 gives 2000.
				crank_time = (int) ((ch.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2) / 1.024f) + .5f);
				offset += 4;
			}

			// A field whose flag is clear appears as -1.
			data = "pwr " + power + " " + balance + " " + torque + " " + wheel_revs
					+ " " + wheel_time + " " + crank_revs + " " + crank_time;
			intent.putExtra(EXTRA_DATA, data);
			sendBroadcast(intent);
			return;
		}

		// *** CADENCE *** //

		if (uuid.equals(CSC_MEASUREMENT)) {
			// Flags take one byte. Bit 0 adds 4 bytes of wheel revolutions and 2 of wheel time,
			// and bit 1 adds 2 bytes of crank revolutions and 2 of crank time. Both times are
			// divided by 1.024, so 1024 gives 1000.
			int flags = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x00);
			int offset = 0x01;
			int wheel_revs = 0;
			int wheel_time = 0;
			int crank_revs = 0;
			int crank_time = 0;

			if ((flags & 0x1) != 0) {
				wheel_revs = ch.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT32, offset);
				offset += 4;
				wheel_time = (int) ((ch.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT16, offset) / 1.024f) + .5f);
				offset += 2;
			}

			if ((flags & 0x2) != 0) {
				crank_revs = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
						offset);
				offset += 2;
				crank_time = (int) ((ch.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT16, offset) / 1.024f) + .5f);
				offset += 2;
			}

			// Unlike the power message, a field whose flag is clear appears here as 0.
			data = "cad " + wheel_revs + " " + wheel_time + " " + crank_revs + " "
					+ crank_time;
			intent.putExtra(EXTRA_DATA, data);
			sendBroadcast(intent);
			return;
		}

		// default

		log("");
		// Unknown characteristics are logged and broadcast with EXTRA_BYTES only, without
		// EXTRA_DATA.
		log("broadcast");
		log("uuid = " + uuid);
		log("bytes = " + bytes_text);
		sendBroadcast(intent);
    }

	// service callbacks
	
	@Override
    public IBinder onBind(Intent intent) {
    	log("onBind");
        return iBinder;
    }
	
    @Override
    public boolean onUnbind(Intent intent) {
    	// The GATT is closed whenever the client unbinds. The framework's onUnbind returns false,
    	// so onRebind is not requested.
    	close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
    	close();
        super.onDestroy();
    }
    
    // reconnect
    
    void reconnect() {
	    // Called from the callback after a drop that was not asked for. The current GATT is closed
	    // right away and a worker thread opens a new one.
	    log("RECONNECT (" + reconnect_count + ")  " + connectAddress);
	    
	    // The field keeps pointing at this closed object during the wait. That is what lets the
	    // worker see whether connect() or close() replaced it in the meantime.
	    final BluetoothGatt old = bluetoothGatt;
		bluetoothGatt.disconnect();
	    bluetoothGatt.close();
	    
	    MyThread thread = new MyThread() {
	    	
	    	public void run() {
				// Waits 1 s off the callback thread before reopening. TRANSPORT_LE requests an LE
				// connection, as in connect(). Nothing is reopened once close(), disconnect() or
				// connect() has released or replaced the GATT meanwhile.
				sleep(1000);
				synchronized (BluetoothLeService.this) {
					if (bluetoothGatt != old || connectAddress.equals("")) return;
					bluetoothGatt = bluetoothDevice.connectGatt(getApplicationContext(), 
							autoConnect, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
				}
	    	}
	    };
	    
	    thread.start();
    }
    
    // onCreate
    
    @Override
	public void onCreate() {
		super.onCreate();
		log("onCreate");
		
    	// The binder is created before the Bluetooth checks, so the early returns below still
    	// leave onBind usable.
    	iBinder = new LocalBinder();
    	
		bluetoothManager = 
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

		// Returning here leaves bluetoothAdapter and bluetoothGattCallback null.
		if (bluetoothManager == null) {
			log("bluetoothManager = null");
			return;
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		
		if (bluetoothAdapter == null) {
	    	log("bluetoothAdapter = null");
		    return;
		}

		// callback
		
		bluetoothGattCallback = new BluetoothGattCallback() {

		@Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
		    BluetoothDevice device = gatt.getDevice();
		    	
		    log("onConnectionStateChange");
            log("status = " + status);
            log("newState = " + state);

            // Any failure status is reported as ACTION_ERROR and ends the handling, whatever the
            // new state is. No close and no reconnect happen on this path.
            if (status != BluetoothGatt.GATT_SUCCESS) {
            	String text = "Connect Failed (" + status  + ")";
				log(text);
				broadcast(ACTION_ERROR, device, text);
                return;
            }
            
            if (state == BluetoothProfile.STATE_CONNECTED) {
		        log("STATE_CONNECTED");
                
		        // Stored so that a later connect() to the same address can reuse this GATT.
		        deviceAddress = device.getAddress();
		        String data = "";
		        // After reconnects the text is the number of drops that came before, for example
		        // "2"; otherwise it is "". The count is reset only after it has been sent.
		        if (reconnect_count > 0) data += reconnect_count;
                broadcast(ACTION_CONNECTED, device, data);
                reconnect_count = 0;
                
                // The result arrives in onServicesDiscovered. If discovery cannot start, the GATT
                // is closed and cleared without any broadcast.
                boolean started = bluetoothGatt.discoverServices();   
                if (!started) {
                	log("discoverServices FAILED");
                	gatt.close();
                	bluetoothGatt = null;
                }
                
            } 
	        else if (state == BluetoothProfile.STATE_DISCONNECTED) {	        	
		        log("STATE_DISCONNECTED");
		        log("addr = " + connectAddress);
                
	            // A non-empty connectAddress means the client still wants this link. The count
	            // goes up before the test, so drops one to four reconnect and the fifth does
	            // nothing further. Either way ACTION_DISCONNECTED is not sent.
	            if (!connectAddress.equals("")) { 
	            	log("UNEXPECTED DISCONNECT");
	            	if (++reconnect_count < 5) reconnect();
	            	return;
	            }
	            
                log("broadcast");
		        // Clearing deviceAddress keeps the next connect() from reusing the GATT that is
		        // closed just below.
		        deviceAddress = "";
                broadcast(ACTION_DISCONNECTED, device, null);
                gatt.close();	    
	        }
        }

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		    // Success raises the flag that write_descriptor polls. A failure leaves it false, so
		    // that poll gives up after about 2.5 s.
		    log("onDescriptorWrite " + descriptorWriteCount);
		    
		    if (status == BluetoothGatt.GATT_SUCCESS) {
		    	descriptorWritten = true;
		    }
		    else {
		        log("ERROR: status = " + status);
		    }
		}

		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor desc,
				int status) {
		    log("onDescriptorRead");
		    
		    if (status != BluetoothGatt.GATT_SUCCESS) { 
		        log("ERROR: status = " + status);
		    }
		}

		@Override
		public void onServiceChanged(BluetoothGatt g) {
		    log("onServiceChanged");
		}
	  
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		    log("onServicesDiscovered");
		    
		    // On failure only a log line is written, so clients receive no message.
		    if (status == BluetoothGatt.GATT_SUCCESS) {
			    broadcast(ACTION_SERVICES_DISCOVERED, null, null);        	
		    }
		    else {
		        log("ERROR: status = " + status);
		    }
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
		    String uuid = getUuid(ch);
		    log("onCharacteristicRead");
		    log("uuid = " + uuid);

		    // A read value is decoded and broadcast just like a notification.
		    if (status == BluetoothGatt.GATT_SUCCESS) {
			    broadcast(ACTION_DATA_AVAILABLE, ch);	
		    }
		    else {
		    	log("ERROR: read status = " + status);
		    }
		}

		@Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic ch, int status) {
		    log("onCharacteristicWrite " + characteristicWriteCount);
		    log("uuid = " + getUuid(ch));
            
            // The flag is raised only on success, so a failed write makes write_characteristic
            // wait through its full polling time.
            if (status == BluetoothGatt.GATT_SUCCESS) {
    		    log("value = " + byte_string(ch.getValue()));
                characteristicWritten = true;
            }
            else {
                log("ERROR: status = " + status);
            }
        }
		
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic ch) {
		    // Only control point changes are logged; every other change is broadcast without a log
		    // line.
		    if (ch.getUuid().toString().equals(CYCLING_POWER_CONTROL_POINT))
		    	log("onCharacteristicChanged " + getUuid(ch));
	        broadcast(ACTION_DATA_AVAILABLE, ch);
		}
		};
	}

    // public calls
    
    public synchronized boolean connect(final String address, int id) {
    	// The result is true only when a connection attempt was started or resumed; the outcome
    	// arrives later through onConnectionStateChange.
    	BluetoothDevice device;
    	
    	log("");
	    log("connect");
	    log("addr = " + address);
	    log("id   = " + id);
	    
		// Stored before the null check, so even a failed call replaces the address used for
		// reconnects; a null address is stored as "", no connection wanted.
		this.connectAddress = address == null ? "" : address;
		
		// Reset before the checks, so even a failed call clears the drop count and sets the id for
		// later broadcasts.
		reconnect_count = 0;
		connect_id = id;
		
	    if (address == null) {
	        log("address = null");
	        return false;
	    }	    
 
		// trying to connect to existing device
	    
	    if (bluetoothGatt != null) {
			// deviceAddress stays "" until the first STATE_CONNECTED. A second call for the same
			// address before then takes the new-connection path and closes the pending GATT.
			if (address.equals(deviceAddress)) {
	            log("existing connection");
	            return bluetoothGatt.connect();
			}
		}

	    // connect to new address	    
		
	    device = null;
	    try {
			// A malformed address throws IllegalArgumentException. A null adapter from onCreate
			// throws NullPointerException, which this catch also takes, so both end in "Device not
			// found."
			device = bluetoothAdapter.getRemoteDevice(address);
		} catch (Exception e) {
	        log(e.toString());
		}
	    
		if (device == null) {
			log("Device not found.");
			return false;
		}

	    bluetoothDevice = device;
			
        log("new connection");
        // A GATT that is still open, to another device or not yet connected, is released first.
        if (bluetoothGatt != null) close();
        // connectGatt returns at once with TRANSPORT_LE forcing an LE link; success here only
        // means the attempt was registered.
        bluetoothGatt = 
        		bluetoothDevice.connectGatt(this, autoConnect, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        if (bluetoothGatt == null) {
            log("ERROR: bluetoothGatt == null");
            return false;
        }
        
        return true;
    }

    /**
     * connectAddress is cleared before the GATT is disconnected, so the STATE_DISCONNECTED
     * callback broadcasts and closes instead of reconnecting. A pending reconnect worker also
     * opens nothing.
     */
    public synchronized void disconnect() {
    	
    	log("");
    	log("disconnect");
    	
    	connectAddress = "";
    	
        if (bluetoothGatt == null) {
            log("ERROR: bluetoothGatt == null");
            return;
        }
        
        // Only disconnects; the callback closes the GATT once the drop is reported.
        bluetoothGatt.disconnect();
    }

    /**
     * Leaves connectAddress unchanged. Setting the field to null makes a pending reconnect worker
     * find a replaced GATT and open nothing.
     */
    public synchronized void close() {
        log("close");
        
        if (bluetoothGatt == null) {
            log("Gatt = null");
            return;
        }
        
        bluetoothGatt.disconnect();
        
		bluetoothGatt.close();
        bluetoothGatt = null;
	}

    /**
     * Not synchronized. The value arrives later through onCharacteristicRead, and the result of
     * the request here is not checked.
     */
    public void readCharacteristic(BluetoothGattCharacteristic ch) {
    	String uuid = getUuid(ch);
    	log("");
    	log("readCharacteristic");
    	log("uuid = " + uuid);
    	
        if (bluetoothGatt == null) {
            log("ERROR: bluetoothGatt = null");
            return;
        }
        
    	if ((ch.getProperties() & PROPERTY_READ) == 0) {
    		log("NO READ PROPERTY");
    		return;
    	}
    	
        bluetoothGatt.readCharacteristic(ch);
    }
    
    /**
     * Runs on a worker thread. The flag is reset before the write, because a callback raised in
     * between would otherwise be lost. The write is tried up to 11 times, 250 ms apart, then the
     * callback is awaited for up to 10 polls of 250 ms.
     */
    void write_descriptor(MyThread thread, BluetoothGattCharacteristic ch, byte[] bytes) {    
    	
    	log("WRITE DESCRIPTOR");
    	
    	UUID uuid = UUID.fromString(CLIENT_CHARACTERISTIC_CONFIGURATION);
		// Looks up the client characteristic configuration descriptor; a characteristic without
		// one is only logged.
		BluetoothGattDescriptor desc = ch.getDescriptor(uuid);

		if (desc == null) {
		    log("ERROR: DESCRIPTOR == null");
		    return;
		}
		
		desc.setValue(bytes);

        descriptorWritten = false;
		descriptorWriteCount = 0;
        
		int count = 0;
		// close() may clear the field from another thread at any time.
		final BluetoothGatt gatt = bluetoothGatt;
		if (gatt == null) return;

        while (!gatt.writeDescriptor(desc)) {
        	if (count++ >= 10) break;
        	log("write failed " + count);
        	thread.sleep(250);
        }
        
        while (!descriptorWritten && descriptorWriteCount < 10) {
        	descriptorWriteCount++;
        	thread.sleep(250);
        }
        
        if (!descriptorWritten) log("WRITE_DESCRIPTOR FAILED");
	}
    
    /**
     * Same pattern as write_descriptor: up to 11 write attempts 250 ms apart. Then the callback is
     * awaited for up to 100 polls of 500 ms, about 50 s.
     */
    void write_characteristic(MyThread thread, BluetoothGattCharacteristic ch) {
    	characteristicWritten = false;
    	characteristicWriteCount = 0;
    	
    	int count = 0;
    	// close() may clear the field from another thread at any time.
    	final BluetoothGatt gatt = bluetoothGatt;
    	if (gatt == null) return;
        
        while (!gatt.writeCharacteristic(ch)) {
        	if (count++ >= 10) break;
        	log("write failed " + count);
        	thread.sleep(250);
        }
        
        while (!characteristicWritten && characteristicWriteCount < 100) {
        	characteristicWriteCount++;
        	thread.sleep(500);
        }
        
        if (!characteristicWritten) log("WRITE_CHARACTERISTIC FAILED");
    }
    
    public void writeCharacteristic(final BluetoothGattCharacteristic charact, byte[] bytes) {
    	log("WRITE CHARACTERISTIC");
    	log("uuid  = " + getUuid(charact));
    	log("value = " + byte_string(bytes));

        if (bluetoothGatt == null) {
            log("ERROR: bluetoothGatt = null");
            return;
        }
        
        // The value and the write type are set on the caller's thread before the worker starts.
        // The default type asks for a response, which is what triggers onCharacteristicWrite.
        // Unlike notification setup, no lock orders these workers.
        charact.setValue(bytes);
        charact.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        
        MyThread thread = new MyThread() {
        	public void run() {
        		write_characteristic(this, charact);
        	}
        };
		
        thread.start();
    }
    
    /**
     * Three steps in order: check the property bits, turn on local delivery, then write the remote
     * descriptor on a worker thread.
     */
    public void startNotification(final BluetoothGattCharacteristic charact) {
    	log("");
    	log("startNotification");
    	log("uuid = " + getUuid(charact));
    	
        if (bluetoothGatt == null) {
            log("ERROR: bluetoothGatt = null");
            return;
        }
        
    	final int prop = charact.getProperties();

    	if ((prop & (PROPERTY_NOTIFY | PROPERTY_INDICATE)) == 0) {
    		log("NO NOTIFY/INDICATE PROPERTY");
    		return;
    	}
        
        // Only turns on local delivery of changes; the descriptor write below is what asks the
        // device to send them.
        if (!bluetoothGatt.setCharacteristicNotification(charact, true)) {
    		log("SET NOTIFICATION FAILED");
    		return;
        }
		
        // the descriptor write waits for its callback, so it runs on its own thread
        MyThread thread = new MyThread() {

        	public void run() {        
		    	// One descriptor write at a time, as the flag and counter it polls are shared.
		    	synchronized (descriptorLock) {
			    	// When a characteristic offers both, notification is chosen over indication.
			    	if ((prop & PROPERTY_NOTIFY) != 0) {
			    		log("ENABLE NOTIFICATION");
			    		write_descriptor(this, charact, ENABLE_NOTIFICATION_VALUE);
			    	}
			    	else if ((prop & PROPERTY_INDICATE) != 0) {
			    		log("ENABLE INDICATION");
			    		write_descriptor(this, charact, ENABLE_INDICATION_VALUE);
			    	}
		    	}
        	}
        };
		
        thread.start();
    }

    /**
     * Only turns off local delivery; the descriptor on the device is not written back.
     */
    public void stopNotification(BluetoothGattCharacteristic ch) {  	    	
    	log("");
    	log("stopNotification " + getUuid(ch));
    	
       if (bluetoothGatt == null) {
            log("ERROR: bluetoothGatt = null");
            return;
        }
   	
    	log("set Notification = false");
    	String result =  bluetoothGatt.setCharacteristicNotification(ch, false) ? "OK" : "FAILED";
    	log(result);
    }
    
    public List<BluetoothGattService> getSupportedGattServices() {
    	
        // Returns null without a GATT. The list is complete only after ACTION_SERVICES_DISCOVERED.
        if (bluetoothGatt == null) return null;
    	  
        return bluetoothGatt.getServices();
    }

}
