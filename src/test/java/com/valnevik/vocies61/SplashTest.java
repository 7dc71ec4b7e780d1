/*
 * Checks the splash over the launched app: it swallows taps meant for the controls, opens its link
 * from the link row, hides at 7 s, and keeps its state once removed from the window.
 */
package com.valnevik.vocies61;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The splash that the launched app shows above its controls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class SplashTest
{
    /**
     * Both the down and the up must be taken by some view.
     */
    private static void tap(MainActivity activity, float x, float y)
    {
        assertTrue(Launch.touch(activity, MotionEvent.ACTION_DOWN, x, y));
        assertTrue(Launch.touch(activity, MotionEvent.ACTION_UP, x, y));
    }

    @Test
    public void theLinkRowOpensTheLinkAndTheSplashHidesAfterSevenSeconds()
    {
        MainActivity activity = Launch.start().get();
        SplashView splash = Launch.child(activity, SplashView.class);
        // A frame gives the link row its place: centred, below the subtitle.
        Launch.frame(activity);
        SDLActivity.received.clear();

        // A tap on the cross's place is swallowed and opens nothing.
        tap(activity, 566, 277);
        assertTrue(SDLActivity.received.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The link row's centre after the frame above.
        tap(activity, 320, 193);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The tap starts a view intent for the splash's link.
        assertEquals("https://t.me/example_ports", opened.getDataString());

        // At 6.9 s after setup the splash still shows; the next 100 ms reach 7 s and hide it.
        Launch.idle(6900);
        assertEquals(View.VISIBLE, splash.getVisibility());
        Launch.idle(100);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void aSplashDetachedFirstNeverCallsBack()
    {
        MainActivity activity = Launch.start().get();
        SplashView splash = Launch.child(activity, SplashView.class);

        ((ViewGroup)splash.getParent()).removeView(splash);
        Launch.idle(8000);
        assertEquals(View.VISIBLE, splash.getVisibility());
    }
}
