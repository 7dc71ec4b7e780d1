// Stand-in for outside code that can't be had (androidx.loader.app.services.l): what j does can't
// be told from its caller, so it only logs.
package androidx.loader.app.services;

import android.content.Context;
import android.util.Log;

public class l
{
    public static void j(Context context)
    {
        Log.i("l", "j(" + context.getClass().getName() + ")");
    }
}
