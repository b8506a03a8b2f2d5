package app.dorverex.princess_dragon_cave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.BaseGameActivity;
import common.SoundIds;

import static org.junit.Assert.*;

/** Level 3, the bridge: switching away from each hole's lane it is won; steered into a hole it falls through and is lost. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Level3PlayTest {
  @Test
  public void dodgingEachHoleWins() throws Exception {
    GameHost host = TickRun.open(3); // 130 rows at 0.08 a tick: too long for the 30 ms timer
    LevelThreeScene level = (LevelThreeScene) BaseGameActivity.currentScreen;
    LevelThreeScene.Hero hero = level.hero;
    while (!level.finished) {
      // Once past a hole's row, the next hole is a row or more ahead: time enough to change lanes.
      int lane = laneOfTheNextHole(level);
      if (Integer.signum(hero.tilt) == lane) host.swipe(lane > 0 ? "left" : "right");
      TickRun.tick(host);
    }
    TickRun.wonThenMenu(host, level.winDelay);
  }

  @Test
  public void steeringIntoAHoleLoses() {
    GameHost host = LevelRun.open(3);
    LevelThreeScene level = (LevelThreeScene) BaseGameActivity.currentScreen;
    LevelThreeScene.Hero hero = level.hero;
    host.runUntil("a hole hit", 1000, () -> {
      int lane = laneOfTheNextHole(level);
      if (lane != 0 && Integer.signum(hero.tilt) != lane) host.swipe(lane > 0 ? "right" : "left");
      return level.finished;
    });
    LevelRun.backToMenu(host);
    assertEquals(5, level.hero.state);
    assertEquals(3, BaseGameActivity.getLevelId());
    assertTrue(LevelRun.played(SoundIds.music_c, 1f));
    assertFalse(LevelRun.played(SoundIds.music_b, 0f));
  }

  /** The lane (+1, -1) of the first hole whose row centre is not yet passed, 0 when none is left. */
  private static int laneOfTheNextHole(LevelThreeScene level) {
    int row = (int) Math.ceil(level.hero.y);
    while (row < level.map.length && level.map.turns.get(row) == null) row++;
    return row < level.map.length ? level.map.turns.get(row) : 0;
  }
}
