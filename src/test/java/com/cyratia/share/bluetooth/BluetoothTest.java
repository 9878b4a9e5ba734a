/*
 * Drives the BLE client layer end to end under Robolectric. A Client subclass of Bluetooth records
 * every callback into shared lists. open binds a chosen BluetoothLeService subclass and starts a
 * connection, and connect then plays a sensor by adding services to the shadow GATT and reporting
 * a connection. Tests feed notifications, connection-state changes and foreign broadcasts through
 * the GATT callback or the application, then poll the lists with await until the expected line
 * appears. The decoding tests skip the connection and call broadcast on a bare service, reading
 * back the data extra of the latest broadcast.
 */
package com.cyratia.share.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
  /**
   * The device address used for every connection; device events carry it between the name "Sensor"
   * and the status.
   */
  static final String ADDR = "00:11:22:33:AA:BB";
  static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
  static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
  /**
   * Control-point characteristics both accept writes and indicate, so the service can send
   * commands and the test can feed replies through notify.
   */
  static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE;

  Application app;
  BluetoothDevice device;
  BluetoothLeService service;
  BluetoothGatt gatt;
  /**
   * Synchronized because the client appends from its callbacks while the test thread polls with
   * contains. log receives writeLog lines, logBT the service table from writeLogBT, and events the
   * device, data and message callbacks.
   */
  final List<String> log = Collections.synchronizedList(new ArrayList<>());
  final List<String> logBT = Collections.synchronizedList(new ArrayList<>());
  final List<String> events = Collections.synchronizedList(new ArrayList<>());

  /**
   * Routes the Bluetooth callbacks into the shared lists. update_device joins its four fields with
   * spaces, so an empty data field leaves a trailing space, as in "Sensor 00:11:22:33:AA:BB
   * connected ".
   */
  class Client extends Bluetooth {
    Client(String type) { super(app, type); }
    @Override public void writeLog(String s) { log.add(s); }
    @Override public void writeLogBT(String s) { logBT.add(s); }
    @Override public void handle_message(String msg) { events.add("msg " + msg); }
    @Override public void update_device(String name, String addr, String status, String data) {
      events.add(name + " " + addr + " " + status + " " + data);
    }
    /**
     * Null data is dropped, so nothing is recorded for it.
     */
    @Override public void update_data(String[] data) { if (data != null) events.add(String.join(" ", data)); }
  }

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Granted so that permission checks made when connecting pass.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    // Shadow devices are looked up by address; the name set here is the first word of every device
    // event.
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
    shadowOf(device).setName("Sensor");
  }

  /**
   * Each characteristic gets a client-characteristic-configuration descriptor, so enabling
   * notification has a descriptor to write; the heart-rate test inspects that descriptor.
   */
  static BluetoothGattCharacteristic ch(String uuid, int props, int... value) {
    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), props,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(AllGattDescriptors.CLIENT_CHARACTERISTIC_CONFIGURATION),
        BluetoothGattDescriptor.PERMISSION_WRITE));
    c.setValue(bytes(value));
    return c;
  }

  /**
   * Narrows each int to a byte, so arguments can be written as unsigned values: 0xFA becomes -6.
   */
  static byte[] bytes(int... value) {
    byte[] b = new byte[value.length];
    for (int i = 0; i < b.length; i++) b[i] = (byte) value[i];
    return b;
  }

  static BluetoothGattService svc(String uuid, BluetoothGattCharacteristic... chars) {
    BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (BluetoothGattCharacteristic c : chars) s.addCharacteristic(c);
    return s;
  }

  /**
   * Expands a 16-bit assigned number onto the Bluetooth base UUID, so uuid("180d") gives
   * 0000180d-0000-1000-8000-00805f9b34fb.
   */
  static String uuid(String short16) { return "0000" + short16 + "-0000-1000-8000-00805f9b34fb"; }

  /**
   * Polls every 20 ms for up to ten seconds and idles the main looper each round so that posted
   * broadcasts and callbacks run. The final assert turns a timeout into a failure.
   */
  static void await(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  void awaitEvent(String e) throws InterruptedException { await(() -> events.contains(e)); }

  /**
   * Each connect attempt adds a new GATT to the shadow device, so the last one is the live
   * connection; with none this throws.
   */
  BluetoothGatt latestGatt() {
    List<BluetoothGatt> g = shadowOf(device).getBluetoothGatts();
    return g.get(g.size() - 1);
  }

  /** Binds the type's service as Android would, connects, and waits for the GATT to open. */
  Client open(String type, Class<? extends BluetoothLeService> cls, Client c) throws InterruptedException {
    // setupService runs onCreate. Registering its binder for the intent makes the client's bind
    // reach this very instance, whose fields the tests then read.
    service = Robolectric.setupService(cls);
    Intent intent = new Intent(app, cls);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
    // The receiver is registered before connecting so that broadcasts from the connection reach
    // the client.
    c.registerReceiver();
    c.connect(ADDR);
    // The GATT opens only once binding completes, so this waits rather than reading the list at
    // once.
    await(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
    gatt = latestGatt();
    return c;
  }

  /** Opens, then plays a sensor that offers the given services and connects. */
  Client connect(String type, Class<? extends BluetoothLeService> cls, BluetoothGattService... services) throws InterruptedException {
    Client c = open(type, cls, new Client(type));
    for (BluetoothGattService s : services) {
      // The shadow must allow notification on each characteristic, or enabling it fails.
      shadowOf(gatt).addDiscoverableService(s);
      for (BluetoothGattCharacteristic ch : s.getCharacteristics()) shadowOf(gatt).allowCharacteristicNotification(ch);
    }
    // The device shadow passes this state change to its GATT's callback, so the service begins
    // discovering the services added above.
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    awaitEvent("Sensor " + ADDR + " connected ");
    return c;
  }

  /**
   * Sets the new value and calls onCharacteristicChanged directly, as the stack does when a
   * notification arrives.
   */
  void notify(BluetoothGattCharacteristic ch, int... value) {
    ch.setValue(bytes(value));
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
  }

  @Test public void heartRateConnectsStartsNotificationReadsBatteryAndDelivers() throws Exception {
    BluetoothGattCharacteristic hrm = ch(AllGattCharacteristics.HEART_RATE_MEASUREMENT, NOTIFY);
    BluetoothGattCharacteristic bat = ch(AllGattCharacteristics.BATTERY_LEVEL, READ, 87);
    connect("hrt", Bluetooth.HrateLeService.class, svc(uuid("180d"), hrm), svc(uuid("180f"), bat));
    awaitEvent("Sensor " + ADDR + " available ");
    await(() -> Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
        hrm.getDescriptor(UUID.fromString(AllGattDescriptors.CLIENT_CHARACTERISTIC_CONFIGURATION)).getValue()));
    awaitEvent("bat 87");
    // By the heart-rate measurement format, flags 0x10 mark an RR interval and 72 is the 8-bit
    // rate. Little-endian 0x0400 = 1024 in units of 1/1024 s gives 1000 ms, hence "hrt 72 1000".
    notify(hrm, 0x10, 72, 0x00, 0x04);
    awaitEvent("hrt 72 1000");
  }

  @Test public void closeWhileTheRequestsAfterDiscoveryWaitLeavesThemHarmless() throws Exception {
    Client c = connect("hrt", Bluetooth.HrateLeService.class, svc(uuid("180d"),
        ch(AllGattCharacteristics.HEART_RATE_MEASUREMENT, NOTIFY)), svc(uuid("180f"), ch(AllGattCharacteristics.BATTERY_LEVEL, READ)));
    awaitEvent("Sensor " + ADDR + " available ");
    c.close();
    // the battery read, a second later, finds the service released instead of crashing the thread
    await(() -> log.contains("BLE (hrt) ERROR: bluetoothGatt = null"));
  }

  /**
   * A fresh bare service is used only for its broadcast, and the method returns the data extra of
   * the newest broadcast. An unknown characteristic yields null, as the last assert shows.
   */
  String decode(BluetoothGattCharacteristic ch, int... value) {
    BluetoothLeService s = Robolectric.setupService(BluetoothLeService.class);
    ch.setValue(bytes(value));
    s.broadcast(BluetoothLeService.ACTION_DATA_AVAILABLE, ch);
    List<Intent> b = shadowOf(app).getBroadcastIntents();
    return b.get(b.size() - 1).getStringExtra(BluetoothLeService.EXTRA_DATA);
  }

  String decode(String uuid, int... value) { return decode(ch(uuid, NOTIFY), value); }

  @Test public void decodesEachSensorType() {
    assertEquals("hrt 72 1000 500", decode(AllGattCharacteristics.HEART_RATE_MEASUREMENT,
        0x19, 72, 0, 0x10, 0, 0x00, 0x04, 0x00, 0x02));
    assertEquals("pwr 250 100 10 1000 1000 50 1000", decode(AllGattCharacteristics.CYCLING_POWER_MEASUREMENT,
        0x35, 0, 0xFA, 0, 100, 0x40, 0x01, 0xE8, 0x03, 0, 0, 0x00, 0x08, 50, 0, 0x00, 0x04));
    // Flags of zero carry only the signed power, little-endian 0xFFFB = -5, so every other field
    // is reported as -1.
    assertEquals("pwr -5 -1 -1 -1 -1 -1 -1", decode(AllGattCharacteristics.CYCLING_POWER_MEASUREMENT,
        0, 0, 0xFB, 0xFF));
    assertEquals("cad 1000 1000 7 2000", decode(AllGattCharacteristics.CSC_MEASUREMENT,
        0x03, 0xE8, 0x03, 0, 0, 0x00, 0x04, 7, 0, 0x00, 0x08));
    // Flags 0x02 carry only the crank fields, so both wheel fields come out as 0.
    assertEquals("cad 0 0 7 2000", decode(AllGattCharacteristics.CSC_MEASUREMENT, 0x02, 7, 0, 0x00, 0x08));
    // IEEE-11073 FLOAT: 366 and 2120 times ten to the -1
    assertEquals("tmp 3660", decode(AllGattCharacteristics.TEMPERATURE_MEASUREMENT, 0, 0x6E, 0x01, 0, 0xFF));
    assertEquals("tmp 10000", decode(AllGattCharacteristics.TEMPERATURE_MEASUREMENT, 1, 0x48, 0x08, 0, 0xFF));
    assertEquals("tmp 20", decode(uuid("fff2"), 70, 0));
    assertEquals("fit 10000 2500 140 160", decode(AllGattCharacteristics.INDOOR_BIKE_DATA,
        0x56, 0, 0xC4, 0x09, 1, 1, 0xA0, 0, 0x10, 0x27, 0, 0x8C, 0));
    assertEquals("fit -1 -1 -1 160", decode(AllGattCharacteristics.INDOOR_BIKE_DATA, 0x05, 0, 0xA0, 0));
    assertEquals("bat 87", decode(AllGattCharacteristics.BATTERY_LEVEL, 87));
    assertEquals("ctrl 800C01", decode(AllGattCharacteristics.CYCLING_POWER_CONTROL_POINT, 0x80, 0x0C, 0x01));
    assertNull(decode(uuid("abcd"), 1));
  }

  @Test public void powerMeterZeroesOffsetAndWritesControlLittleEndian() throws Exception {
    BluetoothGattCharacteristic cpm = ch(AllGattCharacteristics.CYCLING_POWER_MEASUREMENT, NOTIFY);
    BluetoothGattCharacteristic cp = ch(AllGattCharacteristics.CYCLING_POWER_CONTROL_POINT, WRITE);
    Client c = connect("pwr", Bluetooth.PowerLeService.class, svc(uuid("1818"), cpm, cp));
    // Connecting a power service sends a zero-offset command, opcode 0x0C. Its message is awaited
    // before the written bytes are checked.
    awaitEvent("msg Zero Offset  0x0C");
    await(() -> Arrays.equals(bytes(0x0C), shadowOf(gatt).getLatestWrittenBytes()));
    // The value 0x1234 written in 3 bytes goes out low byte first: 0x34, 0x12, 0.
    c.writeControl("Resistance", 0x1234, 3);
    await(() -> Arrays.equals(bytes(0x34, 0x12, 0), shadowOf(gatt).getLatestWrittenBytes()));
    notify(cp, 0x80, 0x0C, 0x01);
    awaitEvent("ctrl 800C01");

    // A client that never connected cannot write, so it reports the failure through
    // handle_message.
    new Client("hrt").writeControl("NAME", 1, 1);
    assertTrue(events.contains("msg Error: NAME failed."));
  }

  @Test public void statusReadsBatteryAndReadReadsTheReadCharacteristic() throws Exception {
    BluetoothGattCharacteristic bat = ch(AllGattCharacteristics.BATTERY_LEVEL, READ, 87);
    BluetoothGattCharacteristic rtd = ch(uuid("fff2"), READ, 70, 0);
    Client c = connect("tmp", Bluetooth.TemperatureLeService.class,
        svc(uuid("ffe0"), ch(uuid("fff6"), NOTIFY), rtd), svc(uuid("180f"), bat));
    awaitEvent("tmp 20");
    bat.setValue(bytes(50));
    // status("battery") reads the battery level again, so the changed value 50 is delivered.
    c.status("battery");
    awaitEvent("bat 50");
    rtd.setValue(bytes(71, 0));
    // read() reads the fff2 characteristic again, and its new bytes 71, 0 arrive as 21 where 70, 0
    // gave 20.
    c.read();
    awaitEvent("tmp 21");
  }

  /**
   * Calls the connection callback of the newest GATT directly, bypassing the device shadow, and
   * makes that GATT the current one.
   */
  void state(int status, int state) {
    gatt = latestGatt();
    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, state);
  }

  /** A sensor offering a service, so that discovery starts and the GATT stays open. */
  void stateConnected() {
    shadowOf(latestGatt()).addDiscoverableService(svc(uuid("180d")));
    state(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
  }

  @Test public void dropsReconnectFourTimesThenDisconnectAndClose() throws Exception {
    Client c = connect("hrt", Bluetooth.HrateLeService.class, svc(uuid("180d")));
    state(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    await(() -> shadowOf(device).getBluetoothGatts().size() == 2);
    stateConnected();
    awaitEvent("Sensor " + ADDR + " connected 1");
    // Reconnection stops after four tries: n runs 3, 4, 5, 6, 6, so the fifth drop must open no
    // new GATT, which the sleep below confirms.
    for (int i = 1; i <= 5; i++) {
      final int n = Math.min(i, 4) + 2;
      state(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
      await(() -> shadowOf(device).getBluetoothGatts().size() == n);
    }
    Thread.sleep(1500);
    assertEquals(6, shadowOf(device).getBluetoothGatts().size());

    c.disconnect();
    // disconnect releases the service binding exactly once.
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    state(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    awaitEvent("Sensor " + ADDR + " disconnected ");
    c.close();
    assertTrue(shadowOf(gatt).isClosed());
    assertNull(service.bluetoothGatt);
  }

  @Test public void connectAgainReleasesTheEarlierGattAndBinding() throws Exception {
    Client c = open("hrt", Bluetooth.HrateLeService.class, new Client("hrt"));
    BluetoothGatt first = gatt;
    // Connecting the service to another address closes the GATT that was open.
    assertTrue(service.connect("00:11:22:33:AA:CC", c.bt_connect_id));
    assertTrue(shadowOf(first).isClosed());
    // Connecting again through the client unbinds the earlier binding, so one unbinding is
    // recorded.
    c.connect(ADDR);
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
  }

  @Test public void dropsAfterCloseOrAFailedConnectAreHandled() throws Exception {
    Client c = connect("hrt", Bluetooth.HrateLeService.class, svc(uuid("180d")));
    state(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    // After close, the earlier drop must start no reconnect, so after the wait only the first GATT
    // exists.
    c.close();
    Thread.sleep(1500);
    assertEquals(1, shadowOf(device).getBluetoothGatts().size());

    c.connect(ADDR);
    await(() -> shadowOf(device).getBluetoothGatts().size() == 2);
    stateConnected();
    // A malformed or null address makes connect return false, yet a later drop still leads to a
    // reconnect or to a disconnected event.
    assertFalse(service.connect("not an address", c.bt_connect_id));
    state(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    await(() -> shadowOf(device).getBluetoothGatts().size() == 3);
    assertFalse(service.connect(null, c.bt_connect_id));
    state(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    awaitEvent("Sensor " + ADDR + " disconnected ");
  }

  @Test public void failedStatusAndForeignBroadcastsAreHandled() throws Exception {
    Client c = open("hrt", Bluetooth.HrateLeService.class, new Client("hrt"));
    // Status 133 with a connected state is treated as failure, and its code appears in the
    // message.
    state(133, BluetoothProfile.STATE_CONNECTED);
    awaitEvent("msg Error: Connect Failed (133)");
    // Three broadcasts are sent: one with the wrong connection id, one with the wrong type, and
    // the matching one. They are handled in order, so once "hrt 99" arrives the first two have
    // been handled, and their absence shows they were dropped.
    for (Object[] b : new Object[][] { { "hrt", c.bt_connect_id + 1, "hrt 98" }, { "pwr", c.bt_connect_id, "hrt 97" },
        { "hrt", c.bt_connect_id, "hrt 99" } })
      app.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE).putExtra("EXTRA_TYPE", (String) b[0])
          .putExtra("EXTRA_ID", (int) b[1]).putExtra("EXTRA_DATA", (String) b[2]));
    awaitEvent("hrt 99");
    assertFalse(events.contains("hrt 98"));
    assertFalse(events.contains("hrt 97"));
    assertTrue(log.contains("WRONG ID: " + (c.bt_connect_id + 1) + " != " + c.bt_connect_id));
  }

  @Test public void settersChooseCharacteristicsAndTheTableIsLogged() throws Exception {
    BluetoothGattCharacteristic temp = ch(AllGattCharacteristics.TEMPERATURE_MEASUREMENT, NOTIFY);
    BluetoothGattCharacteristic cp = ch(AllGattCharacteristics.CYCLING_POWER_CONTROL_POINT, WRITE);
    BluetoothGattCharacteristic bat = ch(uuid("2a19"), READ, 60);
    Client c = new Client("any");
    // The setters take 8-character UUID prefixes with labels. They pick the temperature
    // measurement to notify and the control point to write, and 2a19 as battery even under an
    // unrecognised service.
    c.setNotifyCharacteristic("00002a1c", "Thermometer");
    c.setControlCharacteristic("00002a66", "Control");
    c.setBatteryCharacteristic("00002a19", "Battery");
    // With auto control off, the control point's descriptor is never written; the null check after
    // the wait confirms this.
    c.setAutoControl(false);
    c.setAutoConnect(true);
    c.setLogData(true);
    open("any", BluetoothLeService.class, c);
    shadowOf(gatt).addDiscoverableService(svc(uuid("1809"), temp, cp));
    shadowOf(gatt).addDiscoverableService(svc(uuid("abcd"), bat));
    shadowOf(gatt).allowCharacteristicNotification(temp);
    state(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    awaitEvent("Sensor " + ADDR + " available ");
    assertTrue(service.autoConnect);
    notify(temp, 0, 0x6E, 0x01, 0, 0xFF);
    awaitEvent("tmp 3660");
    assertTrue(log.contains("data = tmp 3660"));
    awaitEvent("bat 60");
    Thread.sleep(1500);
    assertNull(cp.getDescriptor(UUID.fromString(AllGattDescriptors.CLIENT_CHARACTERISTIC_CONFIGURATION)).getValue());
    // The service table puts services at column zero, characteristics two spaces in and properties
    // four; an unlisted service appears as "Unknown".
    assertTrue(logBT.containsAll(Arrays.asList("Health Thermometer", "  Temperature Measurement",
        "  Cycling Power Control Point", "Unknown", "  Battery Level", "    props = notify ")));
    assertTrue(log.containsAll(Arrays.asList("Thermometer", "00002a1c", "PROPERTY_NOTIFY", "Control", "00002a66")));
  }
}
