/*
 * Checks which keys and touches each control hands to SDL on the launched app once its splash has
 * gone, reading them from the stub SDLActivity's received list. Each test clears that list where
 * it wants a fresh record. It leaves the list uncleared where the expected list runs on across
 * steps, as in the two-finger and stick tests.
 */
package com.valnevik.vocies61;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The controls on the launched app's overlay, once the splash is gone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class GameControlsTest
{
    // Centres of the default layout on a 640 x 360 px screen.
    private static final float[] CROSS = {566, 277};
    private static final float[] L1 = {35, 41};
    private static final float[] R2 = {605, 88};
    private static final float[] DPAD_UP = {96, 293};
    private static final float[] STICK = {96, 202};
    /**
     * The screen's centre, which no control covers.
     */
    private static final float[] EMPTY = {320, 180};

    /**
     * Kept so the cancel-and-pause test can pause the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch()
    {
        controller = Launch.start();
        activity = controller.get();
        // The splash is gone after 7 s, and the game has started.
        Launch.idle(7000);
        SDLActivity.received.clear();
    }

    /**
     * Checks only the keys sent on the down; what the lift sends stays in received for the caller
     * to check.
     */
    private void tap(float[] at, String... keys)
    {
        assertTrue(Launch.touch(activity, MotionEvent.ACTION_DOWN, at));
        assertEquals(Arrays.asList(keys), SDLActivity.received);
        SDLActivity.received.clear();
        assertTrue(Launch.touch(activity, MotionEvent.ACTION_UP, at));
    }

    @Test
    public void eachButtonHoldsItsKeysUntilLifted()
    {
        assertTrue(TouchOverlay.attachVirtualPad());

        // The cross holds two key codes, and the lift releases both.
        tap(CROSS, "key down 66", "key down 52");
        assertEquals(Arrays.asList("key up 66", "key up 52"), SDLActivity.received);
        SDLActivity.received.clear();
        tap(L1, "key down 45");
        assertEquals(Arrays.asList("key up 45"), SDLActivity.received);
        SDLActivity.received.clear();
        tap(R2, "key down 59");
        assertEquals(Arrays.asList("key up 59"), SDLActivity.received);
        SDLActivity.received.clear();
        tap(DPAD_UP, "key down 51");
        assertEquals(Arrays.asList("key up 51"), SDLActivity.received);
    }

    @Test
    public void twoFingersHoldTwoControls()
    {
        Launch.touch(activity, MotionEvent.ACTION_DOWN, CROSS);
        Launch.touch(activity, Launch.pointer(MotionEvent.ACTION_POINTER_DOWN, 1),
            CROSS[0], CROSS[1], DPAD_UP[0], DPAD_UP[1]);
        // The pointer-down at index 1 adds the D-pad's key while the cross stays held.
        assertEquals(Arrays.asList("key down 66", "key down 52", "key down 51"), SDLActivity.received);
        SDLActivity.received.clear();

        Launch.touch(activity, Launch.pointer(MotionEvent.ACTION_POINTER_UP, 1),
            CROSS[0], CROSS[1], DPAD_UP[0], DPAD_UP[1]);
        // Lifting the second finger releases only what that finger pressed.
        assertEquals(Arrays.asList("key up 51"), SDLActivity.received);
        Launch.touch(activity, MotionEvent.ACTION_UP, CROSS);
        // received was not cleared after the pointer-up, so its key up 51 leads the list.
        assertEquals(Arrays.asList("key up 51", "key up 66", "key up 52"), SDLActivity.received);
    }

    @Test
    public void theStickHoldsAnArrowKeyPastItsThreshold()
    {
        // The stick's radius is 34.2 px: 20 px right stays under the threshold, 40 px is past it.
        assertTrue(Launch.touch(activity, MotionEvent.ACTION_DOWN, STICK));
        SDLActivity.received.clear();
        assertTrue(Launch.touch(activity, MotionEvent.ACTION_MOVE, STICK[0] + 20, STICK[1]));
        assertTrue(SDLActivity.received.isEmpty());
        Launch.touch(activity, MotionEvent.ACTION_MOVE, STICK[0] + 40, STICK[1]);
        assertEquals(Arrays.asList("key down 22"), SDLActivity.received);

        assertTrue(Launch.touch(activity, MotionEvent.ACTION_UP, STICK[0] + 40, STICK[1]));
        // Nothing was cleared after the move, so the lift's key up follows the earlier key down.
        assertEquals(Arrays.asList("key down 22", "key up 22"), SDLActivity.received);
    }

    @Test
    public void touchesThatMissEveryControlGoToSdl()
    {
        // Answers false because no view took the event, yet SDL still gets it.
        assertFalse(Launch.touch(activity, MotionEvent.ACTION_DOWN, EMPTY));
        // This is device 0, pointer 0 and action 0 (down), with x 320/640 = 0.500, y 180/360 =
        // 0.500 and pressure 1.
        assertEquals(Arrays.asList("touch 0 0 0 0.500 0.500 1.00"), SDLActivity.received);
        Launch.touch(activity, MotionEvent.ACTION_UP, EMPTY);
        SDLActivity.received.clear();

        // A second finger beside one on a control: its own touch, then every pointer on a move.
        Launch.touch(activity, MotionEvent.ACTION_DOWN, CROSS);
        Launch.touch(activity, Launch.pointer(MotionEvent.ACTION_POINTER_DOWN, 1),
            CROSS[0], CROSS[1], 160, 90);
        Launch.touch(activity, MotionEvent.ACTION_MOVE, CROSS[0], CROSS[1], 160, 90);
        // The second finger's pointer-down goes out alone, with its masked action 5 at 160/640 and
        // 90/360, both 0.250. The move then reports both pointers with action 2, including the one
        // on the cross at 566/640 = 0.884 and 277/360 = 0.769, while the cross's keys stay held.
        assertEquals(Arrays.asList("key down 66", "key down 52",
            "touch 0 1 5 0.250 0.250 1.00",
            "touch 0 0 2 0.884 0.769 1.00", "touch 0 1 2 0.250 0.250 1.00"), SDLActivity.received);
    }

    @Test
    public void cancelAndPauseReleaseEverythingHeld()
    {
        Launch.touch(activity, MotionEvent.ACTION_DOWN, STICK);
        Launch.touch(activity, MotionEvent.ACTION_MOVE, STICK[0] + 40, STICK[1]);
        Launch.touch(activity, Launch.pointer(MotionEvent.ACTION_POINTER_DOWN, 1),
            STICK[0] + 40, STICK[1], L1[0], L1[1]);
        SDLActivity.received.clear();
        // A cancel lets go of the stick's arrow key and L1's key together; containsAll leaves
        // their order open.
        Launch.touch(activity, MotionEvent.ACTION_CANCEL, STICK[0] + 40, STICK[1], L1[0], L1[1]);
        assertTrue(SDLActivity.received.containsAll(Arrays.asList("key up 22", "key up 45")));
        SDLActivity.received.clear();

        Launch.touch(activity, MotionEvent.ACTION_DOWN, CROSS);
        // Pausing the activity while the cross is held releases the cross's keys.
        controller.pause();
        assertTrue(SDLActivity.received.containsAll(Arrays.asList("key up 66", "key up 52")));
    }
}
