/*
 * Checks the dialog helpers under Robolectric: MyDialog, MyProgressDialog, MyPopupMenu, MyToast
 * and MyToast0. Each is built on a set-up FragmentActivity and shown. Its real views are then
 * found by walking the window's view tree, or through the Robolectric shadows for list popups and
 * toasts. Listener calls are gathered into one list as "name which" strings, and the main looper
 * is idled after clicks so that posted handlers run before the list is compared.
 */
package com.cyratia.share.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own started activity and an
   * empty call list.
   */
  FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
  final List<String> calls = new ArrayList<>();

  /**
   * which is the row position for list clicks and the button constant for buttons, for example -2
   * for BUTTON_NEGATIVE and -1 for BUTTON_POSITIVE.
   */
  DialogInterface.OnClickListener record(String name) {
    return (d, which) -> calls.add(name + " " + which);
  }

  /**
   * AlertDialog delivers button clicks through a message on the main looper, so the listeners run
   * only once this idles it.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Depth-first pre-order walk that includes the root itself; matches are appended to r, which is
   * returned.
   */
  static <T extends View> List<T> find(View v, Class<T> cls, List<T> r) {
    if (cls.isInstance(v)) r.add(cls.cast(v));
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), cls, r);
    return r;
  }

  public static <T extends View> List<T> find(Dialog d, Class<T> cls) {
    return find(d.getWindow().getDecorView(), cls, new ArrayList<>());
  }

  @Test public void myDialogShowsItsPartsInTheChosenStyleAndCallsBack() {
    // The static style is set before each dialog is built, and text views made under the two
    // styles must differ in colour.
    MyDialog.setStyle(MyDialog.STYLE_HOLO_DARK);
    int dark = new MyDialog(activity).newTextView().getCurrentTextColor();
    MyDialog.setStyle(MyDialog.STYLE_MATERIAL_LIGHT);
    MyDialog d = new MyDialog(activity, "Title");
    assertNotEquals(dark, d.newTextView().getCurrentTextColor());
    d.setTitleTextSize(30);
    d.setMessage("Message");
    TextView added = d.newTextView();
    added.setText("Added");
    d.addView(added);
    d.addSeparator(0xFF777777);
    d.addListView(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b" }), record("row"));
    d.setPositiveButton("OK", record("ok"));
    d.setNegativeButton("Cancel", record("cancel"));
    d.setBackgroundColor(0xFFEEEEEE);
    AlertDialog shown = (AlertDialog) d.show();
    assertTrue(shown.isShowing());

    TextView title = null;
    for (TextView t : find(shown, TextView.class)) if (t.getText().toString().equals("Title")) title = t;
    // The size is given in sp, so the pixel size is 30 times the scaled density.
    assertEquals(30 * activity.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);
    assertEquals("Message", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    assertTrue(added.isShown());
    LinearLayout layout = (LinearLayout) added.getParent();
    // The separator is child 1 of the layout holding the added view, with the given colour as a
    // ColorDrawable.
    assertEquals(0xFF777777, ((ColorDrawable) layout.getChildAt(1).getBackground()).getColor());
    assertEquals(0xFFEEEEEE, ((ColorDrawable) shown.getWindow().getDecorView().getBackground()).getColor());
    // Clicking position 1 passes which = 1 to the row listener; the negative button then adds
    // "cancel -2".
    find(shown, ListView.class).get(0).performItemClick(null, 1, 1);
    shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals("[row 1, cancel -2]", calls.toString());
    assertEquals("OK", shown.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    d.dismiss();
    assertFalse(shown.isShowing());
  }

  @Test public void progressDialogShowsSpinnerOrBarWithNumberFormat() {
    MyProgressDialog spinner = new MyProgressDialog(activity);
    spinner.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_SPINNER);
    spinner.setMessage("Deleting");
    Dialog s = spinner.show();
    // The spinner style shows an indeterminate bar.
    assertTrue(find(s, ProgressBar.class).get(0).isIndeterminate());
    assertEquals("Deleting", spinner.messageTextView.getText().toString());

    MyProgressDialog bar = new MyProgressDialog(activity);
    bar.setMax(50);
    // The format is filled with progress and then max, so it starts as "0/50"; 10 plus an
    // increment of 5 later gives "15/50".
    bar.setProgressNumberFormat("%d/%d");
    // Button index 0 becomes the positive button, so its click records which = -1.
    bar.setButton(0, "Stop", record("stop"));
    AlertDialog b = (AlertDialog) bar.show();
    assertFalse(find(b, ProgressBar.class).get(0).isIndeterminate());
    assertEquals("0/50", bar.progressTextView.getText().toString());
    bar.setProgress(10);
    bar.incrementProgressBy(5);
    assertEquals(15, bar.getProgress());
    assertEquals("15/50", bar.progressTextView.getText().toString());
    // An empty format clears the number text.
    bar.setProgressNumberFormat("");
    assertEquals("", bar.progressTextView.getText().toString());
    b.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("[stop -1]", calls.toString());
  }

  @Test public void popupMenuShowsItemsAndCallsActionThenDismissHandler() {
    // The anchor is attached to the window so that the popup has a view to show against.
    View anchor = new View(activity);
    ((ViewGroup) activity.getWindow().getDecorView()).addView(anchor);
    MyPopupMenu menu = new MyPopupMenu(activity) {
      @Override public void callMenuAction(View view, int row, int id) { calls.add("action " + row + " " + id); }
      @Override public void dismissHandler() { calls.add("dismiss"); }
    };
    menu.setAnchorView(anchor);
    menu.add("One", android.R.drawable.ic_menu_add, 11);
    // Icon 0 means no image; the extra colour is applied to the row's text.
    menu.add("Two", 0, 0xFFFF0000, 22);
    menu.show();
    ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
    ViewGroup one = (ViewGroup) list.getAdapter().getView(0, null, list);
    assertTrue(one.getChildAt(0) instanceof ImageView);
    TextView two = (TextView) ((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0);
    assertEquals("Two", two.getText().toString());
    assertEquals(0xFFFF0000, two.getCurrentTextColor());
    // Clicking row 1 first dismisses the menu, then calls the action with the row and the id 22
    // given to add.
    list.performItemClick(null, 1, 1);
    idle();
    assertEquals("[dismiss, action 1 22]", calls.toString());

    // The style is static and is changed again after the dark menu is built. The row's background
    // colour must still differ from its text colour.
    MyPopupMenu.setStyle(MyPopupMenu.STYLE_MATERIAL_DARK);
    MyPopupMenu dark = new MyPopupMenu(activity);
    MyPopupMenu.setStyle(MyPopupMenu.STYLE_HOLO_LIGHT);
    dark.setAnchorView(anchor);
    dark.add("Dark", 0, 33);
    dark.show();
    list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
    ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
    assertNotEquals(((ColorDrawable) row.getBackground()).getColor(), ((TextView) row.getChildAt(0)).getCurrentTextColor());
  }

  /**
   * Bold or italic can be faked on the paint when the typeface lacks that style, so both paint
   * flags are folded into the typeface style.
   */
  static int style(TextView t) {
    return t.getTypeface().getStyle() | (t.getPaint().isFakeBoldText() ? Typeface.BOLD : 0)
        | (t.getPaint().getTextSkewX() != 0 ? Typeface.ITALIC : 0);
  }

  /**
   * The toast's custom view is a group whose first child is the text.
   */
  static TextView toastText() {
    return (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
  }

  @Test public void myToastShowsStyledTextOnColourOrShape() {
    MyToast t = new MyToast(activity);
    t.setText("Hello");
    t.setTextColor(0xFF00FF00);
    t.setTextSize(24);
    t.setTextStyle(Typeface.BOLD);
    t.setBackgroundColor(0xFF0000FF);
    t.setOffset(0.5f);
    t.setDurationLong(true);
    t.show();
    Toast toast = ShadowToast.getLatestToast();
    assertEquals(Toast.LENGTH_LONG, toast.getDuration());
    assertEquals(Gravity.TOP, toast.getGravity());
    // An offset of 0.5 with top gravity places the toast about half the screen height down; the
    // tolerance of 2 pixels allows for rounding.
    assertEquals(activity.getResources().getDisplayMetrics().heightPixels / 2, toast.getYOffset(), 2);
    TextView tv = toastText();
    assertEquals("Hello", tv.getText().toString());
    assertEquals(0xFF00FF00, tv.getCurrentTextColor());
    assertEquals(24 * activity.getResources().getDisplayMetrics().scaledDensity, tv.getTextSize(), 0.01);
    assertEquals(Typeface.BOLD, style(tv));
    assertEquals(0xFF0000FF, ((ColorDrawable) tv.getBackground()).getColor());

    // A drawable resource in place of a colour gives a GradientDrawable background, and without
    // setDurationLong the toast is short.
    new MyToast(activity, "Shape", android.R.drawable.toast_frame).show();
    assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    assertTrue(toastText().getBackground() instanceof GradientDrawable);
  }

  @Test public void myToast0ShowsWhiteOrShapeStyleAndShowsLong() {
    // A resource of 0 gives black text on a white ColorDrawable.
    MyToast0 plain = new MyToast0(activity, "Plain", 0);
    plain.show();
    assertEquals(0xFF000000, toastText().getCurrentTextColor());
    assertEquals(0xFFFFFFFF, ((ColorDrawable) toastText().getBackground()).getColor());

    MyToast0 shaped = new MyToast0(activity, "Shaped", android.R.drawable.toast_frame);
    shaped.setTextSize(20);
    shaped.setTextStyle(Typeface.ITALIC);
    shaped.show_long();
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    assertEquals("Shaped", toastText().getText().toString());
    assertEquals(0xFFFFFFFF, toastText().getCurrentTextColor());
    assertTrue(toastText().getBackground() instanceof GradientDrawable);
    assertEquals(Typeface.ITALIC, style(toastText()));
    // Changing the colour after show updates the text view already on screen.
    shaped.setTextColor(0xFF123456);
    assertEquals(0xFF123456, toastText().getCurrentTextColor());
  }
}
