/*
 * Runs a two-lane corridor in which the hero climbs the y axis at 0.2 per tick between lanes at x
 * = −0.85 and +0.85, chosen by a horizontal swipe. TorchMap fills obstacles and then torches from
 * one Random seeded with the row count, so swapping those two calls would change both layouts for
 * the same level. Each tick, tickCountdown calls Hero.update, which steers, moves and tests the
 * obstacle in the current row. A hit in the hero's lane sets state 5 and calls gameOver, and
 * passing the last row calls win. For each row, the nearest and secondNearest tables hold up to
 * two torches from the ten rows on either side.
 */
package app.dorverex.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import app.core.BaseGameActivity;
import app.core.TouchGestureListener;
import objects.GameObject;
import app.render.TextureManager;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class LevelTwoScene extends LevelBase {
    public final TorchMap map;
    public final Hero hero;

    public LevelTwoScene(int levelId, int difficulty) {
        super(levelId, difficulty);
        Log.d("SCENE","LEVEL2_PESCHERA_LINE");

        // roadHeight must be set before the map and hero are built, because torches sit 2 above it
        // and the hero's height copies it.
        roadHeight = 10f;

        // Level 1, difficulty 1 gives 10 + 200 + 200 = 410 rows. The same number seeds TorchMap's
        // Random, so the layout is reproducible.
        map = new TorchMap(levelId * 10 + 200 + difficulty * 200);
        hero = new Hero();

        BaseGameActivity.getRootLayout().setOnTouchListener(new TouchListener());
        winDelay = 0;
    }

    @Override
    public boolean tickCountdown() {
        // Only the hero advances here; no particle list is updated in this scene.
        if (!super.tickCountdown())
            return false;

        hero.update();
        return true;
    }

    private class TouchListener extends TouchGestureListener {
        @Override
        public void onPressDown(float x, float y) {}
        @Override
        public void onTap(float x, float y) {}
        @Override
        public void onRelease(float x, float y) {}
        @Override
        public void onMoved(float x, float y) {}
        @Override
        public void onDrag(float x, float y) {}
        @Override
        public void onVerticalSwipe(boolean direction) {}
        @Override
        public void onHorizontalSwipe(boolean direction) {
            // Steering only changes while finished is false. The sign of tilt picks the lane at x =
            // +0.85 or −0.85.
            if (!finished)
                hero.tilt = (direction ? 45 : -45);
        }

        @Override
        public void onPinchScale(float scale) {
        }

    }

    public class TorchMap {
        final int margin = 20;
        final Random random;
        public final int length;
        public final SparseArray<Torch> torches = new SparseArray<>();
        public final SparseArray<Torch> secondNearest = new SparseArray<>();
        public final SparseArray<int[]> obstacles = new SparseArray<>();
        public final SparseArray<Torch> nearest = new SparseArray<>();

        public TorchMap(int length) {
            this.length = length;
            random = new Random(length);
            buildObstacles();
            placeTorches();
        }

        private void placeTorches() {
            // Torches start at row 0 to 4, so they begin near the entrance, well before the first
            // obstacle.
            int index = random.nextInt(5);
            while (index < length - 1) {

                boolean right = random.nextBoolean();

                // Torches sit on either bank at x = ±2.2, angled toward the middle, and both sides
                // go into torches. Gaps between torches are 4 to 23 rows.
                Torch torch = new Torch(right ? 2.2f : -2.2f, index, 2f + roadHeight, right ? -90 : 90);

                torches.put(index, torch);
                index = index + (random.nextInt(20) + 4);
            }

            // nearest and second-nearest torch for each row
            for (int row = 0; row < length - 1; row++) {

                // Candidates are torches in rows row − 10 to row + 9, and rows with none get no
                // entry. A torch must be strictly nearer to replace the current one, so on a tie
                // the lower-row torch stays.
                ArrayList<Torch> candidates = new ArrayList<>();
                for (int i = -10; i < 10; i++) {
                    Torch node = torches.get(row + i);
                    if (node != null)
                        candidates.add(node);
                }

                Torch second = null;
                if (!candidates.isEmpty()) {

                    Torch closest = candidates.get(0);
                    // A torch that beats closest demotes the old closest to second, which holds
                    // because the old closest was already nearer than the old second. For row 15
                    // with torches in rows 8, 14 and 20: 8 starts as closest, 14 (distance 1)
                    // takes over and pushes 8 to second, then 20 (distance 5) beats 8 (distance 7)
                    // for second, giving nearest 14 and second 20.
                    for (int i = 1; i < candidates.size(); i++) {
                        if (Math.abs(row - candidates.get(i).y) < Math.abs(row - closest.y)) {
                            second = closest;
                            closest = candidates.get(i);
                        } else if (second == null) {
                            second = candidates.get(i);
                        } else {
                            if (Math.abs(row - candidates.get(i).y) < Math.abs(row - second.y)) {
                                second = candidates.get(i);
                            }
                        }
                    }

                    if (closest != null)
                        nearest.put(row, closest);
                    if (second != null)
                        secondNearest.put(row , second);
                }
            }
        }

        /*insert obstacles into map*/
        private void buildObstacles() {
            // Obstacles begin at row 20 to 29, so the first stretch of the corridor is clear.
            int index = random.nextInt(10) + 20;
            int last = 0;
            int lastCount = 0;
            while (index < length - 1) {
                int side = random.nextBoolean() ? 1 : -1;

                // lastCount counts the draws in a row that repeat the previous side. The third
                // such repeat is flipped, so at most three obstacles in a row share a lane.
                if (last == side)
                    lastCount++;
                else
                    lastCount = 0;
                if (lastCount > 2) {
                    last = -last;
                    lastCount = 0;
                } else
                    last = side;
                int[] data = new int[2];
                // data[0] is a type from 0 to 2 and data[1] is the lane sign, 1 or −1, which the
                // hit test multiplies by 0.85.
                data[0] = random.nextInt(3);
                data[1] = last;
                obstacles.put(index, data);
                // The gap is 10 − 2·difficulty plus nextInt(15 − 2·difficulty): difficulty 1 gives
                // 8 to 20 rows and difficulty 2 gives 6 to 16; the bound must stay positive, so
                // difficulty must be at most 7.
                index = index + (10 - (difficulty * 2) + random.nextInt(15 - (difficulty * 2)));
            }
        }

        public class Torch extends GameObject {

            public float strength = 1f;
            /**
             * Iterators of a copy-on-write list see a snapshot, so a sparkle can remove itself
             * while the list is being iterated.
             */
            public final CopyOnWriteArrayList<Sparkle> sparkles = new CopyOnWriteArrayList<>();

            public void fluctuate() {
                // Above 0.7 the strength drops by up to 0.1 per call; at or below 0.7 it climbs
                // 0.02, except for a 3% chance of another drop, so it flickers around 0.7.
                if (strength > 0.7f || Math.random() < 0.03f)
                    strength = strength - (float) (Math.random() * 0.1f);
                else
                    strength += 0.02f;
            }

            public Torch(float x, float y, float z, int angle) {
                super(x, y, z, angle);
            }

            /**
             * Sparkle is an inner class of Torch, so each one is created with an enclosing torch
             * and joins that torch's list.
             */
            public class Sparkle {
                public float age = 0;
                public final TextureManager.Texture texture;

                public Sparkle(TextureManager.Texture texture) {
                    // The newest sparkle goes first. Age rises 0.05 per update, so a sparkle is
                    // removed after about 20 updates.
                    sparkles.add(0, this);
                    this.texture = texture;
                }

                private void detach() {
                    sparkles.remove(this);
                }

                public void update() {
                    age += 0.05f;
                    if (age > 1)
                        detach();
                }
            }
        }
    }

    public class Hero {
        public final float speed = 0.2f;
        public float heading = 0;
        public int tilt = -45;
        public volatile float x, y;
        public int tick,state = 0;
        public final float height;

        /**
         * The hero starts in the left lane, which matches the starting tilt of −45.
         */
        public Hero() {
            x = -0.85f;
            height = roadHeight;
        }

        void move() {
            x = (float) (x + Math.sin(Math.toRadians(heading)) * speed);
            y = (float) (y + Math.cos(Math.toRadians(heading)) * speed);
            // Capping y at length + 1 keeps the row index bounded once the hero has passed the
            // last row.
            y = Math.min(y, map.length + 1);
        }

        public void update() {
            if (finished) {

                tick++;
                // After a loss the hero stops moving; only a won run keeps steering and moving
                // toward the lane that tilt picks.
                if (won) {
                    if (tilt > 0)
                        if (x < 0.85f)
                            heading = 45;
                        else
                            heading = 0;
                    else if (x > -0.85f)
                        heading = -45;
                    else
                        heading = 0;

                    move();
                    if (state == 2 && tick > 19)
                        state = 0;
                }
                return;
            }

            // Every 10th tick while state is 0, a random step sound plays at volume 0.2 to 0.5.
            if (state == 0 && tick % 10 == 0)
            {
                BaseGameActivity.getSoundManager().playSoundAtVolume(MainActivity.stepSounds.get((int) (MainActivity.stepSounds.size() * Math.random())), 0.2f + 0.3f * (float) Math.random());
            }

            // Heading 45 moves x by 0.2 × sin 45° ≈ 0.141 per tick, so crossing the 1.7 between
            // lanes takes 13 ticks, after which the heading returns to 0.
            if (tilt > 0)
                if (x < 0.85f)
                    heading = 45;
                else
                    heading = 0;
            else if (x > -0.85f)
                heading = -45;
            else
                heading = 0;

            move();
            // State 2 skips the obstacle test below; while running it is cleared once tick reaches
            // 13, but after finishing only once tick passes 19.
            if (state == 2 && tick >= 13)
                state = 0;

            // Rounding y picks the row whose obstacle is checked; within that row the hit test
            // uses only x.
            int row = Math.round(y);
            if (Math.abs(y - row) < 0.7f) {
                int[] obstacle = map.obstacles.get(row);
                if (obstacle != null) {
                    if ((obstacle[0] == 0 || obstacle[0] == 1 || obstacle[0] == 2) && state != 2) {
                        // A hit needs x within 0.7 of the lane centre 0.85 × lane: against lane 1,
                        // x = 0.2 is 0.65 away and crashes, while x = −0.85 is 1.7 away and
                        // passes.
                        if ( Math.abs(x - (0.85f * obstacle[1])) < 0.7f) {
                            tick = 0;
                            state = 5;
                            gameOver();

                            // The crash plays a random step sound at full volume 1.0.
                            BaseGameActivity.getSoundManager().playSoundAtVolume(MainActivity.stepSounds.get((int) (MainActivity.stepSounds.size() * Math.random())), 1.0f);
                        }
                    }

                }
            }

            // Rows run from 0 to length − 1, so once row reaches length every obstacle row is
            // behind the hero.
            if (row >= map.length)
                win();


            tick++;
        }
    }
}
