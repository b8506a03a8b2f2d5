/*
 * Runs a two-lane road level with pits. Terrain builds seeded pits and pickups keyed by integer
 * distance, and each countdown tick moves the hero 0.08 along the road. A swipe only records a
 * steering direction; Hero.update turns it into a 45-degree heading until the hero reaches lane
 * +0.2 or -0.2. Meeting a pit in its lane sets state 5 and ends the run, and the fall then plays
 * out in the finished branch. Reaching the last unit wins.
 */
package app.dorverex.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import app.cave.CaveRenderer;
import app.core.BaseGameActivity;
import app.core.SoundManager;
import app.core.TouchGestureListener;

import java.util.Random;

public class Level8Scene extends LevelBase
{
    public class Terrain
    {
        final int baseGap = 20;
        /**
         * Maps an integer distance to a pit value, 2 or 3 as generated below, with at most one per
         * key.
         */
        public final SparseArray pits = new SparseArray();
        public final int length;
        final Random random;
        public final float height = 0.1f;

        public Terrain(int length)
        {
            this.length = length;
            // Seeding with the length fixes the layout per level and difficulty. Pits must be
            // drawn before items, because placeItems avoids pit slots.
            this.random = new Random(length);
            generatePits();
            placeItems();
        }

        private void placeItems()
        {
            // Starts at 20..24 with steps of 0..19, and only where the slot and both neighbours
            // are free of pits.
            for (int i = random.nextInt(5) + baseGap; i < length - 1; i += random.nextInt(20))
                if (pits.get(i) == null && pits.get(i-1) == null && pits.get(i+1) == null)
                {
                    // nextInt(2)*2*0.2-0.2 puts the item in lane -0.2 or 0.2.
                    ColoredParticle c = new ColoredParticle(((random.nextInt(2)*2)*0.2f-0.2f), i, 0.3f, i);
                    c.scale = 0.5f;
                    bursts.put(i, c);
                }
        }

        private void generatePits()
        {
            int i = random.nextInt(10) + baseGap, count = 0, prev = 0, next;
            // Pits start 20..29 units in. Gaps are 1..5 for difficulty 0 or 1 and 1..4 for 2 or 3;
            // difficulty must stay below 10 to keep the bound positive.
            for (; i < length - 1; i += random.nextInt(5-difficulty/2) + 1)
            {
                next = random.nextInt(2)+2;
                if (prev == next) ++count; else count = 0;
                // count counts the repeats in a row; the third repeat is flipped, so at most three
                // pits in a row share a value.
                if (count > 2 && prev == next)
                {
                    count = 0;
                    if (next == 2) prev = 3;
                    else prev = 2;
                }
                else prev = next;
                pits.put(i, prev);
            }
        }
    }

    public class Hero
    {
        public float steerAngle = 0f;
        /**
         * The hero starts steering left while already at lane -0.2, so it first runs straight.
         */
        public int steerDirection = -45, ticks;
        public volatile float progress;
        public float speed = 0.08f;
        public int state = 0;
        private float fallSpeed = 0.04f;
        public volatile float lateral = -0.2f;
        /**
         * terrain must be assigned before Hero is built, as the constructor does.
         */
        public float height = terrain.height;
        boolean crashed;

        private void collideWithItem()
        {
            ColoredParticle c = bursts.get(Math.round(progress));
            if (c != null && Math.hypot(lateral - c.x, progress - c.y) < 0.5)
                c.burst();
        }

        void crash()
        {
            // crashed is set first so a fall crashes only once.
            crashed = true;
            BaseGameActivity.getSoundManager().playSound(SoundManager.failSoundId);
            try { ((CaveRenderer.RoadLevelRenderer)
                CaveRenderer.levelRenderer).waterEmitter.addDrop(hero.lateral, hero.progress); }
            catch (NullPointerException exception) { exception.printStackTrace(); }
        }

        void advance()
        {
            // At 45 degrees each tick moves about 0.057 both sideways and forward; at 0 it moves
            // 0.08 forward.
            lateral += speed * Math.sin(Math.toRadians(steerAngle));
            progress += speed * Math.cos(Math.toRadians(steerAngle));
            progress = Math.min(progress, terrain.length + 1);
            // State 5: the hero drops into a pit
            if (state == 5)
            {
                // Falling speeds up 10% per tick while forward speed drops 30%. From height 0.1
                // the hero goes to 0.06, 0.016, then about -0.032, crashing on the third tick.
                height = Math.max(height - fallSpeed, -2);
                fallSpeed *= 1.1f;
                speed *= 0.7f;
                if (height < 0 && !crashed) crash();
            }
        }

        public void update()
        {
            // After the end, the hero keeps moving so a fall can finish, and it steers only if won.
            if (finished)
            {
                ++ticks;
                if (won)
                {
                    if (steerDirection > 0)
                        if (lateral < +0.2f) steerAngle = 45; else steerAngle = 0;
                    else
                        if (lateral > -0.2f) steerAngle = -45; else steerAngle = 0;
                }
                advance();
                return;
            }
            collideWithItem();

            // The hero steers toward the chosen lane until past it, then runs straight. Crossing
            // from -0.2 takes 8 ticks and can stop about 0.05 beyond 0.2.
            if (steerDirection > 0)
                if (lateral < +0.2f) steerAngle = 45; else steerAngle = 0;
            else
                if (lateral > -0.2f) steerAngle = -45; else steerAngle = 0;

            if (state == 2 && ticks > 19) state = 0;
            // A step sound plays every tenth tick while running, at volume 0.2..0.5.
            if (state == 0 && (ticks % 10) == 0)
                BaseGameActivity.getSoundManager().playSoundAtVolume(
                    MainActivity.stepSounds.get((int)(Math.random()*MainActivity.stepSounds.size())), 0.2f+(float)Math.random()*0.3f);

            advance();

            // Rounded, so a pit at i covers progress i-0.5..i+0.5.
            int progressInt = Math.round(progress);
            Integer pit = (Integer) terrain.pits.get(progressInt);
            if (pit != null)
            {
                switch (pit)
                {
                    case 1:
                        if (Math.abs(progress - progressInt) < 0.1f && state != 2)
                        { ticks = 0; state = 5; gameOver(); }
                        break;
                    case 2:
                        // A pit of value 2 blocks lane +0.2 and one of value 3 blocks lane -0.2.
                        // The 0.2-wide window is wider than the 0.08 step, so a hero moving
                        // straight in the lane can't skip it.
                        if ((Math.abs(lateral - 0.2f) + Math.abs(progress - progressInt) < 0.1f) && state != 2)
                        { ticks = 0; state = 5; gameOver(); }
                        break;
                    case 3:
                        if ((Math.abs(lateral + 0.2f) + Math.abs(progress - progressInt) < 0.1f) && state != 2)
                        { ticks = 0; state = 5; gameOver(); }
                        break;
                }
                // This second check, with a wider 0.2 window, runs for any pit value against lane
                // pit × 0.2.
                if (Math.abs(lateral - pit * 0.2f) +
                    Math.abs(progress - progressInt) < 0.2f)
                { ticks = 0; state = 5; gameOver(); }
            }
            // progressInt is rounded, so the win comes once progress reaches length - 0.5.
            if (progressInt >= terrain.length) win();
            ++ticks;
        }
    }

    public final Terrain terrain;
    public final Hero hero;

    public Level8Scene(int levelId, int difficulty)
    {
        super(levelId, difficulty);
        Log.d("SCENE", "LEVEL8_DOROGA_S_YAMAMI");
        // Difficulty adds 30 per step here, not 50.
        terrain = new Terrain(100 + 10 * levelId + difficulty * 30);
        hero = new Hero();
        winDelay = 10;
        BaseGameActivity.getRootLayout().setOnTouchListener(new HeroTouchListener());
    }

    /**
     * Every loss plays the fail sound here; a pit fall plays it again from crash once the hero
     * drops below ground.
     */
    @Override public void gameOver()
    { super.gameOver(); BaseGameActivity.getSoundManager().playSound(SoundManager.failSoundId); }

    @Override
    public boolean tickCountdown()
    {
        if (!super.tickCountdown()) return false;
        hero.update();
        for (Particle particle : particles) particle.update();
        return true;
    }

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
        { if (!finished) hero.steerDirection = toRight ? 45 : -45; }
    }
}
