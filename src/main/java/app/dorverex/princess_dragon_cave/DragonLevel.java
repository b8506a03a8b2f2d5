/*
 * Runs one level as a per-tick simulation: tickCountdown moves the hero, ages and drops sparks,
 * steps every live fireball and then moves the shooter, in that order. The terrain marks a side,
 * +1 or -1, at scattered forward cells. The shooter aims a fireball at each marked cell in a
 * window ahead of the hero, and a fireball that reaches the ground becomes a Spike stored under
 * its rounded forward cell, where the hero's collision test finds it. The hero keeps forward in x
 * and lateral in y, while the shooter, fireballs, spikes and sparks keep lateral in x and forward
 * in y.
 */
package app.dorverex.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import app.core.BaseGameActivity;
import app.core.TouchGestureListener;

import objects.GameObject;

import app.download.Prefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dragon run: the hero moves forward along the terrain while the shooter lobs fireballs that
 * land as spikes. Touching a spike ends the game, and reaching the end of the terrain wins.
 */
public class DragonLevel extends LevelBase {
    public final Hero hero;
    public final Terrain terrain;
    /**
     * Ordered through Spark.compareTo by forward position; a spark whose y equals one already
     * present compares equal and is not added.
     */
    public final TreeSet<Spark> sparks = new TreeSet<Spark>();
    /**
     * Copy-on-write so step() may remove a fireball while the tick loop iterates the list;
     * additions and removals also lock on the list itself.
     */
    private final CopyOnWriteArrayList<Fireball> fireballs = new CopyOnWriteArrayList<Fireball>();
    public final Shooter shooter;


    public DragonLevel(int levelId, int difficulty) {
        super(levelId, difficulty);
        Log.d("SCENE", "LEVEL9_KAK_INDIA");
        hero = new Hero();
        // Length grows by 100 cells per difficulty step and 20 per level id; for example level 9
        // at difficulty 2 gives 300 + 200 + 180 = 680.
        terrain = new Terrain(300 + difficulty * 100 + levelId * 20);
        BaseGameActivity.getRootLayout().setOnTouchListener(new TouchControl());
        winDelay = 150;
        loseDelay = 10;
        // Built last because its constructor calls update(), which reads hero and, through fire(),
        // terrain.
        shooter = new Shooter();
    }

    @Override
    public boolean tickCountdown() {
        // When the base countdown reports false, nothing in the level moves this tick.
        if (!super.tickCountdown()) return false;
        hero.update();
        // Each expired() call ages a spark by 0.05, so it must run once per tick; a spark lasts
        // about 20 ticks.
        synchronized (sparks) {
            Iterator<Spark> iterator = sparks.iterator();
            while (iterator.hasNext())
                if (iterator.next().expired()) iterator.remove();
        }
        // step() can remove its own fireball; the copy-on-write iterator walks a snapshot, so the
        // next fireball is still stepped.
        synchronized (fireballs) {
            for (Fireball fireball : fireballs) {
                fireball.step();
            }
        }
        // A failure in the shooter is printed and swallowed so the tick still returns true.
        try {
            shooter.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void win() {
        // finished is read before super.win(). Difficulty goes up by one, capped at 4.
        if (!finished)
            Prefs.putInt("sloznost", BaseGameActivity.getInstance(),
                 Math.min(4, Prefs.getInt("sloznost", BaseGameActivity.getInstance()) + 1));
        super.win();
        Prefs.putBoolean("WinLastLevel", BaseGameActivity.getInstance(), true);
    }

    /**
     * x is distance along the terrain, y is lateral position held near -0.85 to +0.85, and angle
     * is the heading in degrees set from direction on every update.
     */
    public class Hero {
        public volatile float x,y;
        public final float speed = 0.2f;
        public float angle = 0;
        public int direction = -45;
        public int frames;

        public Hero() {
            y = -0.85f;
        }

        /**
         * Moves 0.2 units per tick along angle; at 45 degrees that is about 0.141 forward and
         * 0.141 sideways, so crossing from -0.85 to +0.85 takes about 12 ticks.
         */
        void move() {
            y += Math.sin(Math.toRadians(angle)) * speed;
            x += Math.cos(Math.toRadians(angle)) * speed;
        }

        public void update() {
            // A positive direction climbs to +0.85 and a negative one descends to -0.85. At the
            // limit the hero goes straight ahead.
            if (direction > 0) {
                if (y < 0.85f) angle = 45;
                else  angle = 0;
            }
            else {
                if (y > -0.85f) angle = -45;
                else  angle = 0;
            }
            // After a loss the hero emits four sparks per tick at its position, with lateral and
            // forward passed in Spark's axis order and 0.3 up.
            if (finished && !won) {
                synchronized (sparks) {
                    new Spark(y, x, 0.3f);
                    new Spark(y, x, 0.3f);
                    new Spark(y, x, 0.3f);
                    new Spark(y, x, 0.3f);
                }
            }
            move();
            // A random step sound every 10 frames, at a volume from 0.2 to 0.5.
            if (frames % 10 == 0) {
                BaseGameActivity.getSoundManager().playSoundAtVolume(
                    MainActivity.stepSounds.get((int) (Math.random() * MainActivity.stepSounds.size())),
                    (float) Math.random() * 0.3f + 0.2f);
            }
            if (Math.abs(x - Math.round(x)) < 0.7f) {
                // Spikes are keyed by rounded forward position, so only the spike in the hero's
                // current cell is tested.
                Terrain.Spike spike = terrain.spikes.get(Math.round(x));
                // spike.x is lateral and spike.y forward, so this measures hero-to-spike distance
                // in matching axes; under 0.85 ends the game.
                if (spike != null && Math.hypot(y - spike.x, x - spike.y) < 0.85f)
                    gameOver();
            }
            // A rounded forward cell at or past terrain.length wins.
            if (Math.round(x) >= terrain.length) win();
            frames++;
        }
    }

    /**
     * Orbits a point 50 cells ahead of the hero and fires only during one quarter of its orbit.
     */
    public class Shooter extends GameObject {
        final float distance = 50;
        /**
         * Used as radians; the first update folds the start value into (-2π, 0] by Java's signed
         * remainder, and after that it only decreases.
         */
        float angle = -90;
        final float orbitRadius = 10;
        final int cooldownMax = 20;
        /**
         * Counts down only inside the firing quarter; fire() resets it whenever a fireball is
         * launched.
         */
        int cooldown = cooldownMax;
        final float range = 35;
        final float step = 5;

        public Shooter() {
            super(0, -20, 7);
            update();
        }

        private void fire() {
            // Scans forward cells from 5 up to 35 behind the shooter's y, which sits 40 to 60
            // cells ahead of the hero, and launches one fireball per marked cell, so one call can
            // launch several.
            for (int i = (int) (y - step); i > (int) (y - range); i--) {
                if (terrain.directions.get(i) != null) {
                    cooldown = cooldownMax;
                    synchronized (getFireballs(DragonLevel.this)) {
                        // Aims at lateral ±0.85, the edge the hero rides at that cell.
                        new Fireball(x, y, z, terrain.directions.get(i) * 0.85f, i);
                    }
                }
            }
        }

        void update() {
            angle -= 0.04f;
            angle = (float) (angle % (2 * Math.PI));
            rotation = (float) (angle - Math.PI / 2);
            // The orbit is centred 10 lateral units off the hero and 50 cells ahead of it, with
            // radius 10.
            x = (float) ((hero.y + 10) + Math.sin(angle) * orbitRadius);
            y = (float) ((hero.x + distance) + Math.cos(angle) * orbitRadius);
            // At 0.04 radians per tick the window from -3π/4 to -π/4 lasts about 39 of the roughly
            // 157 ticks of one orbit.
            if (angle < -Math.PI / 4 && angle > -Math.PI * 3 / 4) {
                // Post-decrement fires once the count was already 0 or less; if fire() finds no
                // marked cell, cooldown stays negative and firing is retried on the next tick in
                // the window.
                if (cooldown-- <= 0) {
                    fire();
                }
            }
        }
    }

    /**
     * Maps keyed by integer forward cell: directions holds the side the shooter aims at, spikes
     * the landed spikes, and nearest and secondNearest the closest spikes by forward distance
     * within 5 cells.
     */
    public class Terrain {
        public final int length;
        public final SparseArray<Spike> spikes = new SparseArray<Spike>();
        public final SparseArray<Spike> nearest = new SparseArray<Spike>();
        public final SparseArray<Spike> secondNearest = new SparseArray<Spike>();
        public final SparseArray<Integer> directions = new SparseArray<Integer>();

        public Terrain(int length) {
            this.length = length;
            generate();
        }

        // Places targets of alternating sides; more than three in a row on the same side get flipped.
        private void generate() {
            Random random = new Random();
            // The first marked cell is 10 to 19, and marking stops before length - 1.
            int x = random.nextInt(10) + 10;
            int repeat = 0;
            int direction;
            int lastDirection = 0;
            while (x < length - 1) {
                // Picks -1 or +1.
                direction = random.nextInt(2) * 2 - 1;
                // Trace with four +1 picks in a row: repeat goes 0, 1, 2, then 3 on the fourth,
                // which is flipped to -1 and resets repeat, so a side repeats at most three times.
                if (lastDirection == direction) repeat ++;
                if (repeat > 2 && lastDirection == direction) direction = -direction;
                if (direction != lastDirection) repeat = 0;
                directions.put(x, direction);
                // The gap is 5 to 19 cells at difficulty 0 and 5 to 11 at difficulty 4; nextInt
                // needs a positive bound, so difficulty must stay below 8.
                x += random.nextInt(15 - difficulty * 2) + 5;
                lastDirection = direction;
            }
        }

        /**
         * A landed fireball; x is lateral and y is forward.
         */
        public class Spike extends GameObject {
            public float height = 1.5f;
            final int radius = 5;

            public Spike(float x, float y) {
                super(x, y, 0);
                // Each Spark adds itself to the set, so the five ground sparks are created under
                // its lock.
                synchronized (sparks) {
                    new Spark(x, y);
                    new Spark(x, y);
                    new Spark(x, y);
                    new Spark(x, y);
                    new Spark(x, y);
                }
            }
            
            /**
             * Computes the links for cell x from the terrain maps; the spike passed in serves only
             * as the receiver.
             */
            static void linkAt(Spike spike, int x) {
                spike.linkNeighbours(x);
            }

            /**
             * Collects spikes in cells x-5 to x+5, takes the nearest by |x - spike.y|, then the
             * nearest other one, and ties keep the earlier cell. With no spikes nothing is stored,
             * and with one only nearest is written, so older entries for x remain.
             */
            private void linkNeighbours(int x) {
                Spike nearestItem = null;
                Spike secondNearestItem = null;
                ArrayList<Spike> neighbourhood = new ArrayList<Spike>();
                for (int i = x - radius; i <= x + radius; i++) {
                    if (spikes.get(i) != null) {
                        neighbourhood.add(spikes.get(i));
                    }
                }
                if(!neighbourhood.isEmpty()) {
                    nearestItem = neighbourhood.get(0);
                    for (Spike item : neighbourhood) {
                        if (Math.abs(x - item.y) < Math.abs(x - nearestItem.y)) {
                            nearestItem = item;
                        }
                    }
                    nearest.put(x, nearestItem);
                }
                if(neighbourhood.size() >= 2) {
                    // Seeded with an item other than the nearest so the loop below can only
                    // improve it.
                    secondNearestItem = (neighbourhood.get(0) != nearestItem) ?
                        neighbourhood.get(0) : neighbourhood.get(1);
                    for (Spike item : neighbourhood) {
                        if (item != nearestItem) {
                            if (Math.abs(x - item.y) < Math.abs(x - secondNearestItem.y)) {
                                secondNearestItem = item;
                            }
                        }
                    }
                    secondNearest.put(x, secondNearestItem);
                }
                Log.d("TMP", ((spikes.get(x) == null)? "" : "FIRE!!! ") +
                        "y=" + x + "   firstY=" + (nearestItem == null ? "X" : nearestItem.y) +
                        "   secondY=" + (secondNearestItem == null ? "X" : secondNearestItem.y));
            }

            /**
             * Shrinks height by up to 0.1 while it is above 0.7, or on a 3% chance, and otherwise
             * grows it by 0.02, so it hovers near 0.7; each call adds one spark.
             */
            public void adjust() {
                if (height > 0.7f || Math.random() < 0.03f) {
                    height -= (float) (Math.random() * 0.1f);
                }
                else {
                    height += 0.02f;
                }
                synchronized (sparks) {
                    new Spark(x, y);
                }
            }
        }
    }

    /**
     * Drops in a straight line from the launch point to a target cell in equal steps.
     */
    public class Fireball extends GameObject {
        final float dx, dy, vz;

        public Fireball(float x, float y, float z, float tx, float ty) {
            super(x, y, z);
            // Per-step deltas: after 20 steps the fireball is over (tx, ty) and z has fallen to
            // about zero, e.g. from z 7 at -0.35 per step.
            dx = (tx - x) / 20;
            dy = (ty - y) / 20;
            vz = -z / 20;

            // The caller in Shooter.fire holds the list lock here.
            getFireballs(DragonLevel.this).add(this);
            Log.d("TMP", "DragonFire" + x + "  " + y + "  dx=" + dx + "  dy=" +dy);
        }

        void step() {
            x += dx;
            y += dy;
            z += vz;
            synchronized (sparks) {
                new Spark(x, y, z);
            }
            // Lands once z goes below zero, about 21 steps after launch; a spike already in that
            // cell is replaced.
            if (z < 0){
                Terrain.Spike spike = terrain.new Spike(x, y);
                terrain.spikes.put(Math.round(y), spike);
                // Relinks every cell from round(y)-5 to round(y)+5.
                for (int i = Math.round(y) - 5; i <= Math.round(y) + 5; i++)
                    Terrain.Spike.linkAt(spike, i);
                // Reentrant: tickCountdown already holds this lock while stepping.
                synchronized (getFireballs(DragonLevel.this)) {
                    getFireballs(DragonLevel.this).remove(this);
                }
            }
        }
    }

    /**
     * Particle placed with random jitter of ±0.7 in x, ±0.9 in y and ±0.5 in z around the given
     * point; both constructors add it to sparks, so callers hold that lock.
     */
    public class Spark extends GameObject implements Comparable {
        public float age = 0;
        /**
         * Random value from 0 to 9, fixed at creation.
         */
        public final int kind = (int) (Math.random() * 10);

        public Spark(float x, float y, float z) {
            super(
                (float) (x - 0.7f + Math.random() * 1.4f), (float) (y - 0.9f + Math.random() * 1.8f), 
                (float) (z - 0.5f + Math.random() * 1));
            sparks.add(this);
        }

        public Spark(float x, float y) {
            super(
                (float) (x - 0.7f + Math.random() * 1.4f), (float) (y - 0.9f + Math.random() * 1.8f),
                 0);
            sparks.add(this);
        }

        /**
         * Returns +1 when o has the larger y, -1 when smaller and 0 when equal, which orders the
         * set from largest y down.
         */
        public int compareY(Spark o) {
            float value = o.y - y;
            if (value != 0) return (int) (value / Math.abs(value)) ;
            return 0;
        }

        public boolean expired() {
            age += 0.05f;
            return age > 1;
        }

        @Override
        public int compareTo(Object o) {
            return compareY((Spark) o);
        }
    }

    /**
     * Returns the level's own list, through which the nested classes add and remove fireballs.
     */
    static CopyOnWriteArrayList<Fireball> getFireballs(DragonLevel level) {
        return level.fireballs;
    }

    /**
     * Only horizontal swipes act; every other gesture is ignored.
     */
    private class TouchControl extends TouchGestureListener {

        @Override public void onRelease(float x, float y) {

        }

        @Override public void onMoved(float x, float y) {

        }

        @Override public void onDrag(float x, float y) {

        }

        @Override public void onPressDown(float x, float y) {

        }

        @Override public void onPinchScale(float scale) {

        }

        @Override public void onVerticalSwipe(boolean bottomToTop) {
        }

        @Override public void onHorizontalSwipe(boolean leftToRight) {
            // The heading can only be switched while the level is not finished.
            if (!finished) hero.direction = (leftToRight ? 45 : -45);
        }

        @Override public void onTap(float x, float y) {
        }
    }
}
