/*
 * Collects a dialog's title, message, buttons, background and content, then builds and shows an
 * AlertDialog from them in show(). The setters only store values, so nothing reaches the screen
 * until show() runs, and a later change needs another show(). Views come from a themed context
 * fixed in the constructor by def_style. Use an activity constructor before newTextView, addView
 * or the list and separator helpers, because the empty constructor leaves context and layout null.
 * Only show() sets the dialog field, and list taps and dismiss() read it.
 */
package com.cyratia.share.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

//----------------------------------------------------------------
//              M y   D i a l o g   C l a s s
//----------------------------------------------------------------
// A dialog box built with AlertDialog. Views are added one
// below the other. The style of all dialogs is chosen by:
//
//    MyDialog.setStyle ();
//
// Like MyPopupMenu, MyDialog creates a themed context, from
// the same theme table, for the dialog and its views.
//----------------------------------------------------------------

public class MyDialog
{
    //------------------------------------------------------------

    public static int STYLE_TRADITIONAL     = MyPopupMenu.STYLE_TRADITIONAL;
    /**
     * Style values are shared with MyPopupMenu and act as indexes into its menu_styles table.
     */
    public static int STYLE_HOLO_DARK       = MyPopupMenu.STYLE_HOLO_DARK;
    public static int STYLE_HOLO_LIGHT      = MyPopupMenu.STYLE_HOLO_LIGHT;
    public static int STYLE_MATERIAL_DARK   = MyPopupMenu.STYLE_MATERIAL_DARK;
    public static int STYLE_MATERIAL_LIGHT  = MyPopupMenu.STYLE_MATERIAL_LIGHT;

    /**
     * Read only by the constructor, so setStyle affects dialogs created after it, not ones that
     * already exist.
     */
    public static int def_style = STYLE_HOLO_LIGHT;

    Context         context;        // themed context
    LinearLayout    layout;         // the added views
    View            view;           // the dialog's content
    String          title, message;
    int             title_size;     // in sp, 0 for the default
    int             bg_clr;         // 0 keeps the theme's background
    String          pos_text, neg_text;
    DialogInterface.OnClickListener pos_listener, neg_listener;
    AlertDialog     dialog;

    //------------------------------------------------------------

    public static void setStyle (int style)
    {
        def_style = style;
    }

    //------------------------------------------------------------
    // CONSTRUCTORS
    //------------------------------------------------------------

    public MyDialog () { }

    /**
     * Content starts as the vertical layout; once setView replaces it, views added through addView
     * are not part of what show() displays.
     */
    public MyDialog (FragmentActivity a)
    {
        context = new ContextThemeWrapper (a, MyPopupMenu.menu_styles[def_style]);
        layout = new LinearLayout (context);
        layout.setOrientation (LinearLayout.VERTICAL);
        view = layout;
    }

    public MyDialog (FragmentActivity a, String title)
    {
        this (a);
        this.title = title;
    }

    //------------------------------------------------------------
    // The contents, applied when the dialog is shown
    //------------------------------------------------------------

    public void setTitle (String title)         { this.title = title; }
    public void setTitleTextSize (int size)     { title_size = size; }
    public void setMessage (String msg)         { message = msg; }
    public void setView (View v)                { view = v; }
    public void setBackgroundColor (int clr)    { bg_clr = clr; }

    /**
     * Built on the themed context so the text and field match the chosen style.
     */
    public TextView newTextView ()  { return new TextView (context); }
    public EditText newEditText ()  { return new EditText (context); }

    public void addView (View v)    { layout.addView (v); }

    //------------------------------------------------------------

    public void addSeparator (int clr)
    {
        View line = new View (context);
        line.setBackgroundColor (clr);
        // Height is 2 raw pixels, not dp, across the full width.
        layout.addView (line, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, 2));
    }

    //------------------------------------------------------------
    // A tap on a row calls listener.onClick (dialog, position)
    //------------------------------------------------------------

    public void addListView (ListAdapter adapter, final DialogInterface.OnClickListener listener)
    {
        ListView list = new ListView (context);
        list.setAdapter (adapter);
        list.setOnItemClickListener (new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick (AdapterView<?> parent, View v, int position, long id)
            {
                // Reads the dialog field at tap time and passes the row position as the which
                // argument.
                listener.onClick (dialog, position);
            }
        });
        layout.addView (list);
    }

    //------------------------------------------------------------

    public void setPositiveButton (String text, DialogInterface.OnClickListener listener)
    {
        pos_text = text;
        pos_listener = listener;
    }

    public void setNegativeButton (String text, DialogInterface.OnClickListener listener)
    {
        neg_text = text;
        neg_listener = listener;
    }

    //------------------------------------------------------------
    // SHOWING WILL CREATE THE DIALOG
    //------------------------------------------------------------

    public Dialog show ()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (context);
        if (title != null)
        {
            TextView tv = newTextView ();
            // 12 dp rounded to pixels: at density 2.0 that is 24.5, cut to 24, giving 48 px sides
            // and 24 px top and bottom.
            int pad = (int) (12 * context.getResources ().getDisplayMetrics ().density + 0.5f);
            tv.setPadding (2*pad, pad, 2*pad, pad);
            // Size is in sp; 0 or less keeps the theme's size.
            if (title_size > 0) tv.setTextSize (title_size);
            tv.setText (title);
            builder.setCustomTitle (tv);
        }
        if (message != null) builder.setMessage (message);
        // The view is always set, so even an empty layout goes into the dialog.
        builder.setView (view);
        // Each button appears only when its text was set; its listener may be null.
        if (pos_text != null) builder.setPositiveButton (pos_text, pos_listener);
        if (neg_text != null) builder.setNegativeButton (neg_text, neg_listener);
        // builder.show() creates and shows the dialog in one call; keeping it lets dismiss() and
        // list taps reach it.
        dialog = builder.show ();
        // 0 means no change, so a fully transparent colour cannot be chosen this way.
        if (bg_clr != 0) dialog.getWindow ().setBackgroundDrawable (new ColorDrawable (bg_clr));
        return dialog;
    }

    //------------------------------------------------------------
    // May be called from any thread: Dialog.dismiss () posts
    // itself to the dialog's thread
    //------------------------------------------------------------

    public void dismiss ()
    {
        // Before show() there is no dialog and this does nothing.
        if (dialog != null) dialog.dismiss ();
    }

    //------------------------------------------------------------
}
