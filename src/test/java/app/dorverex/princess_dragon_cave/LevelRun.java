package app.dorverex.princess_dragon_cave;

import android.view.View;

import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import app.cave.CaveRenderer;
import app.core.BaseGameActivity;
import app.download.PathGenerator;
import game.Level;

import static org.robolectric.Shadows.shadowOf;

/** Opens a level from the menu as a player does, walks a maze level, and follows a finished level back to the menu. */
final class LevelRun {
  private LevelRun() {}

  /** Starts the game (MenuRun.start), unlocks and selects level n, taps the menu's Play button, waits for the level to be ready. */
  static GameHost open(int n) {
    GameHost host = MenuRun.start();
    BaseGameActivity.setLevelId(n);
    BaseGameActivity.setSelectedLevelId(n);
    View play = host.activity.ui.playButton.container;
    int[] at = new int[2];
    play.getLocationInWindow(at);
    host.tap(at[0] + play.getWidth() / 2f, at[1] + play.getHeight() / 2f);
    host.runUntil("level " + n + " ready", 300, () -> BaseGameActivity.currentScreen.levelId == n
        && CaveRenderer.levelRenderer != null && CaveRenderer.levelRenderer.isReady());
    sounds().clearPlayed();
    return host;
  }

  /** After the end delay: the interstitial (closed with back, as a player does) or the main menu over the map. */
  static void backToMenu(GameHost host) {
    host.runUntil("main menu", 400, () -> {
      if (host.activity.ui == null && BaseGameActivity.getAdControl().lastShowTime > 0) host.activity.onBackPressed();
      return host.activity.ui != null && BaseGameActivity.currentScreen.levelId == -1;
    });
  }

  /** Whether the sound pool played the raw sound resId at the given volume or louder. */
  static boolean played(int resId, float volume) {
    while (true) {
      try {
        // The game's timer thread may add a playback meanwhile.
        return sounds().getResourcePlaybacks(resId).stream().anyMatch(p -> p.leftVolume >= volume);
      } catch (java.util.ConcurrentModificationException e) {
        Thread.yield();
      }
    }
  }

  static ShadowSoundPool sounds() {
    try {
      Field manager = Class.forName("app.core.SoundManager").getDeclaredField("soundPoolManager");
      manager.setAccessible(true);
      Object m = manager.get(null);
      Field pool = m.getClass().getDeclaredField("soundPool");
      pool.setAccessible(true);
      return shadowOf((android.media.SoundPool) pool.get(m));
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Walks a maze level (0 or 4) to its exit as a player does: at each stop, a turn swipe toward the
   * shortest way out, 300 ms, then a swipe up to walk on until the walker stops again.
   */
  static void walkMaze(GameHost host, Level level, PathGenerator.Grid grid, IntSupplier x, IntSupplier y,
      IntSupplier facing, BooleanSupplier stopped) {
    for (int moves = 0; !level.finished; moves++) {
      if (moves == 200) throw new AssertionError("too many moves");
      int want = firstStep(grid, x.getAsInt(), y.getAsInt());
      int turn = ((want - facing.getAsInt()) % 360 + 360) % 360;
      if (turn != 0) {
        host.swipe(turn == 90 ? "right" : turn == 270 ? "left" : "down");
        host.runUntil("turned", 20, () -> (facing.getAsInt() - want) % 360 == 0);
        for (int i = 0; i < 10; i++) host.frame(); // past the 300 ms between swipes
      }
      host.swipe("up");
      host.runUntil("walked", 400, () -> level.finished || stopped.getAsBoolean());
    }
  }

  /**
   * Makes (1, 0) the maze's exit on its y = 0 edge, open only toward (1, 1), builds the maze's scene renderer
   * (an inner class of CaveRenderer) for the level anew, and tells whether it gives the exit the named tile mesh.
   */
  static boolean edgeExitTileIs(GameHost host, Level level, PathGenerator.Grid grid, String behavior, String tiles, String mesh) {
    grid.setOpen(0, 0, false);
    grid.setOpen(2, 0, false);
    grid.setOpen(1, 0, true);
    grid.setOpen(1, 1, true);
    grid.target[0] = 1;
    grid.target[1] = 0;
    try {
      Class<?> type = Class.forName("app.cave.CaveRenderer$" + behavior);
      java.lang.reflect.Constructor<?> make = type.getDeclaredConstructor(CaveRenderer.class, level.getClass());
      make.setAccessible(true);
      Object built = make.newInstance(host.renderer, level);
      Field tileGrid = type.getDeclaredField(tiles), wanted = type.getDeclaredField(mesh);
      tileGrid.setAccessible(true);
      wanted.setAccessible(true);
      return ((Object[][]) tileGrid.get(built))[1][0] == wanted.get(built);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The heading (0 = +y, 90 = +x, 180 = -y, 270 = -x) of the first step of a shortest way through the maze. */
  private static int firstStep(PathGenerator.Grid grid, int x, int y) {
    int[][] from = new int[grid.width * grid.height][];
    ArrayDeque<int[]> queue = new ArrayDeque<>();
    queue.add(new int[] {grid.target[0], grid.target[1]});
    from[grid.target[0] * grid.height + grid.target[1]] = grid.target;
    int[][] moves = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    while (!queue.isEmpty()) {
      int[] c = queue.poll();
      for (int[] m : moves) {
        int nx = c[0] + m[0], ny = c[1] + m[1];
        if (!grid.isOpen(nx, ny) || from[nx * grid.height + ny] != null) continue;
        from[nx * grid.height + ny] = c;
        queue.add(new int[] {nx, ny});
      }
    }
    int[] next = from[x * grid.height + y];
    if (next == null) throw new AssertionError("no way from " + x + "," + y);
    int dx = next[0] - x, dy = next[1] - y;
    return dx == 1 ? 90 : dx == -1 ? 270 : dy == 1 ? 0 : 180;
  }
}
