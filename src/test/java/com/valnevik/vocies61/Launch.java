/*
 * Test helpers that drive the app through Robolectric. start resolves and sets up the launcher
 * activity, idle and frame advance time and drawing by hand, touch builds and dispatches
 * multi-pointer events, and index and logged search ShadowLog's record of every tag. The tests
 * share one timeline: nothing posted runs until idle is called, and log indices compare across
 * tags.
 */
package com.valnevik.vocies61;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app's launcher activity from its manifest, touches it and reads its log. */
final class Launch
{
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> start()
    {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry picks the activity, so the test starts whatever class that
        // entry names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try
        {
            Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible. The double cast fits the
            // wildcard class to the MainActivity type the tests expect.
            return (ActivityController<MainActivity>)(ActivityController<?>)
                Robolectric.buildActivity(type, launch).setup();
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Runs what the main looper has due in the next ms milliseconds. */
    static void idle(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws one frame of the activity's window, as the screen's next frame would. */
    static void frame(Activity activity)
    {
        View window = activity.getWindow().getDecorView();
        // Drawing to a bitmap the size of the decor view runs each view's onDraw without a screen.
        window.draw(new Canvas(Bitmap.createBitmap(
            window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The view of that type that MainActivity added to its content view. */
    static <T extends View> T child(Activity activity, Class<T> type)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
        {
            // The first matching child wins.
            if (type.isInstance(content.getChildAt(i)))
                return type.cast(content.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Sends one touch event to the activity's window, pointer i (id i) at xy[2i], xy[2i+1].
     * Answers whether a view took it.
     */
    static boolean touch(Activity activity, int action, float... xy)
    {
        // An odd trailing value in xy is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal indices, so pointer i reaches SDL as finger id i.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
        }
        long now = SystemClock.uptimeMillis();
        // Device id 0 and full pressure are why SDL's lines start with touch 0 and end in 1.00.
        // Down time and event time are both the current uptime.
        return activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties,
            coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** The action of the pointer at index i going down or up. */
    static int pointer(int action, int i)
    {
        // The index goes in the bits above the action. For example, ACTION_POINTER_DOWN (5) with
        // index 1 gives 5 | 1 << 8 = 261.
        return action | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /** Index in the whole log of the first line of tag that starts with text, or -1. */
    static int index(String tag, String text)
    {
        // ShadowLog.getLogs holds every tag in one list, so indices from two tags compare in time.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = 0; i < logs.size(); i++)
        {
            if (logs.get(i).tag.equals(tag) && logs.get(i).msg.startsWith(text))
                return i;
        }
        return -1;
    }

    static boolean logged(String tag, String text)
    {
        return index(tag, text) >= 0;
    }
}
