package com.valnevik.vocies61;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the app's launcher activity from its manifest, and reads the log. */
final class Launch
{
    static MainActivity start()
    {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try
        {
            Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            return (MainActivity)Robolectric.buildActivity(type, launch).setup().get();
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Index in the whole log of the first line of tag that starts with text, or -1. */
    static int index(String tag, String text)
    {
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

    /** Waits up to 5 s for a line logged on another thread. */
    static void waitFor(String tag, String text) throws InterruptedException
    {
        for (int i = 0; i < 100 && !logged(tag, text); i++)
            Thread.sleep(50);
        assertTrue(tag + ": " + text, logged(tag, text));
    }
}
