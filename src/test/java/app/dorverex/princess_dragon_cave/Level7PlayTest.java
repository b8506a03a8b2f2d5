/*
 * Plays level 7 tick by tick. The winning test finds the log the hero stands on and the next one
 * in river.platforms, then starts a sideways slide early enough to land on the next log. The
 * losing test gives no input, so the hero rides off its log. Both follow the finished level back
 * to the menu.
 */
package app.dorverex.princess_dragon_cave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.BaseGameActivity;
import common.SoundIds;

import static org.junit.Assert.*;

/** Level 7, the river of logs: sliding onto each next log wins; riding off the end of a log loses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Level7PlayTest {
  @Test
  public void slidingFromLogToLogWins() throws Exception {
    GameHost host = TickRun.open(7);
    Level7Scene level = (Level7Scene) BaseGameActivity.currentScreen;
    Level7Scene.Hero hero = level.hero;
    for (int t = 0; !level.finished; t++) {
      assertTrue("too long", t < 2000);
      // Index of the hero's current log; the next log is the one after it.
      int at = level.river.platforms.indexOfValue(hero.platform);
      // Slides start only with no slide under way (mode 0) and no pending turn, and only while a
      // next log exists.
      if (hero.mode == 0 && hero.pendingTurn == 0 && at + 1 < level.river.platforms.size()) {
        // Example: a next log at y 10 with width 4 starts at 8. The swipe fires at progress 6.3,
        // and the 2-unit slide lands at 8.3.
        Level7Scene.Platform next = (Level7Scene.Platform) level.river.platforms.valueAt(at + 1);
        // the 45-degree slide covers 2 units forward: start it to land 0.3 into the next log
        if (hero.progress >= next.y - next.width / 2f - 1.7f) host.swipe(next.x > hero.lateral ? "right" : "left");
      }
      TickRun.tick(host);
    }
    // Reaching the last log, not just finishing, shows the win came from the slides.
    assertSame(level.river.lastPlatform, hero.platform);
    TickRun.wonThenMenu(host, 100);
  }

  @Test
  public void ridingOffTheLogLoses() throws Exception {
    GameHost host = TickRun.open(7);
    Level7Scene level = (Level7Scene) BaseGameActivity.currentScreen;
    TickRun.until(host, "lost", 300, () -> level.finished);
    // Riding off the end of a log leaves the hero in mode 2.
    assertEquals(2, level.hero.mode);
    assertTrue(LevelRun.sounds().wasResourcePlayed(SoundIds.music_c));
    TickRun.lostThenMenu(host, 100);
  }
}
