/*
 * Runs a stair-descent level in which the hero walks a generated staircase path and steers only by
 * swiping. StairsMap lays out a seeded path of points, each one height unit lower than the last,
 * and alternates straight runs along y and along x with a long step at every switch. Crystals are
 * put in bursts, keyed by path index. On each base countdown tick, Hero.update plays step sounds,
 * bursts a nearby crystal, moves the hero, and advances pathIndex while the hero stays within 2
 * units of the current or next point. Straying farther loses, and reaching the last index wins;
 * after that the hero drifts on and, unless it won, sinks and triggers a fall effect.
 */
package app.dorverex.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import app.cave.CaveRenderer;
import app.core.BaseGameActivity;
import app.core.SoundManager;
import app.core.TouchGestureListener;

import java.util.Random;

public class StairsDownScene extends LevelBase {

    public final StairsMap map;
    public final Hero hero;

    public StairsDownScene(int levelId, int difficulty) {
        super(levelId, difficulty);
        Log.d("SCENE", "LEVEL5_LESTNICA_VNIZ");
        loseDelay = 100;
        winDelay = 10;
        // For example, levelId = 2 and difficulty = 1 give 20 + 200 + 100 = 320 points. The same
        // count seeds the Random, so the same level and difficulty yield the same path and
        // crystals.
        map = new StairsMap(levelId * 10 + 200 + difficulty * 100);
        hero = new Hero();

        BaseGameActivity.getRootLayout().setOnTouchListener(new StairsSwipeListener());
    }

    @Override
    public boolean tickCountdown() {
        if(!super.tickCountdown())
            return false;

        hero.update();

        for(Particle p : particles)
            p.update();

        return true;
    }

    public class StairsMap {

        public final int pointCount;
        public final SparseArray<MapPoint> points;
        final int length = 4;
        final float scaleFactor = 1f;
        final Random random;

        public StairsMap(int count) {
            points = new SparseArray<>();
            pointCount = count;
            random = new Random(count);
            // spawnCrystals reads points, so the path must come first.
            generatePath();
            spawnCrystals();
        }

        private void spawnCrystals() {
            // The first crystal sits at index 3..7, then gaps of 0..19 follow. A gap of 0 repeats
            // the index and replaces that entry in bursts. Every index below pointCount - 1 exists
            // in points.
            for (int i = 3 + random.nextInt(5); i < pointCount - 1; i += random.nextInt(20)) {
                // The crystal floats 3 units above its point's height.
                ColoredParticle p = new ColoredParticle(points.get(i).x, points.get(i).y, points.get(i).height + 3, i);
                p.scale = 3f;
                bursts.put(i, p);
            }
        }

        private void generatePath() {
            // For example, difficulty = 2 gives 5 + nextInt(14), so the first run is 5..18 points
            // long; later runs ignore difficulty.
            int horizontalLength = 5 + random.nextInt(20 - difficulty * 3);

            int horizontal = 0;
            int vertical = 1;
            // The first point sits at the origin with height pointCount; every put lowers height
            // by one, so the point at index i has height pointCount - i.
            MapPoint previousPoint = new MapPoint(0, 0, pointCount);
            points.put(0, previousPoint);

            for(int i = 1; i < pointCount; i++) {
                previousPoint = new MapPoint(previousPoint.x + horizontal, previousPoint.y + vertical, previousPoint.height - 1);
                points.put(i, previousPoint);

                if(horizontalLength == 0) {
                    // a long step before turning
                    previousPoint = new MapPoint(previousPoint.x + horizontal * length, previousPoint.y + vertical * length, previousPoint.height - 1);
                    // The pre-increment gives the long step its own index, so the loop's own i++
                    // then continues after it; the long step still drops just one height unit.
                    points.put(++i, previousPoint);

                    horizontalLength = 5 + random.nextInt(20);
                    // The direction toggles, since vertical is derived from the new horizontal:
                    // (0, 1) becomes (1, 0) and then (0, 1) again.
                    horizontal = -horizontal + 1;
                    vertical = -horizontal + 1;
                } else {
                    horizontalLength--;
                }
            }
        }

        public class MapPoint {//точка для понимания где можно ходить

            public final int x, y;
            public final float height;

            public MapPoint(int x, int y, float height) {
                this.x = x;
                this.y = y;
                this.height = height;
            }
        }
    }

    public class Hero {
        public volatile float x, y;
        public float angle = 0;
        public int pathIndex = 0;
        public int timer;

        public float height;
        float speed = 0.2f;
        float fallRate = 0.05f;
        boolean falling;

        public Hero() {
            // x and y default to 0, the position of point 0, so the hero starts on the first point
            // at its height.
            height = map.points.get(0).height;
            angle = 0;
        }

        /**
         * Takes the first crystal found at pathIndex..pathIndex+2 and bursts it when the hero is
         * within 1 unit.
         */
        private void collectNearby() {
            ColoredParticle particle = null;
            // The first non-null entry wins even if a later one is closer, and only the x/y
            // distance is checked below, not height.
            for(int i = 0; i < 3; i++) {
                particle = bursts.get(pathIndex + i);
                if(particle != null)
                    break;
            }

            if(particle == null)
                return;

            if(Math.hypot(x - particle.x, y - particle.y) >= 1f)
                return;

            particle.burst();
        }

        /**
         * Runs once per fall, guarded by the falling flag in update, and adds a drop at the hero's
         * position to the stairs renderer's emitter when one exists.
         */
        void beginFall() {
            falling = true;
            BaseGameActivity.getSoundManager().playSound(SoundManager.failSoundId);

            if(BaseGameActivity.getGameView() != null && BaseGameActivity.getGameView().renderer != null) {
                CaveRenderer.StairsDownRenderer renderer = (CaveRenderer.StairsDownRenderer) CaveRenderer.levelRenderer;
                if(renderer.emitter != null) {
                    try {
                        renderer.emitter.addDrop(hero.x, hero.y);
                    } catch(NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        void move() {
            x += speed * Math.sin(Math.toRadians(angle));
            y += speed * Math.cos(Math.toRadians(angle));

            // Height eases toward the current point's height by 20% of the gap per tick, e.g. a
            // gap of 1 closes by 0.2, then by 0.16.
            height += 0.2f * (map.points.get(pathIndex).height - height);
        }

        public void update() {

            // While finished is false the hero walks the path. Otherwise it drifts on with decaying
            // speed and drops.
            if(!finished) {
                // timer starts at 0, so a step sound plays on the first tick and then every 10
                // ticks.
                if(timer % 10 == 0)
                    BaseGameActivity.getSoundManager().playSoundAtVolume(MainActivity.stepSounds.get((int)(MainActivity.stepSounds.size() * Math.random())), 0.2f + ((float)Math.random()) * 0.3f);

                collectNearby();
                move();//проанимировать движение
                timer++;

                if(pathIndex >= map.pointCount - 1 && !finished) win();

                StairsMap.MapPoint cur = map.points.get(pathIndex);

                // off the current point: move on to the next one, or lose if that is far too
                if(Math.abs(x - cur.x) > 2f || Math.abs(y - cur.y) > 2) {

                    // Only the next point is tried, so pathIndex advances by at most one per tick.
                    cur = map.points.get(pathIndex + 1);

                    if (Math.abs(x - cur.x) > 2f || Math.abs(y - cur.y) > 2) {
                        gameOver();
                        return;
                    } else {
                        pathIndex++;
                    }
                }

                return;
            }

            // After the finish, the hero keeps moving along its last angle.
            x += speed * Math.sin(Math.toRadians(angle));
            y += speed * Math.cos(Math.toRadians(angle));

            // A won hero only drifts and counts ticks; it never sinks.
            if(won) {
                timer++;
                return;
            }

            // The sinking accelerates, e.g. fallRate goes 0.05, 0.055, 0.0605, with height floored
            // at -7, while speed shrinks by 10% per tick.
            height = Math.max(height - fallRate, -7);
            fallRate *= 1.1f;
            speed *= 0.9f;

            // The fall effect starts on the first tick the height goes below 0.
            if(height >= 0 || falling)
                return;

            beginFall();
        }
    }

    class StairsSwipeListener extends TouchGestureListener {
        long lastSwipeTime;
        final int cooldown = 0;

        @Override
        public void onMoved(float x, float y) {

        }

        @Override
        public void onTap(float x, float y) {

        }

        @Override
        public void onPressDown(float x, float y) {

        }

        @Override
        public void onDrag(float dx, float dy) {

        }

        @Override
        public void onHorizontalSwipe(boolean leftToRight) {
            // With cooldown 0, this check never rejects a swipe while the clock moves forward.
            if(System.currentTimeMillis() - lastSwipeTime < cooldown) return;

            lastSwipeTime = System.currentTimeMillis();

            // The angle is absolute, not relative: a right-to-left swipe heads along +y (angle 0)
            // and a left-to-right swipe along +x (angle 90), the path's two run directions.
            hero.angle = !leftToRight ? 0 : 90;
        }

        @Override
        public void onRelease(float x, float y) {

        }

        @Override
        public void onVerticalSwipe(boolean bottomToTop) {

        }

        @Override
        public void onPinchScale(float delta) {

        }
    }

}
