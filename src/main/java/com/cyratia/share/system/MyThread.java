package com.cyratia.share.system;

//----------------------------------------------------------------
//                M y   T h r e a d   C l a s s
//----------------------------------------------------------------
// A Thread whose sleep () can be called without a try block:
// an interrupt only ends the sleep early.
//----------------------------------------------------------------

public class MyThread extends Thread
{
    //------------------------------------------------------------

    public void sleep (int ms)
    {
        try { Thread.sleep (ms); }
        catch (InterruptedException e) { }
    }

    //------------------------------------------------------------
}
