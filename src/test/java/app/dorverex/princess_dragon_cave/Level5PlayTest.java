/*
 * Drives level 5 through the real game loop, one TickRun tick per step. The winning test looks up
 * the hero's current and next path points by pathIndex. It picks the heading for the next leg and
 * swipes once the hero has reached the corner along its current axis. The losing test gives no
 * input and waits for the level to finish. Each test then follows the finished level back to the
 * menu.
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

/** Level 5, the stairs down: turning at each corner of the path wins; running past a corner loses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Level5PlayTest {
  @Test
  public void turningAtTheCornersWins() throws Exception {
    GameHost host = TickRun.open(5);
    StairsDownScene level = (StairsDownScene) BaseGameActivity.currentScreen;
    StairsDownScene.Hero hero = level.hero;
    for (int t = 0; !level.finished; t++) {
      // Caps the run at 3000 ticks, so a hero that never finishes fails the test instead of
      // looping forever.
      assertTrue("too long", t < 3000);
      StairsDownScene.StairsMap.MapPoint at = level.map.points.get(hero.pathIndex);
      StairsDownScene.StairsMap.MapPoint next = level.map.points.get(hero.pathIndex + 1);
      // A next point at larger x means heading 90, otherwise 0; a null next keeps the current
      // angle, so no swipe is made. For example, at (2,5) with next (3,5) the wanted heading is
      // 90. Heading 0 measures progress along y and 90 along x.
      int want = next == null ? (int) hero.angle : next.x > at.x ? 90 : 0;
      // turn once the hero has reached the corner point
      if (want != hero.angle && (hero.angle == 0 ? hero.y - at.y : hero.x - at.x) >= 0)
        host.swipe(want == 90 ? "right" : "left");
      TickRun.tick(host);
    }
    TickRun.wonThenMenu(host, 10);
  }

  @Test
  public void runningPastACornerLoses() throws Exception {
    GameHost host = TickRun.open(5);
    StairsDownScene level = (StairsDownScene) BaseGameActivity.currentScreen;
    // With no swipes, the hero runs straight past the first corner and the level ends within 400
    // ticks.
    TickRun.until(host, "lost", 400, () -> level.finished);
    TickRun.lostThenMenu(host, 100);
    assertTrue(level.hero.height < 0); // fell during the delay
    // The loss is also checked by its sound, music_c.
    assertTrue(LevelRun.sounds().wasResourcePlayed(SoundIds.music_c));
  }
}
