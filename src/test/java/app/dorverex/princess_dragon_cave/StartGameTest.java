/*
 * Starts the game and waits in order for the menu, the loaded meshes, the map scene's renderer and
 * the menu becoming visible as the loading overlay goes. After thirty more frames it saves a
 * screenshot to target/start.png. It then checks that the map is the current screen (id -1), that
 * the menu sits in the root layout, that the difficulty badge is in the activity's window, and
 * that the music player has started.
 */
package app.dorverex.princess_dragon_cave;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;

import app.cave.CaveRenderer;
import app.core.BaseGameActivity;
import app.core.SoundManager;
import app.render.MeshRenderer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start: the main menu over the level map, the loading overlay until the meshes are loaded, music. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartGameTest {
  @Test
  public void startShowsTheMenuOverTheMap() throws Exception {
    GameHost host = GameHost.start();
    host.runUntil("menu", 200, () -> host.activity.ui != null);
    // The menu's root is taken while loading is still going on; the later wait requires this same
    // view to turn visible.
    View menu = host.activity.ui.root;
    host.runUntil("meshes loaded", 600, MeshRenderer::isLoaded);
    host.runUntil("map scene ready", 200, () -> CaveRenderer.levelSelectionRenderer != null && CaveRenderer.levelSelectionRenderer.isReady());
    host.runUntil("loading overlay gone", 100, () -> menu.getVisibility() == View.VISIBLE);
    for (int i = 0; i < 30; i++) host.frame();
    host.screenshot(new File("target/start.png"));

    assertEquals(-1, BaseGameActivity.currentScreen.levelId);
    assertSame(menu.getParent(), BaseGameActivity.getRootLayout());
    assertSame(host.activity.getWindow().getDecorView(), MainActivity.messageView.getRootView());
    // musicPlayer is private, so reflection fetches it in order to ask its shadow for the playback
    // state.
    Field player = SoundManager.class.getDeclaredField("musicPlayer");
    player.setAccessible(true);
    ShadowMediaPlayer music = shadowOf((android.media.MediaPlayer) player.get(BaseGameActivity.getSoundManager()));
    assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
  }
}
