/*
 * Starts the app from its manifest under Robolectric and checks its start-up order. The
 * application's native onCreate runs first, then MainActivity becomes Current with the overlay and
 * splash on top of its content, then SDL's thread reaches main(), and finally the game starts
 * once. Timed work runs only when the test advances the paused main looper, so the 1.9 s and 4 s
 * steps bound when the start may fire.
 */
package com.valnevik.vocies61;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app started from its manifest, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void launcherStartsTheAppThenTheGameOnce() throws Exception
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SpexApplication);
        assertTrue(Launch.logged("monodroid", "n_onCreate(com.valnevik.vocies61.SpexApplication@"));

        MainActivity activity = Launch.start().get();

        assertSame(activity, MainActivity.Current);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Children later in the list are drawn above and see touches first, so the splash sits
        // over the overlay.
        assertTrue(content.getChildAt(content.getChildCount() - 2) instanceof TouchOverlay);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof SplashView);
        // SDL's thread logs from main() on its own.
        for (int i = 0; i < 100 && !Launch.logged("SPEX", "SDL thread up"); i++)
            Thread.sleep(50);
        // The loop above waits at most 100 × 50 ms before this fails.
        assertTrue(Launch.logged("SPEX", "SDL thread up, waiting for the game to be started"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(Launch.logged("SPEX", "startGame invoked"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        int ran = Launch.index("monodroid", "n_StartGame(com.valnevik.vocies61.MainActivity@");
        int invoked = Launch.index("SPEX", "startGame invoked");
        // The managed StartGame line must be logged before the Java side's startGame invoked line.
        assertTrue(ran >= 0 && ran < invoked);
        assertEquals(1, ShadowLog.getLogsForTag("SPEX").stream()
            .filter(l -> l.msg.startsWith("startGame")).count());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back is consumed, so the activity stays open.
        assertFalse(activity.isFinishing());
    }
}
