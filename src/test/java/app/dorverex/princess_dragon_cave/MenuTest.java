/*
 * Drives the main menu from MainActivity's start at a fixed 360x640dp xxhdpi screen, each test
 * calling MenuRun.start and then acting through taps, drags and back presses on the GameHost.
 * State is read back from static BaseGameActivity fields (currentScreen, the dialog stack, the
 * selected level) and from the stored prefs. Prefs and files written before MenuRun.start, such as
 * levelId, feedback_count and the promo files, stand for what earlier runs would have left. Input
 * is followed by host.frame() before the asserts, either directly or inside MenuRun.tap.
 */
package app.dorverex.princess_dragon_cave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.opengl.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import app.core.BaseGameActivity;
import app.core.MenuStringIds;
import app.core.ExitPrompt;
import app.core.SoundManager;
import app.core.StringIds;
import app.download.Prefs;
import app.overlay.PopupOverlay;
import app.overlay.SettingsDialog;
import app.render.MeshRenderer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The menu, each part used as a player does, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MenuTest {

  /** The level strip (tap, scroll), a marker on the map, locked levels refused, the girl walks. */
  @Test
  public void pickALevel() {
    MenuRun.prefs().edit().putInt("levelId", 2).commit(); // levels 0..2 open
    GameHost host = MenuRun.start();
    MainMenu menu = (MainMenu) host.activity.ui;
    MenuRun.tap(host, menu.selector.actionButton.view); // "Levels" slides the strip in
    // The slide has ended once the strip's top margin equals that of layouts[1], its shown layout;
    // a tap before then would aim at a moving view.
    host.runUntil("strip shown", 100, () -> menu.selector.params.topMargin == menu.selector.layouts[1].topMargin);

    // The strip's items are children of the scroller's first child and are labelled from 1, so the
    // item "3" is level id 2.
    LinearLayout strip = (LinearLayout) menu.selector.scroller.getChildAt(0);
    MenuRun.tap(host, MenuRun.text(strip, "3"));
    assertEquals(2, BaseGameActivity.getSelectedLevelId());
    assertEquals(2, Prefs.getInt("selectedLevelId", host.activity));
    // The strip scrolls so that the selected item starts at its left edge: two items of itemSize
    // each, truncated to int because getScrollX is an int.
    assertEquals((int) (2 * menu.selector.scroller.itemSize), menu.selector.scroller.getScrollX());
    LevelSelect map = (LevelSelect) BaseGameActivity.currentScreen;
    // The wait ends when girl.state is 0, and only then is her position compared with marker 3's
    // map point, within 0.05.
    host.runUntil("girl at marker 3", 300, () -> map.girl.state == 0);
    assertEquals(LevelSelect.levelX(2), map.girl.posX, 0.05f);
    assertEquals(LevelSelect.levelY(2), map.girl.posY, 0.05f);

    host.frame();
    tapMarker(host, 3); // locked
    // Level id 3 is above the stored levelId of 2, so the tap is refused and the selection stays
    // at 2.
    assertEquals(2, BaseGameActivity.getSelectedLevelId());
    // tapMarker takes a level id, so 1 is the marker that the strip labels "2".
    tapMarker(host, 1);
    assertEquals(1, BaseGameActivity.getSelectedLevelId());
    assertEquals(1, Prefs.getInt("selectedLevelId", host.activity));
    // A pick on the map also moves the strip, here to one itemSize.
    host.runUntil("strip at level 2", 100,
        () -> menu.selector.scroller.getScrollX() == (int) menu.selector.scroller.itemSize);
    LevelSelect map2 = (LevelSelect) BaseGameActivity.currentScreen;
    host.runUntil("girl at marker 2", 300, () -> map2.girl.state == 0);
    assertEquals(LevelSelect.levelX(1), map2.girl.posX, 0.05f);

    float[] at = MenuRun.centre(menu.selector.scroller);
    // Dragging right to left moves the strip toward higher levels. A 600 px drag overshoots, and
    // the selection stops at id 2, the last open level.
    host.drag(at[0] + 300, at[1], at[0] - 300, at[1]); // as far as the strip goes: the last open level
    host.frame();
    assertEquals(2, BaseGameActivity.getSelectedLevelId());
    assertEquals(2, Prefs.getInt("selectedLevelId", host.activity));

    MenuRun.tap(host, menu.playButton.view); // Play, then back: the new menu's strip is at the selection
    host.activity.onBackPressed();
    host.frame();
    // Leaving the level builds a new MainMenu, so ui is read again; its strip already starts at
    // the selected item.
    MainMenu menu2 = (MainMenu) host.activity.ui;
    assertEquals((int) (2 * menu2.selector.scroller.itemSize), menu2.selector.scroller.getScrollX());
  }

  /** Taps where marker i shows on the screen (the camera's own projection of the map plane). */
  private static void tapMarker(GameHost host, int i) {
    // Rebuilds the view-projection matrix from the renderer's camera fields and maps marker i's
    // point on the map plane (z 0) to window pixels.
    MeshRenderer r = host.renderer;
    float[] view = new float[16], projection = new float[16], vp = new float[16], p = new float[4];
    // The up vector is +z, so the map lies in the x,y plane.
    Matrix.setLookAtM(view, 0, r.cameraPosition[0], r.cameraPosition[1], r.cameraPosition[2],
        r.cameraTarget[0], r.cameraTarget[1], r.cameraTarget[2], 0, 0, 1);
    float h = r.frustumHalfSize;
    // For a perspective frustum, clip x and y do not depend on the far plane, so the fixed value
    // of 1000 does not move the computed point.
    Matrix.frustumM(projection, 0, -MeshRenderer.aspectX * h, MeshRenderer.aspectX * h,
        -MeshRenderer.aspectY * h, MeshRenderer.aspectY * h, r.nearPlane, 1000);
    Matrix.multiplyMM(vp, 0, projection, 0, view, 0);
    Matrix.multiplyMV(p, 0, vp, 0, new float[] {LevelSelect.levelX(i), LevelSelect.levelY(i), 0, 1}, 0);
    // Dividing by w gives device coordinates in -1..1. x is scaled to 0..WIDTH, and y is flipped
    // because screen y grows downward. For example, (0, 0) lands at the screen centre and (1, 1)
    // at (WIDTH, 0).
    float x = (p[0] / p[3] + 1) / 2 * GameHost.WIDTH, y = (1 - p[1] / p[3]) / 2 * GameHost.HEIGHT;
    // A marker off the screen would send the tap somewhere else, so the test fails here and
    // reports the computed point.
    assertTrue("marker " + i + " on screen: " + x + "," + y, x > 0 && x < GameHost.WIDTH && y > 0 && y < GameHost.HEIGHT);
    host.tap(x, y);
    host.frame();
  }

  /** Settings from the settings button and from the badge; version, volumes, OK and back close it. */
  @Test
  public void settingsDialog() throws Exception {
    GameHost host = MenuRun.start();
    MainMenu menu = (MainMenu) host.activity.ui;
    MenuRun.tap(host, menu.settingsButton.view);
    // The settings button pushes a SettingsDialog onto the dialog stack, so the dialog is the top
    // entry.
    SettingsDialog dialog = (SettingsDialog) MenuRun.top();
    assertTrue(dialog.root.isAttachedToWindow());
    String version = host.activity.getPackageManager().getPackageInfo(host.activity.getPackageName(), 0).versionName;
    // MenuRun.text matches only whole texts, so the label, two spaces and the package's
    // versionName must appear exactly as joined.
    assertNotNull(MenuRun.text(dialog.root, "Version:  " + version));

    ViewGroup rows = MenuRun.rows(dialog);
    // Row 0 is music and row 1 is master volume; each row holds its SeekBar as its first child.
    SeekBar music = (SeekBar) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
    SeekBar master = (SeekBar) ((ViewGroup) rows.getChildAt(1)).getChildAt(0);
    // musicPlayer is private, so reflection fetches the live MediaPlayer in order to read its
    // shadow's volume.
    Field player = SoundManager.class.getDeclaredField("musicPlayer");
    player.setAccessible(true);
    MediaPlayer playing = (MediaPlayer) player.get(BaseGameActivity.getSoundManager());
    // The slide is a real drag, so the stored value only comes near 0.5, which is why the
    // tolerance is 0.1.
    slide(host, music, 0.5f);
    float musicVolume = Prefs.getFloat("musicVolume", host.activity);
    assertEquals(0.5f, musicVolume, 0.1f);
    assertEquals(1f * musicVolume, shadowOf(playing).getLeftVolume(), 1e-4f); // master at its first-run 1.0
    slide(host, master, 0.5f);
    float volume = Prefs.getFloat("volume", host.activity);
    assertEquals(0.5f, volume, 0.1f);
    // The player's volume is the product of the two stored values, about 0.25 here, and it is
    // checked against them exactly.
    assertEquals(volume * musicVolume, shadowOf(playing).getLeftVolume(), 1e-4f);

    // Tapping the OK button detaches the dialog and pops it off the stack, which leaves the menu
    // on top.
    MenuRun.tap(host, MenuRun.text(dialog.root, host.activity.getString(StringIds.dismissButtonText)));
    assertFalse(dialog.root.isAttachedToWindow());
    assertSame(menu, MenuRun.top());

    MenuRun.tap(host, MainActivity.messageView); // the difficulty badge
    SettingsDialog fromBadge = (SettingsDialog) MenuRun.top();
    assertTrue(fromBadge.root.isAttachedToWindow());
    // Back closes the dialog rather than finishing the activity.
    host.activity.onBackPressed();
    assertFalse(fromBadge.root.isAttachedToWindow());
    assertSame(menu, MenuRun.top());
    assertFalse(host.activity.isFinishing());
  }

  /** Moves the slider's thumb from its left end to the given fraction of its width. */
  private static void slide(GameHost host, SeekBar bar, float fraction) {
    float[] at = MenuRun.centre(bar);
    float left = at[0] - bar.getWidth() / 2f;
    // The thumb's track is the width less both paddings, and the drag runs from its left end,
    // value 0, to the given fraction along it. For a 300 px bar with 20 px padding on each side
    // and fraction 0.5, the drag ends at left + 20 + 130.
    host.drag(left + bar.getPaddingLeft(), at[1],
        left + bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()), at[1]);
    host.frame();
  }

  /** A difficulty row is kept as "sloznost", shown on the badge and marked, and the next level gets it. */
  @Test
  public void difficulty() {
    GameHost host = MenuRun.start();
    MainMenu menu = (MainMenu) host.activity.ui;
    MenuRun.tap(host, MainActivity.messageView);
    SettingsDialog dialog = (SettingsDialog) MenuRun.top();
    // DIFFICULTY_4 is the fourth row's name, and the assert below shows it is stored as index 3
    // under "sloznost".
    String hard = host.activity.getString(res.StringRes.DIFFICULTY_4);
    // This is the badge's text size while it still shows the first-run difficulty name.
    float veryEasySize = MainActivity.messageView.getTextSize();
    MenuRun.tap(host, MenuRun.text(dialog.root, hard));
    assertEquals(3, Prefs.getInt("sloznost", host.activity));
    assertEquals(hard, MainActivity.messageView.getText().toString());
    assertTrue("the shorter name fits the badge larger", MainActivity.messageView.getTextSize() > veryEasySize);
    ViewGroup rows = (ViewGroup) MenuRun.rows(dialog).getChildAt(2);
    // The marks are compared by bitmap instance: the mark of the chosen entry must differ from
    // that of the first entry.
    Bitmap hardMark = ((BitmapDrawable) ((ImageView) rows.getChildAt(6)).getDrawable()).getBitmap();
    Bitmap easyMark = ((BitmapDrawable) ((ImageView) rows.getChildAt(0)).getDrawable()).getBitmap();
    assertNotSame(hardMark, easyMark);
    MenuRun.tap(host, MenuRun.text(dialog.root, host.activity.getString(StringIds.dismissButtonText)));

    MenuRun.tap(host, menu.playButton.view);
    // No level was picked, so Play starts level 0, which reads difficulty 3 from prefs.
    assertEquals(0, BaseGameActivity.currentScreen.levelId);
    assertEquals(3, ((LevelBase) BaseGameActivity.currentScreen).difficulty);
  }

  /** Back in a level shows the menu; back in the menu opens the promo exit prompt (Dismiss, back twice exits). */
  @Test
  public void backAndExit() throws Exception {
    File files = RuntimeEnvironment.getApplication().getFilesDir();
    // The [exit] entry names a promo, and its image is stored under that same name plus .jpg. Both
    // are written before start, and the test then waits until the promo reports ready.
    try (FileOutputStream out = new FileOutputStream(new File(files, "ad_settings.txt"))) {
      out.write("[exit]com.example.promoted\n".getBytes("UTF-8"));
    }
    try (FileOutputStream out = new FileOutputStream(new File(files, "com.example.promoted.jpg"))) {
      // Any decodable 64x64 JPEG serves as the promo image.
      Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    GameHost host = MenuRun.start();
    host.runUntil("promo ready", 300, () -> BaseGameActivity.getAdControl().promo.isReady());
    MenuRun.tap(host, host.activity.ui.playButton.view);
    assertTrue(BaseGameActivity.currentScreen.isActive());
    // Back inside a level returns to the menu: ui is set again and currentScreen is the map, id
    // -1.
    host.activity.onBackPressed();
    host.frame();
    assertNotNull(host.activity.ui);
    assertEquals(-1, BaseGameActivity.currentScreen.levelId);

    // The prompt's buttons are searched for from the content view.
    View content = host.activity.findViewById(android.R.id.content);
    host.activity.onBackPressed();
    host.frame();
    // Back on the menu pushes an ExitPrompt that shows both an Exit and a Dismiss button.
    assertTrue(MenuRun.top() instanceof ExitPrompt);
    assertNotNull(MenuRun.text(content, host.activity.getString(MenuStringIds.exitButton)));
    MenuRun.tap(host, MenuRun.text(content, host.activity.getString(MenuStringIds.dismissButton)));
    // Dismiss removes the prompt's buttons and pops it, leaving the menu on top with the activity
    // still running.
    assertNull(MenuRun.text(content, host.activity.getString(MenuStringIds.dismissButton)));
    assertSame(host.activity.ui, MenuRun.top());
    assertFalse(host.activity.isFinishing());

    host.activity.onBackPressed();
    // This is a real wall-clock pause, so the time between the two back presses is about one
    // second.
    Thread.sleep(1000);
    host.activity.onBackPressed(); // a second later, back only closes the prompt
    assertSame(host.activity.ui, MenuRun.top());
    assertFalse(host.activity.isFinishing());
    // Two presses without a pause: the first opens the prompt and the second finishes the
    // activity.
    host.activity.onBackPressed();
    host.activity.onBackPressed();
    assertTrue(host.activity.isFinishing());
  }

  /** The eleventh finished level asks for a rating; "rate" opens the game's store page. */
  @Test
  public void ratePrompt() {
    MenuRun.prefs().edit().putInt("feedback_count", 10).commit(); // ten levels finished before
    GameHost host = MenuRun.start();
    MenuRun.tap(host, host.activity.ui.playButton.view);
    LevelBase level = (LevelBase) BaseGameActivity.currentScreen;
    // runUntil calls level.tick as its condition, so every round also advances the level until
    // tick returns true.
    host.runUntil("level ready", 300, level::tick);
    // Ending the level raises the finished count from ten to eleven, which brings up the rate
    // AlertDialog.
    level.gameOver();
    host.runUntil("rate prompt", 300, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(prompt.isShowing());
    // The menu comes back while the dialog still shows, and the positive button is clicked only
    // after that.
    host.runUntil("menu", 100, () -> host.activity.ui != null);
    // The positive button starts an ACTION_VIEW intent for this package's market page and stores
    // feedback as true.
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.frame();
    Intent store = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://details?id=" + host.activity.getPackageName(), store.getDataString());
    assertTrue(Prefs.getBoolean("feedback", host.activity));
  }

  /** Resume in a level shows the continue popup, which holds the level until tapped; a config change rebuilds it. */
  @Test
  public void resume() {
    GameHost host = MenuRun.start();
    MenuRun.tap(host, host.activity.ui.playButton.view);
    LevelBase level = (LevelBase) BaseGameActivity.currentScreen;
    host.runUntil("level ready", 300, level::tick);
    // Pausing and then resuming inside a level pushes the continue popup and leaves no menu.
    host.controller.pause().resume();
    host.frame();
    assertTrue(MenuRun.top() instanceof PopupOverlay);
    assertNull(host.activity.ui);

    Configuration turned = new Configuration(host.activity.getResources().getConfiguration());
    turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
    Object before = MenuRun.top();
    // The popup is rebuilt: the stack still has one entry, but it is a different object.
    host.controller.configurationChange(turned);
    host.frame();
    assertEquals(1, BaseGameActivity.getDialogStack().size());
    assertTrue(MenuRun.top() instanceof PopupOverlay && MenuRun.top() != before);

    level.gameOver(); // the end countdown waits while the popup shows
    // Sixty frames pass with the popup up, and the menu does not come back.
    for (int i = 0; i < 60; i++) host.frame();
    assertNull(host.activity.ui);
    View button = MenuRun.text(BaseGameActivity.getRootLayout(), host.activity.getString(StringIds.popupButtonText));
    MenuRun.tap(host, button);
    // Tapping the button detaches it and empties the stack, so the timer's ticks reach the level
    // again.
    assertFalse(button.isAttachedToWindow());
    assertTrue(BaseGameActivity.getDialogStack().isEmpty());
    // the level goes on to its end: the interstitial or the menu
    host.runUntil("level end", 200, () -> host.activity.ui != null || BaseGameActivity.getAdControl().lastShowTime > 0);

    host.controller.pause().resume(); // resume after the level: the menu
    host.frame();
    assertNotNull(host.activity.ui);
    assertSame(host.activity.ui, MenuRun.top());
  }
}
