package com.cyratia.share.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

//----------------------------------------------------------------
//        M y   P o p u p   M e n u   C l a s s			
//----------------------------------------------------------------
// The class implements an popup menu.
// There are several styles available for the menu which
// can be controlled by the method:
//
//    MyPopupMenu.setStyle ();
//
// The following context has to be mentioned:
//
// (1) In order to  use  different styles, MyPopupMenu  creates
//     a new themed context for the menu.
//
// (2) "Timer ()" is used in order to carry out a delayed
//     change of colors in the popup window.
//----------------------------------------------------------------


public class MyPopupMenu
{
    //------------------------------------------------------------

    public static int STYLE_TRADITIONAL		= 0;
    public static int STYLE_HOLO_DARK		= 1;
    public static int STYLE_HOLO_LIGHT		= 2;
    public static int STYLE_MATERIAL_DARK	= 3;
    public static int STYLE_MATERIAL_LIGHT	= 4;

    /**
     * Indexed by the STYLE_ constants, so those must stay 0 to 4 in this order. Entry 0 supplies
     * no theme resource for the traditional style.
     */
    public static int[] menu_styles = new int []
    {
        0,
        android.R.style.Theme_Holo,
        android.R.style.Theme_Holo_Light,
        android.R.style.Theme_Material,
        android.R.style.Theme_Material_Light
    };

    /**
     * Static and shared, so a change affects every menu constructed afterwards.
     */
    public static int def_style = STYLE_HOLO_LIGHT;		// <-----

	int style;
    boolean auto_dismiss;
    Context 		   context;
    ArrayAdapter<CharSequence> adapter;
    CharSequence[]	items;

    List<CharSequence>  name_list;		// menu item names
    List<Integer>       icon_list;		// icon resource id's
    List<Integer>       id_list;		// item id's
    List<Integer>       clr_list;		// item colors

    ListPopupWindow     popup;			// the menu itself

    int     width, height;				// menu geometry
    int     h_offset, v_offset;
    int		textSize;					// text size in sp
    int		padding;					// text padding in pixels
    int		anim_style;					// trans./appear./disapp./
    View 	anchor;						// anchor view to point to

    Handler handler;					// for delayed color change

    long    selected_id;				// last selected ID
    View    selected_view;				// its view

    //------------------------------------------------------------

    public static void setStyle (int style)
    {
        def_style = style;
    }

    //------------------------------------------------------------

    public static int getStyle ()	{ return def_style; }

    //------------------------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------------------------

    public MyPopupMenu (Context baseContext)
    {
        style = def_style;
        // The style is read only here, so a later setStyle() affects only menus created
        // afterwards. A def_style outside 0..4 throws ArrayIndexOutOfBoundsException.
        context = new ContextThemeWrapper (baseContext, menu_styles[style]);
        handler = new Handler ();
        name_list = new ArrayList<>();
        icon_list = new ArrayList<>();
        id_list   = new ArrayList<>();
        clr_list  = new ArrayList<>();
        auto_dismiss = true;
        anim_style	= 0;

        width  = pix (200);
        // The menu is as tall as its rows.
        height = ListPopupWindow.WRAP_CONTENT;
        h_offset = v_offset = 0;

        textSize = 18;
		padding = pix (7);
    }

    //------------------------------------------------------------
    // DIP TO PIXEL CONVERTER
    //------------------------------------------------------------

    int pix (float dip)
    {
        int dpis = context.getResources ().getDisplayMetrics().densityDpi;

        // 160 dpi is the baseline density. Example: 200 dp at 480 dpi gives 200 * 3 + 0.5 = 600.5,
        // which becomes 600. The 0.5 rounds instead of truncating.
        return (int) (dip * (dpis / 160.0f) + 0.5);
    }

    //------------------------------------------------------------

    public View getSelectedView ()	{ return selected_view; }
    public long getSelectedItemId ()	{ return selected_id; }

    //------------------------------------------------------------
    // The offered features
    //------------------------------------------------------------

    public void setTextSize (int size)		{ textSize = size; }
    public void setAutoDismiss (boolean state)	{ auto_dismiss = state; }
    public void setAnchorView (View view)	{ anchor = view; }
    public void setAnimationStyle (int style)	{ anim_style = style; }
    public void setHorizontalOffset (int val)	{ h_offset = val; }
    public void setVerticalOffset (int val) 	{ v_offset = val; }
    public void setPadding (int val)		{ padding = pix (val); }
    public void setWidth (int val)		{ width = pix (val); }
    /**
     * 0 restores WRAP_CONTENT. Any other value is taken as dp.
     */
    public void setHeight (int val)		{ height = (val==0) ? ListPopupWindow.WRAP_CONTENT : pix (val); }

    //------------------------------------------------------------
    // Adds a menu item with black text color, white in the dark
    // styles, whose rows are black
    //------------------------------------------------------------

    public void add (CharSequence str, int icon, int id)
    {
        // The four lists are parallel and indexed by row position, so every add must append to all
        // four.
        name_list.add (str);
        icon_list.add (icon);
        id_list.add (id);
        clr_list.add ((style == STYLE_HOLO_DARK || style == STYLE_MATERIAL_DARK) ? 0xffffffff : 0xff000000);
    }

    //------------------------------------------------------------
    // This is an extension of the method above to offer a text
    // color in the menu as well
    //------------------------------------------------------------

    public void add (CharSequence str, int icon, int icolor, int id)
    {
        name_list.add (str);
        icon_list.add (icon);
        clr_list.add (icolor);
        id_list.add (id);
    }

    //------------------------------------------------------------

    public int getSize ()			{ return name_list.size (); }
    public String getName (int index)		{ return name_list.get (index).toString (); }
    public int getIcon (int index)		{ return icon_list.get (index); }
    public int getId (int index)		{ return id_list.get (index); }

    //------------------------------------------------------------
    // Method "finish ()" has to be called to initialize the popup
    //------------------------------------------------------------

    public void finish ()
    {
        // Build the adapter and popup only once, so repeated show() calls reuse them. Setters
        // called after the first finish() (width, height, anchor, offsets, padding) only change
        // fields and no longer reach the popup.
        if (adapter != null)  return;

        // Names are copied here, so items added after finish() are not shown. Icons and colours
        // are still read from the lists by position.
        items = name_list.toArray (new CharSequence[0]);

        // Resource id 0 is never inflated because getView() builds every row itself. convertView
        // is ignored, so each call creates a new row.
        adapter = new ArrayAdapter<CharSequence> (context, 0, items)
        {
            public View getView (int pos, View convertView, ViewGroup parent)
            {
                LinearLayout v = new LinearLayout (context);
                v.setPadding (padding, padding, padding, padding);
                // A one-element array because the value is reassigned below, and an anonymous
                // class may capture only effectively final locals. The delayed reset reads it from
                // inside the timer callback.
                int[] bg_clr = { 0xffffffff };
                if (style == STYLE_HOLO_DARK || style == STYLE_MATERIAL_DARK) bg_clr[0] = 0xff000000;
                v.setBackgroundColor (bg_clr[0]);
                v.setGravity (Gravity.CENTER_VERTICAL);

                int icon = icon_list.get (pos);
                int clr  = clr_list.get (pos);

                // ----------------------
                // Insert an image, if wanted ..
                // ----------------------

                if (icon != 0)
                {
                    ImageView img = new ImageView (context);
                    img.setImageResource (icon);
                    v.addView (img);
                    // Layout params exist only after addView(). LinearLayout supplies
                    // LinearLayout.LayoutParams, which makes the cast valid.
                    LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) img.getLayoutParams();
                    par.rightMargin = pix (12);
                }

                // ----------------------
                // Create a TextView()
                // ----------------------

                TextView tv = new TextView (context);
                tv.setTextSize (textSize);
                tv.setSingleLine (true);
                tv.setTextColor (clr);

                // ----------------------
                // Add TextView() to the LinearLayout()
                // ----------------------

                tv.setText (items[pos]);
                v.addView (tv);

                // Set after addView() for the same reason: the params are created when the view is
                // added.
                tv.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

                // ----------------------
                // Briefly highlight the touched item
                // ----------------------

                v.setOnTouchListener (new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch (View view, MotionEvent event)
                    {
                        // Returning false leaves the touch unconsumed, so the list still sees the
                        // press and reports the item click.
                        if (event.getAction () == MotionEvent.ACTION_DOWN)
                        {
                            view.setBackgroundColor (0xffdddddd);
                            Timer tmr = new Timer ();
                            TimerTask task = new TimerTask()
                            {
                                @Override
                                public void run()
                                {
                                    handler.post (new Runnable()
                                    {
                                        public void run()
                                        {
                                            v.setBackgroundColor (bg_clr[0]);
                                        }
                                    });
                                    // One task per timer: cancelling ends the timer's thread.
                                    tmr.cancel ();
                                }
                            };
                            // The TimerTask runs on the timer's own thread. The reset is therefore
                            // posted to the handler, which runs it on the thread that constructed
                            // the menu, 1000 ms after the press.
                            tmr.schedule (task, 1000);
                        }
                        return false;
                    }
                });

                return v;
            }
        };

        // ----------------------
        // The popup itself ..
        // ----------------------

        popup = new ListPopupWindow (context);

        popup.setAdapter (adapter);
        popup.setModal (true);
        popup.setWidth (width);
        popup.setHeight (height);
        popup.setAnchorView (anchor);
        popup.setHorizontalOffset (h_offset);
        popup.setVerticalOffset (v_offset);
        if (anim_style != 0) popup.setAnimationStyle (anim_style);
        popup.setOnItemClickListener
        (
            new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick (AdapterView<?> parent, View selected_view, int position, long selected_id)
                {
                    if (auto_dismiss) popup.dismiss ();
                    // For an ArrayAdapter the item id equals the position. The caller's own id
                    // from id_list is what callMenuAction() receives.
                    MyPopupMenu.this.selected_id = selected_id;
                    MyPopupMenu.this.selected_view = selected_view;
                    callMenuAction (selected_view, position, id_list.get (position));
                }
            }
        );
        popup.setOnDismissListener
        (
            new PopupWindow.OnDismissListener ()
            {
                @Override
                public void onDismiss ()
                {
                    dismissHandler ();
                }
            }
        );
    }

    //------------------------------------------------------------
    // Have the menu displayed to view.
    // Horizontal offsets 1/-1 are mapped to 1000/-1000, a
    // vertical offset of -1 to -100; 0 keeps the current value.
    //------------------------------------------------------------

    public void show (int hview, int vview, int style)
    {
        // finish() is idempotent, so show() builds the popup on first use.
        finish ();
        // 0 means "keep", so an offset of exactly 0 cannot be set here. Mapped values stay on the
        // popup for later show() calls.
        if (hview == 1) { hview = 1000; } if (hview == -1) { hview = -1000; }
        if (vview == -1) { vview = -100; }
        if (hview != 0) { popup.setHorizontalOffset (hview); }
        if (vview != 0) { popup.setVerticalOffset (vview); }
        // A non-zero style stays on the popup for later shows, as does the style set by
        // dismiss(int).
        if (style != 0) { popup.setAnimationStyle (style); }
        popup.show ();
    }

    //------------------------------------------------------------

    public void show (int hview, int vview)
    {
        show (hview, vview, 0);
    }

    //------------------------------------------------------------

    public void show ()
    {
        show (0, 0, 0);
    }

    //------------------------------------------------------------
    // Hides the menu using the given animation style
    //------------------------------------------------------------

    public void dismiss (int dismiss_anim_style)
    {
        popup.setAnimationStyle (dismiss_anim_style);
        popup.dismiss ();
    }

    //------------------------------------------------------------

    public void dismiss ()
    {
        popup.dismiss ();
    }

    //------------------------------------------------------------
    // Method "dismissHandler ()" may be overwritten to handle
    // the event whenever the menu is dismissed
    //------------------------------------------------------------

    public void dismissHandler () {}

    //------------------------------------------------------------
    // The following method is to be overwritten in an extension
    //------------------------------------------------------------

    public void callMenuAction (View view, int row, int id) {}

    //------------------------------------------------------------
}
