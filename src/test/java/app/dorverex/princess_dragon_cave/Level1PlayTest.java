/*
 * Plays level 1 twice: one test steps the game tick by tick, swiping toward the next path point at
 * each corner, and expects the win; the other only runs frames until the level ends and expects a
 * loss with the fail sound, no win sound and the level id still 1.
 */
package app.dorverex.princess_dragon_cave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.BaseGameActivity;
import common.SoundIds;
import objects.GameObject;

import static org.junit.Assert.*;

/** Level 1, the zigzag path: turned at each corner it is won; left alone it runs off the path and is lost. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Level1PlayTest {
  @Test
  public void turningAtEachCornerWins() throws Exception {
    GameHost host = TickRun.open(1); // 110 points at 0.08 a tick: too long for the 30 ms timer
    LevelOneScene level = (LevelOneScene) BaseGameActivity.currentScreen;
    LevelOneScene.Hero hero = level.hero;
    long lastSwipe = 0;
    while (!level.finished) {
      GameObject at = level.path.points.get(hero.index), next = level.path.points.get(hero.index + 1, at);
      // Wanted heading is 90 when the next point lies at greater x, 0 when it lies at greater y,
      // else the current heading, so straight stretches ask for no turn.
      int want = next.x > at.x ? 90 : next.y > at.y ? 0 : (int) hero.heading;
      // At heading 90 the corner counts as reached within 0.2 of the point's x, otherwise of its
      // y.
      boolean atCorner = hero.heading == 90 ? hero.x >= at.x - 0.2f : hero.y >= at.y - 0.2f;
      if (want != hero.heading && atCorner) {
        long since = lastSwipe;
        // Waits up to 20 frames so that swipes are more than 300 ms apart; the copy in since lets
        // the lambda read it.
        host.runUntil("300 ms since the last swipe", 20, () -> System.currentTimeMillis() - since > 300);
        host.swipe(want == 90 ? "right" : "left");
        lastSwipe = System.currentTimeMillis();
        assertEquals(want, hero.heading, 0);
      }
      TickRun.tick(host);
    }
    TickRun.wonThenMenu(host, level.winDelay);
  }

  @Test
  public void runningOffThePathLoses() {
    GameHost host = LevelRun.open(1);
    LevelOneScene level = (LevelOneScene) BaseGameActivity.currentScreen;
    host.runUntil("off the path", 1000, () -> level.finished);
    LevelRun.backToMenu(host);
    assertFalse(level.won);
    assertEquals(1, BaseGameActivity.getLevelId());
    assertTrue(LevelRun.played(SoundIds.music_c, 1f));
    assertFalse(LevelRun.played(SoundIds.music_b, 0f));
  }
}
