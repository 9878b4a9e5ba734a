package com.cyratia.share.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

//================================================================
//          M y    P r o g r e s s   D i a l o g               //
//================================================================
// The purpose of the class is to offer a similar progress-dialog
// that replaces the android-own "ProgessDialog" class.
// Actually it is a bit simpler for "SPINNING" 
//================================================================

public class MyProgressDialog extends MyDialog
{
    //------------------------------------------------------------

    static public int PROGRESS_STYLE_SPINNER    = 0;
    static public int PROGRESS_STYLE_HORIZONTAL = 1;

    //------------------------------------------------------------
    // Actual progress values used when class variables are to be
    // applied onto objects
    //------------------------------------------------------------

    Context	context;

    int     progressStyle;
    int     progressMax;
    int     progressVal;
    Drawable progressDrawable;
    String  progressNumberFormat;

    String  message;

    // ----------------------------------------------------------
    // Objects of the MyProgressDialog ()
    // ----------------------------------------------------------

    TextView	messageTextView;
    TextView	progressTextView;
    ProgressBar	progressBar;

    //------------------------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------------------------

    public MyProgressDialog ()
    {
        super ();
        // Horizontal is the default, and the no-argument constructor uses it too.
        progressStyle = PROGRESS_STYLE_HORIZONTAL;	// 1 is default
        progressMax = 100;
        progressVal = 0;
        progressDrawable = null;
        progressNumberFormat = "";
        message = "";
    }

    //------------------------------------------------------------

    public MyProgressDialog (FragmentActivity a)
    {
        // context is set only in this constructor. show() and DipToPixels() need it.
        super (a);
        context = a;
        progressStyle = PROGRESS_STYLE_HORIZONTAL;
        progressMax = 100;
        progressVal = 0;
        progressDrawable = null;
        progressNumberFormat = "";
        message = "";
    }

    //------------------------------------------------------------
    // INTERNAL UTIL
    //------------------------------------------------------------

    private int DipToPixels (float dipValue)
    {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        return (int) (dipValue * (dpi / 160.0F) + 0.5);
    }

    //------------------------------------------------------------
    // Set the style to be used ..
    //------------------------------------------------------------

    public void setProgressStyle (int style)
    {
        progressStyle = style;
    }

    //------------------------------------------------------------
    // Returns current value set in the bar
    //------------------------------------------------------------

    public int getProgress ()
    {
        return progressBar.getProgress ();
    }

    //------------------------------------------------------------
    // The drawable to be used for the progress style
    //------------------------------------------------------------

    public void setProgressDrawable (Drawable d)
    {
        progressDrawable = d;
    }    

    //------------------------------------------------------------
    // Set a format string, "" for none ..
    //------------------------------------------------------------

    public void setProgressNumberFormat (String format)
    {
        progressNumberFormat = format;
        // An empty format clears the shown number at once. Any other format appears only at the
        // next setProgress().
        if (progressTextView != null && format.equals ("")) progressTextView.setText ("");
    }

    //------------------------------------------------------------
    // Set the maximum value and reset the progress
    //------------------------------------------------------------

    public void setMax (int max)
    {
        // Kept in a field so show() can apply it when no bar exists yet, and as the format's
        // second argument.
        progressMax = max;
        if (progressBar != null)
        {
            progressBar.setMax (max);
            setProgress (0);
        }
    }

    //------------------------------------------------------------
    // Set current value
    // If "progressNumberFormat" is "", the text is not updated ..
    // The format is used like printf() with value and maximum
    //------------------------------------------------------------

    public void setProgress (int value)
    {
        progressVal = value;
        if (progressBar != null) progressBar.setProgress (value);

        if (progressTextView != null && !progressNumberFormat.equals (""))
        {
            // The format receives value then maximum. For example, "%d/%d" with 30 and 100 gives
            // "30/100". Non-integer conversions throw IllegalFormatConversionException.
            String progressStr = String.format (progressNumberFormat, value, progressMax);
            progressTextView.setText (progressStr);
        }
    }

    //------------------------------------------------------------
    // Increment value
    //------------------------------------------------------------

    public void incrementProgressBy (int value)
    {
        // Reads the bar, so this needs show() first. Before that, progressBar is null.
        setProgress (progressBar.getProgress () + value);
    }

    //------------------------------------------------------------
    // The message to be displayed in the dialog box ..
    //------------------------------------------------------------

    public void setMessage (String msg)
    {
        message = msg;
        if (messageTextView != null) messageTextView.setText (msg);
    }

    //------------------------------------------------------------
    // Additional "setMessage(" with different parameters to be
    // more compatible to the android-own ProgressDialog class
    //------------------------------------------------------------

    public void setMessage (Spanned msg)
    {
        // Span styling is dropped; only the plain text is shown.
        setMessage (msg.toString ());
    }

    //------------------------------------------------------------
    // Button definitions in the dialog box ..
    //------------------------------------------------------------

    public void setButton (int dummy, String text, DialogInterface.OnClickListener listener)
    {
        // The first argument is ignored; the button is always the positive one.
        setPositiveButton (text, listener);
    }

    //------------------------------------------------------------
    // SHOWING WILL CREATE THE DIALOG
    //------------------------------------------------------------

    public Dialog show ()
    {
        // u is the rounded pixel size of one dp, e.g. 3 at 480 dpi. All sizes below are multiples
        // of it.
        int u = DipToPixels (1.0f);		// 1 dpi->pixels

        LinearLayout l = new LinearLayout (context);
        l.setOrientation (LinearLayout.VERTICAL);
        l.setPadding (10*u, 5*u, 10*u, 10*u);
        messageTextView = newTextView ();
        messageTextView.setTextSize (20f);

        messageTextView.setText (message);
        l.addView (messageTextView);
        LinearLayout.LayoutParams par0 = (LinearLayout.LayoutParams) messageTextView.getLayoutParams ();
        par0.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        par0.width  = LinearLayout.LayoutParams.MATCH_PARENT;

        if (progressStyle == PROGRESS_STYLE_HORIZONTAL)
        {
            // Only the horizontal bar is determinate and receives max and value. The spinner gets
            // the drawable as its indeterminate drawable.
            progressBar = new ProgressBar (context, null, android.R.attr.progressBarStyleHorizontal);
            if (progressDrawable != null) progressBar.setProgressDrawable (progressDrawable);
            progressBar.setMax (progressMax);
            progressBar.setProgress (progressVal);
        }
        else
        {
            progressBar = new ProgressBar (context, null, android.R.attr.progressBarStyleLarge);
            if (progressDrawable != null) progressBar.setIndeterminateDrawable (progressDrawable);
        }
        l.addView (progressBar);
        LinearLayout.LayoutParams par1 = (LinearLayout.LayoutParams) progressBar.getLayoutParams ();
        par1.width  = LinearLayout.LayoutParams.MATCH_PARENT;
        if (progressStyle == PROGRESS_STYLE_SPINNER)
        {
            par1.height = 100*u;
        }
        else
        {
            par1.height = 10*u;
            par1.topMargin = 5*u;

            // progressTextView exists only for the horizontal style, so setProgress() shows no
            // number for the spinner.
            progressTextView = newTextView ();
            progressTextView.setTextSize (17f);
            l.addView (progressTextView);
            LinearLayout.LayoutParams par2 = (LinearLayout.LayoutParams) progressTextView.getLayoutParams ();
            par2.height = 30*u;
            par2.width  = LinearLayout.LayoutParams.MATCH_PARENT;
            par2.topMargin = 0;
        }

        setView (l);
        // A value set before show() is kept. With a format set, this also fills the number text.
        setProgress (progressVal);
        setBackgroundColor (0xffeeeeee);
        return super.show ();
    }

    //------------------------------------------------------------
}
