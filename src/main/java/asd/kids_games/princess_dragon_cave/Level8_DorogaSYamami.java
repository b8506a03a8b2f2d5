/*
 * Runs a road level where the Girl walks forward in two lanes at x = -0.2 and 0.2 and must avoid
 * the lane holding each obstacle. The Road maps obstacle positions to a side code, 2 right or 3
 * left, and scatters bonuses away from them; SwipeControl sets the lane she steers toward, and
 * Girl.step moves her, checks the obstacle at her rounded y and collects bonuses. Hitting one sets
 * stumble action 5 and ends the game, after which she sinks and splashes; passing the road's end
 * wins.
 */
package asd.kids_games.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import asd.kids_games.abstract_game.ActivityAbstract;
import asd.kids_games.abstract_game.SoundsAbstract;
import asd.kids_games.abstract_game.TouchControlAbstract;
import asd.kids_games.princess_dragon_cave.GLES.MyRenderer;

import java.util.Random;

public class Level8_DorogaSYamami extends Level {

    public final Girl girl;
    public final Road road;


    public Level8_DorogaSYamami( int level, int difficulty ) {
        super(level,difficulty);
        Log.d( "SCENE", "LEVEL8_DOROGA_S_YAMAMI" );

        // Length grows with level and difficulty and seeds the layout, e.g. level 8 at difficulty
        // 1 gives 200 + 80 + 100 = 380.
        road = new Road( 200 + level*10+ 100*difficulty );
        girl = new Girl();

        winDelay = 10;

        ActivityAbstract.getMainFrame().setOnTouchListener( new SwipeControl() );
    }

    @Override
    public void gameOver() {
        super.gameOver();

        ActivityAbstract.getSound().playSound(SoundsAbstract.FAIL);
    }

    @Override
    public boolean step() {
        if (super.step()) {
            girl.step();
            for( Butterfly b : allButterflies ) b.fly();
            return true;
        } else
            return false;
    }

    @Override
    public void start() {

    }

    public class Road {
        public final int size;
        final int firstGap = 20;
        final Random random;
        public final SparseArray<Integer> pregradi = new SparseArray<>();
        public final float roadH = 0.1f;

        public Road( int len ) {
            size = len;

            random = new Random( len );
            placeObstacles();

            placeBonuses();
        }
        private void placeBonuses() {
            // Starts at 20 to 24 and steps 0 to 19; a step of 0 revisits the key and the new bonus
            // replaces the old. Keys next to an obstacle are skipped, and x is -0.2 or 0.2, a lane
            // centre.
            for( int i = firstGap + random.nextInt(5); i<size-1; i+= random.nextInt( 20 ) ) {
                if ( pregradi.get( i ) != null || pregradi.get( i-1 ) != null || pregradi.get( i+1 ) != null )
                    continue;
                Bonus m = new Bonus( random.nextInt( 2 ) * 2 * 0.2f - 0.2f, i,0.3f,i);
                m.size = 0.5f;
                bonuses.put( i, m );
            }
        }

        private void placeObstacles() {
            int prStatus = 0;
            // The first 20 to 29 positions stay free; spacing is then 1 to 5 - difficulty/2, e.g.
            // 1 to 5 at difficulty 0 or 1.
            int y = firstGap + random.nextInt( 10 );
            int sames = 0; //количество повторений одинакового препятствия
            while ( y < size-1 ) {
                // Only 2 (right) and 3 (left) are drawn. sames counts the repeats in a row; the
                // third repeat of the same side is flipped to the other.
                int s = random.nextInt( 2 ) + 2;
                // E.g. draws 2, 2, 2, 2 are stored as 2, 2, 2, 3, as sames reaches 3 on the
                // fourth.
                if (prStatus == s ) sames ++;
                else sames = 0;
                if (sames>2 && prStatus == s ) {
                    sames = 0;
                    if ( s == 2 ) prStatus = 3;
                    else prStatus = 2;
                } else prStatus = s;
                pregradi.put( y, prStatus );
                y += random.nextInt( 5 -difficulty/2 ) + 1;
            }
        }

    }

    /**
     * userTurn is the swiped direction and each step turnZ steers toward that lane, straight once
     * there; action 5 is the stumble, and z starts at road height and falls below 0 when she
     * sinks.
     */
    public class Girl {
        public volatile float y, x;
        public float turnZ =0;
        public float z;
        public int userTurn=-45;
        public float stepDistance = 0.08f;
        public  int action=0, frame;
        private float sinkSpeed = 0.04f;
        boolean drowned;

        public Girl() {
            x =-0.2f;
            z = road.roadH;
        }

        public void step() {
            // After a win she keeps steering and walking; after a loss only move runs.
            if ( gameEnded ) {
                frame++;
                if ( won ) {
                    if ( userTurn > 0 ) {
                        if ( x<0.2f ) turnZ = 45;
                        else turnZ = 0;
                    } else {
                        if ( x>-0.2f ) turnZ = -45;
                        else turnZ = 0;
                    }
                }
                // Movement continues after the end so the stumble and sinking in move play out.
                move();
            } else {

                collectBonus();

                // At 45 degrees x changes about 0.057 a step, so crossing the 0.4 between lanes
                // takes about 8 steps; she may end slightly past 0.2 as the check precedes the
                // move.
                if ( userTurn > 0 ) {
                    if ( x<0.2f ) turnZ = 45;
                    else turnZ = 0;
                } else {
                    if ( x>-0.2f ) turnZ = -45;
                    else turnZ = 0;
                }
                if ( action ==2 && frame>19 ) action=0;
                if ( action==0 && frame%10==0 )
                    ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get( (int)(MainActivity.soundSTEPS.size()*Math.random()) ), (float) Math.random()*0.3f+0.2f  );
                move();

                // Obstacles use rounded y; hits are measured as |dx| + |dy| from the lane centre
                // and obstacle position, e.g. x = 0.2, y = 30.05 over a right obstacle at 30 gives
                // 0.05 and ends the game.
                int roundY = Math.round(y);
                Integer pr = road.pregradi.get(roundY);
                if ( pr != null ) {
                    switch (pr) {
                        case 1: //по центру
                            if ( Math.abs( y - roundY ) < 0.1f && action != 2 ) {
                                frame = 0;
                                action = 5; //спотыкание
                                gameOver();
                            }
                            break;
                        case 2: //справа
                            if ( Math.abs( x-0.2f ) + Math.abs( y - roundY )  < 0.1f && action != 2 ) {
                                frame = 0;
                                action = 5; //спотыкание
                                gameOver();
                            }
                            break;
                        case 3: //слева
                            if ( Math.abs( x+0.2f ) + Math.abs( y - roundY )  < 0.1f && action != 2 ) {
                                frame = 0;
                                action = 5; //спотыкание
                                gameOver();
                            }
                            break;
                    }
                    if ( Math.abs( x-0.2f*pr ) + Math.abs( y - roundY )  < 0.2f ) {
                        frame = 0;
                        action = 5; //спотыкание
                        gameOver();
                    }
                }
                // Win once rounded y reaches the road size; move caps y at size + 1.
                if ( roundY >= road.size ) win();

                frame++;

            }
        }

        private void collectBonus() {
            Bonus m = bonuses.get( Math.round( y ) );
            // Pickup needs a straight-line distance under 0.5 to the bonus.
            if ( m!=null && Math.hypot( x- m.x, y- m.y ) < 0.5f ) m.collect();
        }

        void drown() {
            drowned = true;
            ActivityAbstract.getSound().playSound(SoundsAbstract.FAIL);
            try {
                ((MyRenderer.Level8_DorogaSYamamiRenderer) MyRenderer.currentLevel).bg8Level.addDrop(girl.x, girl.y);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        void move(){
            x += stepDistance*Math.sin( Math.toRadians( turnZ ));
            y += stepDistance*Math.cos( Math.toRadians( turnZ ));
            y = Math.min( y, road.size+1 );
            // During the stumble stepDistance shrinks 30% and sink speed grows 10% a step, so from
            // z = 0.1 she goes 0.06, 0.016, then -0.032, where drown fires once; z stops at -2.
            if ( action == 5 ) {
                z = Math.max(  z-sinkSpeed, -2f );
                sinkSpeed *=1.1f;
                stepDistance *=0.7f;
                if ( z < 0f && !drowned ) drown();
            }
        }
    }
    class SwipeControl extends TouchControlAbstract {

        @Override
        public void verticalSwipe(boolean up) {
        }

        @Override
        public void horizontalSwipe(boolean right) {
            // Swipes after the end are ignored so the winning walk keeps its lane.
            if ( gameEnded ) return;
            girl.userTurn = right ? 45 : -45;
        }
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
        public void click(float x, float y) {

        }


    }


}
