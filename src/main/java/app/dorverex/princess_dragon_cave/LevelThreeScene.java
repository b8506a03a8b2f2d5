/*
 * Runs a two-lane descent in which the hero moves up the y axis at 0.08 per tick, and a horizontal
 * swipe sets tilt, which steers it toward the lane at x = −0.25 or +0.25. CoinMap draws turn
 * markers and then coins from one Random seeded with the row count, so the order of those two
 * calls fixes both layouts. Each tick, tickCountdown drives Hero.update, which collects coins,
 * steers, moves and tests the turn marker in the current row. Touching a marker sets state 5 and
 * calls gameOver, and reaching the last row calls win. After that the hero keeps moving, and after
 * a crash it sinks until finish adds a splash and plays the fail sound.
 */
package app.dorverex.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import app.cave.CaveRenderer;
import app.core.BaseGameActivity;
import app.core.SoundManager;
import app.core.TouchGestureListener;

import java.util.Random;

public class LevelThreeScene extends LevelBase
{
    public final Hero hero;
    public final CoinMap map;

    public LevelThreeScene(int levelId, int difficulty)
    {
        super(levelId, difficulty);
        Log.d("SCENE", "LEVEL3_MOST");

        // Same length formula as level one: level 1, difficulty 2 gives 210 rows, and that number
        // is also the Random seed.
        map = new CoinMap(levelId * 10 + 100 + (difficulty * 50));
        hero = new Hero();
        winDelay = 10;

        // A view holds one OnTouchListener, so this replaces any earlier listener on the root
        // layout and only this scene's swipes steer.
        BaseGameActivity.getRootLayout().setOnTouchListener(new TouchListener());
    }

    @Override
    public boolean tickCountdown()
    {
        if (!super.tickCountdown())
            return false;

        hero.update();
        for (Particle particle : particles)
            particle.update();
        return true;
    }

    public class Hero
    {
        public float speed;
        public float heading = 0;
        boolean fallReported;
        /**
         * tilt only ever holds −45 or 45 and picks the target lane; state 0 is normal running and
         * 5 means crashed and sinking.
         */
        public int tilt = -45 , tick ,state = 0;
        private float fallSpeed = 0.04f;
        public volatile float x, y;
        public float height ;

        public Hero()
        {
            speed = 0.08f;
            // The hero starts in the left lane; the lanes are at x = ±0.25. height starts at the
            // map height, 8, and only falls after a crash.
            x = -0.25f;
            height = map.height;
        }

        private void collectNearby()
        {
            // Coins are stored under their row number and sit at y equal to that row, so rounding
            // y finds the one coin that can be in reach; a coin at (0.25, 40) bursts when the hero
            // is at (0.25, 39.6), 0.4 away.
            ColoredParticle particle = bursts.get(Math.round(y));
            if (particle != null)
            {
                if (Math.hypot(x - particle.x, y - particle.y) < 0.5f)
                    particle.burst();
            }
        }

        void finish()
        {
            // Setting the flag first stops step from calling finish again on later ticks.
            fallReported = true;

            BaseGameActivity.getSoundManager().playSound(SoundManager.failSoundId);

            if (BaseGameActivity.getGameView() != null && BaseGameActivity.getGameView().renderer != null)
            {
                // levelRenderer must be a BridgeRenderer while this scene runs, or the cast throws
                // ClassCastException.
                CaveRenderer.BridgeRenderer layer = (CaveRenderer.BridgeRenderer) CaveRenderer.levelRenderer;
                if (layer.particleSystem != null)
                {
                    try {
                        layer.particleSystem.addDrop(hero.x , hero.y);
                    }catch (NullPointerException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        void step()
        {
            x += speed * Math.sin(Math.toRadians(heading));
            y += speed * Math.cos(Math.toRadians(heading));
            // Capping y at length + 1 keeps the row index bounded once the hero has passed the
            // last row.
            y = Math.min(y, map.length + 1);

            // after a crash the hero sinks and slows down
            if (state == 5)
            {
                // fallSpeed grows 10% per tick, so height passes below 0 after 32 ticks, once
                // 0.4 × (1.1^n − 1) exceeds 8. It never goes under −2.
                height -= fallSpeed;
                height = Math.max(height,-2f);
                fallSpeed *= 1.1f;
                // Speed also drops 10% per tick, so the crashed hero coasts to a stop while it
                // sinks.
                speed *= 0.9f;

                if (height < 0 && !fallReported)
                {
                    finish();
                }
            }

        }

        public void update()
        {
            if (finished)
            {
                tick++;
                if (won)
                {
                    if (tilt > 0)
                        if (x < 0.25f)
                            heading = 45;

                        else
                            heading = 0;
                    else if (x > -0.25f)
                        heading = -45;

                    else
                        heading = 0;
                }

                // step() keeps running once finished is set, so the sinking after a crash continues until
                // finish.
                step();
                return;
            }

            if (state == 0 && tick % 10 == 0)
            {
                BaseGameActivity.getSoundManager().playSoundAtVolume(MainActivity.stepSounds.get((int) (MainActivity.stepSounds.size() * Math.random())), 0.2f + 0.3f * (float) Math.random());
            }

            collectNearby();
            // With tilt 45 the heading is 45° until x reaches 0.25, then straight up; each
            // diagonal tick moves x by 0.08 × sin 45° ≈ 0.057, so crossing from −0.25 to 0.25
            // takes 9 ticks.
            if (tilt > 0)
                if (x < 0.25f)
                    heading = 45;
                else
                    heading = 0;
            else if (x > -0.25f)
                heading = -45;
            else
                heading = 0;

            step();

            float l = 0.25f;
            int row = Math.round(y);
            Integer turn = map.turns.get(row);
            if (turn != null)
            {
                // A turn of 1 or −1 marks the lane at x = 0.25 or −0.25, and the hero hits it
                // inside a diamond of Manhattan radius 0.25 around (lane, row): at (0.25, 30.1)
                // against turn 1 in row 30 the sum is 0.1 and it crashes, while in the other lane
                // the sum is at least 0.5.
                if (Math.abs(x - turn * l) + Math.abs(y - row) < l)
                {
                    tick = 0;
                    state = 5;
                    gameOver();
                }
            }

            if (row >= map.length)
                win();


            tick++;
        }
    }

    private class TouchListener extends TouchGestureListener
    {
        @Override
        public void onPressDown(float x, float y)
        {
        }

        @Override
        public void onTap(float x, float y)
        {
        }

        @Override
        public void onRelease(float x, float y)
        {
        }

        @Override
        public void onMoved(float x, float y)
        {
        }

        @Override
        public void onDrag(float x, float y)
        {
        }

        @Override
        public void onVerticalSwipe(boolean direction)
        {
        }

        @Override
        public void onHorizontalSwipe(boolean direction)
        {
            // Steering only changes while finished is false.
            if (!finished)
                hero.tilt = (direction ? 45 : -45);
        }

        @Override
        public void onPinchScale(float scale)
        {
        }

    }

    public class CoinMap
    {
        final int margin = 20;
        final Random random;
        public final int length;
        public final SparseArray<Integer> turns = new SparseArray<>();
        public final float height = 8f;

        public CoinMap(int length)
        {
            this.length = length;
            random = new Random(length);
            buildTurns();
            placeCoins();
        }

        private void placeCoins()
        {
            // Coins start at row 20 to 24, and each step adds 0 to 19 rows; a row gets no coin
            // when it or either neighbour holds a turn.
            int index = random.nextInt(5) + 20;
            while (index < length - 1)
            {
                if (turns.get(index) == null && turns.get(index - 1) == null && turns.get(index + 1) == null)
                {
                    // x is 0.25 × (0 or 1) × 2 − 0.25, which gives −0.25 or 0.25, a lane centre. z
                    // is height + 0.3 = 8.3.
                    ColoredParticle coin = new ColoredParticle(0.25f * random.nextInt(2) * 2 - 0.25f, index, height + 0.3f, index);
                    coin.scale = 0.5f;
                    bursts.put(index, coin);
                }
                index += random.nextInt(20);
            }
        }

        /*insert turns into map*/
        private void buildTurns()
        {
            // Turns start at row 20 to 29, which leaves an open stretch before the first marker.
            int index = random.nextInt(10) + 20;
            int last = 0;
            int lastCount = 0;
            while (index < length - 1)
            {
                int side = random.nextBoolean() ? 1 : -1;

                // lastCount counts the draws in a row that repeat the previous side. The fourth
                // such repeat is flipped, so at most four turns in a row share a side.
                if (last == side)
                    lastCount++;
                else
                    lastCount = 0;
                if (lastCount > 3) {
                    last = -last;
                    lastCount = 0;
                } else
                    last = side;
                turns.put(index, last);
                // The gap is random.nextInt(5 − difficulty / 2) + 1 with integer division, so
                // difficulty 2 gives 1 to 4 rows and difficulty 1 gives 1 to 5; the bound must
                // stay positive, so difficulty has to be below 10.
                index = index + (random.nextInt(5 - difficulty / 2) + 1);
            }
        }
    }

}
