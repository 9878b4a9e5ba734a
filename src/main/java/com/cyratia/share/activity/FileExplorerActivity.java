/*
 * Builds a file browser screen entirely in code and returns the folder or file the user picks to
 * the calling activity. onCreate reads screen density, storage locations and intent extras, then
 * builds the layout and the overflow menu. Every navigation step sets current_dir and calls
 * refresh_list, which relists the folder, filters hidden entries, sorts it and notifies the
 * adapter that shares file_list. Tapping opens folders or files, and long-pressing opens a dialog
 * to open, share, export, select, rename or delete. Export and the Downloads entry go through
 * system document pickers whose results arrive in onActivityResult, while subclasses can supply
 * icons and a file opener through the protected hooks.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Subclasses supply icons through getFileImageRes, getFolderImageRes and getMenuImageRes, and a
 * custom opener through openFileHandler. The overflow menu can only be reached when
 * getMenuImageRes returns something other than -1, because only then is the menu button created.
 */
public class FileExplorerActivity
extends FragmentActivity
{
   // ----------------------------------------------------------------------
   // --  Constants for Extras
   // ----------------------------------------------------------------------

   public static final String EXTRA_SHOW_HIDDEN_FILES = "show_hidden_files";
   /**
    * Expects a string ArrayList whose entries are matched against the end of each file name, so
    * "gpx" and ".gpx" both match "track.gpx". Files that do not match are shown greyed out, not
    * hidden.
    */
   public static final String EXTRA_FILE_EXTENSIONS = "file_extensions";
   /**
    * Replaces the external storage folder that onCreate detects from the app-specific directories.
    */
   public static final String EXTRA_SD_EXTERNAL_PATH = "sd_external_path";
   /**
    * On input this sets the start folder, which also serves as root_dir. On output from the Select
    * row it carries the chosen file's absolute path.
    */
   public static final String EXTRA_FILE_PATH = "file_path";
   /**
    * Sent back by both the exit button and the Select row, holding the folder that is shown at
    * that moment.
    */
   public static final String EXTRA_DIR_PATH = "dir_path";

   // ----------------------------------------------------------------------
   // --  Constants for Color
   // ----------------------------------------------------------------------

   static final int YELLOW = 0xFFEEEE77;
   /**
    * Colours are ARGB with full alpha. GREY is the header background and YELLOW the pressed
    * highlight, both assigned in the constructor.
    */
   static final int DARKBLUE = 0xFF00285E;
   static final int BLUE = 0xFF003D8F;
   static final int GREY = 0xFF999999;

   // ----------------------------------------------------------------------
   // --  Constants for Result
   // ----------------------------------------------------------------------

   static final int REQUEST_EXPORT_FILE = 999;
   /**
    * These codes tell onActivityResult whether a result belongs to the Downloads picker or to the
    * Export picker.
    */
   static final int REQUEST_SELECT_FILE = 888;

   // Where the Export and Downloads pickers open: the primary volume's Downloads folder.
   static final Uri DOWNLOADS_URI = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + Environment.DIRECTORY_DOWNLOADS);

   // ----------------------------------------------------------------------
   // --  Constants for File Context Menu
   // ----------------------------------------------------------------------

   static final int FILE_MENU_OPEN = 0;
   /**
    * These values must equal the row positions of the items array in file_context_menu, because
    * the click listener receives the row position as which.
    */
   static final int FILE_MENU_SHARE = 1;
   static final int FILE_MENU_EXPORT = 2;
   static final int FILE_MENU_SELECT = 3;
   static final int FILE_MENU_RENAME = 4;
   static final int FILE_MENU_DELETE = 5;

   // ----------------------------------------------------------------------
   // --  Data Members
   // ----------------------------------------------------------------------

   // -- configuration --

   boolean show_hidden_files;
   /**
    * Set when the package name ends in "devel" or when a marker file exists in the start folder.
    * It unlocks the Rename and Delete rows and their actions for files.
    */
   boolean developer_mode;
   /**
    * An empty array means no filter, and every file is drawn in normal colour.
    */
   String[] accepted_ext;

   // -- internal --

   int dp;
   int dialog_style;
   int title_bg_clr;
   int button_bg_clr, button_hi_clr, button_fg_clr;

   Context context;
   /**
    * Created on the main thread in onCreate. showToast and deleteFolder post through it so that
    * view work always runs on that thread.
    */
   Handler handler;
   /**
    * Serves as the FileProvider authority, as the prefix stripped from the title, and as a folder
    * name at which going up stops.
    */
   String pkg_name;

   /**
    * root_dir is the start folder from the intent, or "/" if none is given. current_dir is the
    * folder being listed and changes only through change_dir.
    */
   File sd_internal, sd_external, root_dir, current_dir;
   String sd_external_path;

   /**
    * The same list object is handed to list_adapter, so refresh_list must clear and refill it in
    * place rather than replace it.
    */
   ArrayList<File> file_list;

   /**
    * Remembered between exportFile and onActivityResult, where its bytes are copied into the
    * document the user created.
    */
   File export_file;
   ListView list_view;
   MyPopupMenu popup_menu;
   FileListAdapter list_adapter;

   // -- GUI --

   TextView title_text ;
   ImageButton menu_button;





   // ----------------------------------------------------------------------
   // --  Init
   // ----------------------------------------------------------------------


   public FileExplorerActivity()
   {
      // -- configuration --
      show_hidden_files = false;
      developer_mode = false;
      
      // The constructor runs before onCreate, when display metrics are not yet read, so dp starts
      // at 1 and is recomputed there.
      dp = 1;
      dialog_style = MyDialog.STYLE_HOLO_LIGHT;
      
      // -- GUI --
      title_bg_clr = GREY;
      button_hi_clr = YELLOW;
      button_bg_clr = 0xFFEEEEEE;// LIGHTGREY
      button_fg_clr = 0xFF222222;// DARKGREY  
   }

   /**
    * Keeps the fractional scale, unlike the dp field. For example, 150 dp at 420 dpi gives 150 ×
    * 2.625 + 0.5 = 394.25, which truncates to 394 pixels.
    */
   int DipToPixels(float dp)
   {
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      return (int)(dp * (metrics.densityDpi / 160f) + 0.5);
   }


   /**
    * Posting through handler lets callers on any thread show a toast. It relies on handler, which
    * onCreate creates before any caller can use it.
    */
   void showToast(final String txt) { handler.post( new Runnable() { public void run()
   {
      Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
   }});}


   /**
    * The extension is taken from the path and looked up in the system table first. Only if that
    * returns null does the local table apply, so "route.gpx" yields "application/gpx+xml" when the
    * system has no entry. Null means the type is unknown, and the Open row then offers to show the
    * file as text.
    */
   String getMimeType(File file)
   {
      String ext = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
      String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      if (mime == null)
      {
         if (ext.equals("fit")) mime = "application/vnd.dsi.fit";
         if (ext.equals("gpx")) mime = "application/gpx+xml";
         if (ext.equals("log")) mime = "text/plain";
         if (ext.equals("gps")) mime = "text/plain";
         if (ext.equals("trk")) mime = "text/plain";
      }
      return mime;
   }


   /**
    * The resolver supplies the content type, and a query reads the display name for the toast. The
    * read-permission flag lets the receiving viewer read the content URI, and a missing viewer is
    * caught and reported.
    */
   void openFileUri(Uri fileUri)
   {
      String mimeType = getContentResolver().getType(fileUri);
      Cursor returnCursor = getContentResolver().query(fileUri, null, null, null, null);
      String fileName = "";
      // The name is read only when the cursor has a row, otherwise the toast shows an empty name.
      if (returnCursor != null && returnCursor.moveToFirst())
      {
         int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
         fileName = returnCursor.getString(nameIndex);
      }
      if (returnCursor != null) returnCursor.close();

      showToast(fileName + "\n" + mimeType);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(fileUri, mimeType);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try { startActivity(intent); }
      catch(Exception ex) { showToast("Cannot open this type of file."); }
   }


   /**
    * Only starts the create-document picker with the file name suggested and Downloads
    * preselected. The copy itself happens in onActivityResult after the user confirms a target,
    * which is why the file is stored in export_file first.
    */
   void exportFile(File file)
   {
      export_file = file;
      String mimeType = getMimeType(file);
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(mimeType);
      intent.putExtra(Intent.EXTRA_TITLE, file.getName());
      intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DOWNLOADS_URI);
      // This extra asks the picker to list device storage roots as well.
      intent.putExtra("android.content.extra.SHOW_ADVANCED", true);

      try { startActivityForResult(intent, REQUEST_EXPORT_FILE); }
      catch (Exception ex) { showToast("No Activity (ACTION_CREATE_DOCUMENT)"); }
   }


   /**
    * Ids passed to add as the third argument are the menu_id values in the switch. This must run
    * after init_layout, because the menu anchors to menu_button.
    */
   void init_menu()
   {
      popup_menu = new MyPopupMenu(this)
      {
         public void callMenuAction(View v, int group_id, int menu_id)
         {
            switch(menu_id)
            {
               case 2: // New File

                  create_file_dialog();
                  break;

               case 3: // Exit

                  FileExplorerActivity.this.finish();
                  break;

               case 0: // Downloads

                  Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                  intent.addCategory(Intent.CATEGORY_OPENABLE);
                  intent.setType("*/*");
                  intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DOWNLOADS_URI);
                  intent.putExtra("android.content.extra.SHOW_ADVANCED", true);

                  startActivityForResult(intent, REQUEST_SELECT_FILE);
                  break;

               case 1: // Root Folder

                  // Opens the folder one level above the start folder. When root_dir is "/", the
                  // parent is null and change_dir ignores it.
                  change_dir(root_dir.getParentFile());
                  break;
            }
         }

         public void dismissHandler() { }
      };
      popup_menu.setAnchorView(menu_button);
      popup_menu.setAutoDismiss(true);
      popup_menu.setTextSize(17);
      // The menu is 150 density-independent pixels wide, converted with the fractional scale.
      popup_menu.setWidth(DipToPixels(150));
      popup_menu.add("Downloads", 0, 0);
      popup_menu.add("Root Folder", 0, 1);
      popup_menu.add("New File", 0, 2);
      popup_menu.add("Exit", 0, 3);
   }


   /**
    * Needs dp and root_dir to be set already, since sizes and the second button's label use them.
    * That is why onCreate calls this only after reading the extras.
    */
   void init_layout()
   {
      LinearLayout root_layout = new LinearLayout(this); // Root View
      root_layout.setOrientation(LinearLayout.VERTICAL);
      LinearLayout header_layout = new LinearLayout(this);
      header_layout.setOrientation(LinearLayout.HORIZONTAL);

      title_text = new TextView(this);
      title_text.setTextSize(19);
      title_text.setTextColor(Color.WHITE);
      title_text.setBackgroundColor(title_bg_clr);
      title_text.setPadding(6*dp, 4*dp, 0*dp, 4*dp);
      title_text.setGravity(Gravity.CENTER_VERTICAL);
      title_text.setClickable(true);
      title_text.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view)
      {
         // A tap on the title goes up one level. It does nothing at the filesystem root or inside
         // a folder named like the package.
         File parent_dir = current_dir.getParentFile();
         if (parent_dir != null && !current_dir.getName().equals(pkg_name))
         change_dir(parent_dir);
      }});
      header_layout.addView(title_text); // Header
      // Layout params exist only after the view has been added, so they are changed after addView.
      LinearLayout.LayoutParams title_params = (LinearLayout.LayoutParams)title_text.getLayoutParams();
      title_params.height = ViewGroup.LayoutParams.MATCH_PARENT;
      title_params.width = ViewGroup.LayoutParams.MATCH_PARENT;
      // A weight of 1 lets the title take all the width that the menu button leaves.
      title_params.weight = 1;
      
      // -- menu button --
      
      int res_id = getMenuImageRes();
      // The default hook returns -1, which means no menu button is created.
      if (res_id != -1)
      {
         menu_button = new ImageButton(this);
         menu_button.setPadding(10*dp, 7*dp, 10*dp, 10*dp);
         menu_button.setBackgroundColor(title_bg_clr);
         menu_button.setImageResource(res_id); 
         menu_button.setOnTouchListener(new View.OnTouchListener()
         {
            @Override public boolean onTouch(View v, MotionEvent e)
            {
               // Returns false so the click listener that opens the popup still receives the tap.
               if (e.getAction() == MotionEvent.ACTION_DOWN)
               v.setBackgroundColor(button_hi_clr);
               else if (e.getAction() == MotionEvent.ACTION_UP)
               v.setBackgroundColor(title_bg_clr);
               return false;
            }
         });
         menu_button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view)
         {
            popup_menu.show(1, 0);
         }});
         header_layout.addView(menu_button); // Header
         LinearLayout.LayoutParams menu_params = (LinearLayout.LayoutParams)menu_button.getLayoutParams();
         menu_params.leftMargin = dp*1;
         menu_params.height = ViewGroup.LayoutParams.MATCH_PARENT;
      }

      list_view = new ListView(this);
      list_view.setId(android.R.id.list);

      LinearLayout button_layout = new LinearLayout(this); // Bottom Button Bar

      // At the filesystem root the parent is null and change_dir ignores it. Unlike Back, this
      // button can go above root_dir.
      MyButton btn1 = new MyButton(this, " .. ") { public void touch_action() { change_dir(current_dir.getParentFile()); }};
      MyButton btn2 = new MyButton(this, "/" + root_dir.getName()) { public void touch_action() { change_dir(root_dir); }};
      // Returns the folder currently shown with RESULT_OK and closes the screen.
      MyButton btn3 = new MyButton(this, "exit") { public void touch_action()
      {
         Intent intent = new Intent();
         intent.putExtra(FileExplorerActivity.EXTRA_DIR_PATH, current_dir.getPath());
         setResult(Activity.RESULT_OK, intent);
         finish();
      }};
      root_layout.addView(header_layout);
      ((LinearLayout.LayoutParams)header_layout.getLayoutParams()).height = 40*dp;
      root_layout.addView(list_view);
      ((LinearLayout.LayoutParams)list_view.getLayoutParams()).weight = 1;
      ((LinearLayout.LayoutParams)list_view.getLayoutParams()).leftMargin = 1;
      ((LinearLayout.LayoutParams)list_view.getLayoutParams()).rightMargin = 1;
      root_layout.addView(button_layout);
      // All three buttons share one params object with zero width and equal weight, so they split
      // the bar evenly.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 42*dp);
      params.weight = 1;
      params.leftMargin = 1;
      params.rightMargin = 1;
      button_layout.addView(btn1, params); // Bottom Button Bar
      button_layout.addView(btn2, params);
      button_layout.addView(btn3, params);

      // Folders are entered. Files go first to the openFileHandler hook, and only when it returns
      // false to the built-in text viewer.
      list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
         File file = (File)list_view.getItemAtPosition(position);
         if (file.isDirectory()) change_dir(file);
         else if (!openFileHandler(file)) open_text_file(file);
      }});

      // Returning true consumes the long press, so the normal click does not also fire.
      list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
      {
         final File file = (File)list_view.getItemAtPosition(position);
         if (file.isDirectory()) folder_context_menu(file);
         else file_context_menu(file);
         return true;
      }});

      // -- init ListView Adapter of files --

      file_list = new ArrayList<File>();
      // The adapter wraps file_list itself, which is still empty here. onResume fills it through
      // refresh_list.
      list_adapter = new FileListAdapter(this, file_list);
      list_view.setAdapter(list_adapter);
      setContentView(root_layout); // set global Root View
   }


   @Override protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      context = this;
      MyDialog.setStyle(dialog_style);

      // -- init Handler --

      DisplayMetrics metrics = getResources().getDisplayMetrics();
      // Rounds the density scale to whole pixels. For example, 240 dpi gives 1.5 + 0.5 = 2, 420
      // dpi gives 3.125, truncated to 3, and 480 dpi gives 3.5, truncated to 3.
      dp = (int)(metrics.densityDpi / 160f + 0.5f);
      handler = new Handler();

      // -- internal and external SD Card Path --

      sd_internal = Environment.getExternalStorageDirectory();
      sd_external = null;
      try
      {
         // Each app-specific folder sits under its volume at "/Android/...". The text before
         // "/Android" is the volume root. A volume whose canonical path differs from the primary
         // one counts as external, and the last such folder wins. The app folder, not the volume
         // root, is kept.
         File[] folders = getExternalFilesDirs(null);
         for (int i=0; i<folders.length; i++)
         {
            String path = folders[i].getPath();
            int pos = path.indexOf("/Android");
            if (pos != -1)
            {
               File sd = new File(path.substring(0, pos));
               if (!sd.getCanonicalPath().equals(sd_internal.getCanonicalPath()))
               {
                  sd_external = folders[i];
                  sd_external_path = sd_external.getPath();
               }
            }
         }
      }
      catch (Exception ex) { }
      // The start folder is "/" unless EXTRA_FILE_PATH gives another.
      root_dir = new File("/"); // set default Start Folder

      accepted_ext = new String[0];

      // -- Check if SD Card Path has been set by parent Intent --

      Intent intent = getIntent();
      // An extra from the caller overrides whatever the scan above detected.
      if (intent.hasExtra(EXTRA_SD_EXTERNAL_PATH))
      {
         sd_external_path = intent.getStringExtra(EXTRA_SD_EXTERNAL_PATH);
         sd_external = new File(sd_external_path);
      }

      // -- Set root to start folder by parent intent --

      if (intent.hasExtra(EXTRA_FILE_PATH))
      root_dir = new File(intent.getStringExtra(EXTRA_FILE_PATH));

      // -- Check if Developer Mode --

      pkg_name = getPackageName();
      developer_mode = pkg_name.endsWith("devel");
      // A marker file in the start folder also turns developer mode on, and the toast confirms it.
      File conf = new File(root_dir, "jane.doe");
      if (conf.exists()) { developer_mode = true; showToast("developer"); }

      // -- set current dir --

      current_dir = root_dir;

      // -- Scan Extras --

      if (intent.hasExtra(EXTRA_SHOW_HIDDEN_FILES))
      show_hidden_files = intent.getBooleanExtra(EXTRA_SHOW_HIDDEN_FILES, false);

      // Any extensions read here replace the empty default, and the first one is logged.
      if (intent.hasExtra(EXTRA_FILE_EXTENSIONS))
      {
         ArrayList<String> extensions = intent.getStringArrayListExtra(EXTRA_FILE_EXTENSIONS);
         accepted_ext = extensions.toArray(new String[extensions.size()]);
         Log.v("FileExplorer", "extensions n = " + accepted_ext.length);
         if (accepted_ext.length > 0) Log.v("FileExplorer", "ext = " + accepted_ext[0]);
      }

      // init_layout must come first, because init_menu anchors the popup to the menu button
      // created there.
      init_layout();
      init_menu();

   }


   // ----------------------------------------------------------------------
   // --  Event Handlers
   // ----------------------------------------------------------------------


   // -- Activity Lifecycle --


   @Override protected void onResume()
   {
      // The list is first filled here, not in onCreate. It is filled again after every return to
      // the screen, so changes made in other activities show up.
      refresh_list();
      super.onResume();
   }

   @Override public void onActivityResult(int requestCode, int resultCode, Intent resultData)
   {
      // Cancelled pickers return without RESULT_OK and are ignored. The result of the Downloads
      // picker is opened, and the document picked for Export receives the file's bytes.
      if (resultCode != Activity.RESULT_OK) return;

      if (requestCode == REQUEST_SELECT_FILE && resultData != null)
      {
         Uri fileUri = resultData.getData();
         openFileUri(fileUri);
      }

      // The whole source file is read into memory and then written to the stream of the chosen
      // document. The try block closes the stream, and any failure produces a single toast.
      if (requestCode == REQUEST_EXPORT_FILE && resultData != null)
      {
         try (OutputStream out = getContentResolver().openOutputStream(resultData.getData()))
         {
            out.write(Files.readAllBytes(export_file.toPath()));
         }
         catch (Exception ex) { showToast("Export failed."); }
      }
   }


   // ----------------------------------------------------------------------
   // --  Helper Methods
   // ----------------------------------------------------------------------


   private class FileListAdapter
   extends ArrayAdapter<File>
   {
         /**
          * files is the same list object as file_list, so row positions match the items
          * refresh_list placed there.
          */
         private Context context;
         private List<File> files;

         public FileListAdapter(Context context, List<File> objects)
         {
            super(context, android.R.layout.simple_list_item_1, objects);
            this.context = context;
            this.files = objects;
         }

         /**
          * A recycled row is assumed to be one built below, with the icon as child 0 and the text
          * as child 1.
          */
         @Override public View getView(int position, View convertView, ViewGroup parent)
         {
            LinearLayout row;
            TextView text;
            ImageView icon;
            File file = files.get(position);
            String file_name = file.getName();
            boolean is_file = file.isFile();

            if (convertView != null)
            {
               row = (LinearLayout)convertView;
               icon = (ImageView)row.getChildAt(0);
               text = (TextView)row.getChildAt(1);
            }
            else
            {
               // A local unit of five density units. For example, with dp = 3 this gives 15 px
               // padding, a 135 px square icon and 30 px of text padding.
               int dp = 5*FileExplorerActivity.this.dp;
               row = new LinearLayout(context);
               icon = new ImageView(context);
               icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
               icon.setPadding(dp, dp, dp, dp);
               text = new TextView(context);
               text.setSingleLine(true);
               text.setTextSize(18);
               text.setTextColor(Color.WHITE);
               text.setGravity(Gravity.CENTER_VERTICAL);
               text.setPadding(2*dp,0,0,0);
               row.addView(icon, new LinearLayout.LayoutParams(9*dp, 9*dp));
               LinearLayout.LayoutParams text_params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
               text_params.weight = 1;
               text_params.gravity = Gravity.CENTER_VERTICAL;
               row.addView(text, text_params);
            }

            text.setText(file_name);
            // Colours are set on every call because recycled rows keep their old state. A file is
            // grey only when a filter exists and its name does not match.
            if (is_file)
            {
               int res_id = getFileImageRes();
               if (res_id > 0) icon.setImageResource(res_id);
               if (accepted_ext.length == 0 || check_file_extension(file))
               text.setTextColor(Color.WHITE);
               else text.setTextColor(0xFF777777);
            }
            else
            {
               int res_id = getFolderImageRes();
               if (res_id > 0) icon.setImageResource(res_id);
               text.setTextColor(0xFFFFFFB0);
            }
            return row;
         }
   }


   /**
    * Folders sort before files, and entries of the same kind sort by case-insensitive name. So
    * folder "b" precedes "A.txt", and "a.txt" precedes "B.txt".
    */
   private class FileComparator
   implements Comparator<File>
   {
      public int compare(File f1, File f2)
      {
         if (f1 == f2) return 0;
         if (f1.isDirectory() && f2.isFile()) return -1;
         if (f1.isFile() && f2.isDirectory()) return 1;
         return f1.getName().compareToIgnoreCase(f2.getName());
      }
   }


   /**
    * Folders always pass. A file passes if its name ends with any accepted extension. With an
    * empty list the result is false, which is why getView checks the length first.
    */
   private boolean check_file_extension(File file)
   {
      if (file.isDirectory()) return true;
      String name = file.getName();
      boolean r = false;
      for(String ext : accepted_ext)
         if (name.endsWith(ext)) r = true;
      return r;
   }


   /**
    * The title drops the app's data-folder prefix, so "/data/user/0/<pkg>/files" shows as "/files"
    * and the data folder itself shows as "/". An unreadable folder gives null from listFiles and
    * leaves the list empty.
    */
   protected void refresh_list()
   {
      String parent_path = current_dir.getPath().replace("/data/user/0/" + pkg_name, "");
      if (parent_path.equals("")) parent_path = "/";
      title_text.setText(parent_path);
      file_list.clear();
      File[] files = current_dir.listFiles();
      if (files != null)
      {
         for (File file : files)
            if (!file.isHidden() || show_hidden_files) file_list.add(file);
         Collections.sort(file_list, new FileComparator());
      }
      list_adapter.notifyDataSetChanged();
   }


   /**
    * Null is ignored, so callers can pass getParentFile results directly even at the filesystem
    * root.
    */
   void change_dir(File dir)
   {
      if (dir == null) return;
      current_dir = dir;
      refresh_list();
   }


   /**
    * Closes the screen without a result at the filesystem root, in the start folder, or in a
    * folder named like the package. Anywhere else it goes up one level.
    */
   @Override
   public void onBackPressed()
   {
      File parent_dir = current_dir.getParentFile();
      if (parent_dir == null || current_dir.getPath().equals(root_dir.getPath())
          || current_dir.getName().equals(pkg_name)) finish();
      else change_dir(parent_dir);
   }


   void file_context_menu(final File file)
   {
      final MyDialog dialog = new MyDialog(this, file.getName());
      dialog.setTitleTextSize(22);
      String mime_type = getMimeType(file);
      // Non-breaking spaces keep the number and "bytes" together. For example, a 2048-byte file
      // shows as "  2048  bytes".
      String file_info = String.format("  %d\u00A0\u00A0bytes", file.length());
      TextView info_view = dialog.newTextView();
      info_view.setPadding(7*dp, 5*dp, 5*dp, 5*dp);
      if (mime_type == null) info_view.setText(file_info); else info_view.setText(mime_type + "   " + file_info);
      info_view.setTextSize(19);
      info_view.setTextColor(0xFF777777);
      dialog.addView(info_view);
      dialog.addSeparator(0xFF777777);

      dialog.addListView(

         new BaseAdapter()
         {
            String[] items = new String[] { "Open", "Share", "Export", "Select", "Rename", "Delete" };

            @Override
            public int getCount()
            {
               // Outside developer mode only the first four rows appear, so Rename and Delete are
               // hidden. The switch below still checks the mode as well.
               return developer_mode ? items.length : 4;
            }

            @Override
            public String getItem(int position)
            {
               return items[position];
            }

            @Override
            public long getItemId(int position)
            {
               return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
               TextView item = (TextView)convertView;
               if (item == null)
               {
                  item = new TextView(context);
                  item.setTextSize(19);
                  item.setPadding(7*dp, 7*dp, 7*dp, 7*dp);
                  // The text colour is chosen to contrast with light or dark dialog styles.
                  if (dialog_style == MyDialog.STYLE_HOLO_LIGHT || dialog_style == MyDialog.STYLE_MATERIAL_LIGHT)
                     item.setTextColor(0xFF333333); 
                  else item.setTextColor(0xFFCCCCCC);
               }
               item.setText(items[position]);
               return item;
            }
            
         },

         new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dlg_interface, int which)
         {
            switch (which)
            {
               case FILE_MENU_OPEN:

                  // A file of unknown type gets the open-as-text prompt. A known type is handed to
                  // a viewer as a content URI, whose FileProvider authority is the package name.
                  if (getMimeType(file) == null) open_as_text_dialog(file);
                  else
                  {
                     Uri fileUri = FileProvider.getUriForFile(context, pkg_name, file);
                     openFileUri(fileUri);
                  }
                  break;

               case FILE_MENU_SHARE:

                  Intent intent = new Intent(Intent.ACTION_SEND);
                  Uri fileUri = FileProvider.getUriForFile(context, pkg_name, file);
                  // The share intent is always typed text/plain, whatever the file's real type.
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                  startActivity(Intent.createChooser(intent, "Share File"));
                  break;

               case FILE_MENU_EXPORT:

                  exportFile(file);
                  break;

               case FILE_MENU_SELECT:

                  // The caller receives both the current folder and the chosen file, and the
                  // screen closes.
                  Intent result1 = new Intent();
                  result1.putExtra(FileExplorerActivity.EXTRA_DIR_PATH, current_dir.getPath());
                  result1.putExtra(FileExplorerActivity.EXTRA_FILE_PATH, file.getAbsolutePath());
                  setResult(Activity.RESULT_OK, result1);
                  finish();
                  break;

               case FILE_MENU_RENAME:

                  if (developer_mode) rename_file_dialog(file);
                  else showToast("Read Only");
                  break;

               case FILE_MENU_DELETE:

                  // Outside developer mode, deleting is allowed only for paths that contain a
                  // "/maps/" segment.
                  if (developer_mode || file.getPath().indexOf("/maps/") != -1) delete_file_dialog(file);
                  else showToast("Read Only");
                  break;

            }
            // The menu closes after every choice, including choices that open another dialog.
            dialog.dismiss();
         }}

      );
      dialog.show();
   }


   /**
    * Rows 0 to 2 map to Open, Rename and Delete. No developer-mode check applies to folders.
    */
   void folder_context_menu(final File folder)
   {
      final MyDialog dialog = new MyDialog(this, folder.getName());
      dialog.setTitleTextSize(22);
      TextView info_view = dialog.newTextView();
      info_view.setPadding(7*dp, 5*dp, 5*dp, 5*dp);
      info_view.setText("Folder");
      info_view.setTextSize(19);
      info_view.setTextColor(0xFF777777);
      dialog.addView(info_view);
      dialog.addSeparator(0xFF777777);

      dialog.addListView(

         new BaseAdapter()
         {
            String[] items = new String[] { "Open", "Rename", "Delete" };

            @Override
            public int getCount()
            {
               return items.length;
            }

            @Override
            public String getItem(int position)
            {
               return items[position];
            }

            @Override
            public long getItemId(int position)
            {
               return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
               TextView item = (TextView)convertView;
               if (item == null)
               {
                  item = new TextView(context);
                  item.setTextSize(19);
                  item.setPadding(7*dp, 7*dp, 7*dp, 7*dp);
                  if (dialog_style == MyDialog.STYLE_HOLO_LIGHT || dialog_style == MyDialog.STYLE_MATERIAL_LIGHT)
                     item.setTextColor(0xFF333333); 
                  else item.setTextColor(0xFFCCCCCC);
               }
               item.setText(items[position]);
               return item;
            }
            
         },

         new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dlg_interface, int which)
         {
            switch (which)
            {
               case 0: change_dir(folder); break;
               case 1: rename_file_dialog(folder); break;
               case 2: delete_file_dialog(folder); break;
            }
            dialog.dismiss();
         }}

      );
      dialog.show();
   }


   /**
    * Children are removed before their parent, because File.delete does not remove a non-empty
    * directory. Failed deletions are not reported.
    */
   void deleteRecursive(File fileOrDirectory)
   {
      if (fileOrDirectory.isDirectory())
      {
         File[] children = fileOrDirectory.listFiles();
         if (children != null)
            for (File child : children)
               deleteRecursive(child);
      }
      fileOrDirectory.delete();
   }


   /**
    * Deletion runs on a background thread while a spinner shows, followed by a 1.5 second pause.
    * The list refresh is posted to the main thread, because views must be changed there.
    */
   void deleteFolder(final File folder)
   {
      final MyProgressDialog spinner = new MyProgressDialog(this);
      spinner.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_SPINNER);
      spinner.setMessage("Deleting Folder");
      spinner.show();

      new MyThread()
      {
         public void run()
         {
            deleteRecursive(folder);
            sleep(1500);
            spinner.dismiss();
            handler.post(new Runnable() { public void run()
            {
               refresh_list();
            }});
         }
      }.start();
   }


   /**
    * Folders go through the threaded deleteFolder, while a single file is deleted and the list
    * refreshed at once. Cancel also refreshes.
    */
   public void delete_file_dialog(final File file)
   {
      final MyDialog dialog = new MyDialog(this);
      dialog.setTitleTextSize(20);
      if (file.isDirectory()) dialog.setTitle("Delete Folder"); else dialog.setTitle("Delete File");
      dialog.setMessage(file.getName());

      dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which)
      {

         if (file.isDirectory()) deleteFolder(file);
         else
         {
            file.delete();
            refresh_list();
         }
      }});

      dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which)
      {
         refresh_list();
      }});
      dialog.show();
   }


   /**
    * The new name is resolved against current_dir. The field starts empty and shows the old name
    * as the message. The result of renameTo is not checked.
    */
   public void rename_file_dialog(final File file)
   {
      final MyDialog dialog = new MyDialog(this);
      dialog.setTitleTextSize(20);
      dialog.setTitle("Rename File");
      dialog.setMessage(file.getName());
      final EditText edit = dialog.newEditText();
      edit.setText("");
      edit.setTextSize(20);
      edit.requestFocus();

      LinearLayout layout = new LinearLayout(this);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.addView(edit);
      ((LinearLayout.LayoutParams)edit.getLayoutParams()).bottomMargin = 20;
      dialog.addView(layout);

      dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog_if, int which)
      {
         String new_name = edit.getText().toString();
         File new_file = new File(current_dir, new_name);
         file.renameTo(new_file);
         refresh_list();
      }});

      dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg_interface, int which)
      {
         refresh_list();
      }});
      dialog.show();
   }


   /**
    * Writes the text with the platform default charset. FileOutputStream truncates an existing
    * file, so the old content is replaced.
    */
   void writeStringToFile(File file, String text)
   {
      try (FileOutputStream fileOut = new FileOutputStream(file))
      {
         byte[] bytes = text.getBytes();
         fileOut.write(bytes, 0, bytes.length);
      }
      catch (IOException e) { showToast("Write failed."); }
   }


   /**
    * Creates the file in current_dir with the typed name and text. An existing file with the same
    * name is overwritten through writeStringToFile.
    */
   public void create_file_dialog()
   {
      final EditText edit_name, edit_text;
      final MyDialog dialog = new MyDialog(this);
      dialog.setTitleTextSize(20);
      dialog.setTitle("New File");

      LinearLayout layout = new LinearLayout(this);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setPadding(5*dp, 5*dp, 5*dp, 5*dp);

      TextView txt_name = dialog.newTextView();
      txt_name.setText("Name");
      txt_name.setTextSize(19);
      layout.addView(txt_name);

      edit_name = dialog.newEditText();
      edit_name.setText("");
      edit_name.setTextSize(20);
      edit_name.setInputType(EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      layout.addView(edit_name);

      TextView txt_text = dialog.newTextView();
      txt_text.setText("Text");
      txt_text.setTextSize(18);
      layout.addView(txt_text);

      edit_text = dialog.newEditText();
      edit_text.setText("");
      edit_text.setTextSize(20);
      layout.addView(edit_text);

      dialog.addView(layout);

      dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog_if, int which)
      {
         String name = edit_name.getText().toString();
         String text = edit_text.getText().toString();
         File file = new File(current_dir, name);
         writeStringToFile(file, text);
         refresh_list();
      }});

      dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg_interface, int which)
      {
         refresh_list();
      }});
      dialog.show();
   }


   /**
    * Passes the path as "file_name" and the menu image id as "menu_image" in the extras to
    * FileViewerActivity.
    */
   void open_text_file(File file)
   {
      Bundle bundle = new Bundle();
      bundle.putString("file_name", file.getPath());
      bundle.putInt("menu_image", getMenuImageRes());
      Intent intent = new Intent(this, FileViewerActivity.class); 
      intent.putExtras(bundle);
      startActivity(intent);
   }


   /**
    * Offered when getMimeType finds no type. Either button refreshes the list after the dialog.
    */
   public void open_as_text_dialog(final File file)
   {
      final MyDialog dialog = new MyDialog(this);
      dialog.setTitleTextSize(20);
      dialog.setTitle(file.getName());
      dialog.setMessage("Unknown Type of File");

      dialog.setPositiveButton("Open as Text", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which)
      {
         open_text_file(file);
         refresh_list();
      }});

      dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which)
      {
         refresh_list();
      }});
      dialog.show();
   }


   // -- overridable methods --
   
   protected int getFileImageRes() { return -1; }
   /**
    * Each image hook returns -1 by default, which means no icon or button. openFileHandler returns
    * true when it has handled the file, which skips the text viewer.
    */
   protected int getFolderImageRes() { return -1; }
   protected int getMenuImageRes() { return -1; }
   protected boolean openFileHandler(File file) { return false; }

   // ----------------------------------------------------------------------
   // --  Inner Classes
   // ----------------------------------------------------------------------


   class MyButton
   extends Button
   {
      /**
       * The touch listener highlights on press and, on release, restores the colour and runs
       * touch_action. Because it returns true, click listeners never fire. The release counts even
       * when the finger has moved off the button.
       */
      MyButton(Context context, String text)
      {
         super(context);
         super.setBackgroundColor(button_bg_clr);
         super.setTextColor(button_fg_clr);
         super.setText(text);
         super.setTextSize(19);
         super.setOnTouchListener(new View.OnTouchListener()
         {
            @Override public boolean onTouch(View v, MotionEvent e)
            {
               Button btn = (Button)v;
               if (e.getAction() == MotionEvent.ACTION_DOWN)
                  btn.setBackgroundColor(button_hi_clr);
               if (e.getAction() == MotionEvent.ACTION_UP)
               {
                  btn.setBackgroundColor(button_bg_clr);
                  touch_action();
               }
               return true;
            }
         });
      }

      /**
       * Empty by default. The three buttons created in init_layout override it.
       */
      public void touch_action() { }
   }


}
