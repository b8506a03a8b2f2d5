package app.dorverex.princess_dragon_cave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/** Rules under levels 5..9 that their plays to a win and a loss do not reach. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LevelsBRulesTest {
  /** A fresh forest road whose only obstacle, of the given kind, covers distance 5 to 6. */
  private static Level6Scene road(int kind) {
    Level6Scene level = new Level6Scene(6, 0);
    level.roadGenerator.obstacles.clear();
    level.roadGenerator.obstacles.put(5, level.roadGenerator.new Obstacle(5, kind));
    return level;
  }

  private static void runTo(Level6Scene level, float distance) {
    while (!level.finished && level.hero.distance < distance) level.hero.update();
  }

  @Test
  public void aLowObstacleNeedsAJumpAndAHighOneADuckHeldUnderIt() throws Exception {
    GameHost host = TickRun.open(6);
    Level6Scene level = road(0);
    runTo(level, 6);
    assertTrue(level.finished);
    assertEquals(3, level.hero.state);
    // a jump lands on the 30th tick (3 units)
    level = road(0);
    host.swipe("up");
    for (int i = 0; i < 29; i++) level.hero.update();
    assertEquals(1, level.hero.state);
    level.hero.update();
    assertEquals(0, level.hero.state);
    // a duck lasts 20 ticks (2 units), but not while under the high obstacle: one begun 1.5 before it holds
    level = road(3);
    runTo(level, 3.5f);
    host.swipe("down");
    runTo(level, 6);
    assertFalse(level.finished);
    assertEquals(2, level.hero.state);
    runTo(level, 6.5f);
    assertEquals(0, level.hero.state);
  }

  @Test
  public void anObstacleOrAPitBlocksOneLane() throws Exception {
    GameHost host = TickRun.open(6);
    Level6Scene level = road(1); // the right lane, where the hero starts
    runTo(level, 6);
    assertTrue(level.finished);
    level = road(1);
    host.swipe("left");
    runTo(level, 6);
    assertFalse(level.finished);
    assertEquals(-0.5f, level.hero.lateral, 0);
    assertEquals(0, level.hero.tilt, 0);
    level = road(2); // the left lane
    host.swipe("left");
    runTo(level, 6);
    assertTrue(level.finished);
    // level 8: a pit of 2 blocks lane +0.2
    Level8Scene road8 = new Level8Scene(8, 0);
    road8.terrain.pits.clear();
    road8.terrain.pits.put(25, 2);
    host.swipe("right");
    while (!road8.finished && road8.hero.progress < 26) road8.hero.update();
    assertTrue(road8.finished);
    assertEquals(5, road8.hero.state);
  }

  @Test
  public void aSlideMustEndOnALogAndIsNotTurnedMidway() throws Exception {
    GameHost host = TickRun.open(7);
    Level7Scene level = new Level7Scene(7, 0);
    Level7Scene.Hero hero = level.hero;
    while (hero.mode != 0 || hero.pendingTurn != 0) hero.update(); // the start slide onto the first log
    host.swipe("right");
    hero.update();
    assertEquals(1, hero.mode);
    host.swipe("left");
    assertEquals(2, hero.targetLane);
    while (hero.mode == 1) hero.update();
    // the slide ends 2 units on, still beside the first log, in the lane of no log there
    assertEquals(2, hero.mode);
    hero.update();
    assertTrue(level.finished);
    assertFalse(level.won);
  }
}
