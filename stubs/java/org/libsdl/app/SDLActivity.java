// Stand-in for SDL3's Android activity (org.libsdl.app.SDLActivity): the engine is not part of
// this project. It has only the members that the project calls or overrides. It loads the
// libraries that getLibraries() names where they are here and logs the others, keeps and logs
// (tag "SDL") the keys and touches handed to SDL, and runs main() on a thread of its own once
// resumed, interrupted when the activity is destroyed.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SDLActivity extends Activity
{
    private static final String TAG = "SDL";

    /** What SDL was handed, one line each, in order: "key down 66", "touch 0 1 0 0.250 0.500 1.00". */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    protected static ViewGroup mLayout;
    private Thread mSDLThread;

    protected String[] getLibraries()
    {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        for (String lib : getLibraries())
        {
            try
            {
                System.loadLibrary(lib);
                Log.i(TAG, "loaded lib" + lib);
            }
            catch (UnsatisfiedLinkError e)
            {
                // A missing library is only logged here; SDL's activity shows an error dialog and
                // finishes instead.
                Log.w(TAG, "lib" + lib + " is not here");
            }
        }

        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (mSDLThread == null)
        {
            mSDLThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    main();
                }
            });
            mSDLThread.start();
        }
    }

    @Override
    protected void onDestroy()
    {
        // SDL's activity sends a native quit and joins the thread, while this stub only interrupts
        // it.
        if (mSDLThread != null)
            mSDLThread.interrupt();

        super.onDestroy();
    }

    /** SDL's main function; the thread ends when it returns. */
    protected void main()
    {
    }

    public static View getContentView()
    {
        return mLayout;
    }

    public static boolean handleKeyEvent(View v, int keyCode, KeyEvent event, InputConnection ic)
    {
        keep("key " + (event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + keyCode);
        // Always true here for any key, whereas SDL's handler can answer false.
        return true;
    }

    public static void onNativeTouch(int touchDevId, int pointerFingerId, int action, float x, float y, float p)
    {
        keep(String.format(Locale.US, "touch %d %d %d %.3f %.3f %.2f",
            touchDevId, pointerFingerId, action, x, y, p));
    }

    private static void keep(String line)
    {
        received.add(line);
        Log.i(TAG, line);
    }
}
