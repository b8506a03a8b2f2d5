/*
 * Plays level 6 tick by tick. The winning test finds the first obstacle the hero has not fully
 * passed and swipes for it: up or down for obstacles of kinds 0 and 3, and left or right to leave
 * the lane blocked by kinds 1 and 2. The losing test gives no input until the level ends and then
 * checks the hero's end state.
 */
package app.dorverex.princess_dragon_cave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.BaseGameActivity;

import static org.junit.Assert.*;

/**
 * Level 6, the forest road: jumping the low obstacles, ducking the high one and leaving the blocked
 * lane wins; running on into an obstacle loses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Level6PlayTest {
  @Test
  public void jumpingDuckingAndSteeringWins() throws Exception {
    GameHost host = TickRun.open(6);
    Level6Scene level = (Level6Scene) BaseGameActivity.currentScreen;
    Level6Scene.Hero hero = level.hero;
    for (int t = 0; !level.finished; t++) {
      // Bounds the run at 2000 ticks so a stuck hero fails rather than hangs.
      assertTrue("too long", t < 2000);
      Level6Scene.RoadGenerator.Obstacle next = null;
      // An obstacle keyed k covers distance k to k+1. So one at key 5 is still chosen at distance
      // 5.9 and dropped at 6; the scan stops at the first match.
      for (int i = 0; i < level.roadGenerator.obstacles.size() && next == null; i++)
        if (level.roadGenerator.obstacles.keyAt(i) + 1 > hero.distance)
          next = (Level6Scene.RoadGenerator.Obstacle) level.roadGenerator.obstacles.valueAt(i);
      if (next != null) {
        // Near means the obstacle's column is at most one unit ahead of the hero's distance.
        boolean near = next.column - hero.distance <= 1;
        // Jump or duck only while state is 0, so one swipe is not followed by another mid-move.
        if (next.kind == 0 && near && hero.state == 0) host.swipe("up");
        if (next.kind == 3 && near && hero.state == 0) host.swipe("down");
        // tilt 0 means no lane change is under way, so each lane change gets one swipe.
        if (next.kind == 1 && hero.lateral > 0 && hero.tilt == 0) host.swipe("left");
        if (next.kind == 2 && hero.lateral < 0 && hero.tilt == 0) host.swipe("right");
      }
      TickRun.tick(host);
    }
    TickRun.wonThenMenu(host, 100);
  }

  @Test
  public void runningIntoAnObstacleLoses() throws Exception {
    GameHost host = TickRun.open(6);
    Level6Scene level = (Level6Scene) BaseGameActivity.currentScreen;
    TickRun.until(host, "lost", 2000, () -> level.finished);
    // A collision leaves the hero in state 3 or 4.
    assertTrue(level.hero.state == 3 || level.hero.state == 4);
    TickRun.lostThenMenu(host, 100);
  }
}
