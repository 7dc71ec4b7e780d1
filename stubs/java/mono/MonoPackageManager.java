// Stand-in for the .NET for Android runtime's mono.MonoPackageManager (the host, not part of this
// project): setContext loads the runtime's library, here stubs/monodroid, which binds the
// application's native methods. It runs no game.
package mono;

import android.content.Context;
import android.util.Log;

public class MonoPackageManager
{
    public static void setContext(Context context)
    {
        System.loadLibrary("monodroid");
        Log.i("monodroid", "runtime loaded for " + context.getClass().getName());
    }
}
