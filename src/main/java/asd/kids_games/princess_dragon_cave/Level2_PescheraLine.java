/*
 * Runs a two-lane corridor level: the girl walks forward in +y, and a horizontal swipe sends her
 * diagonally toward the lane at x=0.85 or x=-0.85, where she straightens out. Road is seeded with
 * its length. It builds a sparse table of obstacle rows, each holding a model number and a lane
 * side. It also places torches on the walls and records, for every row, the nearest one or two
 * torches. Each step moves the girl and tests the nearest row for an obstacle in her lane, which
 * ends the game; passing the last row wins. Each torch flickers through its firePower, and its
 * Fire entries age and remove themselves from a copy-on-write list, which allows removal during
 * iteration.
 */
package asd.kids_games.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import asd.kids_games.abstract_game.ActivityAbstract;
import asd.kids_games.abstract_game.GLES.TexturesCash;
import asd.kids_games.abstract_game.TouchControlAbstract;
import asd.kids_games.abstract_game.gameplay.Object3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class Level2_PescheraLine extends Level {

    public final Road road;
    public final Girl girl;


    public Level2_PescheraLine(int levelId, int difficulty) {
        super(levelId, difficulty);
        Log.d("SCENE", "LEVEL2_PESCHERA_LINE");


        // Sets the inherited road height before Girl is built, since her z is read from it.
        roadH=10f;
        // Longer than the other levels, e.g. levelId=1, difficulty=1 gives 10+400+200 = 610 rows.
        road = new Road(levelId * 10 + 400 + difficulty*200);

        girl = new Girl();
        ActivityAbstract.getMainFrame().setOnTouchListener(new SwipeControl());
        winDelay=0;
    }

    @Override
    public boolean step() {
        if (!super.step()) return false;

        girl.step();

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
            // Swipes are ignored after the game ends, so her final lane choice stays fixed.
            if (gameEnded) return;

            // Only the sign is used: it picks which lane she heads for.
            girl.userTurn=(right)?45:-45;


        }

        @Override
        public void zoom(float k) {

        }


    }


    public class Girl {

        public float turnZ=0;
        public int frame;
        public final float stepDistance=0.2f;
        /**
         * Starts negative to match her start at x=-0.85, so she begins walking straight in the
         * left lane.
         */
        public int userTurn=-45;
        public int action=0;

        public volatile float x;
        public volatile float y;
        public final float z;

        public Girl() {
            // Lane centres are x=±0.85, and obstacles use the same offset times their side.
            x=-0.85f;
            z=roadH;
        }

        public void step(){
            if (gameEnded){
                frame++;
                // After a win she keeps walking and steering as in play. After a loss only the
                // frame count moves.
                if (won){

                    if (userTurn>0) {
                        if (x<0.85f) turnZ=45f;
                        else turnZ=0;
                    }
                    else {
                        if (x>-0.85f) turnZ=-45f;
                        else turnZ=0;

                    }

                    advance();

                    if (action==2 && frame>19){
                        action=0;
                    }

                }
            }
            else {
                // Footsteps play only while action is 0, once every 10 frames.
                if (action==0 && frame%10==0) ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get((int) (MainActivity.soundSTEPS.size() * Math.random())), (float) Math.random() * 0.3f + 0.2f);


                // She heads 45 degrees toward the chosen lane until she reaches its centre, then 0
                // degrees. Each 45-degree frame moves x by about 0.141, so crossing the 1.7
                // between lanes takes about 12 frames, with a slight overshoot.
                if (userTurn>0) {
                    if (x<0.85f) turnZ=45f;
                    else turnZ=0;
                }
                else {
                    if (x>-0.85f) turnZ=-45f;
                    else turnZ=0;

                }
                advance();
                // Action 2 is cleared once frame reaches 13. While it lasts, obstacles cannot hit
                // her.
                if (action==2 && frame>=13) action=0;

                // Obstacles sit on integer rows, and she is tested against the nearest row only
                // while within 0.7 of it. For example, y=41.5 rounds to row 42 and falls inside
                // that window.
                int pregrada=Math.round(y);



                if (Math.abs(y-pregrada)<0.7f){
                    int[] allPregrada=road.pregradi.get(pregrada);
                    if (allPregrada!=null){
                        // Models 0 to 2 all collide the same way: a hit means her x is within 0.7
                        // of 0.85*side, that is, she is in the obstacle's lane. A model of 5 does
                        // nothing.
                        switch (allPregrada[0]){
                            case 0: case 1: case 2:
                                if (action!=2){
                                    if (Math.abs(x-0.85f*allPregrada[1])<0.7f) {
                                        frame=0;
                                        action=5;
                                        gameOver();
                                        ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get((int) (MainActivity.soundSTEPS.size() * Math.random())), 1f);
                                    }
                                }
                                break;

                            case 5:
                                break;
                        }
                    }
                }

                // She wins once the nearest row reaches size. advance caps y at size+1, so she
                // cannot run far past it.
                if (pregrada>=road.size) win();
                frame++;
            }

        }

        void advance() {

            // At 0 degrees she gains 0.2 in y per frame; at 45 degrees she gains about 0.141 on
            // each axis.
            x+=Math.sin(Math.toRadians(turnZ))*stepDistance;
            y+=Math.cos(Math.toRadians(turnZ))*stepDistance;
            y=Math.min(y,road.size+1);

        }
    }



    public class Road{
        public final int size;

        final Random random;
        final int margin=20;
        /**
         * Maps a row index to {model, side}, where side is -1 or 1.
         */
        public final SparseArray<int[]> pregradi =new SparseArray<>();

        /**
         * fakels holds each torch under its own row. fakels0 and fakels1 map every row to its
         * nearest and second-nearest torch.
         */
        public final SparseArray<Fakel> fakels=new SparseArray<>();
        public final SparseArray<Fakel> fakels0=new SparseArray<>();
        public final SparseArray<Fakel> fakels1=new SparseArray<>();

        public Road(int length) {
            size=length;
            random = new Random(length);

            placePregradi();
            placeTorches();
        }


        private void placeTorches() {
            // The first torch is on row 0 to 4, and each next one comes 4 to 23 rows later, on a
            // random wall. Left gives x=2.2 facing -90; otherwise x=-2.2 facing 90.
            int y=random.nextInt(5);
            while (y<size-1){
                boolean left=random.nextBoolean();

                Fakel fakel=new Fakel(left?2.2f:-2.2f, y,roadH+2f,left?-90:90);
                fakels.put(y,fakel);
                y+=4+random.nextInt(20);

            }

            // для каждого шага запоминаем два ближайших факела
            for (int i=0; i<size-1; i++){
                List<Fakel> fakelList=new ArrayList<>();
                // Only torches on rows i-10 to i+9 count, so a row more than that distance from
                // every torch gets no entry in fakels0 or fakels1.
                for (int a=-10; a<10; a++){
                    Fakel fakel=fakels.get(i+a);
                    if (fakel!=null) fakelList.add(fakel);
                }
                if (!fakelList.isEmpty()){
                    Fakel closest=fakelList.get(0);
                    Fakel closest2=null;
                    // One pass keeps the two closest torches by row distance. A new nearest one
                    // pushes the old nearest to second; otherwise the torch may replace the
                    // second. On equal distances the one found first, on the lower row, stays
                    // nearest.
                    for (int a=1; a<fakelList.size(); a++){
                        if (Math.abs(i-fakelList.get(a).y)<Math.abs(i-closest.y)){
                            closest2=closest;
                            closest=fakelList.get(a);
                        }
                        else {
                            if (closest2==null){
                                closest2=fakelList.get(a);
                            }
                            else {
                                if (Math.abs(i-fakelList.get(a).y)<Math.abs(i-closest2.y)){
                                    closest2=fakelList.get(a);
                                }
                            }
                        }
                    }
                    if (closest!=null) fakels0.put(i,closest);
                    if (closest2!=null) fakels1.put(i,closest2);
                }
            }
        }

        private void placePregradi() {
            // The first obstacle is on row 20 to 29, leaving a clear run-up.
            int nextPregrada=random.nextInt(10)+20;
            int nextSide=0;
            int sidesInRow=0;
            while (nextPregrada<size-1){
                int side=random.nextBoolean()?1:-1;
                // sidesInRow counts the repeats of the previous side in a row; the third repeat is
                // flipped, so at most three obstacles in a row share a side.
                if (nextSide==side) sidesInRow++;
                else sidesInRow=0;
                if (sidesInRow>2){
                    side=-nextSide;
                    sidesInRow=0;
                }

                nextSide=side;

                int model=random.nextInt(3);

                int[] value={model, side};
                pregradi.put(nextPregrada,value);
                // The gap to the next obstacle is 10-2*difficulty plus 0 to 14-2*difficulty rows,
                // so difficulty 1 gives 8 to 20. Difficulty must be at most 7, or nextInt receives
                // a bound that is not positive.
                nextPregrada+=10-difficulty*2+random.nextInt(15-difficulty*2);
            }
        }


         public class Fakel extends Object3d {
             public float firePower=1;
             final public CopyOnWriteArrayList<Fire> fire=new CopyOnWriteArrayList<>();

            public Fakel(float x, float y, float z, int angle) {
                super(x, y, z, angle);
            }

            public void step(){

                // While firePower is above 0.7, or on a 3% chance, it drops by up to 0.1.
                // Otherwise it climbs back by 0.02 per step.
                if (firePower>0.7f || Math.random()<0.03f){
                    firePower-=0.1f*Math.random();
                }
                else {
                    firePower+=0.02f;

                }

            }


             public class Fire{
                 public float progress=0;
                 public final TexturesCash.Texture texture;
                 public Fire(TexturesCash.Texture texture) {
                     // The newest fire goes to the front of the list.
                     fire.add(0,this);
                     this.texture=texture;
                 }
                 public void step(){
                     // At 0.05 per step, a fire lives about 20 steps before it removes itself.
                     progress+=0.05f;
                     if (progress>1) extinguish();
                 }

                 private void extinguish() {
                     fire.remove(this);
                 }
            }

        }


    }
}
