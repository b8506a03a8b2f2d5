package app.dorverex.princess_dragon_cave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.BaseGameActivity;
import common.SoundIds;

import static org.junit.Assert.*;

/** Level 0, the castle maze: walked to the exit by swipes, it is won; it cannot be lost. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Level0PlayTest {
  @Test
  public void swipesThroughTheMazeWin() {
    GameHost host = LevelRun.open(0);
    LabyrinthLevel level = (LabyrinthLevel) BaseGameActivity.currentScreen;
    LabyrinthLevel.Hero hero = level.hero;
    LevelRun.walkMaze(host, level, level.maze.generator.grid, () -> Math.round(hero.posX), () -> Math.round(hero.posY),
        () -> (int) hero.heading, () -> !hero.pendingTurn && hero.state == 0);
    LevelRun.backToMenu(host);
    assertEquals(1, BaseGameActivity.getLevelId());
    assertEquals(1, BaseGameActivity.getSelectedLevelId());
    assertTrue(LevelRun.played(SoundIds.music_b, 1f));
    // An exit on the y = 0 edge is open outward too, so with one inner neighbour it is a straight tile.
    assertTrue(LevelRun.edgeExitTileIs(host, level, level.maze.generator.grid, "CastleLabyrinthRenderer", "tiles", "straightNorth"));
  }
}
