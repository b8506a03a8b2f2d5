package app.dorverex.princess_dragon_cave;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import app.core.BaseGameActivity;
import app.download.Prefs;
import common.SoundIds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a level at full speed: the game timer thread is stopped and the test gives its ticks, each
 * followed by a frame. Levels 5..9 last 1100 to 2500 ticks, which at the timer's 30 ms would take
 * longer than a test may.
 */
final class TickRun {
  private TickRun() {}

  /** Opens level n from the menu (LevelRun.open), then stops the game timer. */
  static GameHost open(int n) throws InterruptedException {
    GameHost host = LevelRun.open(n);
    Thread timer = BaseGameActivity.getTimerThread();
    while (timer.isAlive()) { // an interrupt that lands inside a tick can be swallowed there
      timer.interrupt();
      timer.join(100);
    }
    return host;
  }

  /** One tick as GameTimerThread gives it (to the map, or to a level while no dialog is up), then a frame. */
  static void tick(GameHost host) {
    if (!BaseGameActivity.currentScreen.isActive()) host.activity.onMapTick();
    else if (BaseGameActivity.getDialogStack().isEmpty()) host.activity.onGameTick();
    shadowOf(Looper.getMainLooper()).idle();
    host.renderer.onDrawFrame(null);
  }

  static void until(GameHost host, String what, int maxTicks, BooleanSupplier condition) {
    for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) tick(host);
    if (!condition.getAsBoolean()) throw new AssertionError("not reached: " + what);
  }

  /** The level just won: the next one unlocked and selected, the win sound and no fail sound; then as backToMenu. */
  static void wonThenMenu(GameHost host, int delay) {
    LevelBase level = (LevelBase) BaseGameActivity.currentScreen;
    assertTrue(level.won);
    assertEquals(level.levelId + 1, BaseGameActivity.getLevelId());
    assertEquals((level.levelId + 1) % 10, BaseGameActivity.getSelectedLevelId());
    assertTrue(LevelRun.sounds().wasResourcePlayed(SoundIds.music_b));
    backToMenu(host, delay);
    assertFalse(LevelRun.sounds().wasResourcePlayed(SoundIds.music_c));
  }

  /** The level just lost: nothing unlocked, no win sound; then as backToMenu. */
  static void lostThenMenu(GameHost host, int delay) {
    LevelBase level = (LevelBase) BaseGameActivity.currentScreen;
    assertFalse(level.won);
    assertEquals(level.levelId, BaseGameActivity.getLevelId());
    backToMenu(host, delay);
    assertFalse(LevelRun.sounds().wasResourcePlayed(SoundIds.music_b));
  }

  /**
   * From the tick that ended the level: the end comes on the tick after `delay` more (the rate
   * prompt's count goes up), once; then the interstitial (closed with back, as a player does) or
   * the main menu over the map.
   */
  static void backToMenu(GameHost host, int delay) {
    for (int i = 0; i < delay; i++) tick(host);
    assertEquals(0, Prefs.getInt("feedback_count", host.activity));
    tick(host);
    assertEquals(1, Prefs.getInt("feedback_count", host.activity));
    tick(host); // with the interstitial up, the level is still ticked
    assertEquals(1, Prefs.getInt("feedback_count", host.activity));
    until(host, "main menu", 400, () -> {
      if (host.activity.ui == null && BaseGameActivity.getAdControl().lastShowTime > 0) host.activity.onBackPressed();
      return host.activity.ui != null && BaseGameActivity.currentScreen.levelId == -1;
    });
  }
}
