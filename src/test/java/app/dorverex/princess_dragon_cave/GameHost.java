package app.dorverex.princess_dragon_cave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.core.BaseGameActivity;
import app.render.MeshRenderer;
import common.SoundIds;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host for the start and the tests: Robolectric runs the activity, and this class does
 * what the device does besides it: media info for the raw sounds, and the GL thread's part
 * (surface created and changed, one frame per timer tick).
 */
public final class GameHost {
  public static final int WIDTH = 1080, HEIGHT = 1920;

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final MeshRenderer renderer;

  private GameHost(ActivityController<MainActivity> controller) {
    this.controller = controller;
    activity = controller.get();
    renderer = BaseGameActivity.getGameView().renderer;
    renderer.onSurfaceCreated(null, null);
    renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
  }

  /** Starts MainActivity through its lifecycle, as the launcher does. */
  public static GameHost start() {
    for (Field f : SoundIds.class.getFields()) {
      try {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
            + "app.dorverex.princess_dragon_cave/" + f.getInt(null)), new ShadowMediaPlayer.MediaInfo(1000, 0));
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
    return new GameHost(Robolectric.buildActivity(MainActivity.class).setup());
  }

  /** One timer tick: the UI thread's queue runs, then the GL thread draws a frame. */
  public void frame() {
    shadowOf(Looper.getMainLooper()).idle();
    renderer.onDrawFrame(null);
    try {
      Thread.sleep(30);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs frames until the condition holds; fails after maxFrames. */
  public void runUntil(String what, int maxFrames, BooleanSupplier condition) {
    for (int i = 0; i < maxFrames; i++) {
      if (condition.getAsBoolean()) return;
      frame();
    }
    if (!condition.getAsBoolean()) throw new AssertionError("not reached: " + what);
  }

  /** A finger on the root layout (where the scenes set their listeners) from (x0, y0) to (x1, y1). */
  public void drag(float x0, float y0, float x1, float y1) {
    View root = BaseGameActivity.getRootLayout();
    long t = SystemClock.uptimeMillis();
    root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
  }

  /** A swipe of 300 px across the middle of the screen: "left", "right", "up" or "down". */
  public void swipe(String direction) {
    float cx = WIDTH / 2f, cy = HEIGHT / 2f;
    switch (direction) {
      case "left": drag(cx + 150, cy, cx - 150, cy); break;
      case "right": drag(cx - 150, cy, cx + 150, cy); break;
      case "up": drag(cx, cy + 150, cx, cy - 150); break;
      case "down": drag(cx, cy - 150, cx, cy + 150); break;
      default: throw new IllegalArgumentException(direction);
    }
  }

  /** A tap on the root layout at (x, y). */
  public void tap(float x, float y) {
    drag(x, y, x, y);
  }

  /** Writes the window's views to a PNG file. */
  public void screenshot(File file) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
