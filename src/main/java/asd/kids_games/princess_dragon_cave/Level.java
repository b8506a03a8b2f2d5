/*
 * Base class for a level that tracks collectible bonuses and butterfly effects and ends the game
 * on a win or a loss. step() runs each frame while the renderer's current level is ready. Once
 * gameOver() or win() sets gameEnded, step() counts endDelayFrames down and then shows feedback,
 * the menu and an ad. Collecting a bonus spawns 20 butterflies and passes the bonus color to the
 * renderer as the dress color.
 */
package asd.kids_games.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import asd.kids_games.abstract_game.ActivityAbstract;
import asd.kids_games.abstract_game.SoundsAbstract;
import asd.kids_games.abstract_game.gameplay.AnyLevel;
import asd.kids_games.abstract_game.gameplay.Object3d;
import asd.kids_games.abstract_game.util.Storage;
import asd.kids_games.princess_dragon_cave.GLES.MyRenderer;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Level extends AnyLevel {

    int winDelay = 50;
    int gameOverDelay = 50;

    /**
     * Keyed by bonusId, so collect() can remove its own entry.
     */
    public final SparseArray<Bonus> bonuses = new SparseArray<>();

    /**
     * A copy-on-write list lets a butterfly remove itself in fly() without disturbing iteration
     * over a snapshot of the list.
     */
    public final CopyOnWriteArrayList<Butterfly> allButterflies = new CopyOnWriteArrayList<>();

    int difficulty;

    public float roadH;

    boolean won;
    boolean gameEnded;
    private int endDelayFrames;

    Level(int levelId, int difficulty) {
        this.levelId = levelId;
        this.difficulty = difficulty;

        // A levelId of -1 skips the analytics screen report.
        if (levelId != -1) {
            ActivityAbstract.getMyAnalitics().sendScreen("Level=" + levelId +"  difficult="+ difficulty);
        }
    }

    @Override
    public boolean levelStep() {
        return step();
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    boolean step() {
        boolean ok = false;
        if (MyRenderer.currentLevel != null && MyRenderer.currentLevel.isReady()) {
            if (gameEnded) {
                // The zero check runs before the decrement. With a delay of 50, the 51st ended
                // step fires the menu once, and the count then goes negative, so it never matches
                // again.
                if (endDelayFrames == 0) {
                    ActivityAbstract.askFeedback();
                    ((ActivityAbstract) ActivityAbstract.getActivity()).showMenu();
                    ActivityAbstract.getAdsControl().showAD();
                }
                endDelayFrames--;
            }
            // Still true after the game ends, as long as the current level is ready.
            ok = true;
        }
        return ok;
    }


    public class Bonus extends Object3d {
        final int bonusId;
        public final float[] color;

        public Bonus(float x, float y, float z, int bonusId) {
            super(x, y, z);
            this.bonusId = bonusId;
            color = new float[4];
            color[3] = 1;
            color[0] = (float) (Math.random() * 0.3f);
            color[1] = (float) (Math.random() * 0.3f);
            color[2] = (float) (Math.random() * 0.3f);
            // All three channels start dark (0–0.3), then one random channel, and half the time
            // another, is raised to 0.5–1. The second pick may hit the same channel.
            color[(int) (Math.random() * 3)] = (float) (Math.random() * 0.5f + 0.5f);
            if (Math.random() < 0.5f) {
                color[(int) (Math.random() * 3)] = (float) (Math.random() * 0.5f + 0.5f);
            }
        }

        void collect() {
            ActivityAbstract.getSound().playSound(SoundsAbstract.BONUS);
            for (int i = 0; i < 20; i++) {
                    allButterflies.add(new Butterfly(x, y, z));
            }

            bonuses.remove(bonusId);
            ((MyRenderer) ActivityAbstract.getGameViewASD().gameRendererASD).dressColor = color;
        }
    }

    public class Butterfly {
        public float x,y;
        public final float z;
        public float zTurn;
        public int frame;
        public final int texture;
        public final float stepDistanse;

        public Butterfly(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
            // Random heading of 0–360 degrees and start frame of 0–19, so a butterfly lives 81–100
            // fly() calls. Texture index is 0–7 and speed is 0.05–0.25.
            zTurn = (float) (360 * Math.random());
            frame = (int) (20 * Math.random());
            texture = (int) (8 * Math.random());
            stepDistanse = (float) (0.05f + 0.2f * Math.random());
        }

        void fly() {
            // A heading of 0 moves along +y and 90 moves along +x.
            x += stepDistanse * Math.sin(Math.toRadians(zTurn));
            y += stepDistanse * Math.cos(Math.toRadians(zTurn));
            // The heading drifts by up to ±1 degree per step.
            zTurn += (-1f + 2f * Math.random());
            frame++;
            if (frame >= 100) {
                allButterflies.remove(this);
            }
        }
    }


    void gameOver()
    {
        // Only the first call of gameOver() or win() takes effect; touch input is dropped from
        // then on.
        if (!gameEnded) {
            ActivityAbstract.getMainFrame().setOnTouchListener(null);
            gameEnded = true;
            Log.e("","gameOver");

            endDelayFrames = gameOverDelay;
        }
    }


    void win() {
        if (!gameEnded) {
            ActivityAbstract.getMainFrame().setOnTouchListener(null);
            Log.e("", "win");
            gameEnded = true;
            won = true;
            // Progress is saved only when the level won is the stored current level, which unlocks
            // levelId + 1.
            if (levelId == ActivityAbstract.getCurrentLevel()) {
                Storage.setInt("levelId",ActivityAbstract.getActivity(), levelId + 1);
            }
            endDelayFrames = winDelay;
            ActivityAbstract.getSound().playSound(SoundsAbstract.WIN);
        }
    }
}
