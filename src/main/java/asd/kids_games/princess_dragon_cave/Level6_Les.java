/*
 * Runs a forest running level: a seeded Road lays out obstacle steps, roadside decor and side
 * bonuses at integer positions, and each game step the Girl advances 0.1 along it, checks the
 * obstacle at her position and collects bonuses. Swipes from GirlTouchControl make her jump, duck,
 * or turn between two lanes at x = -0.5 and 0.5. RoadCorrection bends the straight road into a
 * curve with a period of 50 positions and places the side bonuses on it. She wins at the road's
 * end and loses on an obstacle met with the wrong action.
 */
package asd.kids_games.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import asd.kids_games.abstract_game.ActivityAbstract;
import asd.kids_games.abstract_game.TouchControlAbstract;
import asd.kids_games.abstract_game.gameplay.Object3d;

import java.util.Random;

public class Level6_Les extends Level {
    public final Girl girl;
    public final Road road;
    /**
     * Initialized as a field so it already exists when the Road built in the constructor creates
     * SideBonus objects, whose constructors call it.
     */
    public final RoadCorrection roadCorrection = new RoadCorrection();

    public Level6_Les( int level, int difficulty ) {
        super(level,difficulty);
        Log.d( "SCENE", "LEVEL6_LES" );

        // Length grows with level and difficulty, e.g. level 6 at difficulty 1 gives 100 + 60 + 50
        // = 210; it also seeds the layout, so equal lengths at one difficulty give the same road.
        road = new Road( 100 + level*10+ 50*difficulty );
        girl = new Girl();

        winDelay = 100;
        gameOverDelay = 100;

        ActivityAbstract.getMainFrame().setOnTouchListener( new GirlTouchControl() );
    }



    @Override
    public void start() {

    }

    @Override
    public boolean step() {
        // Girl and butterflies advance only when the base step returns true.
        if (super.step()) {
            girl.step();
            for( Butterfly b : allButterflies) b.fly();
            return true;
        } else
            return false;
    }

    public class Road {
        public final int size;
        final Random random;
        public final SparseArray<RoadStep> steps = new SparseArray<>();
        public final SparseArray<Decor> decor = new SparseArray<>();

        public Road( int len ) {
            size = len;

            //создаем шаги и препятствия
            random = new Random( len );
            // The first obstacle lies at 5 to 9, then each gap is 5 - difficulty plus 0 to 9 -
            // difficulty, e.g. 4 to 12 at difficulty 1. Types 4 and 5 match no case in
            // checkObstacle, so they pose no hazard.
            for( int z = 5 + random.nextInt(5); z < len; z += 5 - difficulty + random.nextInt(10 - difficulty )) {
                int type = random.nextInt(6);
                steps.put( z, new RoadStep( z,type ) );
            }

            // Steps, decor and bonuses draw from one seeded Random in this order, so reordering
            // these calls changes every layout.
            placeDecor();

            placeBonuses();
        }

        private void placeBonuses() {
            for( int i = 10; i<size; i++) {
                // About one position in ten from 10 on gets a bonus, never where an obstacle step
                // lies; its offset is +0.5 or -0.5, one of the two lanes.
                if ( random.nextFloat()<0.1 && steps.get( i ) == null ) {
                    //боковые
                    SideBonus e = new SideBonus( 0.5f*(random.nextBoolean() ? 1:-1)  ,i );
                    bonuses.put( i, e );
                }

            }
        }

        private void placeDecor() {
            for (int z=0; z<size; z++) {
                // A candidate sits 3 to 13 units to a random side at every position and is kept
                // only if isClear finds room.
                float x = ( random.nextBoolean() ? 1:-1 ) * (3f + random.nextFloat()*10);

                if (isClear(x,z) ) {
                    // Type rises with progress plus up to 0.2 jitter, clamped to 0..4; e.g.
                    // halfway with jitter 0.1 gives (0.5 + 0.1) * 4 = 2.4, type 2.
                    int type = Math.max( 0, Math.min( 4, (int) ((z*1f/size+ random.nextFloat()*0.2f)*4)));
                    Decor d = new Decor(x,z,0,type);
                    // Items nearer than 5 to the centre get size 0.3 to 0.8, farther ones 0.5 to
                    // 2.
                    if ( Math.abs(d.x)<5 )
                        d.size = 0.3f + random.nextFloat()*0.5f;
                    else
                        d.size = 0.5f + random.nextFloat()*1.5f;
                    decor.put( z, d );
                }


            }
        }

        /**
         * Only keys within two positions either side are checked, as the map holds one item per
         * position; any item closer than 5 blocks the spot.
         */
        private boolean isClear( float x, int z ) {
            for ( int tz= z-2; tz<=z+2; tz++) {
                if ( decor.get( tz ) != null ) {
                    double d = Math.hypot( x-decor.get( tz ).x, z-decor.get( tz ).y );
                    if (d < 5) return false;
                }
            }
            return true;
        }

        public class RoadStep {
            public final int y, type;

            public RoadStep( int y, int type ) {
                this.y = y;
                this.type = type;
            }
        }

        public class Decor extends Object3d {
            public final int type;

            public Decor( float x, float y, float z, int type ) {
                super(x,y,z );
                this.type = type;
            }
        }
    }

    class SideBonus extends Bonus {
        final float dx;
        public SideBonus( float dx, int y ) {
            super( roadCorrection.getXPosition( dx, y ), roadCorrection.getYPosition(dx,y),0.3f,y);
            this.dx = dx;
        }

    }
    /**
     * y counts road positions and x the lane offset; action 0 runs, 1 jumps, 2 ducks, 3 and 4 are
     * crash poses, and frame counts steps within the current action.
     */
    public class Girl {
        public volatile float y, x;
        final float speed = 0.1f;
        public final float z;
        public int action = 0, frame;
        public float turnZ = 0;
        Road.RoadStep currentStep;

        public Girl() {
            x =0.5f;
            z = 0.2f;
        }

        public void step() {
            // Truncating y keeps the step at position z active for the ten steps while y is in [z,
            // z+1).
            currentStep = road.steps.get((int) y );
            clampTurn();
            // After the end she keeps walking only on a win; frame still counts for the end
            // animation.
            if (gameEnded ){
                if (won)
                    moveForward();
                frame++;
            } else {
                checkObstacle();
                collectBonus();

                if ( action ==0 && frame%10==0 )
                    ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get( (int)(MainActivity.soundSTEPS.size()*Math.random()) ), (float) Math.random()*0.3f+0.2f  );
                // Under an overhead step (type 3) the duck is held at frame 15 so it lasts until
                // she has passed it.
                if ( action==2 && frame>15 && currentStep !=null && currentStep.type==3 ) frame = 15;
                if ( action ==2 && frame>=20 ) {action=0; frame=0;}
                // A jump lasts 20*10/7 ≈ 28.6, so it ends on frame 29 after about 2.9 positions.
                if ( action ==1 && frame>=20*10/7f ) {action=0; frame=0;}

                moveForward();
                if ( y >= road.size-1 && !gameEnded ) win();
                if ( z < -1 && !gameEnded ) gameOver();
                frame++;
            }
        }
        /**
         * Each failure ends the game, sets crash pose 3 (low) or 4 (overhead) and plays a step
         * sound at full volume. Type 0 needs a jump, 1 a jump or x ≤ 0, 2 a jump or x ≥ 0, and 3 a
         * duck.
         */
        private void checkObstacle() {
            if ( currentStep != null  )
                switch ( currentStep.type ) {
                    case 0: if (action != 1) {
                            Log.e( "game","ROADSTEP_PREGRADA_SNIZY_VEZDE" );
                            gameOver(); setAction( 3 );
                            ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get( (int)(MainActivity.soundSTEPS.size()*Math.random()) ), 1f);
                    } break;
                    case 1:  {
                        if (x > 0 && action != 1) {
                            Log.e( "game","ROADSTEP_PREGRADA_SNIZY_SPRAVA" );
                            gameOver(); setAction( 3 );
                            ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get( (int)(MainActivity.soundSTEPS.size()*Math.random()) ), 1f);
                        }
                        } break;
                    case 2:  {
                        if (x < 0 && action != 1) {
                            Log.e( "game","ROADSTEP_PREGRADA_SNIZY_SLEVA" );
                            gameOver(); setAction( 3 );
                            ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get( (int)(MainActivity.soundSTEPS.size()*Math.random()) ), 1f);
                        }
                        } break;
                    case 3: {
                        if (action != 2) {
                            Log.e("game", "ROADSTEP_PREGRADA_SVERHU_VEZDE");

                            gameOver();
                            setAction(4);
                            ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get((int) (MainActivity.soundSTEPS.size() * Math.random())), 1f);
                        }
                    } break;
                }
        }

        private void collectBonus() {
            // Bonuses use rounded y, unlike steps; pickup needs x strictly within 0.5 of the lane
            // offset, so at x = 0.5 the +0.5 bonus is taken but at x = 0 neither is.
            SideBonus m = (SideBonus) bonuses.get(Math.round( y ));
            if (m != null && Math.abs(x - m.dx) < 0.5f)
                m.collect();
        }

        private void clampTurn() {
            if ( turnZ != 0 ) {
                if ( turnZ >0 && x >=0.5 ) { x = 0.5f; turnZ = 0; }
                if ( turnZ <0 && x <=-0.5 ) { x = -0.5f; turnZ = 0; }
            }
        }

        void moveForward() {
            // At 45 degrees x moves about 0.0707 a step, so a lane change of 1.0 takes about 15
            // steps while y keeps its 0.1 pace.
            x += 0.1f*Math.sin(Math.toRadians( turnZ ));
            y += 0.1f;
        }

        void setAction(int action) {
            this.frame = 0; this.action = action;
        }
    }


    class GirlTouchControl extends TouchControlAbstract {
        @Override
        public void verticalSwipe(boolean up) {
            // Jump and duck start only while running, so neither can be chained.
            if ( girl.action == 0 ) {
                if ( up ) {
                    girl.action = 1;
                    girl.frame = 0;
                } else {
                    girl.action = 2;
                    girl.frame = 0;
                }
            }
        }

        @Override
        public void horizontalSwipe(boolean right) {
            // A turn starts only if she is not at that edge; clampTurn snaps her to ±0.5 there. An
            // opposite swipe mid-turn reverses it.
            if ( right ) {
                if ( girl.x < 0.5 ) {
                    girl.turnZ = 45;
                }
            }
            else {
                if ( girl.x > -0.5 ) {
                    girl.turnZ = -45;
                }
            }
        }

        @Override
        public void click(float x, float y) {

        }

        @Override
        public void up(float x, float y) {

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
        public void drag(float x, float y) {



        }
    }
    public class RoadCorrection {
        /** получает x координату с учетом радиуса полотна и направления поворота */
        public float getXPosition( float x, float y ) {
            // Rotates offset x by the heading at y and adds the centre line; e.g. at y = 0 the
            // centre is 0 and the heading 50 degrees, so offset 0.5 gives x ≈ 0.32 and
            // getYPosition gives y ≈ 0.38.
            return (float)(getRoadX(y) + x*Math.cos(Math.toRadians( getTurnZ( y ))));
        }

        /** получает y координату с учетом радиуса полотна и направления поворота */
        public float getYPosition( float x, float y ) {
            return (float)(y + x *Math.sin(Math.toRadians( getTurnZ(  y  )   )));
        }

        public float getRoadX(float y) {
            // Sine with amplitude 8.2 and a period of 50 positions, e.g. -8.2 at y = 12.5.
            return (float) (-8.2f * Math.sin(((y%50)/50)* Math.PI * 2));
        }

        public float getTurnZ(float y) {
            // Heading in degrees follows the cosine of the same phase: 50 at y = 0, 0 at y = 12.5
            // where the centre line peaks.
            return  (float) (50 * Math.cos(((y%50)/50)* Math.PI *2));  //ИЗОГНУТОСТЬ ДОРОГИ
        }

        /**
         * Same rotation as getXPosition and getYPosition without the centre line.
         */
        public float getSdvigX( float sdvig, float y ) {
            return (float) (sdvig * Math.cos( Math.toRadians( getTurnZ( y )) ));
        }
        public float getSdvigY( float sdvig, float y ) {
            return (float) (sdvig * Math.sin( Math.toRadians(  getTurnZ( y ) )) );
        }
    }
}
