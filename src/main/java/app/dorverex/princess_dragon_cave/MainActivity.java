/*
 * Game activity for the cave game: it loads global sounds, rotates music and forwards ticks to
 * currentScreen. showMainMenu builds the menu once on the UI thread, picks the selected level and
 * scrolls the selector to it. Picking a level replaces currentScreen with a new LevelSelect,
 * except when the map (id -1) is showing and the same level is picked again. onGameTick ticks any
 * screen, while onMapTick ticks only the map.
 */
package app.dorverex.princess_dragon_cave;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import cave.CaveView;
import common.SoundIds;
import common.Tracker;
import app.core.BaseGameActivity;
import app.core.DrawableIds;
import app.core.SoundManager;
import app.overlay.EmbossedTextView;
import app.overlay.SettingsDialog;
import app.render.MeshView;

public class MainActivity extends BaseGameActivity {

  public static final ArrayList<Integer> stepSounds = new ArrayList<>();

  /**
   * Built on the first showBadgeText call and reused for later messages.
   */
  static TextView messageView;

  public static void showBadgeText(String message) {
    try {
      if (messageView == null) {
        messageView = new EmbossedTextView(getInstance());
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        // The badge is sized from the shorter screen side: 1080 gives 360 by 120.
        int size = Math.min(getScreenWidth(), getScreenHeight());
        FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(size / 3, size / 3 / 3);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        messageView.setBackgroundResource(DrawableIds.icon1);
        // A press opens the settings dialog over the root layout when a main menu exists;
        // returning true consumes every touch.
        messageView.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
              Log.d("TMP", "MotionEvent.ACTION_DOWN");
              MainMenu mainMenu = (MainMenu) getInstance().ui;
              if (mainMenu != null) {
                SettingsDialog settings = mainMenu.createSettingsDialog();
                getRootLayout().addView(settings.root);
                Log.d("TMP", "getMainFrame().addView(settingsAbstract.frame);");
              }
            }
            return true;
          }
        });
        // Inserted at child index 1, above the first root child.
        getRootLayout().addView(messageView, 1, params);
      }
      messageView.setText(message);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final int[] musicIds = { SoundIds.music_1, SoundIds.music_2, SoundIds.music_3, SoundIds.music_4 };

  private int musicIndex;

  private void playNextMusic() {
    // The post-increment cycles through four tracks: with musicIndex 5, the modulo gives index 1,
    // music_2.
    getSoundManager().playMusic(musicIds[musicIndex++ % musicIds.length]);
  }

  @Override
  public void showMainMenu() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The menu is built only once, while no UI is showing.
        if (ui != null) return;
        ui = new MainMenu();
        try {
          // The strip scrolls to levelId times itemSize. With an item size of 200, level 3
          // scrolls to 600. A null pointer here is printed and the menu is kept.
          int levelId = getSelectedLevelId();
          getInstance().onLevelPicked(levelId);
          ((MainMenu) getInstance().ui).selector.scroller.scrollTo(
            (int) (levelId * ((MainMenu) getInstance().ui).selector.scroller.itemSize), 0);
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Override
  public void onGameTick() {
    if (currentScreen != null) currentScreen.tick();
  }

  @Override
  public void onMapTick() {
    // Ticks only when the current screen is the level map.
    if (currentScreen.levelId == -1) currentScreen.tick();
  }

  @Override
  public void onLevelPicked(int levelId) {
    if (currentScreen != null) {
      // the same level picked again while on level -1 keeps the current one
      if (currentScreen.levelId == -1 && getSelectedLevelId() == levelId) return;
    }
    currentScreen = new LevelSelect(levelId);
  }

  @Override
  public MeshView createGameView() {
    return new CaveView(this);
  }

  @Override
  public int getLevelCount() {
    return 9;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    new Tracker(getAdControl(), "YOUR_APP_ID", "YOUR_APP_KEY");
    super.onCreate(savedInstanceState);
    // Static ids are shared with the levels; LevelBase plays winSoundId on a win and bonusSoundId
    // on a burst.
    SoundManager.winSoundId = SoundManager.loadSound(SoundIds.music_b);
    SoundManager.bonusSoundId = SoundManager.loadSound(SoundIds.music_a);
    SoundManager.failSoundId = SoundManager.loadSound(SoundIds.music_c);
    SoundManager.poolPriority = 4;
    // Two step sounds are loaded with a duration window of 0 to 100 and kept in stepSounds.
    stepSounds.add(SoundManager.loadSoundWithDuration(SoundIds.sound_a, 0, 100));
    stepSounds.add(SoundManager.loadSoundWithDuration(SoundIds.sound_b, 0, 100));
  }

  @Override
  public void onPause() {
    // Music stops on pause, and each resume starts the next track, so the rotation advances on
    // every resume.
    getSoundManager().stopMusic();
    super.onPause();
  }

  @Override
  public void onResume() {
    playNextMusic();
    super.onResume();
  }

  @Override
  public boolean isLevelRunning() {
    // The level map is not active, so only a level scene counts.
    return currentScreen != null && currentScreen.isActive();
  }
}
