/*
 * Draws a timed splash. start() decodes the cover and link art, stamps the start time and
 * schedules dismiss() after LIFE_MS, while onDraw re-invalidates every animation frame until
 * dismissed. Each frame derives a global fade from the elapsed time, then draws the cover with a
 * slow zoom, a dark gradient scrim, and a centred column of labels and a link image that fade and
 * slide in on staggered schedules. Labels are rendered as blocky text through a single-entry
 * bitmap cache. Every touch is consumed; a release inside the link row opens the fixed URL, and
 * dismiss() runs the caller's callback once.
 */
package com.valnevik.vocies61;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/// Decorative splash with pixel-text labels and a tappable link row.
final class SplashView extends View
{
    private static final String TAG = "SpexSplash";
    private static final String TELEGRAM_URL = "https://t.me/example_ports";

    /**
     * Fade-in length, total lifetime and fade-out length in ms. The fade-out ends exactly at
     * LIFE_MS, so it begins at 6200 ms.
     */
    private static final long IN_MS   = 700;
    private static final long LIFE_MS = 7000;
    private static final long OUT_MS  = 800;

    /**
     * Shared by the cover and the link art; its alpha is set for each draw and reset to 255
     * afterwards.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scrimPaint  = new Paint();
    private final Paint rowPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap cover;
    private Bitmap telegram;
    /**
     * Set by onTouchEvent while the finger is over rowRect; it swaps in the pressed link art.
     */
    private boolean rowHovered;
    /**
     * Hit area for the link, recomputed on every draw in drawColumn. It is empty until the first
     * draw, so earlier touches never hit it.
     */
    private final RectF rowRect = new RectF();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable onFinished;
    /**
     * Wall-clock ms from System.currentTimeMillis, taken in start().
     */
    private long startedAt;
    /**
     * Once true, onDraw stops requesting frames and dismiss() does nothing.
     */
    private boolean dismissed;
    /**
     * Keeps the missing-cover warning to one log line instead of one per frame.
     */
    private boolean reportedMissingArt;

    public SplashView(Context context) { this(context, null); }

    public SplashView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        textPaint.setAntiAlias(true);
        shadowPaint.setAntiAlias(true);
        // Clickable so the view takes the touch stream; with onTouchEvent always returning true,
        // nothing below it receives touches while it is visible.
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Until this runs, startedAt is 0, so onDraw sees an elapsed time far past LIFE_MS and both
     * fade terms come out as 0.
     */
    void start(Runnable finished)
    {
        this.onFinished = finished;

        cover    = decode("splash_cover");
        telegram = decode("tele");

        startedAt = System.currentTimeMillis();

        postInvalidateOnAnimation();

        // The dismiss timer runs on the main looper; onDetachedFromWindow cancels it if the view
        // leaves the window first.
        handler.postDelayed(new Runnable()
        {
            @Override public void run() { dismiss(); }
        }, LIFE_MS);
    }

    private Bitmap decode(String name)
    {
        try
        {
            // Looked up by name at run time; getIdentifier returns 0 when no such drawable exists,
            // which is logged and yields null.
            int id = getResources().getIdentifier(
                name, "drawable", getContext().getPackageName());

            if (id == 0)
            {
                Log.w(TAG, "missing drawable " + name);
                return null;
            }

            Bitmap b = BitmapFactory.decodeResource(getResources(), id);

            if (b == null)
                Log.w(TAG, "decodeResource returned null for " + name);

            return b;
        }
        catch (Throwable t)
        {
            Log.w(TAG, "decode " + name + " failed: " + t);
            return null;
        }
    }

    /**
     * Smoothstep on x clamped to [0,1], i.e. 3x^2 - 2x^3, which eases both ends. For example, 0.25
     * gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float x)
    {
        if (x < 0f) x = 0f;
        else if (x > 1f) x = 1f;
        return x * x * (3f - 2f * x);
    }

    private static float clamp(float v, float lo, float hi)
    {
        if (v < lo) v = lo; else if (v > hi) v = hi; return v;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int w = getWidth();
        int h = getHeight();

        // Nothing is drawn until layout has given the view a size.
        if (w <= 0 || h <= 0)
            return;

        float elapsed = System.currentTimeMillis() - startedAt;

        // The global fade is the lower of the fade-in and fade-out terms. At 350 ms it is
        // smooth(0.5) = 0.5; from 700 to 6200 ms both terms are 1; at 6600 ms it is smooth(0.5) =
        // 0.5 again; past 7000 ms it is 0.
        float alpha = Math.min(
            smooth(elapsed / IN_MS),
            smooth((LIFE_MS - elapsed) / OUT_MS));

        if (cover != null)
        {
            // Cover-fit with a slow zoom-out.
            float p = smooth(elapsed / LIFE_MS);
            // p runs from 0 to 1 over LIFE_MS, so zoom falls from 1.06 to 1.0.
            drawCover(canvas, w, h, 1.06f - 0.06f * p, alpha);
        }
        else
        {
            if (!reportedMissingArt)
            {
                reportedMissingArt = true;
                Log.w(TAG, "no cover art, drawing flat background");
            }

            // Opaque fill whatever the alpha, so without cover art the background does not fade.
            canvas.drawColor(Color.rgb(12, 9, 26));
        }

        // Light vertical legibility scrim, cover remains mostly clean.
        scrimPaint.setShader(new LinearGradient(
            0, 0, 0, h,
            new int[]
            {
                Color.argb((int)(215f * alpha), 6, 4, 16),
                Color.argb((int)(90f * alpha), 6, 4, 16),
                Color.argb((int)(110f * alpha), 6, 4, 16),
                Color.argb((int)(225f * alpha), 6, 4, 16)
            },
            new float[] { 0f, 0.30f, 0.70f, 1f },
            Shader.TileMode.CLAMP));

        // The gradient is rebuilt every frame because its stop colors scale with alpha. Stops at
        // 0, 30%, 70% and 100% of the height darken the top and bottom more than the middle:
        // alphas 215 and 225 against 90 and 110 at full fade.
        canvas.drawRect(0, 0, w, h, scrimPaint);

        drawColumn(canvas, w, h, elapsed, alpha);

        // Re-arms the frame loop; once dismissed, the view stops redrawing itself.
        if (!dismissed)
            postInvalidateOnAnimation();
    }

    private void drawCover(Canvas canvas, int w, int h, float zoom, float alpha)
    {
        // Scale that fills both dimensions (cropping, not letterboxing), times zoom. For example,
        // a 1280x720 cover in a 1920x1080 view gives 1.5, or 1.59 at zoom 1.06, and the translate
        // centres it at x = (1920 - 1280*1.59)/2 = -57.6 px.
        float s = Math.max(w / (float)cover.getWidth(), h / (float)cover.getHeight()) * zoom;

        Matrix m = new Matrix();

        m.setScale(s, s);

        m.postTranslate(
            (w - cover.getWidth()  * s) * 0.5f,
            (h - cover.getHeight() * s) * 0.5f);

        bitmapPaint.setAlpha((int)(alpha * 255));
        canvas.drawBitmap(cover, m, bitmapPaint);
        bitmapPaint.setAlpha(255);
    }

    private void drawColumn(Canvas canvas, int w, int h, float elapsed, float alpha)
    {
        // Keep the background visible. No card, no pill.
        float titleSize = h * 0.085f;
        float subSize   = h * 0.040f;

        // Staggered reveals: the title eases in from 120 to 640 ms, the subtitle from 320 to 840
        // ms, and the link from 520 to 1080 ms.
        float titleP = smooth((elapsed - 120f) / 520f);
        float subP   = smooth((elapsed - 320f) / 520f);
        float linkP  = smooth((elapsed - 520f) / 560f);

        float titleH = titleSize * 1.25f;
        float subH   = subSize * 1.90f;
        float linkH  = h * 0.155f;
        float gap1 = h * 0.115f;

        // groupH counts the title and subtitle plus a fixed 34% of the height for the link block,
        // and top centres that group. For h = 1080 that is 114.75 + 82.08 + 367.2 = 564.03, giving
        // top of about 258.
        float groupH = titleH + subH + h * 0.34f;
        float top = (h - groupH) * 0.5f;
        float cx  = w * 0.5f;

        // Label alpha is the global fade times the label's own reveal. The offset (1 - titleP) * h
        // * 0.05 starts the title 5% of the height low and slides it up to rest.
        int ta = (int)(alpha * titleP * 255);
        drawText(canvas, "SCOTT PILGRIM EX", cx, top + titleSize,
            titleSize, Color.argb(ta, 255, 236, 96), ta,
            (1f - titleP) * h * 0.05f, true);

        // These y values are label centres, since drawPixelText centres its bitmap on y.
        float subY = top + titleH + subH;

        int sa = (int)(alpha * subP * 255);
        drawText(canvas, "port made by demo_porter", cx, subY,
            subSize, Color.argb(sa, 120, 235, 190), sa,
            (1f - subP) * h * 0.05f, false);

        float linkY = subY + gap1;

        // The link art is drawn without any frame or fill.
        RectF dst = new RectF(
            cx - linkH * 0.5f,
            linkY - linkH * 0.5f,
            cx + linkH * 0.5f,
            linkY + linkH * 0.5f);

        // The touch target spans the art plus 2% of the height on each side, with the same
        // vertical extent.
        rowRect.set(
            dst.left - h * 0.020f,
            dst.top,
            dst.right + h * 0.020f,
            dst.bottom);

        Bitmap art = telegram;
        if (art != null)
        {
            if (rowHovered)
            {
                // Falls back to the normal art when the pressed drawable cannot be loaded.
                Bitmap pressed = decode("telepressed");
                if (pressed != null)
                    art = pressed;
            }

            bitmapPaint.setAlpha((int)(alpha * linkP * 255));
            // Drawn scaled into the square dst, so art of another aspect ratio is stretched.
            canvas.drawBitmap(art, null, dst, bitmapPaint);
            bitmapPaint.setAlpha(255);
        }

        float linkTextSize = h * 0.038f;
        int la = (int)(alpha * linkP * 255);

        // The caption sits 1.5 text sizes below the art; it has no slide but fades with linkP.
        drawText(canvas, "join for more ports", cx, dst.bottom + linkTextSize * 1.5f,
            linkTextSize, Color.argb(la, 235, 245, 255), la,
            0f, false);
    }

    /**
     * Every call site passes the label's own alpha as shadowAlpha, so the shadow fades with the
     * text; a positive drop moves the label down.
     */
    private void drawText(Canvas canvas, String text, float cx, float y,
                          float size, int color, int shadowAlpha, float drop, boolean bold)
    {
        // Applies the vertical drop and draws the label as pixel text.
        drawPixelText(canvas, text, cx, y + drop, size, color, shadowAlpha, bold);
    }

    /**
     * Shared by the shadow and label draws; its alpha and color filter are overwritten before each
     * one.
     */
    private Paint tintPaint = new Paint();

    private void drawPixelText(Canvas canvas, String text, float cx, float y,
                               float size, int color, int shadowAlpha, boolean bold)
    {
        // Rebuilt when the parameters change, and always for bold text.
        // Rendered at half size and scaled up twice.
        float bmpSize = size / 2f;
        // Only one label is cached, so drawing different labels in turn rebuilds the cache each
        // time, and bold always forces a rebuild.
        if (pixelCache == null || !text.equals(pixelCacheText)
            || pixelCacheSize != bmpSize || pixelCacheShadow != shadowAlpha || bold)
        {
            buildPixelCache(text, bmpSize, shadowAlpha, bold);
        }

        // A failed build leaves pixelCache null, and the label is then skipped.
        if (pixelCache == null) return;

        // The half-size bitmap is drawn at twice its size, so each cache pixel becomes a 2x2
        // block; left and top centre it on (cx, y).
        int dw = pixelCache.getWidth()  * 2;
        int dh = pixelCache.getHeight() * 2;
        float left = cx - dw * 0.5f;
        float top  = y  - dh * 0.5f;

        if (shadowAlpha > 0)
        {
            // Simple classic drop shadow, one extra draw with tinted label.
            tintPaint.setAlpha(shadowAlpha);
            // SRC_IN keeps only the glyph pixels of the cache and paints them black. The offset is
            // 5% of the full size, at least 1 px; for a 91.8 px title that is 4.59 px.
            tintPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK,
                PorterDuff.Mode.SRC_IN));
            float off = Math.max(1f, size * 0.05f);
            canvas.drawBitmap(pixelCache, null,
                new RectF(left + off, top + off, left + dw + off, top + dh + off),
                tintPaint);
        }

        // Paint alpha comes from the color's top byte, for example 0x80 for a half-faded label.
        tintPaint.setAlpha((color >>> 24) & 0xFF);
        tintPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(pixelCache, null,
            new RectF(left, top, left + dw, top + dh), tintPaint);
    }

    /**
     * Single-entry cache keyed by text, half size and shadow alpha.
     */
    private Bitmap pixelCache;
    private String pixelCacheText;
    private float pixelCacheSize;
    private int pixelCacheShadow;

    /**
     * size here is already the half size. The bitmap is the measured width plus 4 px by the font
     * height plus 4 px (at least 1 px high), and the text is drawn at (2, -ascent + 2); ascent is
     * negative, so a 2 px margin surrounds the glyphs.
     */
    private void buildPixelCache(String text, float size, int shadowAlpha, boolean bold)
    {
        try
        {
            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,
                bold ? Typeface.BOLD : Typeface.NORMAL));
            textPaint.setTextSize(size);
            // Antialiasing is off in both paints, giving hard pixel edges that stay blocky after
            // the 2x upscale.
            textPaint.setAntiAlias(false);
            textPaint.setSubpixelText(false);

            float tw = textPaint.measureText(text) + 4f;
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            int th = (int)Math.ceil(fm.descent - fm.ascent) + 4;

            Bitmap b = Bitmap.createBitmap((int)Math.ceil(tw), Math.max(1, th), Bitmap.Config.ARGB_8888);
            Canvas bc = new Canvas(b);

            Paint fill = new Paint();
            fill.setAntiAlias(false);
            fill.setSubpixelText(false);
            // Drawn in opaque white so the SRC_IN tint in drawPixelText can recolor it to any
            // color.
            fill.setColor(0xFFFFFFFF);
            fill.setTextSize(size);
            fill.setTypeface(textPaint.getTypeface());
            bc.drawText(text, 2f, -fm.ascent + 2f, fill);

            pixelCache = b;
            pixelCacheText = text;
            pixelCacheSize = size;
            pixelCacheShadow = shadowAlpha;
        }
        catch (Throwable t)
        {
            // A null cache always triggers a rebuild, so the next draw tries again.
            pixelCache = null;
            Log.w(TAG, "pixel text failed: " + t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN
            || action == MotionEvent.ACTION_MOVE
            || action == MotionEvent.ACTION_UP
            || action == MotionEvent.ACTION_CANCEL)
        {
            // Hover follows the touch point on every tracked action. MOVE skips invalidate and
            // relies on the frame loop in onDraw to redraw.
            rowHovered = rowRect.contains(event.getX(), event.getY());
            if (action != MotionEvent.ACTION_MOVE)
                invalidate();
        }

        // A release inside the row opens the link, then clears hover so the normal art returns.
        if (action == MotionEvent.ACTION_UP && rowHovered)
        {
            openTelegram();
            rowHovered = false;
            invalidate();
        }

        // Always consumed, including touches outside the row and extra pointers.
        return true;
    }

    private void openTelegram()
    {
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_URL));
            // NEW_TASK lets startActivity work from any Context; if no app handles the URI, the
            // exception is caught and only logged.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getContext().startActivity(i);

            Log.i(TAG, "opened " + TELEGRAM_URL);
        }
        catch (Throwable t)
        {
            Log.w(TAG, "open telegram failed: " + t);
        }
    }

    private void dismiss()
    {
        // Only the first call runs onFinished.
        if (dismissed) return;

        dismissed = true;

        if (onFinished != null)
            onFinished.run();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Drops the pending dismiss timer so it cannot fire after detachment; in that case
        // onFinished never runs.
        handler.removeCallbacksAndMessages(null);

        super.onDetachedFromWindow();
    }
}
