package app.dorverex.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import app.cave.CaveRenderer;
import app.core.BaseGameActivity;
import app.core.SoundManager;
import app.core.TouchGestureListener;
import objects.GameObject;

import java.util.Random;

public class LevelOneScene extends LevelBase {

    public final Path path;
    public final Hero hero;

    public LevelOneScene(int levelId, int difficulty) {
        super(levelId, difficulty);
        Log.d("SCENE","LEVEL1_ZIGZAG");

        this.difficulty = difficulty;

        // Path length grows with level and difficulty: level 1, difficulty 2 gives 10 + 100 + 100 =
        // 210 points. The same number seeds the path's Random, so one level and difficulty always
        // rebuild the same path.
        path = new Path(levelId * 10 + 100 + (difficulty * 50));
        hero = new Hero();

        BaseGameActivity.getRootLayout().setOnTouchListener(new TiltListener());
        winDelay = 30;
    }

    @Override
    public boolean tickCountdown() {
        if (!super.tickCountdown())
            return false;

        hero.update();
        for (Particle particle : particles) {
            particle.update();
        }
        return true;
    }

    class TiltListener extends TouchGestureListener {
        final int deBouncingTime = 300;
        long lastTime;

        @Override
        public void onPressDown(float x, float y) {
        }
        @Override
        public void onTap(float x, float y) {
        }
        @Override
        public void onRelease(float x, float y) {
        }
        @Override
        public void onMoved(float x, float y) {
        }
        @Override
        public void onDrag(float x, float y) {
        }
        @Override
        public void onVerticalSwipe(boolean direction) {
        }
        @Override
        public void onHorizontalSwipe(boolean direction) {
            // Swipes within 300 ms of the last accepted one are dropped, so one gesture can't flip
            // the heading twice.
            if (System.currentTimeMillis() - lastTime < deBouncingTime)
                return;
            lastTime = System.currentTimeMillis();

            // Heading 90 moves along +x and 0 along +y. These are the only two directions the path
            // takes.
            hero.heading = direction ? 90 : 0;
        }

        @Override
        public void onPinchScale(float scale) {
        }
    }

    public class Hero {

        final float moveStep = 0.08f;
        float fallSpeed = 0.05f;
        public float heading = 0;
        public int index;
        public volatile float x, y;
        public float height;
        public int tick;
        private boolean fallReported;

        public Hero() {
            height = path.height;
            // Point 1 is always (0, 1) because the path starts along y, so the hero starts at
            // heading 0. The path needs at least two points.
            heading = 90 * path.points.get(1).x;
        }

        private void tryCollect() {
            // Particles are keyed by path index, so only the one on the current point can be
            // collected, and only within 0.6 units.
            ColoredParticle particle = bursts.get(index);
            if (particle != null) {
                if (Math.hypot(x - particle.x, y - particle.y) < 0.6f)
                    particle.burst();
            }
        }

        void reportFinish(float x, float y)
        {
            if (BaseGameActivity.getGameView() != null && BaseGameActivity.getGameView().renderer != null) {
                CaveRenderer.ZigzagStage stage = (CaveRenderer.ZigzagStage) CaveRenderer.levelRenderer;
                if (stage.waterEmitter != null) {
                    try {
                        stage.waterEmitter.addDrop(x, y);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            BaseGameActivity.getSoundManager().playSound(SoundManager.failSoundId);
        }


        void step() {
            tick++;

            x = (float) (x + Math.sin(Math.toRadians(heading)) * moveStep);
            y = (float) (y + Math.cos(Math.toRadians(heading)) * moveStep);
        }

        public void update() {
            if (finished) {
                step();

                if (!won) {
                    // fallSpeed grows 5% per tick. From height 2.5 the total loss, 1.05^n − 1,
                    // passes 2.5 after 26 ticks. The fallReported flag keeps reportFinish to one call.
                    height -= fallSpeed;
                    fallSpeed *= 1.05f;

                    if (height < 0 && !fallReported) {
                        fallReported = true;
                        reportFinish(hero.x, hero.y);
                    }
                }
            } else {
                tryCollect();
                step();
                if (index >= path.length - 1 && !finished)
                    win();
                GameObject point = path.points.get(index);
                // When the hero is more than 0.5 from the current point on either axis, it
                // advances if it is within 0.5 of the next point; otherwise it has left the path.
                // At 0.08 per tick one unit takes about 13 ticks.
                if (Math.abs(x - point.x) > 0.5f || Math.abs(y - point.y) > 0.5f) {
                    point = path.points.get(index + 1);
                    if (Math.abs(x - point.x) > 0.5f || Math.abs(y - point.y) > 0.5f)
                        LevelOneScene.this.gameOver();
                    else
                        index++;
                }

                // Every 10th tick plays a random step sound at volume 0.2 to 0.5.
                if (tick % 10 == 0) {
                    BaseGameActivity.getSoundManager().playSoundAtVolume(MainActivity.stepSounds.get((int) (MainActivity.stepSounds.size() * Math.random())), 0.2f + 0.3f * (float) Math.random());
                }
            }
        }
    }

    public class Path {
        public final SparseArray<GameObject> points = new SparseArray<>();
        public final float height = 2.5f;
        final Random random;
        public final int length;

        public Path(int seed) {
            length = seed;
            random = new Random(seed);
            buildPath();
            spawnSprites();
        }

        private void spawnSprites() {
            // The first particle lands on index 3 to 7, then gaps are 0 to 19. A gap of 0 puts a
            // new particle on the same index, replacing the old one. No particle lands on the last
            // point.
            int index = random.nextInt(5) + 3;
            while (index < length - 1) {
                ColoredParticle cp = new ColoredParticle(points.get(index).x, points.get(index).y, 2.7f, index);
                bursts.put(index, cp);

                index = index + random.nextInt(20);
            }
        }

        // Zigzag path: starts along y and switches axis after each run of random length
        private void buildPath() {
            // This local length is the first run only and shadows the field. nextInt needs a
            // positive bound, so difficulty above 6 throws IllegalArgumentException. Difficulty 2
            // gives 3 to 16.
            int length = 5 - difficulty + random.nextInt((20 - (difficulty * 3)));
            int index = 0;
            int currentLength = length;
            boolean alongX = false;

            GameObject current = new GameObject(0, 0, height);
            points.put(index, current);
            index++;
            while (index < this.length) {
                // Each point is one unit from the previous one: on y while alongX is false, on x
                // while it is true. So the path only climbs in +x and +y.
                current = new GameObject(current.x + (alongX ? 1 : 0), current.y + (!alongX ? 1 : 0), height);
                points.put(index, current);
                if (currentLength == 0) {
                    // Each later run lasts 1 to 10 further points before the axis switches again.
                    currentLength = random.nextInt(10) + 1;
                    alongX = !alongX;
                } else {
                    currentLength--;
                }
                index++;
            }
        }
    }
}
