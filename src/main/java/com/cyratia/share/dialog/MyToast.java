package com.cyratia.share.dialog;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

//----------------------------------------------------------------
//                  M y   T o a s t   C l a s s			
//----------------------------------------------------------------
// This class is similar to the Toast class of AOSP.
// In contrast to the (quite simple) default Toast() the
// MyToast () offers more functions, like showing in colors
//----------------------------------------------------------------

public class MyToast
{
    int         txt_clr, txt_size, txt_style;
    int         bg_clr, bg_res, duration;
    float       offset_f;
    String      msg;
    TextView    tv;
    LinearLayout layout;

    Context     context;

    //------------------------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------------------------

    public MyToast (Context con)
    {
        context = con;
        txt_clr = 0xFF000000;		// black
        txt_size = 18;
        txt_style = Typeface.NORMAL;
        msg = "";
        bg_res = 0;
        bg_clr = 0xFFFFFFFF;		// white
        duration = Toast.LENGTH_SHORT;
        // A fraction of the screen height, applied in create().
        offset_f = 0.75f;		// Note: 0=TOP, 0.5 for center, 1=BOTTOM !
    }

    //------------------------------------------------------------
    // CONSTRUCTOR, 3 parameters
    //------------------------------------------------------------

    public MyToast (Context con, String message, int back_resource_id)
    {
        context = con;
        txt_clr = 0xFF000000;
        txt_size = 18;
        txt_style = Typeface.NORMAL;
        msg = message;
        bg_res = back_resource_id;
        bg_clr = 0xFFFFFFFF;
        duration = Toast.LENGTH_SHORT;
        offset_f = 0.75f;
    }

    //------------------------------------------------------------
    // DIP TO PIXEL CONVERTER
    //------------------------------------------------------------

    private int DipToPixels (float dip)
    {
        int dpis = context.getResources().getDisplayMetrics().densityDpi;

        return (int) (dip * (dpis / 160.0f) + 0.5);
    }

    //------------------------------------------------------------
    // This creates the Toast(), which is NOT the View itself !
    // The message is placed at the top with a vertical offset
    // of "offset_f" times the screen height.
    //------------------------------------------------------------

    Toast create ()
    {
        Toast result = new Toast (context);

        // ----------------------------------------
        // Get screen dimensions
        // ----------------------------------------

        WindowManager wm = (WindowManager) context.getSystemService (Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        Point p = new Point ();
        d.getSize (p);		// Gets screen dimensions
        int dy = p.y;

        // ----------------------------------------
        // Use the parent layout.
        // ----------------------------------------

        layout = new LinearLayout (context);

        // ----------------------------------------
        // Create the Child first ..
        // ----------------------------------------

        tv = new TextView (context);

        int dp = DipToPixels (1.0f);		// 1 dp to pixels
        tv.setPadding (10*dp, 6*dp, 10*dp, 6*dp);

        tv.setTextColor (txt_clr);
        tv.setTextSize (txt_size);
        // A null typeface with a style selects the default family in that style.
        tv.setTypeface (null, txt_style);
        tv.setText (msg);

        if (bg_res == 0)
            tv.setBackgroundColor (bg_clr);
        else
        {
            // bg_res must inflate to a GradientDrawable, such as a shape drawable, or this cast
            // throws ClassCastException.
            GradientDrawable background = (GradientDrawable) context.getResources().getDrawable (bg_res);
            background.setCornerRadius (15*dp);
            tv.setBackground (background);
        }

        layout.addView (tv);
        tv.getLayoutParams().width  = LinearLayout.LayoutParams.MATCH_PARENT;
        tv.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

        // ----------------------------------------
        // Assign the parent to the Toaster
        // ----------------------------------------

        result.setView (layout);
        // The y offset is measured down from the top. Example: offset 0.75 on a 1920-pixel-high
        // display places the toast 1440 pixels below the top.
        result.setGravity (Gravity.TOP, 0, (int) (offset_f*dy));
        result.setDuration (duration);

        return result;    
    }

    //------------------------------------------------------------
    // The parameters of this Toast()
    //------------------------------------------------------------

    public void setText (String msg)        { this.msg = msg; }
    public void setTextColor (int clr)      { txt_clr = clr; }
    public void setTextSize (int size)      { txt_size = size; }
    public void setTextStyle (int style)    { txt_style = style; }
    public void setBackground (int res)     { bg_res = res; }
    /**
     * Clearing bg_res makes the colour take effect. A later setBackground(res) overrides the
     * colour again.
     */
    public void setBackgroundColor (int c)  { bg_clr =c; bg_res = 0; }
    public void setOffset (float offset)    { offset_f = offset; }
    public void setDurationLong (boolean longer) { duration = longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT; }

    //------------------------------------------------------------
    // Genereting the Toast()
    //------------------------------------------------------------

    public void show () 
    {
        // A new Toast and views are built on every show, so setters apply to the next show().
        Toast toaster = create ();
        toaster.show ();
    }

    //------------------------------------------------------------
}
