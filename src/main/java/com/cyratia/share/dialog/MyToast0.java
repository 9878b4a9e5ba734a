package com.cyratia.share.dialog;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

//----------------------------------------------------------------
//             M y   T o a s t   C l a s s			
//----------------------------------------------------------------
// This should be only a very simple replacement for the
// Toast class for styling a toast message.
//
// Without a background resource the toast is shown
// with bg=white & text=black. 
//----------------------------------------------------------------

public class MyToast0 extends Toast
{
    TextView tv;
    LinearLayout layout;

    Context context;

    //------------------------------------------------------------
    // DIP TO PIXEL CONVERTER
    //------------------------------------------------------------

    private int DipToPixels (float dip)
    {
        int dpis = context.getResources().getDisplayMetrics().densityDpi;

        return (int) (dip * (dpis / 160.0f) + 0.5);
    }

    //------------------------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------------------------

    public MyToast0 (Context context, String text, int background)
    {
        // The view is built once here, so text and background are fixed. Only the colour, size and
        // style setters change it later.
        super (context);
        this.context = context;

        // ----------------------------------------
        // Get screen dimension to have the toast appear in a useful window position
        // ----------------------------------------

        WindowManager wm = (WindowManager) context.getSystemService (Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        Point p = new Point ();
        d.getSize (p);		// Gets screen dimensions
        // dy places the toast 3/4 of the screen height below the top. Example: 1920 pixels gives
        // 1440.
        int dy = p.y;

        // ----------------------------------------
        // Pixel factor
        // ----------------------------------------

        int dp = DipToPixels (1.0f);		// 1 dp to pixels

        // ----------------------------------------
        // Use a LinearLayout() for the parent of the Toast()
        // ----------------------------------------

        layout = new LinearLayout (context);
        // Passed with addView() so the text spans the full width and wraps its height.
        LinearLayout.LayoutParams layout_par = new LinearLayout.LayoutParams
        (
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // ----------------------------------------
        // Create a TextView() with margins etc.
        // ----------------------------------------

        tv = new TextView (this.context);

        // ----------------------------------------
        // Color depends on style ..
        // ----------------------------------------

        if (background == 0)
        {
            tv.setBackgroundColor (0xffffffff);
            tv.setTextColor (0xff000000);
        }
        else
        {
            // The resource must inflate to a GradientDrawable, or this cast throws
            // ClassCastException.
            GradientDrawable bg = (GradientDrawable) context.getResources().getDrawable (background);
            bg.setCornerRadius (15*dp);
            tv.setBackground (bg);
            // White text goes on the resource background, and black text on the plain white one.
            tv.setTextColor (0xffffffff);
        }

        // The size is in sp.
        tv.setTextSize (18.0f);			// 18p is default
        tv.setPadding (10*dp, 6*dp, 10*dp, 6*dp);
        tv.setText (text);

        // ----------------------------------------
        // Attach the TextView() to the LinearLayout
        // ----------------------------------------

        layout.addView (tv, layout_par);

        // ----------------------------------------
        // Set the properties of the MyToast()
        // ----------------------------------------

        setGravity (Gravity.TOP, 0, (int) (dy*0.75f));
        setDuration (Toast.LENGTH_SHORT);
        setView (layout);
    }

    //------------------------------------------------------------
    // Toast() properties
    //------------------------------------------------------------

    public void setTextColor (int color)
    {
        tv.setTextColor (color);
    }

    //------------------------------------------------------------

    public void setTextSize (int size)
    {
        tv.setTextSize (size);
    }

    //------------------------------------------------------------

    public void setTextStyle (int style)
    {
        tv.setTypeface (null, style);
    }

    //------------------------------------------------------------

    public void show_long ()
    {
        // The duration stays long for later plain show() calls.
        setDuration (Toast.LENGTH_LONG);
        show ();
    }

    //------------------------------------------------------------
}
