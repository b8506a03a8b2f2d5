package app.dorverex.princess_dragon_cave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.core.BaseGameActivity;
import app.render.MeshRenderer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartGameTest {
  @Test
  public void startShowsTheMenuOverTheMap() throws Exception {
    GameHost host = GameHost.start();
    host.runUntil("meshes loaded", 600, MeshRenderer::isLoaded2);
    host.runUntil("menu", 200, () -> host.activity.ui != null);
    for (int i = 0; i < 30; i++) host.frame();
    host.screenshot(new File("target/start.png"));
    assertEquals(-1, BaseGameActivity.interstitial.levelId);
  }
}
