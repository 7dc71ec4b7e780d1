/*
 * Hosts the game inside an SDL activity. onCreate locks landscape, keeps the screen on, and stacks
 * a TouchOverlay and then a SplashView over the content frame, so the splash covers the pad until
 * its timer hides it. The game itself is started by calling startGame(Activity) on the application
 * object through reflection. That call is triggered by the first window-focus gain or by delayed
 * retries posted in onResume, and a process-wide static flag lets only the first trigger proceed.
 * The inherited SDL thread is parked in main(), and touch-layout requests are forwarded to the
 * overlay on the UI thread, reachable through the static Current handle.
 */
package com.valnevik.vocies61;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.loader.app.services.l;

import com.android.support.Main;

import java.lang.reflect.Method;

import org.libsdl.app.SDLActivity;

/// SDL activity with a touch pad overlay and a launch splash. The game is
/// started through SpexApplication.startGame(Activity) once the window has
/// focus or after a short delay on resume.
public class MainActivity extends SDLActivity implements TouchOverlay.Callback
{
    private static final String LOGTAG = "SPEX";

    /**
     * Main-looper handler, so the delayed game-start retries and the deferred overlay update run
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TouchOverlay overlay;
    private SplashView splash;
    /**
     * Static, so it outlives activity recreation in the same process: a recreated MainActivity
     * never calls startGame a second time. It is only touched from the focus callback and
     * main-looper posts, both on the UI thread.
     */
    private static boolean s_gameStarted = false;

    /**
     * Posted twice from each onResume; only the first run that finds s_gameStarted false has any
     * effect.
     */
    private final Runnable startGameTask = new Runnable()
    {
        @Override
        public void run()
        {
            startGameOnce();
        }
    };

    private void startGameOnce()
    {
        if (s_gameStarted)
            return;

        // The flag is set before any work, so even when the reflective call below fails, no later
        // focus change or retry attempts it again; the failure only reaches the log.
        s_gameStarted = true;

        TouchOverlay.applyPlatformHints();
        TouchOverlay.attachVirtualPad();

        // Looked up by reflection; any failure is only logged.
        try
        {
            // Resolved by name at run time; an absent class raises ClassNotFoundException, which
            // lands in the catch below.
            Class<?> appClass =
                Class.forName("com.valnevik.vocies61.SpexApplication");

            Method startGame =
                appClass.getMethod("startGame", Activity.class);

            // Invoked on the Application instance, so the process's application must be a
            // SpexApplication, otherwise invoke throws IllegalArgumentException. Exceptions thrown
            // inside startGame arrive wrapped in InvocationTargetException; all of them are caught
            // as Throwable.
            startGame.invoke(getApplication(), this);

            Log.i(LOGTAG, "startGame invoked");
        }
        catch (Throwable t)
        {
            Log.e(LOGTAG, "startGame failed", t);
        }
    }

    @Override
    protected String[] getLibraries()
    {
        // The inherited SDLActivity code loads these native libraries in the listed order.
        return new String[]
        {
            "SDL3",
            "FNA3D",
            "FAudio",
            "spexinput"
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Both calls run before super.onCreate, so ahead of any of the inherited SDLActivity
        // setup.
        Main.Start(this);
        l.j(this);
        super.onCreate(savedInstanceState);

        forceLandscape();

        try
        {
            // Keeps the display awake while this window is visible; a failure here is only logged
            // and does not stop startup.
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Throwable t)
        {
            Log.w(LOGTAG, "keep screen on failed: " + t);
        }

        // The overlay is added before the splash, and views added later to the content frame draw
        // above earlier ones, so the splash sits on top of the pad until it is hidden.
        installOverlay();
        Current = this;
        installSplash();
    }

    private void forceLandscape()
    {
        try
        {
            setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        catch (Throwable t)
        {
            Log.w(LOGTAG, "force landscape failed: " + t);
        }
    }

    private void installSplash()
    {
        try
        {
            ViewGroup content = findViewById(android.R.id.content);
            // Without a content frame there is simply no splash; the game start does not depend on
            // it.
            if (content == null) return;

            splash = new SplashView(this);
            content.addView(splash, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

            // GONE takes the splash out of layout and touch dispatch, so input reaches the overlay
            // underneath. runOnUiThread keeps that switch on the UI thread whichever thread runs
            // the finished callback.
            splash.start(new Runnable()
            {
                @Override
                public void run()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (splash != null)
                                splash.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
        catch (Throwable t)
        {
            Log.e(LOGTAG, "splash install failed", t);
        }
    }

    /// Runs on the main thread.
    private void installOverlay()
    {
        try
        {
            ViewGroup content = findViewById(android.R.id.content);

            if (content == null)
            {
                Log.w(LOGTAG, "no content view; touch pad unavailable");
                return;
            }

            overlay = new TouchOverlay(this);
            overlay.setCallback(this);

            content.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

            // Posted rather than called directly, so the controls are shown only after the current
            // main-thread message (this onCreate) has finished.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (overlay != null)
                        overlay.setVisibleControls(true);
                }
            });
        }
        catch (Throwable t)
        {
            Log.e(LOGTAG, "overlay install failed", t);
        }
    }

    /// Static handle, set in onCreate.
    public static MainActivity Current;

    /**
     * This and the three methods after it can be called from any thread: each posts its work to
     * the UI thread and does nothing if installOverlay failed and overlay is still null.
     */
    public void openTouchLayoutEditor()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (overlay != null)
                    overlay.openEditor();
            }
        });
    }

    public void closeTouchLayoutEditor()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (overlay != null)
                    overlay.closeEditor();
            }
        });
    }

    public void resetTouchLayout()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (overlay != null)
                    overlay.resetLayout();
            }
        });
    }

    /**
     * visible is final so the anonymous Runnable can capture it.
     */
    public void setTouchControlsVisible(final boolean visible)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (overlay != null)
                    overlay.setVisibleControls(visible);
            }
        });
    }

    @Override
    public void onLayoutEditingChanged(boolean editing)
    {
        // Callback from TouchOverlay through the Callback interface; it only logs the editor
        // state.
        Log.i(LOGTAG, "touch layout editor " + (editing ? "open" : "closed"));
    }

    @Override
    protected void onPause()
    {
        // Done before super.onPause, so the overlay is handled ahead of the inherited pause
        // handling.
        if (overlay != null)
            overlay.releaseAll();

        super.onPause();
    }

    @Override
    protected void main()
    {
        // Runs on the thread SDLActivity starts for its main. Here that thread is only named and
        // then held in hour-long sleeps (3600000 ms); an interrupt ends it quietly.
        Thread.currentThread().setName("SDLThread");
        Log.i(LOGTAG, "SDL thread up, waiting for the game to be started");

        try
        {
            while (true)
                Thread.sleep(3600000);
        }
        catch (InterruptedException ignored)
        {
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Orientation is requested again on every resume, not only in onCreate.
        forceLandscape();

        // Cancels retries left from an earlier resume, then schedules two at 2 s and 5 s.
        // Whichever of these or a focus gain comes first starts the game, and the rest return at
        // the flag check.
        handler.removeCallbacks(startGameTask);
        handler.postDelayed(startGameTask, 2000);
        handler.postDelayed(startGameTask, 5000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Focus can be gained many times; startGameOnce keeps this to a single start.
        if (hasFocus)
            startGameOnce();
    }

    /**
     * Not calling super keeps the default back handling from finishing the activity.
     */
    @Override
    public void onBackPressed()
    {
        // Back is ignored.
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Hardware input is passed on unchanged.
        return super.dispatchKeyEvent(event);
    }
}
