/*
 * Runs a bridge level: the girl walks forward in +y on two narrow lanes at x=±0.25, switches lanes
 * by swipe, dodges obstacle rows and collects bonuses. Road is seeded with its length. It maps
 * rows to an obstacle side and puts bonuses only on rows with no obstacle on or beside them.
 * Touching an obstacle sets action 5. From then on advance slows her and drops her off the bridge,
 * and the fall effect fires once when she passes z=0. Reaching the last row wins.
 */
package asd.kids_games.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import asd.kids_games.abstract_game.ActivityAbstract;
import asd.kids_games.abstract_game.SoundsAbstract;
import asd.kids_games.abstract_game.TouchControlAbstract;
import asd.kids_games.princess_dragon_cave.GLES.MyRenderer;

import java.util.Random;

public class Level3_Most extends Level {
    public final Road road;
    public final Girl girl;


    public Level3_Most(int levelId, int difficulty) {
        super(levelId, difficulty);
        Log.d("SCENE", "LEVEL3_MOST");

        // e.g. levelId=1, difficulty=2 gives 10+200+200 = 410 rows.
        road = new Road(levelId * 10 + 200 +difficulty*100);

        girl = new Girl();
        winDelay=10;

        ActivityAbstract.getMainFrame().setOnTouchListener(new SwipeControl());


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



    class SwipeControl extends TouchControlAbstract {

        private SwipeControl() {
        }

        @Override
        public void up(float x, float y) {

        }

        @Override
        public void drag(float x, float y) {

        }

        @Override
        public void move(float x, float y) {

        }

        @Override
        public void click(float x, float y) {

        }

        @Override
        public void down(float x, float y) {

        }

        @Override
        public void verticalSwipe(boolean down) {

        }

        @Override
        public void horizontalSwipe(boolean right) {
            // Swipes are ignored after the game ends.
            if (gameEnded) return;

            girl.userTurn=(right)?45:-45;


        }

        @Override
        public void zoom(float k) {

        }


    }


    public class Girl {


        public float turnZ=0;
        public int frame;
        public float stepDistance=0.08f;
        public int userTurn=-45;
        public int action=0;

        private float fallSpeed=0.04f;

        /**
         * She starts in the left lane, matching userTurn of -45.
         */
        public volatile float x=-0.25f;
        public volatile float y;
        public float z;

        public Girl() {
            z=road.roadH;
        }

        public void step(){
            if (gameEnded){
                frame++;
                // After a win she keeps steering toward the chosen lane. After a loss turnZ stays
                // as it was and advance carries out the fall.
                if (won){
                    if (userTurn>0) {
                        if (x<0.25f) turnZ=45f;
                        else turnZ=0;
                    }
                    else {
                        if (x>-0.25f) turnZ=-45f;
                        else turnZ=0;

                    }
                }
                advance();
            }
            else {
                if (action==0 && frame%10==0) ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get((int) (MainActivity.soundSTEPS.size() * Math.random())), (float) Math.random() * 0.3f + 0.2f);
                checkBonus();


                // She heads 45 degrees toward the target lane and straightens at its centre. At
                // 0.08 per frame she moves about 0.057 sideways, so the 0.5 between lanes takes
                // about 9 frames.
                if (userTurn>0) {
                    if (x<0.25f) turnZ=45f;
                    else turnZ=0;
                }
                else {
                    if (x>-0.25f) turnZ=-45f;
                    else turnZ=0;

                }
                advance();

                int pregrada=Math.round(y);

                // The stored value is the obstacle's side, so its centre is at x=0.25*side on that
                // integer row.
                Integer allPregrada=road.pregradi.get(pregrada);
                if (allPregrada!=null){
                    // Contact uses the sum of the x and y offsets, a diamond of radius 0.25, so an
                    // obstacle in the other lane, 0.5 away in x, never hits. For example, x=0.2
                    // and y=50.1 against side 1 on row 50 gives 0.05+0.1 = 0.15, which ends the
                    // game.
                    if (Math.abs(x-0.25f*allPregrada)+Math.abs(y-pregrada)<0.25f) {
                        frame=0;
                        action=5;
                        gameOver();
                    }

                }

                // advance caps y at size+1, so she cannot run far past the winning row.
                if (pregrada>=road.size) win();

                frame++;
            }
        }

        private void checkBonus(){
            // Bonuses are keyed by rounded y, the same row index used for obstacles.
            Bonus bonus=bonuses.get(Math.round(y));
            if (bonus==null) return;
            if (Math.hypot(x-bonus.x, y-bonus.y)<0.5f) bonus.collect();
        }



        boolean fallen;
        void fall(){
            fallen=true;
            ActivityAbstract.getSound().playSound(SoundsAbstract.FAIL);
            // The drop is added only when the view, renderer and level background exist. The fail
            // sound has already played either way.
            if (ActivityAbstract.getGameViewASD()==null || ActivityAbstract.getGameViewASD().gameRendererASD==null ||
                    ((MyRenderer.Level3_MostRenderer)MyRenderer.currentLevel).bg_3_drop_level3 ==null) {
            }
            else {
                try {
                    ((MyRenderer.Level3_MostRenderer) MyRenderer.currentLevel).bg_3_drop_level3.addDrop(girl.x,girl.y);
                }
                catch (NullPointerException e){   e.printStackTrace();        }

            }
        }



        void advance() {

            x+=stepDistance*Math.sin(Math.toRadians(turnZ));
            y+=stepDistance*Math.cos(Math.toRadians(turnZ));
            y=Math.min(y,road.size+1);

            // Once action is 5, each frame lowers z by a speed that grows 10% per frame and cuts
            // forward speed by 10%, so she slides to a stop as she falls. z is held at -2 at the
            // lowest, and fall runs once, on the first frame below 0.
            if (action==5){
                z=Math.max(z-fallSpeed,-2f);
                fallSpeed*=1.1f;
                stepDistance*=0.9f;
                if (z<0 && !fallen) 		fall();
            }

        }
    }

    public class Road {
        public final int size;

        final Random random;
        final int margin=20;
        public final SparseArray<Integer> pregradi=new SparseArray<>();//сторона препятствия: -1 влево, 1 вправо


        public final float roadH=8f;
        public Road(int length) {
            size=length;
            random = new Random(length);

            placePregradi();
            placeBonuses();
        }


        private void placeBonuses() {

            // The first bonus candidate is on row 20 to 24, and each later one comes 0 to 19 rows
            // on. A step of 0 retries the same row.
            int pos=random.nextInt(5)+20;

            while (pos<size-1){

                // A row is skipped if it or either neighbour has an obstacle, so a bonus never
                // sits next to one.
                if (pregradi.get(pos)==null &&
                        pregradi.get(pos-1)==null &&
                        pregradi.get(pos+1)==null){
                    // nextInt(2)*0.5-0.25 gives x=-0.25 or 0.25, one of the two lane centres.
                    Bonus bonus = new Bonus(random.nextInt(2)*2*0.25f-0.25f, pos, 8.3f, pos);
                    bonus.size=0.5f;
                    bonuses.put(pos, bonus);
                }
                pos+=random.nextInt(20);
            }

        }

        private void placePregradi() {
            // The first obstacle is on row 20 to 29, leaving a clear run-up.
            int nextPregrada=random.nextInt(10)+20;
            int nextSide=0;
            int sidesInRow=0;
            while (nextPregrada<size-1){
                int side=random.nextBoolean()?1:-1;
                if (nextSide==side) sidesInRow++;
                else sidesInRow=0;
                // sidesInRow counts the repeats of the previous side in a row; the fourth repeat
                // is flipped, so at most four obstacles in a row share a side.
                if (sidesInRow>3){
                    side=-nextSide;
                    sidesInRow=0;
                }
                nextSide=side;

                pregradi.put(nextPregrada,side);

                // The gap is 1 to 5-difficulty/2 rows, using integer division. Difficulty 2 gives
                // nextInt(4)+1, so 1 to 4 rows, and obstacles can fall on adjacent rows, forcing
                // quick lane changes.
                nextPregrada+=random.nextInt(5-difficulty/2)+1;
            }
        }

    }
}
