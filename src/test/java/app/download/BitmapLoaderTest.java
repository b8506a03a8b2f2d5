package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.dorverex.princess_dragon_cave.R;
import asd.dorverex.abstract_game.util.UtilMetods;

import static org.junit.Assert.*;

/** UI images (menu buttons, panels) and the downloaded promo image, decoded and scaled. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void resourcesAreScaledToTheAskedSizeAndKept() {
    Bitmap face = BitmapLoader.load(context, R.drawable.play_button_face, 123, 45, 0);
    assertEquals(123, face.getWidth());
    assertEquals(45, face.getHeight());
    assertSame(face, BitmapLoader.load(context, R.drawable.play_button_face, 123, 45, 0));
    Bitmap other = BitmapLoader.load(context, R.drawable.play_button_face, 20, 30, 0);
    assertEquals(20, other.getWidth());
    assertEquals(30, other.getHeight());
    // a view not laid out yet asks for size 0; a resource that is no image gives none (and returns)
    assertNull(BitmapLoader.load(context, R.drawable.play_button_face, 0, 45, 0));
    assertNull(BitmapLoader.load(context, R.raw.sound_a, 10, 10, 0));
    assertNull(UtilMetods.getBitmap(context, R.raw.sound_a, 10, 10, 0)); // the older loader alike
  }

  @Test
  public void filesAreScaledIntoBitmapsThatCanBeDrawnOn() throws Exception {
    Bitmap source = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
    source.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "promo.test.png"))) {
      source.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    Bitmap scaled = BitmapLoader.loadBitmap(context, "promo.test.png", 40, 40);
    assertEquals(40, scaled.getWidth());
    assertEquals(40, scaled.getHeight());
    assertEquals(Color.RED, scaled.getPixel(20, 20));
    // ExitPrompt's promo banner paints its labels into the image, also when no scaling was needed
    assertTrue(scaled.isMutable());
    Bitmap image = BitmapLoader.loadBitmap(context, "promo.test.png", 64, 32);
    assertEquals(64, image.getWidth());
    assertTrue(image.isMutable());
    assertEquals(20, BitmapLoader.loadBitmap(context, "promo.test.png", 20, 20).getWidth()); // the full image is kept

    assertNull(BitmapLoader.loadBitmap(context, "absent.test.jpg", 40, 40));
    Files.write(new File(context.getFilesDir(), "broken.test.jpg").toPath(), "not an image".getBytes());
    assertNull(BitmapLoader.loadBitmap(context, "broken.test.jpg", 40, 40));
    assertNull(BitmapLoader.loadBitmap(context, "promo.test.png", 40, 0));
  }
}
