// Stand-in for outside code that can't be had (com.android.support.Main): what Start does can't
// be told from its caller, so it only logs.
package com.android.support;

import android.content.Context;
import android.util.Log;

public class Main
{
    public static void Start(Context context)
    {
        Log.i("Main", "Start(" + context.getClass().getName() + ")");
    }
}
