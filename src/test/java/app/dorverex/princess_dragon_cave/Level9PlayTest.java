package app.dorverex.princess_dragon_cave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.BaseGameActivity;
import app.download.Prefs;

import static org.junit.Assert.*;

/**
 * Level 9, the dragon run: flying on the side away from each fireball's target wins and raises the
 * difficulty; staying on the target side loses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Level9PlayTest {
  @Test
  public void dodgingTheFireballsWinsAndRaisesTheDifficulty() throws Exception {
    GameHost host = TickRun.open(9);
    DragonLevel level = (DragonLevel) BaseGameActivity.currentScreen;
    DragonLevel.Hero hero = level.hero;
    for (int t = 0; !level.finished; t++) {
      assertTrue("too long", t < 3000);
      for (int i = 0; i < level.terrain.directions.size(); i++) {
        if (level.terrain.directions.keyAt(i) < Math.round(hero.x)) continue;
        int want = level.terrain.directions.valueAt(i) > 0 ? -45 : 45; // the other side
        if (hero.direction != want) host.swipe(want > 0 ? "right" : "left");
        break;
      }
      TickRun.tick(host);
    }
    assertTrue(level.terrain.spikes.size() > 0);
    // the last level won selects the first again, in memory and in prefs (which a restart restores)
    assertEquals(0, BaseGameActivity.getSelectedLevelId());
    assertEquals(0, Prefs.getInt("selectedLevelId", host.activity));
    TickRun.wonThenMenu(host, 150);
    // win() runs on every tick of the end delay; the difficulty rose once, and the menu hands it on
    assertEquals(1, Prefs.getInt("sloznost", host.activity));
    assertTrue(Prefs.getBoolean("WinLastLevel", host.activity));
    assertEquals(1, ((MainMenu) host.activity.ui).difficulty);
  }

  @Test
  public void flyingIntoASpikeLoses() throws Exception {
    GameHost host = TickRun.open(9);
    DragonLevel level = (DragonLevel) BaseGameActivity.currentScreen;
    TickRun.until(host, "lost", 2500, () -> level.finished);
    TickRun.lostThenMenu(host, 10);
    assertEquals(0, Prefs.getInt("sloznost", host.activity));
    assertFalse(Prefs.getBoolean("WinLastLevel", host.activity));
  }
}
