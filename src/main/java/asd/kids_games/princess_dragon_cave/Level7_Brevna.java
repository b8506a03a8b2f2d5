/*
 * Runs a river level where the Girl walks along a chain of logs laid end to end, each shifted 2
 * left or right of the previous one. A horizontal swipe queues a lane change of 2, which Girl.step
 * turns into a diagonal walk toward the next log; every ten steps and after each lane change
 * landOnStep checks she still stands on a log, and if not she sinks and the game is lost. Reaching
 * the last log wins, after which she turns one lane right and rises. The log's tilt under her sets
 * her height z.
 */
package asd.kids_games.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import asd.kids_games.abstract_game.ActivityAbstract;
import asd.kids_games.abstract_game.SoundsAbstract;
import asd.kids_games.abstract_game.TouchControlAbstract;
import asd.kids_games.princess_dragon_cave.GLES.MyRenderer;

import java.util.Random;

public class Level7_Brevna extends Level {

    public final Girl girl;
    public final Road road;

    public Level7_Brevna( int level, int difficulty ) {
        super(level,difficulty);
        Log.d( "SCENE", "LEVEL7_REKA_S_BREVNAMI" );

        // Length seeds the layout, so equal lengths at one difficulty give the same logs.
        road = new Road( 100 + level*10+ 50*difficulty );
        girl = new Girl();

        winDelay = 100;
        gameOverDelay = 100;

        ActivityAbstract.getMainFrame().setOnTouchListener( new LogTouchControl() );
    }

    @Override
    public void gameOver() {
        super.gameOver();
        ActivityAbstract.getSound().playSound(SoundsAbstract.FAIL);
    }

    public class RoadStep {
        public final float x, y;
        public final int size;
        public float turnX;
        public RoadStep(float x, float y, int size ) {
            this.x = x;
            this.y = y;
            this.size = size;
        }
    }

    public class Road {
        public final SparseArray<RoadStep> steps = new SparseArray<>();
        public RoadStep lastStep;

        public Road( int len ) {

            // The first log is centred at y = 4 with size 12, spanning about 0 to 10.
            lastStep = new RoadStep( 0,4,12);
            steps.put( 0, lastStep );
            Random random = new Random( len );
            for( float  z = 0; z < len; ) {
                // At difficulty 0 sizes are 5, 8, 11 or 14; integer halves put each centre just
                // past the previous end, e.g. after the first log (4 + 6) a size 8 log is centred
                // at 14. Logs are keyed by truncated centre, and the last may lie past len.
                int size= 5 - difficulty/2+random.nextInt( 4 -difficulty/2 )*3;
                float x = lastStep.x+(random.nextBoolean()? 1:-1)*2; //меняется положение каждый раз на одно
                z = lastStep.y + lastStep.size/2 + size/2;
                lastStep = new RoadStep( x,z,size );
                steps.put( (int)z, lastStep );
            }
        }
    }

    /**
     * action 0 walks along a log, 1 walks diagonally in a lane change, 2 sinks; xLine is the
     * target lane's x and pendingTurn a queued angle, 0 when none.
     */
    public class Girl {
        public volatile float y, x, z;
        final float speed = 0.15f;
        float fallStep = 0.1f;
        public int action = 0, frame;
        public float turnZ;
        RoadStep currentStep = road.steps.get( 0 );
        public int xLine;
        int pendingTurn;

        public Girl() {
            // Starting 2 right of the first log with a left turn queued, she reaches x = 0 after
            // about 19 steps at y ≈ -1 and lands on it.
            y = -3; x = 2;  pendingTurn = -45;
            turnZ = -45f;
        }

        public void step() {
            frame++;

            if ( action==0 && frame%10==0 )
                ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get((int) (MainActivity.soundSTEPS.size() * Math.random())), (float) Math.random() * 0.2f + 0.1f);

            // Only a won game takes this path; after a loss the switch still runs, so sinking
            // continues.
            if ( gameEnded && won ) {
                // Near the last log's end she turns one lane right, and while 0.3 to 2 past it she
                // rises 0.01875 a step.
                if (action == 0 && y > currentStep.y + currentStep.size / 2 - 0.3f && y < currentStep.y + currentStep.size / 2 + 0.3f) {
                    xLine += 2;
                    pendingTurn = 45;
                    action = 1;
                    turnZ = pendingTurn;
                    pendingTurn = 0;
                } else if (action==1 && x>= xLine && turnZ >0 ) {
                    turnZ = 0;
                    x = xLine;
                    action=0;
                }
                if ( y>currentStep.y + currentStep.size/2+0.3f && y< currentStep.y + currentStep.size/2+2 ) {
                    z+= 0.01875f;
                }
                move();

            } else {

            switch (action) {
                case 0:
                    // Footing is checked only when frame % 10 == 5, once per 1.5 units at 0.15 a
                    // step, so she may walk up to that far past a log's end before falling.
                    if (frame%10==5 && !landOnStep()) {
                        frame = 0; action = 2;
                    } else if (pendingTurn !=0 ) {
                        frame = 0;
                        action = 1;
                        turnZ = pendingTurn;
                        pendingTurn = 0;
                    } else {
                        move();
                    }
                    // Tilt eases a third of the way each step toward a target proportional to her
                    // distance from the centre, larger on short logs: size 9 gives (4-3)*2 = 2, so
                    // 3 units before the centre the target is 6 degrees. z is her height on that
                    // slope.
                    currentStep.turnX += ((currentStep.y - y) * (4-Math.sqrt(currentStep.size))*2-currentStep.turnX )/3;
                    z = (float)((-currentStep.y +y)*Math.sin( Math.toRadians( currentStep.turnX )));
                    if ( currentStep == road.lastStep ) win();
                    break;
                case 1:
                    //рулем, пока угол поворота не обнулится
                    move();
                    z *=0.5f;
                    // x snaps to xLine once passed, so it matches log x values, multiples of 2,
                    // within landOnStep's 0.1 tolerance.
                    if (x>= xLine && turnZ >0  || x<= xLine && turnZ <0  ) {
                        turnZ=0;
                        x=xLine;
                        action=0;
                        if ( !landOnStep() ) { //если не смогли приземлиться...
                            frame = 0;
                            action = 2;
                        }
                    }
                    break;

                case 2:
                    sink();
                    // The gameEnded guard keeps splash and gameOver to the first sinking step.
                    if ( !gameEnded) {
                        splash();
                        gameOver();
                    }
                    break;
            }

            }


        }
        void splash() {
            ActivityAbstract.getSound().playSound(SoundsAbstract.FAIL);
            // The drop is added only when the current renderer is this level's; another renderer
            // is logged and a missing one reported.
            try {
                ((MyRenderer.Level7_BrevnaRenderer) MyRenderer.currentLevel).level7bg.addDrop(girl.x, girl.y);
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                ActivityAbstract.getMyAnalitics().sendError(e);
            }
        }
        void move(){
            x += speed*Math.sin( Math.toRadians( turnZ ));
            y += speed*Math.cos( Math.toRadians( turnZ ));
        }

        /**
         * She stays on the current log while y is before its end and x matches; otherwise up to
         * eight keys past the end are scanned, and the first log found must contain her x and y,
         * becoming currentStep, or she has fallen.
         */
        boolean landOnStep() {
            if ( y <= currentStep.y + currentStep.size/2f && Math.abs( x-currentStep.x ) < 0.1f )
                return true;
            for (int checkStep = (int)(currentStep.y + currentStep.size/2f+1); checkStep < (int)(currentStep.y + currentStep.size/2f+1)+8; checkStep++ ) {
                RoadStep step = road.steps.get( checkStep );
                if ( step == null ) continue;
                if ( Math.abs( x - step.x ) < 0.1f && y >= step.y - step.size/2f && y<= step.y + step.size/2f ) {
                    currentStep = step;
                    return true;
                }
                break;
            }
            return false;
        }

        void sink() {
            z -= fallStep;
            // Sinking speeds up 10% a step: 0.1, 0.11, 0.121 and so on.
            fallStep *= 1.1f;
        }
    }

    @Override
    public boolean step() {
        if (super.step()) {
            girl.step();
            return true;
        } else
            return false;
    }
    @Override
    public void start() {
    }

    class LogTouchControl extends TouchControlAbstract {

        @Override
        public void up(float x, float y) {

        }

        @Override
        public void drag(float x, float y) {



        }

        @Override
        public void zoom(float k) {

        }

        @Override
        public void move(float x, float y) {

        }

        @Override
        public void down(float x, float y) {

        }

        @Override
        public void verticalSwipe(boolean up) {

        }

        /** проведение вправо - поворачиваем на правую бревнышку */
        @Override
        public void horizontalSwipe(boolean right) {
            if ( right ) {
                // One lane change is queued at a time and only while walking; xLine moves by 2,
                // the spacing of log x positions.
                if ( girl.action == 0 && girl.pendingTurn ==0 ) {
                    girl.xLine+=2;
                    girl.pendingTurn = 45;
                }
            }
            else {
                if ( girl.action == 0 && girl.pendingTurn ==0  ) {
                    girl.xLine-=2;
                    girl.pendingTurn = -45;
                }
            }

        }

        @Override
        public void click(float x, float y) {

        }


    }


}
