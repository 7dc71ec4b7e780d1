/*
 * Drives the touch layout editor on the launched app and checks two things: the layout the overlay
 * holds, read from its private field, and what is kept in the spex_touch_layout preferences.
 * Positions are fractions of the 640 x 360 px screen, so a drag is checked as pixels over screen
 * size. Saved layouts carry over to a second activity started in the same test. Calls made off the
 * UI thread take effect only once the main looper runs.
 */
package com.valnevik.vocies61;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The layout editor, the kept layout and the calls for the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class TouchLayoutEditorTest
{
    // Places on a 640 x 360 px screen: controls of the default layout, then the editor's bar.
    private static final float[] CROSS = {566, 277};
    private static final float[] START = {320, 346};
    private static final float[] EMPTY = {320, 150};
    private static final float[] RESET = {467, 336};
    private static final float[] DONE = {583, 336};
    private static final float[] SLIDER_HALF = {250, 340};
    private static final float[] SLIDER_LOW = {210, 340};

    private MainActivity activity;
    private TouchOverlay overlay;
    private TouchLayout layout;
    /**
     * The store the overlay saves to; a later activity in the same test reads it back.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("spex_touch_layout", Context.MODE_PRIVATE);

    @Before
    public void launch() throws Exception
    {
        activity = Launch.start().get();
        // Past the splash's 7 s, so taps reach the overlay.
        Launch.idle(7000);
        overlay = Launch.child(activity, TouchOverlay.class);
        // The overlay keeps its layout to itself.
        Field field = TouchOverlay.class.getDeclaredField("layout");
        field.setAccessible(true);
        layout = (TouchLayout)field.get(overlay);
    }

    private void tap(MainActivity on, float[] at)
    {
        Launch.touch(on, MotionEvent.ACTION_DOWN, at);
        Launch.touch(on, MotionEvent.ACTION_UP, at);
        // The next frame draws what the tap changed.
        Launch.frame(on);
    }

    /** Drags the cross 100 px left and 50 px up. */
    private void dragCross()
    {
        Launch.touch(activity, MotionEvent.ACTION_DOWN, CROSS);
        Launch.touch(activity, MotionEvent.ACTION_MOVE, CROSS[0] - 100, CROSS[1] - 50);
        Launch.touch(activity, MotionEvent.ACTION_UP, CROSS[0] - 100, CROSS[1] - 50);
    }

    /**
     * join makes the call's own work finish before the test goes on, while anything the call posts
     * waits for the main looper.
     */
    private static void fromAnotherThread(Runnable call) throws InterruptedException
    {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    @Test
    public void startOpensTheEditorWhereControlsAreMovedFadedAndReset()
    {
        tap(activity, START);
        assertTrue(overlay.isEditorMode());
        assertTrue(Launch.logged("SPEX", "touch layout editor open"));
        // The tap on START opens the editor and leaves no START key held.
        assertFalse(layout.get(TouchOverlay.CTRL_START).held);

        dragCross();
        // The drag gives 0.885 - 100/640 = 0.72875 and 0.770 - 50/360 ≈ 0.6311, so a drag moves
        // the control by pixels over screen size.
        assertEquals(0.885f - 100f / 640f, layout.get(TouchOverlay.CTRL_CROSS).x, 1e-4f);
        assertEquals(0.770f - 50f / 360f, layout.get(TouchOverlay.CTRL_CROSS).y, 1e-4f);
        // The cross is still selected: the slider fades it alone.
        tap(activity, SLIDER_HALF);
        assertEquals(0.5f, layout.get(TouchOverlay.CTRL_CROSS).opacity, 1e-4f);
        // The circle keeps its 0.85.
        assertEquals(0.85f, layout.get(TouchOverlay.CTRL_CIRCLE).opacity, 1e-4f);
        // With nothing selected it fades every control.
        tap(activity, EMPTY);
        // A tap 40 px left of the half point gives 0.375, which is 0.125 lower.
        tap(activity, SLIDER_LOW);
        for (TouchLayout.Item item : layout.items.values())
            assertEquals(item.id, 0.375f, item.opacity, 1e-4f);

        // A pinch to twice its span doubles the selection's scale, and no further than 3.5.
        float[] moved = {CROSS[0] - 100, CROSS[1] - 50};
        Launch.touch(activity, MotionEvent.ACTION_DOWN, moved);
        Launch.touch(activity, Launch.pointer(MotionEvent.ACTION_POINTER_DOWN, 1),
            moved[0], moved[1], moved[0] + 20, moved[1]);
        Launch.touch(activity, MotionEvent.ACTION_MOVE, moved[0], moved[1], moved[0] + 40, moved[1]);
        // The span goes from 20 to 40 px, so the default 0.72 doubles to 1.44.
        assertEquals(1.44f, layout.get(TouchOverlay.CTRL_CROSS).scale, 1e-4f);
        Launch.touch(activity, MotionEvent.ACTION_MOVE, moved[0], moved[1], moved[0] + 400, moved[1]);
        // A 400 px span would give 14.4, but the scale is held at 3.5.
        assertEquals(3.5f, layout.get(TouchOverlay.CTRL_CROSS).scale, 1e-4f);
        // The cancel ends the pinch without a lift.
        Launch.touch(activity, MotionEvent.ACTION_CANCEL, moved[0], moved[1], moved[0] + 400, moved[1]);

        // Reset brings back every default while the editor stays open.
        tap(activity, RESET);
        assertEquals(0.885f, layout.get(TouchOverlay.CTRL_CROSS).x, 1e-6f);
        assertEquals(0.72f, layout.get(TouchOverlay.CTRL_CROSS).scale, 1e-6f);
        assertEquals(0.45f, layout.get(TouchOverlay.CTRL_STICK).opacity, 1e-6f);
        assertTrue(overlay.isEditorMode());
    }

    @Test
    public void doneKeepsTheLayoutForTheNextActivity()
    {
        tap(activity, START);
        dragCross();
        tap(activity, DONE);
        assertFalse(overlay.isEditorMode());
        assertTrue(Launch.logged("SPEX", "touch layout editor closed"));
        // Closing the editor marks it as seen in the preferences.
        assertTrue(prefs.getBoolean("editor_seen", false));
        assertFalse(layout.get(TouchOverlay.CTRL_START).held);

        MainActivity next = Launch.start().get();
        Launch.idle(7000);
        SDLActivity.received.clear();
        // The new activity's cross answers at its moved place.
        tap(next, new float[] {CROSS[0] - 100, CROSS[1] - 50});
        assertEquals(Arrays.asList("key down 66", "key down 52", "key up 66", "key up 52"),
            SDLActivity.received);
    }

    @Test
    public void savedDataWithUnknownIdsLoadsAndCorruptDataLeavesTheDefaults()
    {
        // Case one has an unknown id l3, which is passed over, so the cross loads at 0.5, 0.5,
        // that is 320, 180. Case two is not JSON, and case three has a circle missing its fields.
        // In the last two cases the tap finds the cross at its default place, so the whole saved
        // layout was dropped.
        String cross = "{\"id\":\"cross\",\"x\":0.5,\"y\":0.5,\"scale\":1,\"opacity\":1}";
        String[] saved = {
            "[{\"id\":\"l3\",\"x\":0.1,\"y\":0.1,\"scale\":1,\"opacity\":1}," + cross + "]",
            "not json",
            "[" + cross + ",{\"id\":\"circle\",\"x\":0.5}]"};
        float[][] crossAt = {{320, 180}, CROSS, CROSS};

        for (int i = 0; i < saved.length; i++)
        {
            // commit writes at once, before the next activity reads the store.
            prefs.edit().putString("items", saved[i]).commit();
            MainActivity next = Launch.start().get();
            Launch.idle(7000);
            SDLActivity.received.clear();
            tap(next, crossAt[i]);
            // The saved string names the failing case.
            assertEquals(saved[i], Arrays.asList("key down 66", "key down 52", "key up 66", "key up 52"),
                SDLActivity.received);
        }
    }

    @Test
    public void callsForTheGameTakeEffectOnTheUiThread() throws Exception
    {
        fromAnotherThread(activity::openTouchLayoutEditor);
        // Nothing changes until the main looper runs what the call posted, which idle(0) does.
        assertFalse(overlay.isEditorMode());
        Launch.idle(0);
        assertTrue(overlay.isEditorMode());
        dragCross();

        fromAnotherThread(activity::closeTouchLayoutEditor);
        Launch.idle(0);
        assertFalse(overlay.isEditorMode());
        // Closing from another thread also marks the editor as seen.
        assertTrue(prefs.getBoolean("editor_seen", false));

        fromAnotherThread(activity::resetTouchLayout);
        Launch.idle(0);
        assertEquals(0.885f, layout.get(TouchOverlay.CTRL_CROSS).x, 1e-6f);

        // The cross is held so the test can see that hiding the controls releases its keys.
        Launch.touch(activity, MotionEvent.ACTION_DOWN, CROSS);
        SDLActivity.received.clear();
        fromAnotherThread(() -> activity.setTouchControlsVisible(false));
        // Hiding, like the calls above, waits for the UI thread.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        Launch.idle(0);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(SDLActivity.received.containsAll(Arrays.asList("key up 66", "key up 52")));
    }
}
