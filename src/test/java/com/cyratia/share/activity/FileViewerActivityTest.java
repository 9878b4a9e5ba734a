/*
 * Runs FileViewerActivity under Robolectric on a log.txt written to a fresh temporary folder, and
 * checks its package-visible state after each step: lv, line_count, bytes, selection, find_pattern
 * and the title and bottom texts. These tests use the popup items as 0 top, 1 reload, 2 export, 3
 * filter, 4 find and 5 exit. Scroll positions only change after layout(), and text dialogs are
 * answered through the explorer test's helpers.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

@RunWith(RobolectricTestRunner.class)
public class FileViewerActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  File file;

  /**
   * Overwrites the file and keeps it in the file field for later appends; the menu_image extra
   * gives the viewer's menu button an image.
   */
  ActivityController<FileViewerActivity> controller(String text) throws Exception {
    file = new File(tmp.getRoot(), "log.txt");
    Files.write(file.toPath(), text.getBytes());
    Intent in = new Intent().putExtra("file_name", file.getPath())
        .putExtra("menu_image", android.R.drawable.ic_menu_more);
    return Robolectric.buildActivity(FileViewerActivity.class, in).setup();
  }

  FileViewerActivity start(String text) throws Exception { return controller(text).get(); }


  /**
   * Types into the first field of the latest dialog, taps the given button and runs the looper.
   */
  static void enter(String text, int button) {
    FileExplorerActivityTest.edits().get(0).setText(text);
    FileExplorerActivityTest.latest().getButton(button).performClick();
    FileExplorerActivityTest.idle();
  }

  /**
   * Lays the list out at 1000 by 2000 so visible positions and the bottom texts get worked out.
   */
  static void layout(FileViewerActivity a) { a.lv.measure(0, 0); a.lv.layout(0, 0, 1000, 2000); FileExplorerActivityTest.idle(); }

  @Test public void showsLinesTitleCountsAndBytes() throws Exception {
    FileViewerActivity a = start("first\nsecond\n\nlast\n");
    assertEquals("log.txt", a.title_text.getText().toString());
    assertEquals(4, a.lv.getAdapter().getCount());
    assertEquals("second", a.lv.getAdapter().getItem(1));
    // bytes counts each line plus its newline: 5+1, 6+1, 0+1 and 4+1 make 19; the trailing newline
    // adds no empty fifth line.
    assertEquals(6 + 7 + 1 + 5, a.bytes);
    layout(a);
    assertEquals("4 / 4", a.bottom_left.getText().toString());
    assertEquals("19", a.bottom_right.getText().toString());
  }

  @Test public void showsOnlyTheFirst65536LinesAndToastsTheTotal() throws Exception {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < 70000; i++) b.append(i).append('\n');
    FileViewerActivity a = start(b.toString());
    // Only 65536 of the 70000 lines are kept; the toast gives the full count, with two spaces
    // before Lines.
    assertEquals(65536, a.lv.getAdapter().getCount());
    assertTrue(ShadowToast.showedToast("70000  Lines"));
  }

  @Test public void filterKeepsMatchingLinesWithoutCaseAndCancelRestores() throws Exception {
    FileViewerActivity a = start("Alpha\nbeta\nALPHABET\n");
    FileExplorerActivityTest.popup(a.menu_button, 3);
    enter("alp", AlertDialog.BUTTON_POSITIVE);
    // The filter ignores case, keeping Alpha and ALPHABET, and bytes then covers only those: 5+1
    // plus 8+1.
    assertEquals(2, a.line_count);
    assertEquals("ALPHABET", a.lv.getAdapter().getItem(1));
    assertEquals(6 + 9, a.bytes);
    FileExplorerActivityTest.popup(a.menu_button, 3);
    // Cancel with an empty field brings back all three lines.
    enter("", AlertDialog.BUTTON_NEGATIVE);
    assertEquals(3, a.line_count);
  }

  @Test public void findHighlightsNextMatchWrapsRoundAndCancels() throws Exception {
    FileViewerActivity a = start("a X\nb\nc x\n");
    FileExplorerActivityTest.popup(a.menu_button, 4);
    enter("x", AlertDialog.BUTTON_POSITIVE);
    assertEquals(0, a.selection);
    android.widget.TextView row = (android.widget.TextView) a.lv.getAdapter().getView(1, null, a.lv);
    // A row tap moves to the next match after the current selection, whichever row is tapped, and
    // wraps back to 0 after the last.
    row.performClick();
    assertEquals(2, a.selection);
    assertEquals(0xFFFFFF00, ((android.widget.TextView) a.lv.getAdapter().getView(2, null, a.lv)).getCurrentTextColor());
    row.performClick();
    assertEquals(0, a.selection);
    FileExplorerActivityTest.popup(a.menu_button, 4);
    enter("zzz", AlertDialog.BUTTON_POSITIVE);
    // No match leaves selection at -1 and shows a toast.
    assertEquals(-1, a.selection);
    assertEquals("Pattern not found", ShadowToast.getTextOfLatestToast());
    FileExplorerActivityTest.popup(a.menu_button, 4);
    enter("", AlertDialog.BUTTON_NEGATIVE);
    assertEquals("", a.find_pattern);
  }

  @Test public void topBottomTitleAndLineTapMoveAndReload() throws Exception {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < 300; i++) b.append(i).append('\n');
    FileViewerActivity a = start(b.toString());
    layout(a);
    Files.write(file.toPath(), "300\n".getBytes(), StandardOpenOption.APPEND);
    FileExplorerActivityTest.popup(a.menu_button, 1);
    layout(a);
    assertEquals(301, a.line_count);
    // Reload rereads the appended line and scrolls to the end.
    assertTrue(a.lv.getFirstVisiblePosition() > 200);
    a.title_text.performClick();
    layout(a);
    assertTrue(a.lv.getFirstVisiblePosition() < 30);
    Files.write(file.toPath(), "301\n".getBytes(), StandardOpenOption.APPEND);
    // With no find pattern, tapping a line also reloads and scrolls to the end.
    a.lv.getAdapter().getView(0, null, a.lv).performClick();
    layout(a);
    assertEquals(302, a.line_count);
    assertTrue(a.lv.getFirstVisiblePosition() > 200);
    FileExplorerActivityTest.popup(a.menu_button, 0);
    layout(a);
    assertTrue(a.lv.getFirstVisiblePosition() < 30);
  }

  @Test public void exportSendsTheFileAsEmailAttachment() throws Exception {
    FileViewerActivity a = start("x\n");
    FileExplorerActivityTest.popup(a.menu_button, 2);
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // Export sends the file as an email attachment through a chooser, by a content URI whose path
    // ends with the file's path.
    assertEquals("message/rfc822", send.getType());
    android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    assertTrue(uri.getPath().endsWith(file.getPath()));
  }

  @Test public void exitAndBackReturnFileViewerOk() throws Exception {
    FileViewerActivity a = start("x\n");
    FileExplorerActivityTest.popup(a.menu_button, 5);
    assertTrue(a.isFinishing());
    assertEquals("ok", shadowOf(a).getResultIntent().getStringExtra("file_viewer"));
    a = start("y\n");
    // Back finishes the same way as the exit item, with RESULT_OK and file_viewer set to ok.
    a.onBackPressed();
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertEquals("ok", shadowOf(a).getResultIntent().getStringExtra("file_viewer"));
  }

  @Test public void followsTheFileWhileShown() throws Exception {
    ActivityController<FileViewerActivity> c = controller("one\n");
    FileViewerActivity a = c.get();
    Files.write(file.toPath(), "two\n".getBytes(), StandardOpenOption.APPEND);
    long end = System.currentTimeMillis() + 10000;
    // Waits up to 10 s for the resumed viewer to pick up the appended line by itself.
    while (a.line_count < 2 && System.currentTimeMillis() < end) { Thread.sleep(50); FileExplorerActivityTest.idle(); }
    assertEquals(2, a.line_count);
    // After pause and stop the viewer no longer follows the file: a line appended then is still
    // unseen a second later.
    c.pause().stop();
    Files.write(file.toPath(), "three\n".getBytes(), StandardOpenOption.APPEND);
    Thread.sleep(1000); FileExplorerActivityTest.idle();
    assertEquals(2, a.line_count);
  }
}
