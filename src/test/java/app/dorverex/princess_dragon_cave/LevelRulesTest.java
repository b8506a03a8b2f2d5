package app.dorverex.princess_dragon_cave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.BaseGameActivity;
import app.download.PathGenerator;
import common.SoundIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/** The rules levels 0..4 rest on, on paths the level plays do not take. The game timer is stopped: the test ticks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LevelRulesTest {
  /** Maze: a swipe within 300 ms of the last is dropped; a reverse queued in a straight corridor is taken at the next cell centre. */
  @Test
  public void mazeDropsQuickSwipesAndTakesAQueuedTurnAtTheNextCellCentre() throws Exception {
    GameHost host = TickRun.open(0);
    LabyrinthLevel level = (LabyrinthLevel) BaseGameActivity.currentScreen;
    LabyrinthLevel.Hero hero = level.hero;
    PathGenerator.Grid grid = level.maze.generator.grid;
    host.swipe("right");
    host.swipe("left");
    assertEquals((int) hero.heading + 90, hero.targetAngle);

    // a cell (ax, ay) whose neighbour along f is a straight corridor: open ahead, walls at both sides
    int[][] dirs = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    int ax = -1, ay = 0, d = 0;
    for (int i = 0; i < grid.width * grid.height * 4 && ax < 0; i++) {
      int x = i / 4 % grid.width, y = i / 4 / grid.width;
      int[] f = dirs[i % 4], s = dirs[(i + 1) % 4];
      int bx = x + f[0], by = y + f[1];
      if (grid.isOpen(x, y) && grid.isOpen(bx, by) && grid.isOpen(bx + f[0], by + f[1])
          && !grid.isOpen(bx + s[0], by + s[1]) && !grid.isOpen(bx - s[0], by - s[1])) {
        ax = x; ay = y; d = i % 4;
      }
    }
    assertTrue("a straight corridor", ax >= 0);
    int[] f = dirs[d];
    hero.posX = hero.cell[0] = ax;
    hero.posY = hero.cell[1] = ay;
    hero.heading = hero.targetAngle = d * 90;
    swipeAfterDebounce(host, "up");
    for (int i = 0; i < 5; i++) TickRun.tick(host);
    swipeAfterDebounce(host, "down"); // walking from a to b
    float furthest = 0;
    for (int i = 0; i < 30; i++) {
      TickRun.tick(host);
      furthest = Math.max(furthest, (hero.posX - ax) * f[0] + (hero.posY - ay) * f[1]);
    }
    assertEquals(1, furthest, 0.06); // turned at b's centre, not walked on
    assertEquals(1, hero.state); // and without a stop
    assertEquals(d * 90 + 180, hero.heading, 0);
    assertEquals(0.25, (hero.posX - ax) * f[0] + (hero.posY - ay) * f[1], 0.06);
  }

  /** Lanes: a rock hits only within 0.7 of its lane, so a late lane change passes beside it and an early one runs into it; after the end swipes are refused. */
  @Test
  public void aRockHitsOnlyNearItsLane() throws Exception {
    GameHost host = TickRun.open(2);
    LevelTwoScene level = (LevelTwoScene) BaseGameActivity.currentScreen;
    LevelTwoScene.Hero hero = level.hero;
    int first = nextRock(level, 0), second = nextRock(level, first + 1);
    int lane = level.map.obstacles.get(first)[1];
    if (hero.tilt * lane > 0) host.swipe(lane > 0 ? "left" : "right");
    TickRun.until(host, "just before the first rock", 400, () -> hero.y >= first - 0.1f);
    host.swipe(lane > 0 ? "right" : "left"); // into its lane while at its row
    TickRun.until(host, "past the first rock", 20, () -> hero.y > first + 0.7f);
    assertFalse(level.finished);

    int lane2 = level.map.obstacles.get(second)[1];
    if (hero.tilt * lane2 > 0) host.swipe(lane2 > 0 ? "left" : "right");
    TickRun.until(host, "two rows before the second rock", 400, () -> hero.y >= second - 2);
    host.swipe(lane2 > 0 ? "right" : "left");
    TickRun.until(host, "the second rock hit", 30, () -> level.finished);
    assertEquals(5, hero.state);
    int tilt = hero.tilt;
    host.swipe(lane2 > 0 ? "left" : "right");
    assertEquals(tilt, hero.tilt);
  }

  /** River lights: a row with two torches or more within rows -10..+9 lights its nearest torch and its second nearest. */
  @Test
  public void eachRowLightsItsTwoNearestTorches() throws Exception {
    TickRun.open(2);
    LevelTwoScene.TorchMap map = ((LevelTwoScene) BaseGameActivity.currentScreen).map;
    for (int row = 0; row < map.length - 1; row++) {
      List<Float> distances = new ArrayList<>();
      for (int i = -10; i < 10; i++)
        if (map.torches.get(row + i) != null) distances.add(Math.abs(row - map.torches.get(row + i).y));
      if (distances.size() < 2) continue;
      Collections.sort(distances);
      assertEquals(distances.get(0), Math.abs(row - map.nearest.get(row).y), 0);
      assertNotNull("row " + row, map.secondNearest.get(row));
      assertEquals(distances.get(1), Math.abs(row - map.secondNearest.get(row).y), 0);
    }
  }

  /** End: the first of win and game over counts; a replayed level unlocks nothing but selects the next. */
  @Test
  public void theFirstEndCountsAndAReplayUnlocksNothing() throws Exception {
    GameHost host = TickRun.open(0);
    LabyrinthLevel level = (LabyrinthLevel) BaseGameActivity.currentScreen;
    level.gameOver();
    level.win();
    assertFalse(level.won);
    assertEquals(0, BaseGameActivity.getLevelId());
    assertFalse(LevelRun.played(SoundIds.music_b, 0f));
    TickRun.backToMenu(host, 50); // the game over's delay, not the win's 10

    BaseGameActivity.setLevelId(3);
    new LabyrinthLevel(0, 0).win();
    assertEquals(3, BaseGameActivity.getLevelId());
    assertEquals(1, BaseGameActivity.getSelectedLevelId());
    assertTrue(LevelRun.played(SoundIds.music_b, 1f));
  }

  private static int nextRock(LevelTwoScene level, int row) {
    while (level.map.obstacles.get(row) == null) row++;
    return row;
  }

  private static void swipeAfterDebounce(GameHost host, String direction) {
    long t = System.currentTimeMillis();
    host.runUntil("300 ms", 30, () -> System.currentTimeMillis() - t > 300);
    host.swipe(direction);
  }
}
