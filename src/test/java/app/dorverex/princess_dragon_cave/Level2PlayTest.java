package app.dorverex.princess_dragon_cave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.BaseGameActivity;
import common.SoundIds;

import static org.junit.Assert.*;

/** Level 2, the cave river: switching away from each rock's lane it is won; steered into a rock it is lost. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Level2PlayTest {
  @Test
  public void dodgingEachRockWins() throws Exception {
    GameHost host = TickRun.open(2); // 220 rows at 0.2 a tick: too long for the 30 ms timer
    LevelTwoScene level = (LevelTwoScene) BaseGameActivity.currentScreen;
    LevelTwoScene.Hero hero = level.hero;
    while (!level.finished) {
      int lane = laneOfTheNextRock(level);
      if (Integer.signum(hero.tilt) == lane) host.swipe(lane > 0 ? "left" : "right");
      TickRun.tick(host);
    }
    TickRun.wonThenMenu(host, level.winDelay);
  }

  @Test
  public void steeringIntoARockLoses() {
    GameHost host = LevelRun.open(2);
    LevelTwoScene level = (LevelTwoScene) BaseGameActivity.currentScreen;
    LevelTwoScene.Hero hero = level.hero;
    host.runUntil("a rock hit", 1000, () -> {
      int lane = laneOfTheNextRock(level);
      if (lane != 0 && Integer.signum(hero.tilt) != lane) host.swipe(lane > 0 ? "right" : "left");
      return level.finished;
    });
    LevelRun.backToMenu(host);
    assertEquals(5, level.hero.state);
    assertEquals(2, BaseGameActivity.getLevelId());
    // The crash sound is a step sound at full volume; steps play at 0.2 to 0.5.
    assertTrue(LevelRun.played(SoundIds.sound_a, 1f) || LevelRun.played(SoundIds.sound_b, 1f));
    assertFalse(LevelRun.played(SoundIds.music_b, 0f));
  }

  /** The lane (+1, -1) of the first rock not yet passed, 0 when none is left. */
  private static int laneOfTheNextRock(LevelTwoScene level) {
    int row = (int) Math.ceil(level.hero.y - 0.7f);
    while (row < level.map.length && level.map.obstacles.get(row) == null) row++;
    return row < level.map.length ? level.map.obstacles.get(row)[1] : 0;
  }
}
