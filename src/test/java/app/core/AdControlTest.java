/*
 * Robolectric tests that start the whole game through GameHost on a 360 by 640 dp xxhdpi screen
 * with native graphics, each inside a StandIns scope closed by try-with-resources. The first
 * checks the ad priority list and promoted app read at startup, and that back in the menu raises
 * ExitPrompt with the promo banner on top. The second loses level 1 repeatedly to check that an
 * interstitial appears at most once a minute, timed by AdControl.lastShowTime, and closes on back
 * or tap.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Arrays;

import app.cave.CaveRenderer;
import app.dorverex.princess_dragon_cave.GameHost;
import app.download.Prefs;
import app.render.MeshRenderer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AdControlTest {
  @Test
  public void adSettingsAndThePromoImageComeFromTheDownloadServer() throws Exception {
    try (StandIns servers = new StandIns("{}")) {
      GameHost host = GameHost.start();
      AdControl ads = BaseGameActivity.getAdControl();
      host.runUntil("promo image downloaded", 300, ads.promo::isReady);
      // stubs/download/ad_settings/ad_settings.txt: a comment line, [interstitial]3, 7 for this app, 13 for another app
      Field priorities = AdControl.class.getDeclaredField("adPriority");
      priorities.setAccessible(true);
      // Of the ids 3, 7 and 13 in that file, only 3 and 7 must remain, in that order, since 13 is
      // listed for another app.
      assertEquals(Arrays.asList(3, 7), priorities.get(ads));
      assertEquals("com.example.other_game", ads.promo.appToPromote);

      host.runUntil("menu", 200, () -> host.activity.ui != null);
      host.activity.onBackPressed();
      host.frame();
      // Back in the menu must not finish the activity; it must leave an ExitPrompt on top of the
      // dialog stack.
      assertFalse(host.activity.isFinishing());
      assertTrue(BaseGameActivity.getDialogStack().get(BaseGameActivity.getDialogStack().size() - 1) instanceof ExitPrompt);
      ViewGroup content = host.activity.findViewById(android.R.id.content);
      // The banner is taken as the last child of the content view, with the promo ImageView as its
      // first child.
      ViewGroup banner = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
      Bitmap shown = ((BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable()).getBitmap();
      // The centre pixel passes when its summed channel distance from the orange is under 30; for
      // example, (225, 125, 28) scores 5 + 5 + 2 = 12.
      int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
      // the promo image is an orange disc (230, 120, 30) on white
      assertTrue(Math.abs(Color.red(centre) - 230) + Math.abs(Color.green(centre) - 120) + Math.abs(Color.blue(centre) - 30) < 30);
    }
  }

  @Test
  public void anInterstitialFollowsALevelAtMostOnceAMinuteAndClosesOnBackOrTap() throws Exception {
    try (StandIns servers = new StandIns("{}")) {
      // level 1 unlocked and picked, as after winning level 0
      Prefs.putInt("levelId", RuntimeEnvironment.getApplication(), 1);
      Prefs.putInt("selectedLevelId", RuntimeEnvironment.getApplication(), 1);
      GameHost host = GameHost.start();
      AdControl ads = BaseGameActivity.getAdControl();
      host.runUntil("ad settings", 300, ads.promo::isReady);
      host.runUntil("meshes loaded", 600, MeshRenderer::isLoaded);

      View ad = playLevelOneToTheEnd(host);
      assertNotNull("interstitial after the level", ad);
      host.activity.onBackPressed();
      host.runUntil("menu after the ad", 100, () -> host.activity.ui != null);
      assertNull(ad.getParent());

      long shownAt = ads.lastShowTime;
      // The second run ends at the menu with no interstitial, and the recorded show time stays
      // unchanged.
      assertNull("no second interstitial within a minute", playLevelOneToTheEnd(host));
      assertEquals(shownAt, ads.lastShowTime);

      // Moving lastShowTime back by 60 000 ms makes the last interstitial a minute old without
      // waiting.
      ads.lastShowTime -= 60_000;
      ad = playLevelOneToTheEnd(host);
      assertNotNull("interstitial once a minute has passed", ad);
      host.tap(GameHost.WIDTH / 2f, GameHost.HEIGHT / 2f);
      host.runUntil("menu after the ad", 100, () -> host.activity.ui != null);
      assertNull(ad.getParent());
    }
  }

  /**
   * Taps Play in the menu; level 1 is a zigzag path that starts along +y, and a swipe to the right
   * at once turns the girl off it: game over. Returns the full-screen view on top once the level
   * has ended, or null when the menu came back instead.
   */
  private static View playLevelOneToTheEnd(GameHost host) {
    // Waits for a non-zero width, since the tap below uses the button's laid-out position and
    // size.
    host.runUntil("menu laid out", 200, () -> host.activity.ui != null && host.activity.ui.playButton.container.getWidth() > 0);
    View play = host.activity.ui.playButton.container;
    int[] at = new int[2];
    play.getLocationInWindow(at);
    host.tap(at[0] + play.getWidth() / 2f, at[1] + play.getHeight() / 2f);
    host.runUntil("level 1", 300, () -> BaseGameActivity.currentScreen.levelId == 1
        && CaveRenderer.levelRenderer != null && CaveRenderer.levelRenderer.isReady());
    host.swipe("right");
    ViewGroup root = BaseGameActivity.getRootLayout();
    // The level has ended when the menu is back, or when the root's top child spans the root's
    // full width and has a click listener, which this helper treats as the interstitial.
    host.runUntil("end of the level", 600, () -> host.activity.ui != null
        || root.getChildAt(root.getChildCount() - 1).getWidth() == root.getWidth()
        && root.getChildAt(root.getChildCount() - 1).hasOnClickListeners());
    return host.activity.ui != null ? null : root.getChildAt(root.getChildCount() - 1);
  }
}
