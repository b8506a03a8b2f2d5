package app.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dorverex.princess_dragon_cave.GameHost;

import static org.junit.Assert.*;

/**
 * ad_settings.txt as AdControl reads it on each activity create: the interstitial priority list and
 * the app to promote. No download server answers here, so the file already on the device is read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AdSettingsTest {
  private static List<?> priorities(AdControl control) throws Exception {
    Field field = AdControl.class.getDeclaredField("adPriority");
    field.setAccessible(true);
    return new ArrayList<>((List<?>) field.get(control));
  }

  private static void waitFor(String what, AdControl control, List<Integer> expected) throws Exception {
    for (long end = System.currentTimeMillis() + 20_000; !priorities(control).equals(expected); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) fail(what + ": " + priorities(control));
    }
  }

  @Test
  public void theFileReplacesTheDefaultPrioritiesLineByLine() throws Exception {
    File settings = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ad_settings.txt");
    settings.delete();
    GameHost.start();
    AdControl control = BaseGameActivity.getAdControl();
    // no file: the default list
    waitFor("defaults", control, Arrays.asList(7, 0, 3, 8, 13));
    assertNull(control.promo.appToPromote);

    Files.write(settings.toPath(), String.join("\n",
        "[interstitial]5",
        "x[interstitial]3",                                   // one character before [: every app
        "=APP.DORVEREX.PRINCESS_DRAGON_CAVE[interstitial]4",  // this app, case ignored
        "=com.example.other[interstitial]2",                  // another app
        "#app.dorverex.princess_dragon_cave[interstitial]9",  // not "=" + this app
        "[interstitial]eleven",
        "interstitial 6",
        "",
        "[banner]8",
        "[exit]com.example.promo").getBytes());
    control.onCreate();
    // promo loading starts after the file is read for the last time
    for (long end = System.currentTimeMillis() + 20_000; control.promo.imageSize == 0; Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) fail("promo loading not started");
    }
    assertEquals(Arrays.asList(5, 3, 4), priorities(control));
    assertEquals("com.example.promo", control.promo.appToPromote);
  }
}
