package app.dorverex.princess_dragon_cave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.core.BaseGameActivity;
import app.download.Prefs;
import app.overlay.SettingsDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the menu rests on: strip colours, what the menu keeps in prefs, the dialog stack, the rate prompt's count. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MenuRulesTest {

  /** An open level is tinted by its stored score against its bonus count, the selected one stays green; locked slots have no tap. */
  @Test
  public void stripColoursByScore() {
    int[][] scoreAndBonuses = {{1, 2}, {64, 64}, {3, 4}, {63, 64}, {43, 64}, {1, 2}, {5, 0}};
    android.content.SharedPreferences.Editor stored = MenuRun.prefs().edit().putInt("levelId", 6);
    for (int i = 0; i < scoreAndBonuses.length; i++) {
      stored.putInt("level_" + i, scoreAndBonuses[i][0]).putInt("bonusesCount_" + i, scoreAndBonuses[i][1]);
    }
    stored.commit();
    GameHost host = MenuRun.start();
    LinearLayout strip = (LinearLayout) ((MainMenu) host.activity.ui).selector.scroller.getChildAt(0);
    int[] expected = {Color.GREEN, 0xff00ff00, 0xffc04000, 0xff0cf400, 0xfffc0400, 0xffff0000, Color.GREEN};
    for (int i = 0; i < expected.length; i++) {
      TextView item = (TextView) strip.getChildAt(1 + i);
      assertEquals("" + (i + 1), item.getText().toString());
      assertEquals("level " + (i + 1), Integer.toHexString(expected[i]), Integer.toHexString(item.getCurrentTextColor()));
      assertTrue(item.hasOnClickListeners());
    }
    assertEquals(1 + 7 + 2, strip.getChildCount());
    for (int i = 8; i < 10; i++) assertFalse("locked slot", strip.getChildAt(i).hasOnClickListeners());
  }

  /** Button labels lie on a blurred gray copy of their text. */
  @Test
  public void labelShadowIsGray() {
    GameHost host = MenuRun.start();
    TextView label = host.activity.ui.playButton.label;
    assertEquals(Color.WHITE, label.getCurrentTextColor());
    Bitmap drawn = Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888);
    label.draw(new Canvas(drawn));
    int gray = 0;
    for (int x = 0; x < drawn.getWidth(); x++) {
      for (int y = 0; y < drawn.getHeight(); y++) {
        int c = drawn.getPixel(x, y);
        if (Color.alpha(c) > 0 && Color.red(c) < 160) gray++;
      }
    }
    assertTrue(gray > 0);
  }

  /** A first start stores the volume defaults; a later start restores progress, selection, strip, difficulty and volumes. */
  @Test
  public void menuStateKeptInPrefs() {
    GameHost first = MenuRun.start();
    assertEquals(1f, Prefs.getFloat("volume", first.activity), 0f);
    assertEquals(0.2f, Prefs.getFloat("musicVolume", first.activity), 1e-6f);
    MainMenu menu = (MainMenu) first.activity.ui;
    assertEquals(0, menu.selector.currentIndex); // the strip waits above the screen until "Levels" is tapped
    assertEquals(first.activity.getString(res.StringRes.DIFFICULTY_1), MainActivity.messageView.getText().toString());

    MenuRun.prefs().edit().putInt("levelId", 3).putInt("selectedLevelId", 2).putInt("levelsTarget", 1)
        .putInt("sloznost", 4).putFloat("volume", 0.6f).putFloat("musicVolume", 0.3f).commit();
    first.controller.pause().stop().destroy();
    GameHost again = MenuRun.start();
    MainMenu restored = (MainMenu) again.activity.ui;
    assertEquals(3, BaseGameActivity.getLevelId());
    assertEquals(2, BaseGameActivity.getSelectedLevelId());
    assertEquals(2, restored.currentLevel);
    assertEquals(restored.selector.layouts[1].topMargin, restored.selector.params.topMargin);
    assertEquals(4, restored.difficulty);
    assertEquals(again.activity.getString(res.StringRes.DIFFICULTY_5), MainActivity.messageView.getText().toString());
    assertEquals(0.6f, BaseGameActivity.getSoundManager().getVolume(), 1e-6f);
    assertEquals(0.3f, BaseGameActivity.getSoundManager().getMusicVolume(), 1e-6f);
  }

  /** Back goes to the top dialog only; a new menu clears the stack (also after an exit); without a ready promo, back in the menu exits. */
  @Test
  public void dialogStack() {
    GameHost host = MenuRun.start();
    MainMenu menu = (MainMenu) host.activity.ui;
    MenuRun.tap(host, MainActivity.messageView);
    SettingsDialog settings = (SettingsDialog) MenuRun.top();
    assertEquals(2, BaseGameActivity.getDialogStack().size());
    host.activity.onBackPressed();
    assertEquals(1, BaseGameActivity.getDialogStack().size());
    assertSame(menu, MenuRun.top());
    assertFalse(settings.root.isAttachedToWindow());

    MenuRun.tap(host, menu.settingsButton.view);
    SettingsDialog again = (SettingsDialog) MenuRun.top();
    Configuration turned = new Configuration(host.activity.getResources().getConfiguration());
    turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
    host.controller.configurationChange(turned);
    host.frame();
    assertEquals(1, BaseGameActivity.getDialogStack().size());
    assertSame(host.activity.ui, MenuRun.top());
    assertNotSame(menu, host.activity.ui);
    assertFalse(again.root.isAttachedToWindow());
    assertFalse(menu.root.isAttachedToWindow());

    assertFalse(BaseGameActivity.getAdControl().promo.isReady());
    host.activity.onBackPressed();
    assertTrue(host.activity.isFinishing());

    GameHost relaunched = MenuRun.start(); // the same process: the left prompt and menu go, the badge comes back
    assertEquals(1, BaseGameActivity.getDialogStack().size());
    assertSame(relaunched.activity.ui, MenuRun.top());
    assertSame(BaseGameActivity.getRootLayout(), MainActivity.messageView.getParent());
  }

  /** The prompt comes on the eleventh finished level, holds back the interstitial, and is asked once whatever the answer. */
  @Test
  public void ratePromptCount() {
    GameHost host = MenuRun.start();
    for (int i = 0; i < 10; i++) BaseGameActivity.showFeedbackPrompt();
    host.frame();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(10, Prefs.getInt("feedback_count", host.activity));

    BaseGameActivity.showFeedbackPrompt();
    host.frame();
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(prompt.isShowing());
    assertTrue(BaseGameActivity.getAdControl().lastShowTime > 0); // the minute without interstitials starts now
    assertFalse(BaseGameActivity.getAdControl().showAd());
    prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    host.frame();
    assertNull(shadowOf(host.activity).getNextStartedActivity());

    BaseGameActivity.showFeedbackPrompt();
    host.frame();
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertEquals(11, Prefs.getInt("feedback_count", host.activity));
  }
}
