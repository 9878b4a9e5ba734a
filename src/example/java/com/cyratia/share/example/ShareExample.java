/*
 * Drives the library end to end under Robolectric. run() fills a temporary folder and opens it in
 * an explorer subclass, then prints the rows. It taps the notes file and builds the viewer from
 * the intent that tap records, then prints the viewer's lines. heartRate() binds the heart-rate
 * service by hand and connects a Bluetooth helper to a shadow device offering one notifying
 * characteristic, then pushes one measurement, and the helper's callbacks print what reaches them.
 * Work from other threads only lands once idle() has run the main looper, so a wait follows each
 * asynchronous step.
 */
package com.cyratia.share.example;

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
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyratia.share.activity.FileExplorerActivity;
import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.bluetooth.Bluetooth;
import com.cyratia.share.bluetooth.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The library as an app uses it, with Robolectric as Android: Robolectric starts the activities
 * and binds the service as the host would, and its Bluetooth shadows play the heart-rate sensor.
 * It prints what it sees; it is no test. Run: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

  /** The app's explorer, with a menu icon from the framework. */
  public static class Explorer extends FileExplorerActivity {
    @Override protected int getMenuImageRes() { return android.R.drawable.ic_menu_more; }
  }

  /**
   * Waits ms of wall-clock time, draining the main looper's queue every 20 ms so that work posted
   * from other threads gets run; idle(500) makes about 25 passes, the first at once.
   */
  static void idle(long ms) throws InterruptedException {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
      shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void run() throws Exception {
    File dir = Files.createTempDirectory("example").toFile();
    Files.write(new File(dir, "notes.txt").toPath(), "first line\nsecond line\nthird line\n".getBytes());
    Files.write(new File(dir, "track.gpx").toPath(), "<gpx/>\n".getBytes());
    // An empty folder, so the printed rows include one entry with a trailing slash.
    new File(dir, "logs").mkdir();

    Intent start = new Intent().putExtra(FileExplorerActivity.EXTRA_FILE_PATH, dir.getPath());
    // setup() runs create, start and resume, so the list is filled before it is read.
    Explorer explorer = Robolectric.buildActivity(Explorer.class, start).setup().get();
    ListView rows = (ListView) explorer.findViewById(android.R.id.list);
    System.out.println("Explorer rows in " + dir + ":");
    int notes = 0;
    for (int i = 0; i < rows.getCount(); i++) {
      File f = (File) rows.getItemAtPosition(i);
      System.out.println("  " + f.getName() + (f.isDirectory() ? "/" : ""));
      if (f.getName().equals("notes.txt")) notes = i;
    }
    // Under Robolectric a file tap only records the start intent; no viewer appears by itself.
    rows.performItemClick(null, notes, notes);

    Intent sent = shadowOf(explorer).getNextStartedActivity();
    // The viewer is built from that recorded intent, whose file_name extra carries the file's
    // path.
    FileViewerActivity viewer = Robolectric.buildActivity(FileViewerActivity.class, sent).setup().get();
    // The viewer's content: title bar, lines, bottom bar.
    ViewGroup content = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
    ListView lines = (ListView) content.getChildAt(1);
    System.out.println("Viewer lines of " + sent.getStringExtra("file_name") + ":");
    for (int i = 0; i < lines.getCount(); i++) System.out.println("  " + lines.getItemAtPosition(i));

    heartRate();
  }

  void heartRate() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Granted up front so the library's Bluetooth calls are not refused for lack of this runtime
    // permission.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    String addr = "00:11:22:33:AA:BB";
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
    shadowOf(device).setName("HRM");

    // The three overrides are where the helper hands up its messages, device state and data; here
    // each just prints.
    Bluetooth bt = new Bluetooth(app, "hrt") {
      @Override public void handle_message(String msg) { System.out.println("handle_message: " + msg); }
      @Override public void update_device(String name, String a, String status, String data) {
        System.out.println("update_device: " + name + " " + a + " " + status + " " + data);
      }
      @Override public void update_data(String[] data) {
        if (data != null) System.out.println("update_data: " + String.join(" ", data));
      }
    };

    // The host binds the service as Android would.
    Intent intent = new Intent(app, Bluetooth.HrateLeService.class);
    BluetoothLeService service = Robolectric.setupService(Bluetooth.HrateLeService.class);
    // Makes bindService for this intent connect to the service instance above, with the binder its
    // onBind returns, as the system would.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(app, Bluetooth.HrateLeService.class), service.onBind(intent));
    bt.registerReceiver();
    bt.connect(addr);
    while (shadowOf(device).getBluetoothGatts().isEmpty()) idle(50);
    BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);

    // The sensor: a Heart Rate service whose measurement notifies.
    BluetoothGattCharacteristic hrm = new BluetoothGattCharacteristic(
        UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    // The client characteristic configuration descriptor, the one a client writes to turn
    // notifications on; its UUID equals AllGattDescriptors.CLIENT_CHARACTERISTIC_CONFIGURATION.
    hrm.addDescriptor(new BluetoothGattDescriptor(
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
    BluetoothGattService hr = new BluetoothGattService(
        UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    hr.addCharacteristic(hrm);
    // Service discovery on this GATT will now find the heart-rate service, and notification may be
    // enabled for its measurement.
    shadowOf(gatt).addDiscoverableService(hr);
    shadowOf(gatt).allowCharacteristicNotification(hrm);
    // Reports the connection to the GATT callback; the idle that follows gives the service time to
    // act on it.
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    idle(500);

    // 72 beats a minute, with one RR interval of 1024/1024 s.
    hrm.setValue(new byte[] { 0x10, 72, 0x00, 0x04 });
    // Delivers the value the way a notification arrives, by calling the client's own callback.
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, hrm);
    idle(500);
  }
}
