/*
 * Runs a lane-switching road level. The constructor builds a seeded road of obstacles, roadside
 * segments and lane pickups, and each countdown tick moves the hero 0.1 units along it. Swipes
 * only set Hero fields: a tilt to change lane, or a state to jump or duck. Hero.update reads the
 * obstacle under the hero and ends the run if the current state doesn't clear it. It also bursts
 * pickups within reach and declares a win near the road's end. Trajectory maps a lane and a
 * distance onto the curving, bouncing path used to place pickups.
 */
package app.dorverex.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import app.core.BaseGameActivity;
import app.core.TouchGestureListener;
import objects.GameObject;

import java.util.Random;

/** Horizontal swipes steer; vertical swipes jump over or duck under obstacles. */
public class Level6Scene extends LevelBase
{
    private class SteeringTouchListener extends TouchGestureListener
    {
        @Override public void onTap(float x, float y) {}
        @Override public void onDrag(float x, float y) {}
        @Override public void onPinchScale(float deltaScale) {}
        @Override public void onMoved(float x, float y) {}
        @Override public void onRelease(float x, float y) {}
        @Override public void onPressDown(float x, float y) {}

        @Override
        public void onHorizontalSwipe(boolean toRight)
        {
            if (toRight)
            {
                // A 45-degree tilt becomes about 0.071 of lateral motion per tick in Hero.advance,
                // so crossing from lane -0.5 to 0.5 takes about 15 ticks. clampTilt then snaps the
                // hero to the lane, and a swipe toward the lane already held is ignored.
                if (hero.lateral < 0.5f)
                    hero.tilt = 45;
            }
            else
            {
                if (hero.lateral > -0.5f)
                    hero.tilt = -45;
            }
        }

        @Override
        public void onVerticalSwipe(boolean toUp)
        {
            // Jumps and ducks can't be chained: swipes are ignored until the current move times
            // out back to state 0, and also after a loss sets state 3 or 4.
            if (hero.state != 0) return;
            if (toUp) { hero.state = 1; hero.timer = 0; }
            else      { hero.state = 2; hero.timer = 0; }
        }
    }

    /**
     * x keeps the plain lane (±0.5) rather than the drawn position, because Hero.collectItem
     * compares it with the hero's lane.
     */
    class Collectible extends ColoredParticle
    {
        final float x;
        public Collectible(float lateral, int distance)
        {
            // Field initialisers run before the constructor body, so trajectory already exists
            // when the RoadGenerator built there creates pickups.
            super(trajectory.bouncedX(lateral, distance),
                  trajectory.bouncedY(lateral, distance),
                  0.3f, distance);
            this.x = lateral;
        }
    }

    public class RoadGenerator
    {
        public class Obstacle
        {
            /**
             * kind selects the rule in Hero.handleRoadStep; kinds 4 and 5 match no case there, so
             * they never end a run.
             */
            public final int kind, column;
            public Obstacle(int col, int kind) { this.column = col; this.kind = kind; }
        }
        public class RoadSegment extends GameObject
        {
            public final int stage;
            public RoadSegment(float lateral, float distance, float z, int stage)
            { super(lateral, distance, z); this.stage = stage; }
        }
        public final SparseArray obstacles = new SparseArray();
        public final SparseArray segments = new SparseArray();
        public final int length;
        final Random random;

        public RoadGenerator(int length)
        {
            this.length = length;
            // Seeding with the length gives the same road for the same level and difficulty each
            // time. The steps below draw from this one Random in a fixed order, so reordering them
            // changes every layout.
            this.random = new Random(length);
            // Obstacles start at 5..9 and are spaced 5-difficulty plus 0..9-difficulty apart, so
            // difficulty 1 gives gaps of 4..12. difficulty must stay below 10, since nextInt needs
            // a positive bound.
            for (int i = random.nextInt(5) + 5; i < length; i += 5-difficulty+random.nextInt(10-difficulty))
            {
                int kind = random.nextInt(6);
                obstacles.put(i, new Obstacle(i, kind));
            }
            buildSegments();
            spawnCollectibles();
        }

        private void spawnCollectibles()
        {
            // Each slot from 10 on has a 10% chance of a pickup in lane -0.5 or 0.5, except where
            // an obstacle is.
            for (int i = 10; i < length; ++i)
                if (random.nextFloat() < 0.1 && obstacles.get(i) == null)
                {
                    Collectible c = new Collectible((random.nextBoolean() ? 1:-1) * 0.5f, i);
                    bursts.put(i, c);
                }
        }

        private void buildSegments()
        {
            for (int i = 0; i < length; ++i)
            {
                // Candidates lie 3..13 to either side, well outside the ±0.5 lanes. Rejected slots
                // stay empty, so not every distance gets a segment.
                float lateral = (random.nextBoolean() ? 1:-1)*(random.nextFloat() * 10 + 3);
                if (!isSpaceFree(lateral, i)) continue;
                // Stage grows with progress plus a small random push and is clamped to 0..4. For i
                // 50 of 170 it is 4×(0.29 + 0..0.2), so 1.
                final int stage = Math.max(0, Math.min(4, (int)(4 * (1f * i / length + 0.2f * random.nextFloat()))));
                RoadSegment roadSegment = new RoadSegment(lateral, i, 0, stage);

                // Segments within 5 of the road get scale 0.3..0.8, while farther ones get
                // 0.5..2.0.
                if (Math.abs(roadSegment.x) < 5)
                    roadSegment.scale = 0.3f + 0.5f * random.nextFloat();
                else
                    roadSegment.scale = 0.5f + 1.5f * random.nextFloat();
                segments.put(i, roadSegment);
            }
        }

        private boolean isSpaceFree(float lateral, int distance)
        {
            // Only lower keys are filled yet, since segments are built in increasing order. A spot
            // is rejected if any of them lies closer than 5 in straight-line distance.
            for (int j = distance-2; j<=distance+2; ++j)
                if (segments.get(j) != null)
                    if (Math.hypot(lateral - ((RoadSegment) segments.get(j)).x,
                                   distance - ((RoadSegment) segments.get(j)).y) < 5)
                        return false;
            return true;
        }
    }

    public class Hero
    {
        /**
         * 0 runs, 1 jumps and 2 ducks; 3 and 4 mark a loss to a low or an overhead obstacle.
         */
        public int state = 0;
        public volatile float lateral = 0.5f;
        public volatile float distance;
        final float stepSize = 0.1f;
        public float tilt = 0;
        public final float height = 0.2f;

        public int timer;
        RoadGenerator.Obstacle currentObstacle;

        private void handleRoadStep()
        {
            if (currentObstacle == null) return;
            // Kind 0 needs a jump in either lane, 1 only right of centre, 2 only left of centre,
            // and 3 a duck. The check repeats on each of the roughly 10 ticks spent in the
            // obstacle's unit, so the move must cover all of them.
            switch (currentObstacle.kind)
            {
                case 0:
                    if (state != 1)
                    {
                        Log.e("game", "ROADSTEP_PREGRADA_SNIZY_VEZDE");
                        gameOver(); setState(3);
                        BaseGameActivity.getSoundManager().playSoundAtVolume(
                            MainActivity.stepSounds.get((int)(Math.random() * MainActivity.stepSounds.size())), 1f);
                    }
                    break;
                case 1:
                    if (lateral > 0 && state != 1)
                    {
                        Log.e("game", "ROADSTEP_PREGRADA_SNIZY_SPRAVA");
                        gameOver(); setState(3);
                        BaseGameActivity.getSoundManager().playSoundAtVolume(
                            MainActivity.stepSounds.get((int)(Math.random() * MainActivity.stepSounds.size())), 1f);
                    }
                    break;
                case 2:
                    if (lateral < 0 && state != 1)
                    {
                        Log.e("game", "ROADSTEP_PREGRADA_SNIZY_SLEVA");
                        gameOver(); setState(3);
                        BaseGameActivity.getSoundManager().playSoundAtVolume(
                            MainActivity.stepSounds.get((int)(Math.random() * MainActivity.stepSounds.size())), 1f);
                    }
                    break;
                case 3:
                    if (state != 2)
                    {
                        Log.e("game", "ROADSTEP_PREGRADA_SVERHU_VEZDE");
                        gameOver(); setState(4);
                        BaseGameActivity.getSoundManager().playSoundAtVolume(
                            MainActivity.stepSounds.get((int)(Math.random() * MainActivity.stepSounds.size())), 1f);
                    }
                    break;
            }
        }

        private void collectItem()
        {
            // This lookup rounds the distance, so a pickup at key i can be reached from i-0.5 to
            // i+0.5, and only within 0.5 of its lane.
            Collectible c = (Collectible) bursts.get(Math.round(distance));
            if (c != null && Math.abs(lateral - c.x) < 0.5f) c.burst();
        }

        private void clampTilt()
        {
            if (tilt == 0) return;
            if (tilt > 0 && lateral >= 0.5f) { lateral = 0.5f; tilt = 0; }
            if (tilt < 0 && lateral <= -0.5f) { lateral = -0.5f;  tilt = 0; }
        }

        void advance()
        {
            lateral = (float)(lateral + Math.sin(Math.toRadians(tilt)) * stepSize);
            distance += stepSize;
        }

        void setState(int state) { this.timer = 0; this.state = state; }

        public void update()
        {
            // The distance is floored here, so an obstacle at key i applies for i ≤ distance <
            // i+1.
            currentObstacle = (RoadGenerator.Obstacle) roadGenerator.obstacles.get((int)distance);

            clampTilt();
            // While finished is set, no collisions, pickups or win checks run; the hero only keeps
            // moving if won.
            if (finished)
            {
                if (won) advance();
                ++timer;
                return;
            }

            handleRoadStep();
            collectItem();

            if (state == 0 && (timer % 10) == 0)
                BaseGameActivity.getSoundManager().playSoundAtVolume(
                    MainActivity.stepSounds.get((int)(Math.random() * MainActivity.stepSounds.size())), 0.2f + (float) Math.random() * 0.3f);

            // While the hero is still under an overhead obstacle the timer is held at 15, so the
            // duck lasts until the hero leaves it instead of ending at 20.
            if (state == 2 && timer > 15 && currentObstacle != null)
                if (currentObstacle.kind == 3) timer = 15;
            if (state == 2 && timer >= 20) { state = 0; timer = 0; }
            // timer is an int, so a jump ends after 29 ticks, covering 2.9 units.
            if (state == 1 && timer >= 28.571428f) { state = 0; timer = 0; }

            advance();
            // On a road of length 170 the win comes at distance 169, after about 1690 ticks.
            if (distance >= roadGenerator.length - 1 && !finished) win();
            if (height < -1 && !finished) gameOver();
            ++timer;
        }
    }

    public final RoadGenerator roadGenerator;
    public final Hero hero;
    public final Trajectory trajectory = new Trajectory();

    public Level6Scene(int levelId, int difficulty)
    {
        super(levelId, difficulty);
        Log.d("SCENE", "LEVEL6_LES");
        // For example, level 2 and difficulty 1 give 100+20+50 = 170.
        roadGenerator = new RoadGenerator(100 + 10 * levelId + difficulty * 50);
        hero = new Hero();
        winDelay = 100;
        loseDelay = 100;
        BaseGameActivity.getRootLayout().setOnTouchListener(new SteeringTouchListener());
    }

    @Override
    public boolean tickCountdown()
    {
        // When the base tickCountdown returns false, neither the hero nor the particles move this
        // tick.
        if (!super.tickCountdown()) return false;
        hero.update();
        for (Particle particle : particles) particle.update();
        return true;
    }

    public class Trajectory
    {
        /**
         * Heading in degrees, repeating every 50 units: 50 at distance 0, 0 at 12.5.
         */
        public float swing(float distance)
        { return (float) (50f * Math.cos( (distance % 50)/50f * Math.PI*2 )); }

        /**
         * Sideways shift of the path: 0 at distance 0 and -8.2 at 12.5.
         */
        public float bounce(float distance)
        { return (float) (-8.2f*Math.sin( (distance % 50)/50f * Math.PI*2 )); }

        /**
         * The lane is rotated by the swing heading and the bounce is added. At 12.5 the result is
         * lane - 8.2; at 0 it is about 0.64 × lane.
         */
        public float bouncedX(float lateral, float distance)
        { return (float) (bounce(distance) + lateral * Math.cos(Math.toRadians(swing(distance)))); }

        public float bouncedY(float lateral, float distance)
        { return (float) (distance + lateral * Math.sin(Math.toRadians(swing(distance)))); }

        /**
         * Same rotation as bouncedX and bouncedY, without the bounce or the distance.
         */
        public float offsetX(float lateral, float distance)
        { return (float) (lateral * Math.cos(Math.toRadians(swing(distance)))); }

        public float offsetY(float lateral, float distance)
        { return (float) (lateral * Math.sin(Math.toRadians(swing(distance)))); }
    }
}
