/*
 * Checks AnimatedFrame.animateStep on a bare anonymous subclass over a FrameLayout. Each call
 * moves width, height, top margin and left margin toward the layout at currentIndex by at most
 * step, and it stops exactly on the target.
 */
package app.overlay;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The level strip slides in and out by animateStep, one call per timer tick. */
@RunWith(RobolectricTestRunner.class)
// the sandbox all tests share
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedFrameTest {
  @Test
  public void eachStepMovesEverySideAtMostStepAndEndsOnTheTarget() {
    AnimatedFrame frame = new AnimatedFrame(new FrameLayout(RuntimeEnvironment.getApplication())) {};
    frame.layouts = new LayoutRect[]{new LayoutRect(100, 50, 20, 10), new LayoutRect(125, 20, -15, 10)};
    frame.applyLayout(frame.layouts[0]);
    frame.step = 10;
    frame.currentIndex = 1;
    // Going from (100, 50, 20, 10) to (125, 20, -15, 10) with step 10: width rises 10, 10, then 5;
    // height falls 10 three times; top margin falls 10, 10, 10, then 5. The last row shows that a
    // further call does not move it.
    int[][] expected = {
        {110, 40, 10, 10}, {120, 30, 0, 10}, {125, 20, -10, 10}, {125, 20, -15, 10}, {125, 20, -15, 10}};
    for (int[] e : expected) {
      frame.animateStep();
      FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) frame.view.getLayoutParams();
      assertArrayEquals(e, new int[]{p.width, p.height, p.topMargin, p.leftMargin});
    }
    // and back
    frame.currentIndex = 0;
    // Five calls are enough to go back: the largest gap, 35 on the top margin, takes four.
    for (int i = 0; i < 5; i++) frame.animateStep();
    assertEquals(100, frame.params.width);
    assertEquals(50, frame.params.height);
    assertEquals(20, frame.params.topMargin);
  }
}
