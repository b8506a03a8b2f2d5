package app.dorverex.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import app.cave.CaveRenderer;
import app.core.BaseGameActivity;
import app.core.SoundManager;
import app.core.TouchGestureListener;

import java.util.Random;

public class Level7Scene extends LevelBase
{
    /**
     * x is the lane, y the centre distance and width the length along the river; rockAngle is the
     * rocking angle.
     */
    public class Platform
    {
        public float rockAngle;
        public final float y, x;
        public final int width;
        public Platform(float lateral, float distance, int width)
        {
            this.x = lateral;
            this.y = distance;
            this.width = width;
        }
    }

    public class River
    {
        public final SparseArray platforms = new SparseArray();
        public Platform lastPlatform;
        public River(int length)
        {
            // The start platform is stored under key 0, where Hero looks for it, although its
            // centre is at 4.
            platforms.put(0, lastPlatform = new Platform(0, 4, 12));
            Random random = new Random(length);
            for (float distance = 0; distance < length; )
            {
                // At difficulty 2 the width is 4, 7 or 10. nextInt needs difficulty below 8.
                int width = 5-difficulty/2+random.nextInt(4-difficulty/2)*3;
                float lateral = lastPlatform.x + (random.nextBoolean() ? 1:-1)*2;
                // Edges touch, using integer halves: after centre 4, width 12, a width-5 platform
                // is centred at 4+6+2 = 12.
                distance = lastPlatform.y + lastPlatform.width / 2 + width / 2;
                lastPlatform = new Platform(lateral, distance, width);
                // Keyed by truncated centre. The last one stored is the goal.
                platforms.put((int) distance, lastPlatform);
            }
        }
    }

    public class Hero
    {
        public int mode = 0;
        final float moveStep = 0.15f;
        public volatile float lateral = 2;
        public volatile float progress = -3;
        float swayRate = 0.1f;
        /**
         * The hero starts at lane 2 with a pending -45 turn, so its first move slides it to lane
         * 0, the first platform's lane.
         */
        int pendingTurn = -45;
        public int frames;
        public volatile float sway;
        public float angle = -45;
        public int targetLane;
        Platform platform;

        public Hero() { this.platform = (Platform) river.platforms.get(0); }

        /**
         * An active renderer of another type is only printed; a missing one is reported.
         */
        void die()
        {
            BaseGameActivity.getSoundManager().playSound(SoundManager.failSoundId);
            try
            { ((CaveRenderer.BrevnaRenderer) CaveRenderer.levelRenderer)
                .riverEmitter.addDrop(hero.lateral, hero.progress); }
            catch (ClassCastException exception)
            { exception.printStackTrace(); }
            catch (NullPointerException exception)
            { BaseGameActivity.getErrorHandler().reportError(exception); }
        }

        /**
         * Sway falls by an amount that grows 10% per tick: 0.1, 0.11, 0.121…
         */
        void dampSway() { sway -= swayRate; swayRate *= 1.1f; }

        boolean isOnPlatform()
        {
            // Still on the current platform until its far end is passed, provided the hero is
            // within 0.1 of its lane.
            if (progress <= platform.y + platform.width / 2f && Math.abs(lateral - platform.x) < 0.1f)
                return true;
            Platform candidate;
            // Scans the 8 slots past the far end; for centre 4, width 12 that is 11..18. A next
            // platform is found only if its centre lies there.
            for (int i = (int)(platform.y + platform.width / 2f + 1); ; ++i)
            {
                if (i >= (int)(platform.y + platform.width / 2f + 1) + 8) return false;
                candidate = (Platform) river.platforms.get(i);
                if (candidate != null) break;
            }
            if (Math.abs(lateral - candidate.x) < 0.1f &&
                progress >= candidate.y - candidate.width / 2f &&
                progress <= candidate.y + candidate.width / 2f)
            { platform = candidate; return true; }
            return false;
        }

        void move()
        {
            // At angle 0 the hero moves 0.15 forward per tick; at ±45 it moves about 0.106 on each
            // axis.
            lateral = (float)(lateral + Math.sin(Math.toRadians(angle)) * moveStep);
            progress = (float)(progress + Math.cos(Math.toRadians(angle)) * moveStep);
        }

        public void update()
        {
            ++frames;
            if (mode == 0 && (frames % 10) == 0)
                BaseGameActivity.getSoundManager().playSoundAtVolume(
                    MainActivity.stepSounds.get((int)(Math.random()*MainActivity.stepSounds.size())), 0.1f+(float)Math.random()*0.2f);

            if (finished && won)
            {
                // After a win the hero steers itself one lane right at each platform's far end.
                if (mode == 0 && progress > platform.y + platform.width / 2 - 0.3f &&
                                 progress < platform.y + platform.width / 2 + 0.3f)
                { targetLane += 2; angle = 45; pendingTurn = 0; mode = 1; }
                else
                if (mode == 1 && lateral >= targetLane && angle > 0)
                { lateral = targetLane; angle = 0; mode = 0; }
                if (progress > platform.y + platform.width / 2 + 0.3f &&
                    progress < platform.y + platform.width / 2 + 2)
                    sway += 0.01875f;
                move();
                return;
            }

            switch (mode)
            {
                case 0:
                    // Footing is checked only every tenth frame, so the hero can run up to about
                    // 1.5 units past an end before falling.
                    if ((frames % 10) == 5 && !isOnPlatform())
                    { frames = 0; mode = 2; }
                    else if (pendingTurn != 0)
                    { frames = 0; angle = pendingTurn; pendingTurn = 0; mode = 1; }
                    else
                        move();
                    // The platform rocks more the further the hero stands from its centre
                    platform.rockAngle = (float)(platform.rockAngle + ((platform.y - progress) * (4 - Math.sqrt(platform.width)) * 2 - platform.rockAngle) / 3);
                    // platform.rockAngle moves a third of the way each tick toward
                    // (y-progress)*(4-√width)*2. For width 9 and the hero 2 past centre, the
                    // target is -4.
                    sway = (float)((-platform.y + progress) * Math.sin(Math.toRadians(platform.rockAngle)));
                    if (platform == river.lastPlatform)
                        win();
                    break;
                case 1:
                    move();
                    sway *= 0.5f;
                    // Snaps onto the target lane, then checks footing at once.
                    if ((lateral >= targetLane && angle > 0) || (lateral <= targetLane && angle < 0))
                    { lateral = targetLane; angle = 0; mode = 0; if (!isOnPlatform()) { frames = 0; mode = 2; } }
                    break;
                case 2: dampSway();
                    if (!finished) { die(); gameOver(); }
                    break;
            }
        }
    }

    public final River river;
    public final Hero hero;

    public Level7Scene(int levelId, int difficulty)
    {
        super(levelId, difficulty);
        Log.d("SCENE", "LEVEL7_REKA_S_BREVNAMI");
        river = new River(100 + 10 * levelId + difficulty * 50);
        hero = new Hero();
        winDelay = 100;
        loseDelay = 100;
        BaseGameActivity.getRootLayout().setOnTouchListener(new HeroTouchListener());
    }

    @Override public void gameOver()
    { super.gameOver(); BaseGameActivity.getSoundManager().playSound(SoundManager.failSoundId); }

    @Override
    public boolean tickCountdown()
    { if (!super.tickCountdown()) return false; hero.update(); return true; }

    private class HeroTouchListener extends TouchGestureListener
    {
        @Override public void onTap(float x, float y) {}
        @Override public void onDrag(float x, float y) {}
        @Override public void onPinchScale(float deltaScale) {}
        @Override public void onMoved(float x, float y) {}
        @Override public void onRelease(float x, float y) {}
        @Override public void onPressDown(float x, float y) {}
        @Override public void onVerticalSwipe(boolean b) {}
        @Override
        public void onHorizontalSwipe(boolean toRight)
        {
            // Only one turn at a time while standing; lanes are 2 apart, as platforms are.
            if (toRight && (hero.mode == 0) && (hero.pendingTurn == 0))
            { hero.targetLane += 2; hero.pendingTurn = 45; }
            else
            if ((hero.mode == 0) && (hero.pendingTurn == 0))
            { hero.targetLane -= 2; hero.pendingTurn = -45; }
        }
    }
}
