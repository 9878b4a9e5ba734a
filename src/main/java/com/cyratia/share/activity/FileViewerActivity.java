/*
 * Shows a text file as a scrolling list of lines, read into a fixed array of up to 65536 lines
 * that a BaseAdapter hands to a ListView. onCreate reads the file path and an optional menu icon
 * from the launching intent, builds a title bar, the list and a status bar in code, loads the file
 * and creates an observer on the file's folder. The popup menu, taps on list lines and the
 * observer all lead into loadFile, findNext and scrollToLine, which share line_count, buffer,
 * selection, filter and find_pattern. The observer is active only between onStart and onStop.
 * Leaving through Exit or Back returns RESULT_OK with a "file_viewer" extra.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyPopupMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileViewerActivity extends FragmentActivity {

  static final int DARKBLUE = 0xFF00285E, BLUE = 0xFF003D8F,  YELLOW = 0xFFEEEE77,  GREY = 0xFFDDDDDD;
  /**
   * menu_image is a drawable resource id, and 0 means no menu button is built; line_count is the
   * number of lines the adapter shows.
   */
  int title_bg_clr = BLUE, title_hi_clr = YELLOW, menu_image = 0, line_count;
  /**
   * A null filter keeps every line; filter and find_pattern are stored lowercased, and an empty
   * find_pattern means no search is active.
   */
  String file_name, filter = null, find_pattern = "";
  int buf_size = 65536;
  /**
   * Only the first buf_size lines are kept; later lines are counted but dropped.
   */
  String[] buffer = new String[buf_size];
  /**
   * Index of the line drawn in yellow, or -1 for none.
   */
  int selection = -1;
  /**
   * bytes is the sum of length plus one over the kept lines, shown in the bottom right.
   */
  long bytes = 0, last_modified = 0;

  LinearLayout layout, title_layout, bottom_layout;
  TextView title_text, bottom_left, bottom_right, tv;
  Button but1, but2;
  ImageButton menu_button;
  ListView lv;
  BaseAdapter adapter;

  MyPopupMenu popup_menu;
  File file;
  MyFileObserver observer;

  void showToast(String s) {
    Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
  }

  /**
   * Scales by densityDpi/160 and truncates: at 480 dpi the factor is 3, so 150 dip gives 450 px.
   */
  int DipToPixels(float dip) {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    float fpixels = metrics.densityDpi / 160f;
    return (int) (dip * fpixels);
  }

  /**
   * The rfc822 type makes the chooser offer mail apps; the file name serves as both subject and
   * body, and the file goes along as a content URI attachment.
   */
  void sendFile(File file) {
   String[] mailto = {"user@mail.example"};
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailto);
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
    emailIntent.putExtra(Intent.EXTRA_TEXT, file.getName());
    emailIntent.setType("message/rfc822"); 

    // The package name is used as the FileProvider authority, so a provider with that authority
    // and a path covering the file must be declared, or getUriForFile throws
    // IllegalArgumentException.
    Uri uri = FileProvider.getUriForFile(this, getPackageName(), file);

    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
    
    startActivity(Intent.createChooser(emailIntent, "Export"));
  }

  /**
   * Rereads the whole file on every call. The title is set before the existence check, so a
   * missing file still shows its name and leaves the list as it was.
   */
  void loadFile() {
    title_text.setText(file.getName());
    if (!file.exists()) return;

    // Counters are reset so a reload replaces the old view; stale array entries past the new
    // line_count are never shown.
    line_count = 0;
    bytes = 0;
    try {
      FileReader fr =  new FileReader(file);
      BufferedReader br = new BufferedReader(fr);
      String line;
      while ((line = br.readLine()) != null) {
        // Matching ignores case because filter is already lowercase and each line is lowercased
        // here.
        if (filter != null) {
          if (line.toLowerCase().indexOf(filter) != -1) {
            // Lines past the array's capacity still raise line_count so the real total can be
            // reported below.
            if (line_count < buffer.length)  buffer[line_count] = line;
            line_count++;
            // The one extra character stands in for the terminator that readLine strips.
            bytes += line.length() + 1;
          }
        } else {
          if (line_count < buffer.length) buffer[line_count] = line;
          line_count++;
          bytes += line.length() + 1;
        }
      }
      fr.close();
      br.close();
    } catch(IOException e) {
      showToast("FileViewer: " + e.toString());
    }
    // For a 70000-line file this shows "70000  Lines" and clamps line_count to 65536, so the
    // adapter never reads past the array.
    if (line_count > buffer.length) {
      showToast(line_count + "  Lines");
      line_count = buffer.length;
    }
    // This count stays until the next onScroll replaces it with the scroll position.
    bottom_left.setText("" + line_count);
    adapter.notifyDataSetChanged();
  }

  /**
   * OK with empty text gives an empty filter, which matches every line because indexOf("") is 0;
   * Cancel clears the filter. Both paths reload.
   */
  void filter_dialog() {
    final MyDialog dialog = new MyDialog(this);
    dialog.setTitle("Filter");
    final EditText edit = dialog.newEditText();
    edit.setTextSize(20);
    edit.requestFocus();
    dialog.setView(edit);
    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        filter = edit.getText().toString().toLowerCase();
        loadFile();
      }
    });
    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        filter = null;
        loadFile();
      }
    });
    dialog.show();
  }

  void find_dialog() {
    final MyDialog dialog = new MyDialog(this);
    dialog.setTitle("Find");
    final EditText edit = dialog.newEditText();
    // Prefilled with the last pattern so OK alone searches for the next match.
    edit.setText(find_pattern);
    edit.setTextSize(20);
    edit.requestFocus();
    dialog.setView(edit);
    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        find_pattern = edit.getText().toString().toLowerCase();
        findNext();
      }
    });
    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Cancel ends the search, and the redraw removes the highlight.
        find_pattern = "";
        selection = -1;
        adapter.notifyDataSetChanged();
      }
    });
    dialog.show();
  }

  /**
   * The adapter is notified first so the highlight is redrawn, and the scroll is posted so it runs
   * after the list has laid out.
   */
  void scrollToLine(int pos) {
    adapter.notifyDataSetChanged();
    lv.post(new Runnable() {
      public void run() {
        // jump near far-away targets first, then scroll smoothly
        int p=pos, first = lv.getFirstVisiblePosition();
        if (p > first) {
          if (p > first + 50) lv.setSelection(p - 50);
          p += 10;
        }
        if (p < first) {
          if (p < first - 25) lv.setSelection(p + 25);
          p -= 5;
        }
        lv.smoothScrollToPosition(p);
      }
    });
  }

  void findNext() {
    if (find_pattern.equals("")) return;
    // selection is cleared before the loop so a failed search leaves no stale highlight.
    int start = selection; selection = -1;
    for (int pos=0;pos<line_count;pos++) {
      start = (start + 1) % line_count;
      // Lowercasing the line makes the match case-insensitive against the lowercase pattern.
      if (buffer[start].toLowerCase().indexOf(find_pattern) != -1) {
        selection = start;
        break;
      }
    }
    if (selection == -1) {
      showToast("Pattern not found");
      return;
    }
    scrollToLine(selection);
    adapter.notifyDataSetChanged();
  }

  /**
   * Item ids 1 to 6 are handled in callMenuAction. Bottom reloads first so it reaches lines added
   * since the last load, and Exit sets the same result as onBackPressed.
   */
  void init_menu() {
    popup_menu = new MyPopupMenu(this) {
      public void callMenuAction(View view, int groupId, int itemId) {
        switch(itemId) {
          case 1: scrollToLine(0); break;
          case 2: loadFile(); scrollToLine(line_count-1); break;
          case 3: sendFile(file); break;
          case 4: filter_dialog(); break;
          case 5: find_dialog(); break;
          case 6: Intent in = new Intent(); in.putExtra("file_viewer", "ok"); setResult(RESULT_OK, in); FileViewerActivity.this.finish(); break;
        }
      }
      public void dismissHandler() { }
    };
    // menu_button is null when no icon was passed; the menu is opened only from that button.
    popup_menu.setAnchorView(menu_button);
    popup_menu.setAutoDismiss(true);
    popup_menu.setTextSize(17);
    popup_menu.setWidth(DipToPixels(150));
    popup_menu.add("Top", 0, 1);
    popup_menu.add("Bottom", 0, 2);
    popup_menu.add("Export", 0, 3);
    popup_menu.add("Filter", 0, 4);
    popup_menu.add("Find", 0, 5);
    popup_menu.add("Exit", 0, 6);
  }

  /**
   * The window feature and status bar flags are set before super.onCreate and setContentView,
   * because requestWindowFeature must be called before content is added. The status bar colour
   * takes effect only while system bar backgrounds are drawn and the translucent flag is cleared.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    MyDialog.setStyle(MyDialog.STYLE_HOLO_LIGHT);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.setStatusBarColor(DARKBLUE);

    super.onCreate(savedInstanceState);
    // The launching intent must carry a file_name extra; a missing menu_image defaults to 0.
    Bundle params = getIntent().getExtras();
    file_name = params.getString("file_name");
    menu_image = params.getInt("menu_image", 0);
    file = new File(file_name);

    int pad, pw = 5;
    // One dip in pixels; every padding and size below is a multiple of it.
    pad = DipToPixels(1);

    title_layout = new LinearLayout(this);
    title_layout.setOrientation(LinearLayout.HORIZONTAL);
    title_text = new TextView(this);
    title_text.setTextSize(18);
    title_text.setSingleLine(true);
    title_text.setTextColor(0xFFFFFFFF);
    title_text.setBackgroundColor(title_bg_clr);
    title_text.setPadding(pw*pad,4*pad,pw*pad,pw*pad);
    title_text.setGravity(Gravity.CENTER_VERTICAL);
    title_text.setClickable(true);
    // Tapping the title jumps to the first line.
    title_text.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { 
        scrollToLine(0);
      }
    });
    title_layout.addView(title_text);
    ((LinearLayout.LayoutParams)title_text.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
    ((LinearLayout.LayoutParams)title_text.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;
    ((LinearLayout.LayoutParams)title_text.getLayoutParams()).weight = 1;
    if (menu_image > 0) {
      menu_button = new ImageButton(this);
      menu_button.setPadding(2*5*pad,7*pad,2*5*pad,2*5*pad);
      menu_button.setBackgroundColor(title_bg_clr);
      menu_button.setImageResource(menu_image);
      // The background is highlighted while pressed. Returning false lets the click listener still
      // fire.
      menu_button.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundColor(title_hi_clr);
          } else if (event.getAction() == MotionEvent.ACTION_UP) {
            v.setBackgroundColor(title_bg_clr);
          }
          return false;
        }
      });
      menu_button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          popup_menu.show(1, 0);
        }
      });
      title_layout.addView(menu_button);
      ((LinearLayout.LayoutParams)menu_button.getLayoutParams()).leftMargin = pad;
      ((LinearLayout.LayoutParams)menu_button.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;
    }

    // The bottom bar shows a line count or scroll position on the left, stretched by weight, and
    // the byte total on the right in a fixed 200 dip width.
    bottom_layout = new LinearLayout(this);
    bottom_layout.setOrientation(LinearLayout.HORIZONTAL);
    bottom_left = new TextView(this);
    bottom_left.setTextSize(18);
    bottom_left.setSingleLine(true);
    bottom_left.setTextColor(0xFF222222);
    bottom_left.setBackgroundColor(GREY);
    bottom_left.setPadding(pw*pad,3*pad,pw*pad,3*pad);
    bottom_left.setGravity(Gravity.CENTER_VERTICAL);
    bottom_right = new TextView(this);
    bottom_right.setTextSize(18);
    bottom_right.setSingleLine(true);
    bottom_right.setTextColor(0xFF222222);
    bottom_right.setBackgroundColor(GREY);
    bottom_right.setPadding(pw*pad,3*pad,pw*pad,3*pad);
    bottom_right.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    bottom_layout.addView(bottom_left);
    ((LinearLayout.LayoutParams)bottom_left.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
    ((LinearLayout.LayoutParams)bottom_left.getLayoutParams()).weight = 1;
    bottom_layout.addView(bottom_right);
    ((LinearLayout.LayoutParams)bottom_right.getLayoutParams()).width = 200*pad;

    lv = new ListView(this);
    adapter  = new BaseAdapter() {
      public int getCount() {
        return line_count;
      }
      public Object getItem(int position) {
        return buffer[position];
      }
      public long getItemId(int position) {
        return position;
      }
      // Recycled rows are reused as TextViews. The dip size set next overrides the plain size just
      // before it.
      public View getView(final int position, View view, ViewGroup parent) {
        TextView view1 = (view == null) ? new TextView(FileViewerActivity.this) : (TextView)view;
        view1.setBackgroundColor(0xFF000000);
        view1.setTextSize(16);
        view1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        view1.setTypeface(Typeface.MONOSPACE);
        if (position == selection) {
          view1.setTextColor(0xFFFFFF00);
        } else {
          view1.setTextColor(0xFFFFFFFF);
        }
        view1.setText(buffer[position]);
        view1.setClickable(true);
        // With no active search, a tap reloads and jumps to the last line to follow a growing
        // file; otherwise it moves to the next match.
        view1.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            if (find_pattern.equals("")) {
              loadFile();
              scrollToLine(line_count-1); 
            } else {
              findNext();
            }
          }
        });
        return view1;
      }
    };
    lv.setAdapter(adapter);
    lv.setOnScrollListener(new AbsListView.OnScrollListener() {
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The left text shows the last visible line number: first 10 and 20 visible of 500 gives
        // "30 / 500".
        bottom_left.setText((firstVisibleItem + visibleItemCount) + " / " + totalItemCount);
        bottom_right.setText("" + bytes);
      }
    });

    layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(title_layout);
    ((LinearLayout.LayoutParams)title_layout.getLayoutParams()).height = 42 * pad;
    layout.addView(lv);
    ((LinearLayout.LayoutParams)lv.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
    ((LinearLayout.LayoutParams)lv.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;
    ((LinearLayout.LayoutParams)lv.getLayoutParams()).weight = 1;
    layout.addView(bottom_layout);
   
    setContentView(layout);
    // The menu is built after the views because it anchors on menu_button. The file is loaded
    // after the adapter exists because loadFile notifies it.
    init_menu();
    loadFile();
    // The folder is watched, so that events carry the changed file's name.
    observer = new MyFileObserver(file.getParent());
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  @Override protected void onRestart() {
    super.onRestart();
  }

  @Override protected void onStart() {
    super.onStart();
    // Watching starts here and stops in onStop, so events are handled only while the activity is
    // visible.
    observer.startWatching();
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override protected void onPause() {
    super.onPause();
  }

  @Override protected void onStop() {
    super.onStop();
    observer.stopWatching();
  }

   /**
    * Watches a folder and reloads the viewed file when a MODIFY event arrives.
    */
   private class MyFileObserver extends FileObserver {

    public String file_path;

    public MyFileObserver(String path) {
      // ALL_EVENTS already includes each of the flags listed before it.
      super(path, FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MODIFY | 
               FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.MOVE_SELF |
               FileObserver.ATTRIB | FileObserver.ALL_EVENTS);
      file_path = path;
      showToast("observer: file = " + path);
    }

    /**
     * path is a name relative to the watched folder and is null for events on the folder itself,
     * which are ignored after the toast.
     */
    @Override public void onEvent(final int event, final String path) {
      // Events arrive on the observer's own thread; the toast and loadFile need the UI thread.
      runOnUiThread(new Runnable() { public void run() {
      showToast("event:path = " + path);
      if (path == null) return;
      if ((event & FileObserver.MODIFY) != 0) {
        loadFile();
      }
      }});
    }
  }

  @Override
  public void onBackPressed() {
    // The result is set before super.onBackPressed, which finishes the activity.
    Intent in = new Intent(); in.putExtra("file_viewer", "ok"); setResult(RESULT_OK, in);
    super.onBackPressed();
  }

}
