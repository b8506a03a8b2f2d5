/*
 * Shared end-of-level logic for cave levels. Calling win() or gameOver() marks the level finished,
 * detaches the root touch listener and starts a countdown. tickCountdown() then steps that
 * countdown on each tick, once the scene renderer is ready. When it reaches zero it shows the
 * feedback prompt, then an ad or the main menu. Sparks are kept in bursts by index, and bursting
 * one removes it, recolors the renderer's dress and adds 20 drifting particles that remove
 * themselves with age.
 */
package app.dorverex.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import java.util.concurrent.CopyOnWriteArrayList;

import app.cave.CaveRenderer;
import app.core.BaseGameActivity;
import app.core.SoundManager;
import game.Level;
import objects.GameObject;

abstract public class LevelBase extends Level {

  /**
   * Ticks after a win before the prompt; with 50, the prompt appears on the 51st ready tick.
   */
  int winDelay = 50;
  int loseDelay = 50;
  int difficulty;
  public final SparseArray<ColoredParticle> bursts = new SparseArray<>();
  /**
   * Copy-on-write, so removals made by Particle.update do not disturb an iteration already in
   * progress.
   */
  public final CopyOnWriteArrayList<Particle> particles = new CopyOnWriteArrayList<>();
  public float roadHeight;
  boolean won;
  private int delay;

  LevelBase(int levelId, int difficulty) {
    this.levelId = levelId;
    this.difficulty = difficulty;
    // Id -1 is the level map in MainActivity, so it is not logged.
    if (levelId != -1) {
      BaseGameActivity.getErrorHandler().logMessage("Level=" + levelId + "  difficult=" + difficulty);
    }
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public boolean tick() {
    return tickCountdown();
  }

  void gameOver() {
    // The first outcome wins; a later win or gameOver call does nothing.
    if (finished) return;
    BaseGameActivity.getRootLayout().setOnTouchListener(null);
    finished = true;
    Log.e("", "gameOver");
    delay = loseDelay;
  }

  boolean tickCountdown() {
    CaveRenderer.SceneRenderer renderer = CaveRenderer.levelRenderer;
    // While no renderer is ready the countdown pauses and the tick reports false.
    if (renderer == null || !renderer.isReady()) return false;
    if (finished) {
      if (delay == 0) {
        BaseGameActivity.showFeedbackPrompt();
        if (!BaseGameActivity.getAdControl().showAd()) BaseGameActivity.getInstance().showMainMenu();
      }
      // The countdown keeps going below zero after firing, so the prompt fires only once.
      delay--;
    }
    return true;
  }

  void win() {
    if (finished) return;
    BaseGameActivity.getRootLayout().setOnTouchListener(null);
    Log.e("", "win");
    finished = true;
    won = true;
    // Unlocks the next level only when the highest reached level is won: winning 3 with stored 3
    // stores 4, while replaying 1 leaves it.
    if (levelId == BaseGameActivity.getLevelId()) BaseGameActivity.setLevelId(levelId + 1);
    BaseGameActivity.setSelectedLevelId(levelId + 1);
    delay = winDelay;
    BaseGameActivity.getSoundManager().playSound(SoundManager.winSoundId);
  }

  public class Particle {

    public final int lifetime;
    public final float depth;
    public float x;
    public float y;
    public float angle;
    public int age;
    public final float speed;

    public Particle(float x, float y, float depth) {
      this.x = x;
      this.y = y;
      this.depth = depth;
      angle = (float) (Math.random() * 360);
      age = (int) (Math.random() * 20);
      lifetime = (int) (Math.random() * 8);
      speed = (float) (0.05f + Math.random() * 0.2f);
    }

    /**
     * Steps speed units along angle, with x from sin and y from cos, so angle 0 moves along +y.
     * The heading wanders up to one degree either way per step. A start age of 0 to 19 means 81 to
     * 100 updates before removal.
     */
    void update() {
      x += speed * Math.sin(Math.toRadians(angle));
      y += speed * Math.cos(Math.toRadians(angle));
      angle += -1 + Math.random() * 2;
      age += 1;
      if (age >= 100) particles.remove(this);
    }
  }

  public class ColoredParticle extends GameObject {

    final int sparkIndex;
    public final float[] color = new float[4];

    /**
     * Each channel starts below 0.3, then one random channel is raised to 0.5–1.0. Half the time a
     * second pick (possibly the same channel) is raised too, giving a bright, opaque tint.
     */
    public ColoredParticle(float x, float y, float depth, int sparkIndex) {
      super(x, y, depth);
      this.sparkIndex = sparkIndex;
      color[3] = 1.f;
      color[0] = (float) (Math.random() * 0.3f);
      color[1] = (float) (Math.random() * 0.3f);
      color[2] = (float) (Math.random() * 0.3f);
      color[(int) (Math.random() * 3)] = (float) (0.5f + 0.5f * Math.random());
      if (Math.random() < 0.5) color[(int) (Math.random() * 3)] = (float) (0.5f + 0.5f * Math.random());
    }

    void burst() {
      BaseGameActivity.getSoundManager().playSound(SoundManager.bonusSoundId);
      for (int i = 0; i < 20; i++) particles.add(new Particle(x, y, z));
      // Removes by key, so an index no longer present is ignored.
      bursts.remove(sparkIndex);
      ((CaveRenderer) BaseGameActivity.getGameView().renderer).dressColor = color;
    }
  }

}
