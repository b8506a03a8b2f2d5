/*
 * Plays level 8 tick by tick. Before each tick, the winning test finds the first pit not yet
 * passed and, if needed, swipes to steer into its free lane. The losing test keeps the starting
 * lane until the level ends. It then checks the hero's state, its fall and the loss sound.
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

/** Level 8, the road with pits: steering into the free lane at each pit wins; driving into a pit loses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Level8PlayTest {
  @Test
  public void steeringPastThePitsWins() throws Exception {
    GameHost host = TickRun.open(8);
    Level8Scene level = (Level8Scene) BaseGameActivity.currentScreen;
    Level8Scene.Hero hero = level.hero;
    for (int t = 0; !level.finished; t++) {
      assertTrue("too long", t < 3000);
      for (int i = 0; i < level.terrain.pits.size(); i++) {
        // A pit keyed 25 stays the target until progress passes 25.1, so the hero holds its lane
        // over the pit.
        if (level.terrain.pits.keyAt(i) <= hero.progress - 0.1f) continue;
        // a pit of 2 blocks lane +0.2, one of 3 lane -0.2
        int want = (Integer) level.terrain.pits.valueAt(i) == 2 ? -45 : 45;
        // Swiping only when steerDirection differs gives one swipe per lane change.
        if (hero.steerDirection != want) host.swipe(want > 0 ? "right" : "left");
        // Only the first pit ahead is steered for.
        break;
      }
      TickRun.tick(host);
    }
    TickRun.wonThenMenu(host, 10);
  }

  @Test
  public void drivingIntoAPitLoses() throws Exception {
    GameHost host = TickRun.open(8);
    Level8Scene level = (Level8Scene) BaseGameActivity.currentScreen;
    TickRun.until(host, "lost", 2500, () -> level.finished);
    // Driving into a pit ends with hero state 5.
    assertEquals(5, level.hero.state);
    TickRun.lostThenMenu(host, 50);
    assertTrue(level.hero.height < 0); // fell during the delay
    assertTrue(LevelRun.sounds().wasResourcePlayed(SoundIds.music_c));
  }
}
