package com.valnevik.vocies61;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.libsdl.app.SDLActivity;

/**
 * Editable on-screen touch controls that drive a native virtual controller and synthetic key
 * events. A touch that presses a control is consumed ({@code onTouchEvent} returns true); any
 * other gameplay touch is forwarded to the game.
 */
final class TouchOverlay extends View {
  private static final String TAG = "SpexTouch";

  static final String CTRL_CROSS = "cross";
  static final String CTRL_CIRCLE = "circle";
  static final String CTRL_SQUARE = "square";
  static final String CTRL_TRIANGLE = "triangle";
  static final String CTRL_L1 = "l1";
  static final String CTRL_R1 = "r1";
  static final String CTRL_L2 = "l2";
  static final String CTRL_R2 = "r2";
  static final String CTRL_START = "start";
  static final String CTRL_DPAD_UP = "dpad_up";
  static final String CTRL_DPAD_DOWN = "dpad_down";
  static final String CTRL_DPAD_LEFT = "dpad_left";
  static final String CTRL_DPAD_RIGHT = "dpad_right";
  static final String CTRL_STICK = "stick";

  // Keys sent by the D-pad (WASD) and by the left virtual stick (arrow keys).
  private static final int KEY_W = 51, KEY_S = 47, KEY_A = 29, KEY_D = 32;
  private static final int KEY_UP = 19, KEY_DOWN = 20, KEY_LEFT = 21, KEY_RIGHT = 22;

  // KEYCODE / SDL button ids
  private static final int KEY_C = 31, KEY_X = 52, KEY_Q = 45, KEY_E = 33, KEY_V = 50, KEY_Z = 54;
  private static final int KEY_R = 46, KEY_SHIFT = 59, KEY_CTRL = 113, KEY_F1 = 131;
  private static final int KEY_ENTER = 66, KEY_ESCAPE = 111, KEY_SPACE = 62, KEY_ALT = 57;
  private static final int BTN_SOUTH = 0, BTN_EAST = 1, BTN_WEST = 2, BTN_NORTH = 3, BTN_BACK = 4;
  private static final int BTN_START = 6, BTN_LEFT_SHOULDER = 9, BTN_RIGHT_SHOULDER = 10;
  private static final int BTN_DPAD_UP = 11, BTN_DPAD_DOWN = 12, BTN_DPAD_LEFT = 13, BTN_DPAD_RIGHT = 14;
  private static final int AXIS_LEFTX = 0, AXIS_LEFTY = 1, AXIS_LEFT_TRIGGER = 4, AXIS_RIGHT_TRIGGER = 5;
  private static final int HAT_UP = 0x01, HAT_RIGHT = 0x02, HAT_DOWN = 0x04, HAT_LEFT = 0x08;

  private static final float PRESS_DEPTH = 0.22f;
  private static final long PRESS_ANIM_MS = 70L;
  /**
   * Cell size before the first onSizeChanged; then max(3, round(h * 0.0055)), e.g. 6 for a 1080 px
   * tall view.
   */
  private int pixelSize = 4;

  interface Callback {
    void onLayoutEditingChanged(boolean editing);
  }

  private static final float BUTTON_SIZE_FRACTION = 0.115f;
  private static final float STICK_SIZE_FRACTION = 0.20f;

  private final TouchLayout layout;
  // Drawing uses bitmap glyphs and flat blocks only.
  private final Paint glyphPaint = new Paint();

  private final Paint pressedPaint = new Paint();
  private final Paint editorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  // --- the left virtual STICK (arrow keys + native left axes). ---
  private final Paint stickPaint = new Paint();
  /**
   * Insertion order is the draw order; hitTest walks it backwards so the topmost control wins.
   */
  private final Map<String, Bitmap> art = new LinkedHashMap<>();
  // Active gameplay touches: pointer id -> the control it is pressing.
  private final Map<Integer, String> activePointers = new LinkedHashMap<>();
  // DOWN coordinates per pointer.
  private final Map<Integer, float[]> downAt = new LinkedHashMap<>();
  /**
   * Holds the same pid -> control entries as activePointers.
   */
  private final Map<Integer, String> pressedControls = new LinkedHashMap<>();
  private boolean editorMode;
  private float opacity = 1f; // value of the editor's opacity slider
  private String selectedId;
  private String dragId;
  private float dragLastX, dragLastY;
  private float pinchStartDistance, pinchStartScale;
  private float opacityStart;
  private final RectF resetRect = new RectF();
  private final RectF doneRect = new RectF();
  private Callback callback;

  // Diagnostic counters so logcat shows touches reaching this view.
  private static final AtomicInteger downCount = new AtomicInteger();
  private static final AtomicInteger upCount = new AtomicInteger();
  private static boolean loggedCentreProbe;
  /**
   * -1 means no finger is on the stick.
   */
  private int stickPointer = -1;
  private float stickOriginX, stickOriginY;
  private float knobX, knobY;
  private final Map<Integer, Boolean> stickKeys = new HashMap<>();

  TouchOverlay(Context context) {
    super(context);
    setWillNotDraw(false);
    setClickable(false);
    setFocusable(false);

    float density = getResources().getDisplayMetrics().density;
    pressedPaint.setAlpha(90);
    editorPaint.setStyle(Paint.Style.STROKE);
    editorPaint.setStrokeWidth(2f * density);
    editorPaint.setColor(Color.parseColor("#00E5FF"));
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(15f * density);

    loadArt();
    layout = new TouchLayout(context, defaultLayout());
  }

  // Drawable names and, at the same index, the control each one draws.
  private static final String[] ART_DRAWABLES = {
      "ps_cross", "ps_circle", "ps_square", "ps_triangle", "ps_l1", "ps_r1", "ps_l2", "ps_r2",
      "editbutton",
      "ps_up", "ps_down", "ps_left", "ps_right"};
  /**
   * Index i here pairs with ART_DRAWABLES[i]; both arrays must keep the same order and length.
   */
  private static final String[] ART_KEYS = {
      CTRL_CROSS, CTRL_CIRCLE, CTRL_SQUARE, CTRL_TRIANGLE, CTRL_L1, CTRL_R1, CTRL_L2, CTRL_R2,
      CTRL_START, CTRL_DPAD_UP, CTRL_DPAD_DOWN, CTRL_DPAD_LEFT, CTRL_DPAD_RIGHT};

  private void loadArt() {
    for (int i = 0; i < ART_DRAWABLES.length; i++) {
      int id = getResources().getIdentifier(ART_DRAWABLES[i], "drawable", getContext().getPackageName());
      // A missing or undecodable drawable is skipped, so that control is neither drawn nor
      // hit-tested.
      if (id == 0) {
        Log.w(TAG, "missing drawable " + ART_DRAWABLES[i]);
        continue;
      }
      Bitmap bm = BitmapFactory.decodeResource(getResources(), id);
      if (bm != null) {
        art.put(ART_KEYS[i], bm);
      }
    }
  }

  private static Map<String, TouchLayout.Item> defaultLayout() {
    Map<String, TouchLayout.Item> m = new LinkedHashMap<>();
    // Shoulders on each side's UPPER corner — L1 left, R1 right, a touch smaller.
    m.put(CTRL_L1, new TouchLayout.Item(CTRL_L1, 0.055f, 0.115f, 0.60f, 0.70f, "ps_l1"));
    m.put(CTRL_L2, new TouchLayout.Item(CTRL_L2, 0.055f, 0.245f, 0.60f, 0.70f, "ps_l2"));
    m.put(CTRL_STICK, new TouchLayout.Item(CTRL_STICK, 0.150f, 0.560f, 0.95f, 0.45f, CTRL_STICK));
    m.put(CTRL_DPAD_UP, new TouchLayout.Item(CTRL_DPAD_UP, 0.150f, 0.815f, 0.58f, 0.65f, "ps_up"));
    m.put(CTRL_DPAD_DOWN, new TouchLayout.Item(CTRL_DPAD_DOWN, 0.150f, 0.945f, 0.58f, 0.65f, "ps_down"));
    m.put(CTRL_DPAD_LEFT, new TouchLayout.Item(CTRL_DPAD_LEFT, 0.075f, 0.880f, 0.58f, 0.65f, "ps_left"));
    m.put(CTRL_DPAD_RIGHT, new TouchLayout.Item(CTRL_DPAD_RIGHT, 0.225f, 0.880f, 0.58f, 0.65f, "ps_right"));
    m.put(CTRL_R1, new TouchLayout.Item(CTRL_R1, 0.945f, 0.115f, 0.60f, 0.70f, "ps_r1"));
    m.put(CTRL_R2, new TouchLayout.Item(CTRL_R2, 0.945f, 0.245f, 0.60f, 0.70f, "ps_r2"));
    m.put(CTRL_TRIANGLE, new TouchLayout.Item(CTRL_TRIANGLE, 0.885f, 0.600f, 0.72f, 0.85f, "ps_triangle"));
    m.put(CTRL_CIRCLE, new TouchLayout.Item(CTRL_CIRCLE, 0.960f, 0.685f, 0.72f, 0.85f, "ps_circle"));
    // CROSS sits directly under TRIANGLE; SQUARE mirrors CIRCLE on the left.
    m.put(CTRL_SQUARE, new TouchLayout.Item(CTRL_SQUARE, 0.810f, 0.685f, 0.72f, 0.85f, "ps_square"));
    m.put(CTRL_CROSS, new TouchLayout.Item(CTRL_CROSS, 0.885f, 0.770f, 0.72f, 0.85f, "ps_cross"));
    // START is the edit button: tapping it during gameplay opens the layout editor.
    m.put(CTRL_START, new TouchLayout.Item(CTRL_START, 0.500f, 0.960f, 0.55f, 0.85f, "editbutton"));
    return m;
  }

  /** Hook the editor-state callback. */
  void setCallback(Callback callback) {
    this.callback = callback;
  }

  // --- Native virtual controller.

  private static boolean nativeOk;
  static {
    try {
      System.loadLibrary("spexinput");
      Log.i(TAG, "libspexinput loaded");
      nativeOk = true;
    } catch (UnsatisfiedLinkError e) {
      // UnsatisfiedLinkError is not an Exception; catch it so class init still succeeds and the
      // native-backed paths are skipped.
      nativeOk = false;
      Log.e(TAG, "libspexinput.so missing; touch pad disabled", e);
    }
  }

  private static boolean attachRequested;

  /**
   * Attach the virtual pad once, before SDL initializes.
   *
   * @return true once the virtual pad was requested (or already had been). Safe to call repeatedly.
   */
  static boolean attachVirtualPad() {
    if (!nativeOk) {
      Log.w(TAG, "attachVirtualPad: native lib not loaded");
      return false;
    }
    if (attachRequested) {
      return true;
    }
    // The flag is set before the native call, so a failed first attach is never retried.
    attachRequested = true;
    boolean ok = nativeAttach();
    Log.i(TAG, "attachVirtualPad (pre-SDL-init) = " + ok);
    return ok;
  }

  /** Apply the native SDL platform hints (GLES renderer, android/dummy audio). */
  static void applyPlatformHints() {
    if (!nativeOk) {
      return;
    }
    try {
      nativeSetHints();
      Log.i(TAG, "platform hints applied (GLES renderer, android/dummy audio)");
    } catch (Throwable t) {
      Log.w(TAG, "nativeSetHints failed: " + t);
    }
  }

  private static native void nativeSetHints();

  // --- Synthetic keyboard injection.

  /** Hand a synthetic KeyEvent to SDL's key handler. */
  private static void sendKey(int keycode, boolean down) {
    // Keycode 0 is ignored. Failures from SDL are logged, not thrown, so touch handling continues.
    if (keycode == 0) return;
    try {
      SDLActivity.handleKeyEvent(
          null, keycode, new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keycode),
          null);
    } catch (Throwable t) {
      Log.w(TAG, "sendKey(" + keycode + ") failed: " + t);
    }
  }

  private int[] keysFor(String control) {
    if (CTRL_CROSS.equals(control)) return new int[] {KEY_ENTER, KEY_X};
    if (CTRL_CIRCLE.equals(control)) return new int[] {KEY_ESCAPE};
    if (CTRL_SQUARE.equals(control)) return new int[] {KEY_X};
    if (CTRL_TRIANGLE.equals(control)) return new int[] {KEY_Z};
    if (CTRL_L1.equals(control)) return new int[] {KEY_Q};
    if (CTRL_R1.equals(control)) return new int[] {KEY_E};
    if (CTRL_L2.equals(control)) return new int[] {KEY_CTRL};
    if (CTRL_R2.equals(control)) return new int[] {KEY_SHIFT};
    if (CTRL_START.equals(control)) return new int[] {KEY_F1};
    if (CTRL_DPAD_UP.equals(control)) return new int[] {KEY_W};
    if (CTRL_DPAD_DOWN.equals(control)) return new int[] {KEY_S};
    if (CTRL_DPAD_LEFT.equals(control)) return new int[] {KEY_A};
    if (CTRL_DPAD_RIGHT.equals(control)) return new int[] {KEY_D};
    return null;
  }

  // --- Native gamepad injection.

  private void press(String control) {
    int[] keys = keysFor(control);
    if (keys != null) {
      for (int k : keys) sendKey(k, true);
    }
    // Keyboard keys are sent even without the native library; only the pad injection is skipped.
    if (!nativeOk) return;
    if (CTRL_STICK.equals(control)) return;
    // L1 and R1 are keyboard-only. L2/R2 drive their trigger axis fully. Each D-pad direction sets
    // the hat to that one direction alone.
    if (CTRL_CROSS.equals(control)) nativeButton(BTN_SOUTH, true);
    else if (CTRL_CIRCLE.equals(control)) nativeButton(BTN_EAST, true);
    else if (CTRL_SQUARE.equals(control)) nativeButton(BTN_WEST, true);
    else if (CTRL_TRIANGLE.equals(control)) nativeButton(BTN_NORTH, true);
    else if (CTRL_L1.equals(control)) return;
    else if (CTRL_R1.equals(control)) return;
    else if (CTRL_START.equals(control)) nativeButton(BTN_START, true);
    else if (CTRL_L2.equals(control)) nativeAxis(AXIS_LEFT_TRIGGER, 32767);
    else if (CTRL_R2.equals(control)) nativeAxis(AXIS_RIGHT_TRIGGER, 32767);
    else if (CTRL_DPAD_UP.equals(control)) nativeHat(HAT_UP);
    else if (CTRL_DPAD_DOWN.equals(control)) nativeHat(HAT_DOWN);
    else if (CTRL_DPAD_LEFT.equals(control)) nativeHat(HAT_LEFT);
    else if (CTRL_DPAD_RIGHT.equals(control)) nativeHat(HAT_RIGHT);
  }

  /**
   * The final else centres the hat for any D-pad direction, even if another direction is still
   * pressed.
   */
  private void release(String control) {
    int[] keys = keysFor(control);
    if (keys != null) {
      for (int k : keys) sendKey(k, false);
    }
    if (!nativeOk) return;
    // A stick release also drops held arrow keys and centres both axes.
    if (CTRL_STICK.equals(control)) {
      releaseStickKeys();
      nativeAxis(AXIS_LEFTX, 0);
      nativeAxis(AXIS_LEFTY, 0);
    } else if (CTRL_CROSS.equals(control)) nativeButton(BTN_SOUTH, false);
    else if (CTRL_CIRCLE.equals(control)) nativeButton(BTN_EAST, false);
    else if (CTRL_SQUARE.equals(control)) nativeButton(BTN_WEST, false);
    else if (CTRL_TRIANGLE.equals(control)) nativeButton(BTN_NORTH, false);
    else if (CTRL_L1.equals(control)) return;
    else if (CTRL_R1.equals(control)) return;
    else if (CTRL_START.equals(control)) nativeButton(BTN_START, false);
    else if (CTRL_L2.equals(control)) nativeAxis(AXIS_LEFT_TRIGGER, 0);
    else if (CTRL_R2.equals(control)) nativeAxis(AXIS_RIGHT_TRIGGER, 0);
    else nativeHat(0); // any D-pad direction: centre the hat
  }

  /**
   * Drop every pressed on-screen control and stick key, releasing its inputs so nothing stays
   * held.
   */
  void releaseAll() {
    // The stick keys are released first, since the stick pointer may not be in the maps.
    releaseStickKeys();
    for (String control : new ArrayList<>(pressedControls.values())) {
      layout.get(control).endPress();
      release(control);
    }
    for (String control : activePointers.values()) {
      layout.get(control).endPress();
      release(control);
    }
    // Both maps are emptied and the stick pointer is cleared, so later UPs for these pointers find
    // no control.
    pressedControls.clear();
    activePointers.clear();
    stickPointer = -1;
    invalidate();
  }

  // --- Visibility.

  /** Show/hide the controls. Hiding releases any control pressed at that moment. */
  void setVisibleControls(boolean gameplay) {
    setVisibility(gameplay ? VISIBLE : GONE);
    if (!gameplay) {
      releaseAll(); // Leaving gameplay: drop anything still pressed.
    }
  }

  boolean isEditorMode() {
    return editorMode;
  }

  /** Open the layout editor. */
  void openEditor() {
    // Resets only the slider value; each item keeps its own opacity.
    editorMode = true;
    selectedId = null;
    opacity = 1f;
    // Releasing first keeps a held gameplay input from staying down while editing.
    releaseAll();
    if (callback != null) {
      callback.onLayoutEditingChanged(true);
    }
    invalidate();
  }

  /** Save and leave layout editing: save(), mark the editor seen, notify the callback. */
  void closeEditor() {
    editorMode = false;
    selectedId = null;
    layout.save();
    layout.setEditorSeen(true);
    if (callback != null) {
      callback.onLayoutEditingChanged(false);
    }
    invalidate();
  }

  void resetLayout() {
    // The reset is not saved here; the save comes on the next editor UP or on closing the editor.
    layout.resetToDefaults(defaultLayout());
    invalidate();
  }

  // --- Geometry (all in pixels, computed live so it survives orientation changes).

  private float baseSize() {
    // Controls size with view height only; positions use both width and height. Example: 1080 px
    // tall at scale 1 gives 124.2 px.
    return getHeight() * BUTTON_SIZE_FRACTION;
  }

  private float baseStickSize() {
    return getHeight() * STICK_SIZE_FRACTION;
  }

  /** The final (drawn) rect of a cluster button, honouring its centre + size + press-squash. */
  private RectF boundsOf(String key) {
    TouchLayout.Item it = layout.get(key);
    return boundsOf(it, it.scale);
  }

  private RectF boundsOf(TouchLayout.Item it, float scale) {
    float size = baseSize() * scale;
    float cx = it.x * getWidth();
    float cy = it.y * getHeight();
    float t = 0f;
    // pressStart 0 means no press animation. The squash ramps over PRESS_ANIM_MS up to PRESS_DEPTH
    // and stays full while held. Example: size 100, held: t = 0.22, half = 50 * 0.78 = 39, shift =
    // 100 * 0.22 * 0.35 = 7.7 px down-right.
    if (it.pressStart > 0) {
      float e = (System.currentTimeMillis() - it.pressStart) / (float) PRESS_ANIM_MS;
      if (e < 1f) {
        t = e * PRESS_DEPTH;
      }
    }
    if (it.held) {
      t = Math.max(t, PRESS_DEPTH);
    }
    float half = size * 0.5f * (1f - t);
    float shift = size * t * 0.35f;
    // Rounded to whole pixels so the art is drawn crisply.
    float dx = snap(cx + shift);
    float dy = snap(cy + shift);
    half = snap(half);
    return new RectF(dx - half, dy - half, dx + half, dy + half);
  }

  private static float snap(float v) {
    return Math.round(v);
  }

  private float[] stickCenter() {
    TouchLayout.Item it = layout.get(CTRL_STICK);
    return new float[] {snap(it.x * getWidth()), snap(it.y * getHeight())};
  }

  private float stickRadius() {
    return baseStickSize() * layout.get(CTRL_STICK).scale * 0.5f;
  }

  private String hitTest(float x, float y) {
    return hitTest(x, y, 0.35f);
  }

  /** padFrac widens each control's hit box by that fraction of its width. */
  private String hitTest(float x, float y, float padFrac) {
    // Iterate in reverse so the control drawn last (on top) wins where touch zones overlap.
    List<String> keys = new ArrayList<>(art.keySet());
    // Only controls with loaded art are hit-tested; a control whose drawable is missing can't be
    // pressed. The stick is checked last, so buttons overlapping its zone win.
    for (int i = keys.size() - 1; i >= 0; i--) {
      String key = keys.get(i);
      // Bounds include the press squash, so a pressed control's hit box shrinks while held.
      RectF b = boundsOf(key);
      // Pad is added on every side. Example: a 100 px button with padFrac 0.35 gets a 170 px wide
      // zone.
      float pad = b.width() * padFrac;
      if (b.left - pad <= x
          && x <= b.right + pad
          && b.top - pad <= y
          && y <= b.bottom + pad) {
        return key;
      }
    }
    float[] c = stickCenter();
    // Example: a 1080 px tall view at scale 1 has stick radius 1080 * 0.20 / 2 = 108 px, so the
    // zone radius is 172.8 px.
    float r = stickRadius() * 1.6f; // a comfortable touch target around the stick
    if ((x - c[0]) * (x - c[0]) + (y - c[1]) * (y - c[1]) <= r * r) {
      return CTRL_STICK;
    }
    return null;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Pixel-art cell size scales with the view height.
    pixelSize = Math.max(3, Math.round(h * 0.0055f));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int w = getWidth(), h = getHeight();
    if (w == 0 || h == 0) {
      return;
    }
    final boolean editing = editorMode;
    boolean animating = false;
    for (Map.Entry<String, Bitmap> e : art.entrySet()) {
      String id = e.getKey();
      TouchLayout.Item it = layout.get(id);
      if (it == null) continue;
      boolean selected = editing && id.equals(selectedId);
      RectF b = boundsOf(it, it.scale);
      // Opacity is floored at 0.05 (alpha 12), so a control is never fully invisible.
      int alpha = (int) (clamp(it.opacity, 0.05f, 1f) * 255f);
      glyphPaint.setAlpha(alpha);
      canvas.drawBitmap(e.getValue(), null, b, glyphPaint);
      // Redraw continues each frame only while some press animation is still running.
      if (it.pressStart > 0 && System.currentTimeMillis() - it.pressStart < PRESS_ANIM_MS) {
        animating = true;
      }
      if (editing) {
        // editorPaint is shared with the stick and chrome, which change its style, width and
        // colour, so each use sets them again.
        editorPaint.setStyle(Paint.Style.STROKE);
        editorPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2f);
        editorPaint.setColor(selected ? Color.parseColor("#00E5FF") : Color.argb(110, 0, 229, 255));
        canvas.drawRoundRect(b, 4, 4, editorPaint);
      }
    }
    // --- The left virtual STICK. ---
    drawStick(canvas);
    if (editing) {
      drawEditorChrome(canvas);
    }
    if (animating) {
      postInvalidateOnAnimation();
    }
  }

  /** A rect grown by pad on every side. */
  private static RectF outset(RectF r, float pad) {
    return new RectF(r.left - pad, r.top - pad, r.right + pad, r.bottom + pad);
  }

  /** The left virtual stick — a pixel-art well with a knob, movable in the editor. */
  private void drawStick(Canvas canvas) {
    TouchLayout.Item it = layout.get(CTRL_STICK);
    float[] c = stickCenter();
    float r = stickRadius();
    // Stick alpha tops out at 215, not 255, at full opacity.
    int alpha = (int) (clamp(it.opacity, 0.05f, 1f) * 215f);
    // Press-tracking nub: follows the finger within the well.
    float nx = c[0], ny = c[1];
    if (stickPointer >= 0) {
      float dx = knobX - nx, dy = knobY - ny;
      float dist = (float) Math.sqrt(dx * dx + dy * dy);
      // The knob is kept on the rim when the finger goes past the well.
      if (dist > r) {
        nx = c[0] + dx * r / dist;
        ny = c[1] + dy * r / dist;
      } else {
        nx = knobX;
        ny = knobY;
      }
    }
    float knobR = r * 0.42f;
    drawPixelDisc(canvas, c[0], c[1], r, Color.argb((int) (alpha * 0.30f), 255, 255, 255));
    drawPixelRing(canvas, c[0], c[1], r, Color.argb(alpha, 255, 255, 255));
    drawPixelDisc(canvas, nx, ny, knobR, Color.argb(alpha, 255, 255, 255));
    drawPixelRing(canvas, nx, ny, knobR * 0.52f, Color.argb((int) (alpha * 0.75f), 0, 0, 0));
    if (editorMode) {
      editorPaint.setStyle(Paint.Style.STROKE);
      editorPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2f);
      editorPaint.setColor(CTRL_STICK.equals(selectedId)
          ? Color.parseColor("#00E5FF") : Color.argb(110, 0, 229, 255));
      canvas.drawRect(snap(c[0] - r), snap(c[1] - r), snap(c[0] + r), snap(c[1] + r), editorPaint);
    }
  }

  // Pixel-art discs and rings are drawn as pixel-sized cells on a fixed grid.
  private void drawPixelDisc(Canvas canvas, float cx, float cy, float radius, int color) {
    final int step = pixelSize;
    // Radius is truncated to whole cells, and the centre is rounded to the pixel grid, so discs
    // sit on a fixed grid.
    int radiusPx = (int) (radius / step);
    int startX = Math.round(cx / step);
    int startY = Math.round(cy / step);
    stickPaint.setColor(color);
    for (int gy = -radiusPx; gy <= radiusPx; gy++) {
      for (int gx = -radiusPx; gx <= radiusPx; gx++) {
        if (gx * gx + gy * gy <= radiusPx * radiusPx) {
          int px0 = (startX + gx), py0 = (startY + gy);
          canvas.drawRect(px0 * step, py0 * step, (px0 + 1) * step, (py0 + 1) * step, stickPaint);
        }
      }
    }
  }
  private void drawPixelRing(Canvas canvas, float cx, float cy, float radius, int color) {
    final int step = pixelSize;
    int radiusPx = (int) (radius / step);
    // The ring is one cell thick; a radius under one cell draws nothing.
    int innerRadiusPx = Math.max(0, radiusPx - 1);
    int startX = Math.round(cx / step);
    int startY = Math.round(cy / step);
    stickPaint.setColor(color);
    for (int gy = -radiusPx; gy <= radiusPx; gy++) {
      for (int gx = -radiusPx; gx <= radiusPx; gx++) {
        int distance2 = gx * gx + gy * gy;
        if (distance2 <= radiusPx * radiusPx && distance2 > innerRadiusPx * innerRadiusPx) {
          int px0 = (startX + gx), py0 = (startY + gy);
          canvas.drawRect(px0 * step, py0 * step, (px0 + 1) * step, (py0 + 1) * step, stickPaint);
        }
      }
    }
  }

  private void drawEditorChrome(Canvas canvas) {
    float density = getResources().getDisplayMetrics().density;
    int w = getWidth(), h = getHeight();
    // Top prompt bar and bottom bar.
    editorPaint.setStyle(Paint.Style.FILL);
    editorPaint.setColor(Color.argb(170, 0, 0, 0));
    canvas.drawRect(0, 0, w, 46f * density, editorPaint);
    canvas.drawRect(0, h - 46f * density, w, h, editorPaint);
    editorPaint.setStyle(Paint.Style.STROKE);

    textPaint.setTextSize(15f * density);
    textPaint.setColor(Color.WHITE);
    canvas.drawText("EDIT TOUCHSCREEN  -  drag to move, pinch to resize",
        14f * density, 30f * density, textPaint);

    // Opacity slider (bottom bar): label, track, value fill and the live percentage.
    canvas.drawText("Opacity", 14f * density, h - 18f * density, textPaint);
    // Slider geometry must match the copy in handleEditorTouch, or taps land off the drawn track.
    final float sx = 90f * density;
    final float slen = Math.min(420f * density, w * 0.5f);
    final float sy = h - 23f * density;
    editorPaint.setColor(Color.WHITE);
    editorPaint.setStrokeWidth(4f * density);
    canvas.drawLine(sx, sy, sx + slen, sy, editorPaint);           // track
    editorPaint.setColor(Color.parseColor("#00E5FF"));
    canvas.drawLine(sx, sy, sx + slen * opacity, sy, editorPaint); // value fill
    textPaint.setColor(Color.WHITE);
    canvas.drawText(String.format("%d%%", Math.round(opacity * 100)),
        sx + slen + 12f * density, sy + 5f * density, textPaint);

    // Reset + Done (bottom-right).
    // These rects are set only while drawing the chrome, and handleEditorTouch tests against them,
    // so the buttons hit where they were last drawn.
    resetRect.set(w - 230f * density, h - 42f * density, w - 116f * density, h - 6f * density);
    doneRect.set(w - 104f * density, h - 42f * density, w - 10f * density, h - 6f * density);
    editorPaint.setColor(Color.parseColor("#553333"));
    canvas.drawRoundRect(resetRect, 8f * density, 8f * density, editorPaint);
    editorPaint.setColor(Color.parseColor("#225533"));
    canvas.drawRoundRect(doneRect, 8f * density, 8f * density, editorPaint);
    textPaint.setColor(Color.WHITE);
    canvas.drawText("Reset", resetRect.left + 12f * density, resetRect.centerY() + 5f * density, textPaint);
    canvas.drawText("Done", doneRect.left + 16f * density, doneRect.centerY() + 5f * density, textPaint);
  }

  private static float clamp(float v, float lo, float hi) {
    return v < lo ? lo : Math.min(v, hi);
  }

  // --- Touch input.

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent event) {
    // Disabled: don't take the touch.
    if (!isEnabled()) {
      return false;
    }
    int action = event.getActionMasked();
    // In editor mode every touch is consumed; nothing reaches the game.
    if (editorMode) {
      return handleEditorTouch(event, action);
    }
    // Gameplay: only consume the gesture when it actually pressed a control; anything else is
    // forwarded to the game.
    boolean consumed = handleGameTouch(event, action);
    if (!consumed) {
      dispatchToGame(event);
    }
    return consumed;
  }

  /** Forward an unconsumed gameplay touch to the game through SDL3ViewBridge. */
  private void dispatchToGame(MotionEvent event) {
    try {
      SDL3ViewBridge.synthesizeTap(getContext(), event);
    } catch (Throwable t) {
      Log.w(TAG, "pass-through dispatch failed: " + t);
    }
  }

  private boolean handleGameTouch(MotionEvent event, int action) {
    switch (action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN: {
        int idx = event.getActionIndex();
        int pid = event.getPointerId(idx);
        float x = event.getX(idx), y = event.getY(idx);
        String control = hitTest(x, y);
        // Remember where this pointer went down.
        downAt.put(pid, new float[] {x, y});
        int dn = downCount.incrementAndGet();
        // Log one early DOWN with the coordinates and what the hit-test resolved
        // (null = it passes through to the game).
        if (!loggedCentreProbe && (dn == 1 || dn % 25 == 0)) {
          // Set on the first DOWN (dn == 1 always passes), so in practice only the first DOWN of
          // the process is logged.
          loggedCentreProbe = true;
          Log.i(TAG, "DOWN #" + dn + " at (" + Math.round(x) + "," + Math.round(y) + ")"
              + " view=" + getWidth() + "x" + getHeight() + " hit=" + control);
        }
        // A miss still keeps its downAt entry until UP.
        if (control == null) {
          Log.i(TAG, "DOWN #" + dn + " missed all controls, passing through to game");
          return false; // outside every control -> leave it for the game
        }
        // Both maps get the same pid -> control entry; UP removes it from both.
        activePointers.put(pid, control);
        pressedControls.put(pid, control);
        if (CTRL_STICK.equals(control)) {
          // The stick origin is the well centre, not the touch point, so a touch off-centre
          // deflects the stick at once.
          stickPointer = pid;
          float[] sc = stickCenter();
          stickOriginX = sc[0];
          stickOriginY = sc[1];
          knobX = x;
          knobY = y;
          updateStickAxes(x, y);
        } else if (CTRL_START.equals(control)) {
          // START never calls press(). It switches to editor mode, and openEditor's releaseAll
          // clears the pointer maps just filled above, so later events for this finger go to
          // handleEditorTouch.
          openEditor();
        } else {
          layout.get(control).beginPress();
          press(control);
        }
        invalidate();
        return true;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_CANCEL: {
        int pid = event.getPointerId(event.getActionIndex());
        String id = pressedControls.remove(pid);
        activePointers.remove(pid);
        downAt.remove(pid);
        int un = upCount.incrementAndGet();
        if (un <= 3) {
          Log.i(TAG, "UP #" + un + " released=" + id);
        }
        if (id != null) {
          pressedControls.remove(pid);
          if (pid == stickPointer) {
            stickPointer = -1;
            releaseStickKeys();
            // The stick pointer skips release() and zeroes the axes directly, so the stick item
            // never gets endPress() on this path.
            if (nativeOk) {
              nativeAxis(AXIS_LEFTX, 0);
              nativeAxis(AXIS_LEFTY, 0);
            }
          } else {
            layout.get(id).endPress();
            release(id);
          }
          invalidate();
        }
        // CANCEL ends every pointer, so everything still held is released on top of the single
        // pointer above.
        if (action == MotionEvent.ACTION_CANCEL) {
          releaseAll();
        }
        // Only an UP for a pointer that pressed a control is consumed; the UP of a pass-through
        // gesture also goes to the game.
        return id != null;
      }
      case MotionEvent.ACTION_MOVE: {
        boolean movedStick = false;
        for (int i = 0; i < event.getPointerCount(); i++) {
          if (event.getPointerId(i) == stickPointer) {
            updateStickAxes(event.getX(i), event.getY(i));
            knobX = event.getX(i);
            knobY = event.getY(i);
            movedStick = true;
          }
        }
        if (movedStick) {
          invalidate();
        }
        // Returns false unless the stick moved, so moves of button-pressing or pass-through
        // fingers reach the game. Only the stick pointer is tracked here: a finger sliding off its
        // button keeps it pressed until UP.
        return movedStick;
      }
      default:
        return false;
    }
  }

  /** Dead-zone the stick offset, hold the matching arrow keys, write the native axes. */
  private void updateStickAxes(float x, float y) {
    final float radius = stickRadius();
    float dx = x - stickOriginX, dy = y - stickOriginY;
    float dist = (float) Math.sqrt(dx * dx + dy * dy);
    // Offsets beyond the well are scaled back onto the rim, keeping the direction.
    if (dist > radius) {
      dx = dx * radius / dist;
      dy = dy * radius / dist;
    }
    // Dead zone is 18% of the radius; outside it the magnitude is rescaled so the rim still gives
    // 1. Example: radius 100, finger 59 px right: mag = (59 - 18) / 82 = 0.5, ax = 0.59 * 0.5 =
    // 0.295.
    final float dead = radius * 0.18f;
    float ax = 0f, ay = 0f;
    if (dist >= dead) {
      float mag = Math.min(1f, (dist - dead) / (radius - dead));
      ax = dx / radius * mag;
      ay = dy / radius * mag;
    }
    // Arrow keys follow the stick direction past the threshold.
    stickKey(KEY_RIGHT, ax > 0.45f);
    stickKey(KEY_LEFT, ax < -0.45f);
    stickKey(KEY_DOWN, ay > 0.45f);
    stickKey(KEY_UP, ay < -0.45f);
    // Along one axis the 0.45 arrow threshold is reached at about 70% of the radius (70.4 px for
    // radius 100). Axes span -32767..32767; the int cast truncates toward zero.
    if (!nativeOk) return;
    nativeAxis(AXIS_LEFTX, (int) (ax * 32767));
    nativeAxis(AXIS_LEFTY, (int) (ay * 32767));
  }

  private void stickKey(int keycode, boolean down) {
    Boolean held = stickKeys.get(keycode);
    // Sends only on change, so repeated MOVEs don't repeat key downs or ups.
    if (held != null && held == down) return;
    stickKeys.put(keycode, down);
    sendKey(keycode, down);
  }

  /**
   * Sends key up only for keys currently down, then forgets all of them.
   */
  private void releaseStickKeys() {
    for (Map.Entry<Integer, Boolean> e : stickKeys.entrySet()) {
      if (e.getValue()) sendKey(e.getKey(), false);
    }
    stickKeys.clear();
  }

  private boolean handleEditorTouch(MotionEvent event, int action) {
    float density = getResources().getDisplayMetrics().density;
    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        float x = event.getX(), y = event.getY();
        // Bottom buttons first.
        if (resetRect.contains(x, y)) {
          // Reset and Done are checked before controls, so they win even where a control overlaps
          // them.
          resetLayout();
          return true;
        }
        if (doneRect.contains(x, y)) {
          closeEditor();
          return true;
        }
        // Select/drag a control: the normal hit box first, then a more generous one.
        String hit = hitTest(x, y);
        // The wider 0.75 pad is tried only after the normal hit box misses.
        if (hit == null) {
          hit = hitTest(x, y, 0.75f);
        }
        if (hit != null) {
          selectedId = hit;
          dragId = hit;
          dragLastX = x;
          dragLastY = y;
          // Drag start also records the scale, so a pinch begins from the current size.
          pinchStartScale = layout.get(hit).scale;
          invalidate();
          return true;
        }
        // Opacity slider hit (bottom bar): opacity only touches the selection, else all
        // (EVERY control carries its own opacity).
        float sliderY = getHeight() - 23f * density;
        // Same geometry as drawEditorChrome. The hit band runs 20 dp past both track ends and
        // covers everything below 24 dp above the track. Example: a tap at the track's midpoint
        // sets 0.5.
        float sx = 90f * density;
        float slen = Math.min(420f * density, getWidth() * 0.5f);
        // Reached only when no control was hit, and before the selection is cleared, so the slider
        // acts on the current selection.
        if (y > sliderY - 24f * density && x >= sx - 20f * density && x <= sx + slen + 20f * density) {
          opacity = clamp((x - sx) / slen, 0.05f, 1f);
          applyOpacityToSelection();
          invalidate();
          return true;
        }
        selectedId = null;
        dragId = null;
        invalidate();
        return true;
      }
      case MotionEvent.ACTION_MOVE: {
        if (event.getPointerCount() >= 2 && selectedId != null) {
          // Pinch to resize the selected control.
          float span = spacing(event);
          // pinchStartDistance is set only on POINTER_DOWN; the guard skips pinching when it is
          // tiny or zero. Example: start 200 px, span 300 px, scale 1 -> 1.5, bounded to 0.4..3.5.
          if (pinchStartDistance > 1f) {
            layout.get(selectedId).scale = clamp(pinchStartScale * span / pinchStartDistance, 0.4f, 3.5f);
            invalidate();
          }
        } else if (dragId != null) {
          float x = event.getX(), y = event.getY();
          TouchLayout.Item it = layout.get(dragId);
          // Deltas become fractions of the view size; the centre is kept within 0..1 of the view.
          it.x = clamp(it.x + (x - dragLastX) / getWidth(), 0f, 1f);
          it.y = clamp(it.y + (y - dragLastY) / getHeight(), 0f, 1f);
          dragLastX = x;
          dragLastY = y;
          invalidate();
        }
        return true;
      }
      case MotionEvent.ACTION_POINTER_DOWN: {
        if (selectedId != null) {
          pinchStartDistance = spacing(event);
          pinchStartScale = layout.get(selectedId).scale;
        }
        return true;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_POINTER_UP: {
        // Lifting one pinch finger keeps the drag; a full UP or CANCEL ends it.
        if (action != MotionEvent.ACTION_POINTER_UP) {
          dragId = null;
        }
        // Saves on every lift, which also persists a reset done on the preceding DOWN.
        layout.save();
        invalidate();
        return true;
      }
      default:
        return true;
    }
  }

  /**
   * With nothing selected, the slider sets every item, including the stick.
   */
  private void applyOpacityToSelection() {
    if (selectedId != null) {
      layout.get(selectedId).opacity = opacity;
    } else {
      for (TouchLayout.Item it : layout.items.values()) {
        it.opacity = opacity;
      }
    }
  }

  /**
   * Uses only pointers 0 and 1; fewer than two gives 0, which the pinch guard rejects.
   */
  private static float spacing(MotionEvent e) {
    if (e.getPointerCount() < 2) {
      return 0f;
    }
    float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
    return (float) Math.sqrt(dx * dx + dy * dy);
  }

  // Native control functions, implemented in libspexinput.

  private static native boolean nativeAttach();

  private static native boolean nativeIsAttached();

  private static native void nativeButton(int button, boolean pressed);

  private static native void nativeAxis(int axis, int value);

  private static native void nativeHat(int hat);
}
