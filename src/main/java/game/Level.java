package game;

/**
 * The current screen held in BaseGameActivity.currentScreen: the level map (levelId -1, not active)
 * or a level scene (active). The game timer calls tick() once per frame.
 */
public abstract class Level {
    public int levelId;
    public boolean finished;

    public abstract boolean tick();

    public abstract boolean isActive();
}
