/*
 * Runs a level where the girl walks on her own along a random road of unit tiles. The road turns
 * between the +y and +x directions, and a horizontal swipe picks which of the two she faces. Each
 * level step moves her, collects any bonus on her current tile and moves the butterflies. The road
 * is seeded with its length, so the same level and difficulty give the same road. Girl must be
 * built after Road because her constructor reads the road's height and tile 1. Leaving the band of
 * tiles ends the game and she sinks below the road.
 */
package asd.kids_games.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import asd.kids_games.abstract_game.ActivityAbstract;
import asd.kids_games.abstract_game.SoundsAbstract;
import asd.kids_games.abstract_game.TouchControlAbstract;
import asd.kids_games.abstract_game.gameplay.Object3d;
import asd.kids_games.princess_dragon_cave.GLES.MyRenderer;

import java.util.Random;

public class Level1_ZigZag extends Level {


    public final Road road;
    public final Girl girl;

    public Level1_ZigZag(int levelId, int difficulty) {
        super(levelId, difficulty);
        Log.d("SCENE", "LEVEL1_ZIGZAG");
        this.difficulty=difficulty;
        // Road length in tiles grows with level and difficulty, e.g. levelId=2, difficulty=1 gives
        // 20+100+100 = 220 steps.
        road = new Road(levelId * 10 + 100 + difficulty*100);
        girl = new Girl();
        ActivityAbstract.getMainFrame().setOnTouchListener(new SwipeControl());
        winDelay = 30;

    }


    @Override
    public void start() {
    }

    @Override
    public boolean step() {
        if (!super.step()) return false;
        girl.step();

        for (Butterfly butterfly : allButterflies) butterfly.fly();

        return true;
    }

    class SwipeControl extends TouchControlAbstract {
        final int swipeDelay=300;
        long lastSwipeTime;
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
            // Swipes within 300 ms of the last accepted one are ignored, so one gesture cannot
            // switch her direction twice.
            if (System.currentTimeMillis()-lastSwipeTime<swipeDelay) return;
            lastSwipeTime=System.currentTimeMillis();
            // In move(), 90 degrees walks along +x and 0 along +y, the only two directions the
            // road is built from.
            girl.turnZ=(right)?90:0;

        }

        @Override
        public void zoom(float k) {

        }


    }


    public class Girl {
        public float turnZ=0;
        public int frame;
        public volatile float x;
        public volatile float y;
        public float z;
        final float moveSpeed=0.08f;
        public int currentRoadStep;
        float fallSpeed=0.05f;
        private boolean fallen;

        public Girl() {
            z=road.roadH;
            // Tile 1 is always at x=0, because the first turn comes only after it is placed. This
            // starts her at 0 degrees, along +y, the road's first direction.
            turnZ=road.steps.get(1).x*90;
        }

        public void step(){
            // After the game ends she keeps walking. On a loss she also sinks, with fallSpeed
            // growing 5% per frame, and the fall effect fires once, when z first drops below 0.
            if (gameEnded){
                move();
                if (!won){
                    z-=fallSpeed;
                    fallSpeed*=1.05f;
                    if (z<0 && !fallen) {
                        fallen=true;
                        showFall(girl.x, girl.y);
                    }
                }
            }
            else {
                checkBonus();
                move();
                // Reaching the last tile index wins the game.
                if (currentRoadStep>=road.size-1 && !gameEnded) win();
                Object3d roadPoint=road.steps.get(currentRoadStep);
                // Tiles are unit squares centred on their x,y, so an offset above 0.5 on either
                // axis means she has left the current tile. She survives only if she is now inside
                // the next tile, which becomes current. Missing a turn leaves her outside both
                // tiles and ends the game.
                if (Math.abs(x-roadPoint.x)>0.5f || Math.abs(y-roadPoint.y)>0.5f){
                    //вышла за пределы текущего шага
                    Object3d nextRoadPoint=road.steps.get(currentRoadStep+1);
                    if (Math.abs(x-nextRoadPoint.x)>0.5f || Math.abs(y-nextRoadPoint.y)>0.5f){
                        gameOver();
                    }
                    else {
                        currentRoadStep++;
                    }
                }
                // Every 10 frames a random footstep sound plays at a volume from 0.2 to 0.5.
                if (frame%10==0) ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get((int) (MainActivity.soundSTEPS.size() * Math.random())), (float) Math.random() * 0.3f + 0.2f);
            }
        }
        private void checkBonus(){
            // Bonuses are keyed by road tile index, so only the bonus on her current tile is
            // tested.
            Bonus bonus=bonuses.get(currentRoadStep);
            if (bonus==null) return;
            if (Math.hypot(x-bonus.x, y-bonus.y)<0.6f) bonus.collect();
        }



        void showFall(float fallX, float fallY){
            // The drop is added only when the view, its renderer and the level background all
            // exist. Any exception there is printed, so the fail sound below still plays.
            if (ActivityAbstract.getGameViewASD()==null || ActivityAbstract.getGameViewASD().gameRendererASD==null ||
                    ((MyRenderer.Level1_ZigzagRenderer)MyRenderer.currentLevel).bgLevel1 ==null) {
            }
            else {
                try {
                    ((MyRenderer.Level1_ZigzagRenderer) MyRenderer.currentLevel).bgLevel1.addDrop(fallX,fallY);
                }
                catch (Exception e){   e.printStackTrace();        }
            }
            ActivityAbstract.getSound().playSound(SoundsAbstract.FAIL);

        }



        void move(){
            frame++;
            // Speed is fixed at 0.08 per frame: 0 degrees adds 0.08 to y, and 90 degrees adds 0.08
            // to x.
            x+=Math.sin(Math.toRadians(turnZ))*0.08f;
            y+=Math.cos(Math.toRadians(turnZ))*0.08f;
        }


    }


    public class Road {
        public final SparseArray<Object3d> steps = new SparseArray<>();
        public final int size;

        final Random random;
        public final float roadH=2.5f;

        public Road(int length) {


            size=length;
            // Seeding with the length makes the road and bonus layout repeat for a given length.
            random = new Random(length);
            buildRoad();
            placeBonuses();

        }

        private void placeBonuses() {
            // The first bonus goes on tile 3 to 7, and later gaps are 0 to 19 tiles. A gap of 0
            // replaces the bonus already on that tile, and the last tile never gets one.
            int pos=random.nextInt(5)+3;
            while (pos<size-1){
                Bonus bonus=new Bonus(steps.get(pos).x, steps.get(pos).y,2.7f, pos);
                bonuses.put(pos,bonus);
                pos+=random.nextInt(20);
            }
        }


        private void buildRoad() {

            // The first straight run lasts 5-difficulty plus 0 to 19-3*difficulty tiles, so
            // difficulty 1 gives 4 to 20. The value 20-3*difficulty must stay positive for
            // nextInt.
            int maxStepSize=(5-difficulty);
            int currentStep=random.nextInt(20-difficulty*3)+maxStepSize;
            int dx=0;
            int dy=1;


            Object3d oldTile=new Object3d(0,0,roadH);
            steps.put(0,oldTile);


            for (int i=1; i<size; i++){
                oldTile=new Object3d(oldTile.x+dx,oldTile.y+dy,roadH);
                steps.put(i, oldTile);
                // поворот дороги, когда счётчик шагов дошёл до нуля
                if (currentStep--==0){
                    currentStep=random.nextInt(10)+1;
                    // dx toggles between 0 and 1 and dy is set to its complement. The road
                    // therefore alternates +y and +x runs of 1 to 10 tiles and never goes
                    // backward.
                    dx=1-dx;
                    dy=1-dx;

                }
            }
        }



    }
}
