/*
 * Menu shown over the level map: it reads the stored difficulty, shows its label as badge text,
 * and starts the chosen level when Play is pressed. onPlay builds the scene for the selected slot
 * and then calls remove(), which also clears the activity's message view.
 */
package app.dorverex.princess_dragon_cave;

import android.graphics.Color;
import android.util.Log;

import app.core.BaseGameActivity;
import app.overlay.LevelMenu;
import app.overlay.SettingsDialog;
import app.download.Prefs;

import res.StringRes;

class MainMenu extends LevelMenu {
    int difficulty;

    public MainMenu() {
        // Read once here; a difficulty raised later by DragonLevel.win is seen only by a new
        // MainMenu. Values outside 0 to 4 leave the badge text empty.
        difficulty = Prefs.getInt("sloznost", BaseGameActivity.getInstance());
        String msg = "";
        switch (difficulty) {
            case 0: msg = BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_1); break;
            case 1: msg = BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_2); break;
            case 2: msg = BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_3); break;
            case 3: msg = BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_4); break;
            case 4: msg = BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_5); break;
        }
        MainActivity.showBadgeText(msg);
    }

    @Override
    public SettingsDialog createSettingsDialog() {
        // Shown first, then filled in this order: version label, music volume, overall volume,
        // difficulty menu.
        DifficultyScreen content = new DifficultyScreen();
        content.show();
        content.addVersionLabel();
        content.addMusicVolumeRow();
        content.addAllVolumeRow();
        content.new DifficultyMenu();
        return content;
    }

    @Override
    public void addPlayButton() {
        LevelMenu.selectedColor = Color.parseColor("#99ff0000");
        super.addPlayButton();
    }

    @Override public void onPlay() {
        Log.d("Menu", "start");
        try {
            hideKeyboard();
            // Proceeds only when the current screen's levelId is -1, as LevelSelect sets it. Otherwise
            // the press does nothing.
            if (BaseGameActivity.currentScreen.levelId != -1) return;
            BaseGameActivity.setSelectedLevelId(BaseGameActivity.getSelectedLevelId());
            // Keeps the tens of the current level id and takes the ones from the selection; e.g.
            // level id 23 with slot 4 gives 24 and a DragonLabyrinthScene.
            int selectedLevel = (BaseGameActivity.getLevelId() / 10) * 10 + BaseGameActivity.getSelectedLevelId();
            switch (BaseGameActivity.getSelectedLevelId() % 10) {
                case 0: BaseGameActivity.currentScreen = new LabyrinthLevel(selectedLevel, difficulty); break;
                case 1: BaseGameActivity.currentScreen = new LevelOneScene(selectedLevel, difficulty); break;
                case 2: BaseGameActivity.currentScreen = new LevelTwoScene(selectedLevel, difficulty); break;
                case 3: BaseGameActivity.currentScreen = new LevelThreeScene(selectedLevel, difficulty); break;
                case 4: BaseGameActivity.currentScreen = new DragonLabyrinthScene(selectedLevel, difficulty); break;
                case 5: BaseGameActivity.currentScreen = new StairsDownScene(selectedLevel, difficulty); break;
                case 6: BaseGameActivity.currentScreen = new Level6Scene(selectedLevel, difficulty); break;
                case 7: BaseGameActivity.currentScreen = new Level7Scene(selectedLevel, difficulty); break;
                case 8: BaseGameActivity.currentScreen = new Level8Scene(selectedLevel, difficulty); break;
                case 9: BaseGameActivity.currentScreen = new DragonLevel(selectedLevel, difficulty); break;
            }
            // Reached only when the scene was built without throwing; on an exception the error
            // handler gets it and the menu stays.
            remove();
        } catch (Exception e) {
            BaseGameActivity.getErrorHandler().reportError(e);
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public void remove() {
        super.remove();
        if (MainActivity.messageView != null) {
            BaseGameActivity.getRootLayout().removeView(MainActivity.messageView);
            // Cleared so a later remove() skips the view.
            MainActivity.messageView = null;
        }
    }
}
