/*
 * Runs the launched app with its touch library already loaded elsewhere, so the overlay works
 * without the pad and the stick still reaches SDL as key events.
 */
package com.valnevik.vocies61;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Where libspexinput fails to load, the controls still send their keys. */
@RunWith(ControlsWithoutPadTest.LibraryTakenRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class ControlsWithoutPadTest
{
    /** Loads libspexinput outside the app's class loader, so the app's own load fails. */
    public static class LibraryTakenRunner extends RobolectricTestRunner
    {
        public LibraryTakenRunner(Class<?> test) throws InitializationError
        {
            super(test);
            // Loading here, in the runner's constructor, binds the library to the runner's class
            // loader. The JVM lets a native library belong to only one class loader, so the app's
            // own load inside Robolectric's sandbox throws.
            System.loadLibrary("spexinput");
        }
    }

    @Test
    public void theStickSendsArrowKeysWithoutThePad()
    {
        MainActivity activity = Launch.start().get();
        Launch.idle(7000);
        assertTrue(Launch.logged("SpexTouch", "libspexinput.so missing"));
        assertFalse(TouchOverlay.attachVirtualPad());

        float[] stick = {96, 202};
        assertTrue(Launch.touch(activity, MotionEvent.ACTION_DOWN, stick));
        // Only what the move and the lift send is compared.
        SDLActivity.received.clear();
        Launch.touch(activity, MotionEvent.ACTION_MOVE, stick[0] + 40, stick[1]);
        assertTrue(Launch.touch(activity, MotionEvent.ACTION_UP, stick[0] + 40, stick[1]));
        // Key code 22 goes down once the stick passes its threshold and goes up on the lift.
        assertEquals(Arrays.asList("key down 22", "key up 22"), SDLActivity.received);
    }
}
