package app.core;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The scenes' touch listeners: taps, swipes (one per 100 px of drag) and pinches told apart. */
@RunWith(RobolectricTestRunner.class)
// the sandbox all tests share
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchGestureListenerTest {
  private final List<String> calls = new ArrayList<>();
  private final List<Float> scales = new ArrayList<>();
  private final View view = new View(RuntimeEnvironment.getApplication());
  private final TouchGestureListener listener = new TouchGestureListener() {
    @Override public void onTap(float x, float y) { calls.add("tap"); }
    @Override public void onPressDown(float x, float y) {}
    @Override public void onDrag(float dx, float dy) {}
    @Override public void onMoved(float x, float y) {}
    @Override public void onRelease(float x, float y) {}
    @Override public void onHorizontalSwipe(boolean leftToRight) { calls.add(leftToRight ? "right" : "left"); }
    @Override public void onPinchScale(float scale) { scales.add(scale); }
    @Override public void onVerticalSwipe(boolean bottomToTop) { calls.add(bottomToTop ? "up" : "down"); }
  };

  private void send(int action, float... xy) {
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[i * 2];
      coords[i].y = xy[i * 2 + 1];
    }
    long t = SystemClock.uptimeMillis();
    assertTrue(listener.onTouch(view, MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0)));
  }

  private List<String> take() {
    List<String> out = new ArrayList<>(calls);
    calls.clear();
    return out;
  }

  @Test
  public void tapsAndSwipesAreToldApart() {
    int[] clicks = {0};
    view.setOnClickListener(v -> clicks[0]++);

    // a release within 8 px of the press is a tap, and clicks the view
    send(MotionEvent.ACTION_DOWN, 100, 100);
    send(MotionEvent.ACTION_UP, 105, 104);
    assertEquals(Arrays.asList("tap"), take());
    assertEquals(1, clicks[0]);

    // a short drag is neither a tap nor a swipe
    send(MotionEvent.ACTION_DOWN, 100, 100);
    send(MotionEvent.ACTION_MOVE, 150, 140);
    send(MotionEvent.ACTION_UP, 150, 140);
    assertEquals(Arrays.asList(), take());

    // one long drag fires a swipe for each 100 px passed, counted from the last swipe
    send(MotionEvent.ACTION_DOWN, 0, 500);
    send(MotionEvent.ACTION_MOVE, 150, 505);
    send(MotionEvent.ACTION_MOVE, 200, 505);
    send(MotionEvent.ACTION_MOVE, 260, 505);
    send(MotionEvent.ACTION_UP, 270, 510);
    assertEquals(Arrays.asList("right", "right"), take());

    send(MotionEvent.ACTION_DOWN, 500, 500);
    send(MotionEvent.ACTION_MOVE, 380, 500);
    send(MotionEvent.ACTION_UP, 360, 500);
    assertEquals(Arrays.asList("left"), take());

    send(MotionEvent.ACTION_DOWN, 500, 500);
    send(MotionEvent.ACTION_MOVE, 500, 380);
    send(MotionEvent.ACTION_MOVE, 500, 620);
    send(MotionEvent.ACTION_UP, 500, 640);
    assertEquals(Arrays.asList("up", "down"), take());
    assertEquals(1, clicks[0]);
    assertTrue(scales.isEmpty());
  }

  @Test
  public void twoFingersPinchTheScaleAndFireNoSwipe() {
    send(MotionEvent.ACTION_DOWN, 100, 100);
    // second finger 200 px away: a pinch starting from scale 0.5
    send(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100);
    send(MotionEvent.ACTION_MOVE, 100, 100, 200, 100);   // 100 px: closer raises the scale, 0.5 + 0.5
    send(MotionEvent.ACTION_MOVE, -100, 100, 300, 100);  // 400 px: 0.5 - 1, kept at 0
    send(MotionEvent.ACTION_MOVE, 100, 100, 105, 100);   // 5 px: ignored
    send(MotionEvent.ACTION_MOVE, 100, 100, 250, 100);   // 150 px: 0.75
    send(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 250, 100);
    // after one finger lifts, moving the other is no swipe
    send(MotionEvent.ACTION_MOVE, 400, 100);
    send(MotionEvent.ACTION_UP, 400, 100);
    assertEquals(Arrays.asList(1f, 0f, 0.75f), scales);
    assertEquals(0.75f, listener.scale, 0f);

    // the next pinch starts from the scale the last one left
    scales.clear();
    send(MotionEvent.ACTION_DOWN, 100, 100);
    send(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100);
    send(MotionEvent.ACTION_MOVE, 100, 100, 340, 100);   // 240 px: 0.75 + (1 - 1.2)
    send(MotionEvent.ACTION_POINTER_UP, 100, 100, 340, 100);
    send(MotionEvent.ACTION_UP, 340, 100);
    assertEquals(1, scales.size());
    assertEquals(0.55f, scales.get(0), 1e-5f);
    assertEquals(Arrays.asList(), take());
  }
}
