/*
 * Runs FileExplorerActivity under Robolectric against a fresh temporary folder. Each test steers
 * it through its package-visible fields (file_list, list_view, current_dir, title_text,
 * menu_button), its long-press and popup menus and the dialogs they open. It then checks the
 * folder shown, the intents recorded and the files on disk. The static helpers act on the dialog
 * Robolectric saw last, so each assumes the step before opened the dialog it means;
 * FileViewerActivityTest reuses idle, latest, edits and popup.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import com.cyratia.share.dialog.DialogTest;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {
  /**
   * A new folder per test, removed after it, so each test sees only the files it writes.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Creates parent folders first, so nested names like sub/deep/x.txt work.
   */
  File write(String name, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
    return f;
  }

  /**
   * The start folder is always the temporary root, whatever the caller's intent holds.
   */
  FileExplorerActivity start(Class<? extends FileExplorerActivity> cls, Intent intent) {
    intent.putExtra(FileExplorerActivity.EXTRA_FILE_PATH, tmp.getRoot().getPath());
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  FileExplorerActivity start() { return start(FileExplorerActivity.class, new Intent()); }

  /**
   * Names in file_list order, which is the order the rows are shown in.
   */
  static ArrayList<String> names(FileExplorerActivity a) {
    ArrayList<String> r = new ArrayList<>();
    for (File f : a.file_list) r.add(f.getName());
    return r;
  }

  /**
   * Runs only what is already queued; it does not wait for other threads.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  static ListView list(Dialog d) { return DialogTest.find(d, ListView.class).get(0); }

  static List<EditText> edits() { return DialogTest.find(latest(), EditText.class); }

  /** Long-presses row `name`, then taps item `item` of the menu dialog. */
  static void menu(FileExplorerActivity a, String name, int item) {
    // pos serves as both position and id; a missing name gives -1.
    int pos = names(a).indexOf(name);
    a.list_view.getOnItemLongClickListener().onItemLongClick(a.list_view, null, pos, pos);
    // The long press opens a dialog whose first ListView holds the menu; item is a FILE_MENU_*
    // index or, for folders, a plain position.
    list(ShadowDialog.getLatestDialog()).performItemClick(null, item, item);
    idle();
  }

  static AlertDialog latest() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

  /**
   * Taps the latest dialog's positive button, then runs what it posted; the cast in latest()
   * assumes an AlertDialog.
   */
  static void ok() { latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }

  static void touch(View v) {
    // Sends a lone ACTION_UP at 0,0, with no ACTION_DOWN before it.
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
  }

  static View button(FileExplorerActivity a, int i) {
    // The bar is child 2 of the list's parent; in these tests its button 0 goes up one folder, 1
    // goes to the start folder and 2 exits.
    LinearLayout bar = (LinearLayout) ((ViewGroup) a.list_view.getParent()).getChildAt(2);
    return bar.getChildAt(i);
  }

  /**
   * Folders come before files and each group is sorted by name without regard to case, so Data
   * precedes maps and A.gpx precedes b.txt; hidden files appear only with EXTRA_SHOW_HIDDEN_FILES.
   */
  @Test public void browseListsFoldersFirstByNameAndGreysOtherExtensions() throws Exception {
    write("b.txt", "b"); write("A.gpx", "a"); write(".hidden", "h");
    new File(tmp.getRoot(), "maps").mkdir(); new File(tmp.getRoot(), "Data").mkdir();
    FileExplorerActivity a = start();
    assertEquals(tmp.getRoot().getPath(), a.title_text.getText().toString());
    assertEquals(java.util.Arrays.asList("Data", "maps", "A.gpx", "b.txt"), names(a));

    Intent in = new Intent();
    in.putExtra(FileExplorerActivity.EXTRA_SHOW_HIDDEN_FILES, true);
    ArrayList<String> ext = new ArrayList<>(); ext.add(".gpx");
    in.putStringArrayListExtra(FileExplorerActivity.EXTRA_FILE_EXTENSIONS, ext);
    a = start(FileExplorerActivity.class, in);
    assertEquals(java.util.Arrays.asList("Data", "maps", ".hidden", "A.gpx", "b.txt"), names(a));
    // Row 3 is A.gpx and row 4 b.txt; child 1 of a row is its name text.
    TextView gpx = (TextView) ((ViewGroup) a.list_view.getAdapter().getView(3, null, a.list_view)).getChildAt(1);
    TextView txt = (TextView) ((ViewGroup) a.list_view.getAdapter().getView(4, null, a.list_view)).getChildAt(1);
    // With an extension list, a matching name is drawn white and any other file grey.
    assertEquals(0xFFFFFFFF, gpx.getCurrentTextColor());
    assertEquals(0xFF777777, txt.getCurrentTextColor());
  }

  @Test public void moveByFolderTapButtonsTitleAndBack() throws Exception {
    write("sub/deep/x.txt", "x");
    FileExplorerActivity a = start();
    File sub = new File(tmp.getRoot(), "sub"), deep = new File(sub, "deep");
    a.list_view.performItemClick(null, 0, 0);
    assertEquals(sub, a.current_dir);
    a.list_view.performItemClick(null, 0, 0);
    assertEquals(deep, a.current_dir);
    touch(button(a, 0));
    assertEquals(sub, a.current_dir);
    a.title_text.performClick();
    assertEquals(tmp.getRoot(), a.current_dir);
    a.change_dir(deep);
    touch(button(a, 1));
    assertEquals(tmp.getRoot(), a.current_dir);
    assertEquals("/" + tmp.getRoot().getName(), ((TextView) button(a, 1)).getText().toString());
    a.change_dir(deep);
    a.onBackPressed();
    assertEquals(sub, a.current_dir);
    // From sub the first back goes up to the root, and the second, at the start folder, finishes
    // the activity.
    a.onBackPressed(); a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  public static class Handled extends FileExplorerActivity {
    File handled;
    @Override protected boolean openFileHandler(File file) { handled = file; return true; }
  }

  /**
   * A file tap starts FileViewerActivity with the path in file_name, unless openFileHandler
   * returns true, in which case nothing is started.
   */
  @Test public void tapOnFileOpensViewerUnlessSubclassHandlesIt() throws Exception {
    File f = write("a.txt", "line");
    FileExplorerActivity a = start();
    a.list_view.performItemClick(null, 0, 0);
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(FileViewerActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(f.getPath(), next.getStringExtra("file_name"));

    Handled h = (Handled) start(Handled.class, new Intent());
    h.list_view.performItemClick(null, 0, 0);
    assertEquals(f, h.handled);
    assertNull(shadowOf(h).getNextStartedActivity());
  }

  @Test public void fileMenuOpensSharesExportsAndSelects() throws Exception {
    File gpx = write("a.txt", "<gpx/>");
    File unknown = write("b.qqq", "data");
    FileExplorerActivity a = start();

    menu(a, "a.txt", FileExplorerActivity.FILE_MENU_OPEN);
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("text/plain", view.getType());
    assertEquals("content", view.getData().getScheme());
    // Opening a known type also shows the file name and MIME type on two lines in a toast.
    assertEquals("a.txt\ntext/plain", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

    menu(a, "b.qqq", FileExplorerActivity.FILE_MENU_OPEN);
    // An unknown extension first asks for confirmation; OK then opens it with file_name set, as a
    // plain tap would.
    ok();
    assertEquals(unknown.getPath(), shadowOf(a).getNextStartedActivity().getStringExtra("file_name"));

    menu(a, "a.txt", FileExplorerActivity.FILE_MENU_SHARE);
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // Share wraps a send intent in a chooser, streaming the same content URI that Open used.
    assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

    menu(a, "a.txt", FileExplorerActivity.FILE_MENU_EXPORT);
    Intent create = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    android.net.Uri doc = android.net.Uri.parse("content://documents/doc1");
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    // Captures what the activity writes to the chosen document.
    shadowOf(a.getContentResolver()).registerOutputStream(doc, out);
    // A cancelled result copies nothing; only RESULT_OK writes the file's bytes.
    shadowOf(a).receiveResult(create, Activity.RESULT_CANCELED, new Intent().setData(doc));
    assertEquals(0, out.size());
    shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(doc));
    assertEquals("<gpx/>", out.toString());

    menu(a, "a.txt", FileExplorerActivity.FILE_MENU_SELECT);
    // Select finishes with the file's absolute path and its folder as the result.
    assertTrue(a.isFinishing());
    Intent result = shadowOf(a).getResultIntent();
    assertEquals(gpx.getAbsolutePath(), result.getStringExtra(FileExplorerActivity.EXTRA_FILE_PATH));
    assertEquals(tmp.getRoot().getPath(), result.getStringExtra(FileExplorerActivity.EXTRA_DIR_PATH));
  }

  @Test public void renameAndDeleteOnlyInDeveloperMode() throws Exception {
    write("a.txt", "a");
    FileExplorerActivity a = start();
    int pos = names(a).indexOf("a.txt");
    a.list_view.getOnItemLongClickListener().onItemLongClick(a.list_view, null, pos, pos);
    // The menu has only four items before developer mode is on.
    assertEquals(4, list(ShadowDialog.getLatestDialog()).getAdapter().getCount());

    // An extra empty file in the folder switches developer mode on for the next start, after which
    // rename and delete work from the menu.
    write("jane.doe", "");
    a = start();
    menu(a, "a.txt", FileExplorerActivity.FILE_MENU_RENAME);
    edits().get(0).setText("c.txt");
    ok();
    assertTrue(names(a).contains("c.txt"));
    menu(a, "c.txt", FileExplorerActivity.FILE_MENU_DELETE);
    ok();
    assertFalse(new File(tmp.getRoot(), "c.txt").exists());
    assertFalse(names(a).contains("c.txt"));
  }

  @Test public void folderMenuOpensRenamesAndDeletesWithSpinner() throws Exception {
    write("f/inner/x.txt", "x");
    FileExplorerActivity a = start();
    // For folders the menu positions are 0 open, 1 rename and 2 delete.
    menu(a, "f", 1);
    edits().get(0).setText("g");
    ok();
    assertEquals(java.util.Arrays.asList("g"), names(a));
    menu(a, "g", 0);
    assertEquals(new File(tmp.getRoot(), "g"), a.current_dir);
    // Back to the root, so the folder's row is listed for the delete.
    a.change_dir(tmp.getRoot());

    menu(a, "g", 2);
    ok();
    // Deleting a folder shows this dialog while the deletion finishes asynchronously; it is closed
    // once the list has emptied.
    Dialog spinner = ShadowDialog.getLatestDialog();
    assertTrue(spinner.isShowing());
    long end = System.currentTimeMillis() + 10000;
    // Polls for up to 10 s, sleeping 50 ms and then running the looper, until the list empties.
    while (!names(a).isEmpty() && System.currentTimeMillis() < end) { Thread.sleep(50); idle(); }
    assertFalse(new File(tmp.getRoot(), "g").exists());
    assertTrue(names(a).isEmpty());
    assertFalse(spinner.isShowing());
  }

  public static class WithMenu extends FileExplorerActivity {
    /**
     * The popup-menu tests start this subclass, which gives the menu button an image.
     */
    @Override protected int getMenuImageRes() { return android.R.drawable.ic_menu_more; }
  }

  /** Taps the menu button, then item `item` of its popup menu. */
  static void popup(View menuButton, int item) {
    menuButton.performClick();
    org.robolectric.shadows.ShadowListPopupWindow.getLatestListPopupWindow().getListView().performItemClick(null, item, item);
    idle();
  }

  @Test public void popupMenuDownloadsRootNewFileAndExit() throws Exception {
    File f = write("sub/a.gpx", "<gpx/>");
    Intent in = new Intent().putExtra(FileExplorerActivity.EXTRA_FILE_PATH, f.getParent());
    FileExplorerActivity a = Robolectric.buildActivity(WithMenu.class, in).setup().get();

    popup(a.menu_button, 0);
    Intent open = shadowOf(a).getNextStartedActivity();
    // Item 0 asks for a document to open, and the returned URI is then viewed directly.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
    android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(a, a.getPackageName(), f);
    shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(uri, view.getData());

    popup(a.menu_button, 2);
    List<EditText> e = edits();
    // The new-file dialog has two fields: the name first, then the contents.
    e.get(0).setText("new.txt"); e.get(1).setText("hello");
    ok();
    assertEquals("hello", new String(Files.readAllBytes(new File(f.getParent(), "new.txt").toPath())));

    popup(a.menu_button, 1);
    // Item 1 goes to the temporary root, here the parent of the start folder; item 3 finishes.
    assertEquals(tmp.getRoot(), a.current_dir);
    popup(a.menu_button, 3);
    assertTrue(a.isFinishing());
  }

  @Test public void exitButtonReturnsFolderShown() throws Exception {
    write("sub/x.txt", "x");
    FileExplorerActivity a = start();
    a.list_view.performItemClick(null, 0, 0);
    touch(button(a, 2));
    assertTrue(a.isFinishing());
    // Exit reports the folder shown at that moment, not the start folder.
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertEquals(new File(tmp.getRoot(), "sub").getPath(),
        shadowOf(a).getResultIntent().getStringExtra(FileExplorerActivity.EXTRA_DIR_PATH));
  }
}
