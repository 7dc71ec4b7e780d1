/*
 * Forwards a touch event to SDL's native touch input with one onNativeTouch call per reported
 * pointer, and scales the coordinates against SDL's content view.
 */
package com.valnevik.vocies61;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.libsdl.app.SDLActivity;

/// Hands a touch that no on-screen control took to SDL, as SDL's own surface does: the masked
/// action, the pointer that acted (every pointer on a move), and x, y normalised to 0..1 by the
/// size of SDL's content view.
final class SDL3ViewBridge
{
    static void synthesizeTap(Context context, MotionEvent event)
    {
        View view = SDLActivity.getContentView();
        int action = event.getActionMasked();
        int first = 0;
        int last = event.getPointerCount() - 1;

        // For down, up and pointer down/up, first and last collapse to the action index, so the
        // loop runs once. ACTION_CANCEL carries no index bits, so it reports only index 0.
        if (action != MotionEvent.ACTION_MOVE)
            first = last = event.getActionIndex();

        for (int i = first; i <= last; i++)
        {
            SDLActivity.onNativeTouch(event.getDeviceId(), event.getPointerId(i), action,
                event.getX(i) / view.getWidth(), event.getY(i) / view.getHeight(),
                event.getPressure(i));
        }
    }
}
