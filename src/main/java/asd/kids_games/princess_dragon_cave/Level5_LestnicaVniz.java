/*
 * Runs a descending-stairs level: Road builds a seeded zigzag of steps, each one unit lower, and
 * the girl walks it automatically while horizontal swipes set her heading to +y or +x. On each
 * tick, Girl.step moves her, eases her height toward the current step and collects nearby bonuses.
 * It advances currentRoadStep when she reaches the next step, calls gameOver if she is off both,
 * and calls win at the last step. After the game ends she coasts on, and falls with growing speed
 * if the game was lost. Road must exist before Girl, which reads its first step.
 */
package asd.kids_games.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import asd.kids_games.abstract_game.ActivityAbstract;
import asd.kids_games.abstract_game.SoundsAbstract;
import asd.kids_games.abstract_game.TouchControlAbstract;
import asd.kids_games.princess_dragon_cave.GLES.MyRenderer;

import java.util.Random;

public class Level5_LestnicaVniz extends Level{
    public final Girl girl;
    public final Road road;

    public Level5_LestnicaVniz(int levelId, int difficulty) {
        super(levelId, difficulty);

        Log.d("SCENE", "LEVEL5_LESTNICA_VNIZ");
        gameOverDelay = 100;
        winDelay = 10;
        // Road length in steps: level 5, difficulty 1 gives 50+200+100 = 350. It also seeds the
        // Random, so a level always builds the same road.
        road = new Road(levelId*10+200+difficulty*100);
        girl = new Girl();

        ActivityAbstract.getMainFrame().setOnTouchListener(new RoadSwipeListener());
    }


    @Override
    public boolean step() {
        if (!super.step()) return false;
        girl.step();
        for (Butterfly butterfly : allButterflies) butterfly.fly();
        return true;
    }


    @Override
    public void start() {

    }


    // Girl
    //////////////////////////////////////////////////////////////////////////////////
    public class Girl{
        public float turnZ=0;
        public volatile float x,y;
        public float z;
        public int currentRoadStep;
        boolean fallen;
        float speed;
        float fallSpeed;
        public int frame;

        public Girl(){
            currentRoadStep = 0;
            // x and y default to 0, the position of step 0, and turnZ 0 walks +y, the road's first
            // direction.
            turnZ = 0;
            z = road.steps.get(currentRoadStep).z;
            speed = 0.2f;
            fallSpeed = 0.05f;
        }

        public void step(){
            if (gameEnded){
                // After the end she keeps moving along turnZ. On a loss, fall speed grows 10% and
                // forward speed shrinks 10% per tick, and z stops at -7.
                x += speed * Math.sin(Math.toRadians(turnZ));
                y += speed * Math.cos(Math.toRadians(turnZ));

                if (!won) {
                    z = Math.max(z - fallSpeed, -7);
                    fallSpeed *= 1.1f;
                    speed *= 0.9f;
                    // fallen makes fall run only once, on the first tick z drops below 0.
                    if (z < 0 && !fallen) fall();
                } else {
                    frame++;
                }
            } else {
                if (frame%10==0){
                    ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get((int)(MainActivity.soundSTEPS.size() * Math.random())),(float)Math.random()*0.3f+0.2f);
                }

                collectBonus();
                moveAndSettle();
                frame++;

                if (currentRoadStep>=road.size-1 && !gameEnded) win();


                // check if out of road
                Road.RoadStep nextStep = road.steps.get(currentRoadStep);
                // Off the current step means more than half a grid (2 units) away on either axis;
                // gridSize*1/2 is the integer 2, the same as gridSize/2f. She may then move only
                // onto the next step; if she is off that one too, the game is lost. On a 4-unit
                // corner hop, being 2.2 past a step leaves her 1.8 from the next, so she advances.
                if (Math.abs(x-nextStep.x)>road.gridSize/2f || Math.abs(y-nextStep.y)>road.gridSize*1/2) {
                    nextStep = road.steps.get(currentRoadStep+1);
                    if (Math.abs(x-nextStep.x)>road.gridSize/2f || Math.abs(y-nextStep.y)> road.gridSize*1/2) gameOver();
                    else currentRoadStep++;
                }
            }
        }

        private void collectBonus() {
            Level.Bonus currentBonus = null;
            // Checks the current step and the next two, takes the first that holds a bonus, and
            // collects it within 1 unit in x and y; height is ignored.
            for (int i = 0; i < 3; i++) {
                currentBonus = bonuses.get(currentRoadStep + i);
                if (currentBonus!=null) break;
            }
            if (currentBonus!=null && Math.hypot(x-currentBonus.x,y-currentBonus.y)<1) currentBonus.collect();

        }

        void moveAndSettle(){
            x += speed * Math.sin(Math.toRadians(turnZ));
            y += speed * Math.cos(Math.toRadians(turnZ));
            // sliding
            float dz = (road.steps.get(currentRoadStep).z-z) * 0.2f;
            z+=dz;
        }

        void fall() {
            fallen = true;
            ActivityAbstract.getSound().playSound(SoundsAbstract.FAIL);

            // The drop is added only when the renderer chain exists; a NullPointerException from
            // the call is printed and swallowed.
            if (ActivityAbstract.getGameViewASD()!=null && ActivityAbstract.getGameViewASD().gameRendererASD!=null && ((MyRenderer.Level5_LestnicaVniz_Renderer)MyRenderer.currentLevel).level5bg!=null)
            try { ((MyRenderer.Level5_LestnicaVniz_Renderer)MyRenderer.currentLevel).level5bg.addDrop(girl.x,girl.y); }catch (NullPointerException e){e.printStackTrace();}
        }
    }


    public class Road {
            final Random rng;
            public final int size;
            final float stepUnit;
            final int gridSize = 4;
            public final SparseArray<RoadStep> steps;

        public Road(int size){
            stepUnit = 1;
            steps = new SparseArray<>();
            this.size = size;
            // Seeding with size makes the same length always give the same road and bonuses.
            this.rng = new Random(size);
            buildSteps();
            placeBonuses();
        }

        private void placeBonuses() {
            // The first bonus is 3 to 7 steps in, then gaps are 0 to 19; a gap of 0 calls
            // bonuses.put again with the same step. Each bonus sits 3 units above its step.
            int step = rng.nextInt(5)+3;
            while (step<size-1){
                Bonus child = new Bonus(steps.get(step).x,steps.get(step).y,steps.get(step).z+3,step);
                child.size = 3.0f;
                bonuses.put(step,child);
                step += rng.nextInt(20);
            }
        }

        private void buildSteps() {


            // 20-3*difficulty must stay positive or Random.nextInt throws
            // IllegalArgumentException. The counter is tested before it is decremented, so a
            // period P gives P+1 one-unit steps before a corner hop.
            int nextSidePeriod = rng.nextInt(20-3*difficulty) + 5;
            int stepsSincePrevSide = nextSidePeriod;
            // Heights start at size and drop by one per step.
            RoadStep lastStep = new RoadStep(0, 0, stepUnit * size);
            steps.put(0, lastStep);
            int dx = 0;
            int dy = 1;
            for (int i = 1; i < size; i++) {
                lastStep = new RoadStep(lastStep.x+dx, lastStep.y+dy, lastStep.z-stepUnit);
                steps.put(i, lastStep);
                if (stepsSincePrevSide-- == 0) {
                    // The corner hop places a step gridSize units further along the old direction
                    // at the next index, and ++i keeps indices contiguous; at i = size-1 it lands
                    // at index size.
                    lastStep = new RoadStep(lastStep.x+dx*gridSize, lastStep.y+dy*gridSize, lastStep.z-stepUnit);
                    steps.put(++i, lastStep);
                    stepsSincePrevSide = rng.nextInt(20) + 5;

                    // dx flips and dy becomes 1 minus the new dx, so the direction alternates
                    // between (0,1) and (1,0) and the road zigzags toward +x and +y.
                    dx = 1 - dx;
                    dy = 1 - dx;
                }
            }
        }


        public class RoadStep {
            public final int x;
            public final int y;
            public final float z;

            public RoadStep(int x, int y, float z) {
                this.x = x;
                this.y = y;
                this.z = z;
            }
        }
    }


    class RoadSwipeListener extends TouchControlAbstract {
        long lastSwipeTime;
        /**
         * With 0, the check below rejects a swipe only if the clock reads earlier than the last
         * one.
         */
        final int swipeDelay = 0;

        @Override
        public void up(float x, float y) {

        }

        @Override
        public void down(float x, float y) {

        }

        @Override
        public void drag(float x, float y) {

        }

        @Override
        public void move(float x, float y) {

        }

        @Override
        public void verticalSwipe(boolean isUp) {

        }

        @Override
        public void horizontalSwipe(boolean isRight) {
            if (System.currentTimeMillis()-lastSwipeTime<swipeDelay) return;
            lastSwipeTime = System.currentTimeMillis();

            // Headings are absolute: right means +x (90) and left means +y (0), matching the
            // road's two directions.
            girl.turnZ = isRight?90:0;
        }

        @Override
        public void click(float x, float y) {

        }

        @Override
        public void zoom(float dScale) {

        }
    }
}
