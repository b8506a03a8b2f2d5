/*
 * Runs a maze level: the constructor builds a grid labyrinth with extra openings, torches and wall
 * decor, places the girl at one end and routes swipes to her. On each tick,
 * Level4_Labirint_Peschera.step hands control to Girl.step. Girl.step turns her only while she
 * stands, walks her 0.05 of a cell per tick through moveAlongRoad, and calls win near the goal.
 * Swipes only write nextTurn and isGo, which Girl.step consumes. MyLabirint owns the map, swaps
 * its start and finish before Girl reads them, and fills torch, light and decor grids indexed by
 * cell.
 */
package asd.kids_games.princess_dragon_cave;

import android.util.Log;

import asd.kids_games.abstract_game.ActivityAbstract;
import asd.kids_games.abstract_game.GLES.TexturesCash;
import asd.kids_games.abstract_game.TouchControlAbstract;
import asd.kids_games.abstract_game.util.Labyrinth;

import java.util.concurrent.CopyOnWriteArrayList;

public class Level4_Labirint_Peschera extends Level{
    public final MyLabirint myLabirint;
    public final Girl girl;

    public Level4_Labirint_Peschera(int levelId, int difficulty) {
        super(levelId, difficulty);
        // Side length grows by one per difficulty step and by one per ten level ids; level 25,
        // difficulty 1 gives 25/10+9+1 = 12 with integer division.
        myLabirint = new MyLabirint(levelId/10+9+difficulty);
        // Must follow myLabirint, because Girl's constructor reads the labyrinth's start cell
        // through the enclosing instance; the reverse order would throw NullPointerException.
        girl = new Girl();

        Log.d("SCENE","LEVEL0_LABIRINT_DRAKONA");
        ActivityAbstract.getMainFrame().setOnTouchListener(new GirlSwipeListener());

        winDelay = 10;
    }


    @Override
    public boolean step() {
        // When super.step returns false the girl is not advanced on this tick.
        if (!super.step()) return false;
        girl.step();
        return true;
    }

    /**
     * Turns swipes into heading requests relative to her current heading; Girl.step applies the
     * request only while she stands.
     */
    class GirlSwipeListener extends TouchControlAbstract {
        long lastSwipeTime;
        /**
         * Swipes in both axes share lastSwipeTime, so any swipe within 300 ms of the last accepted
         * one is dropped.
         */
        final int swipeDelay = 300;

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
            if (System.currentTimeMillis()-lastSwipeTime<swipeDelay) return;
            lastSwipeTime = System.currentTimeMillis();
            // Up keeps the current heading and starts walking. Down queues heading+180 without
            // starting, so she turns round and waits for an up swipe. Example: turnZ 90 and a down
            // swipe gives nextTurn 270.
            girl.nextTurn = (int) ((isUp?0:180)+girl.turnZ);
            if (isUp) girl.isGo = true;
        }

        @Override
        public void horizontalSwipe(boolean isRight) {
            if (System.currentTimeMillis()-lastSwipeTime<swipeDelay) return;
            lastSwipeTime = System.currentTimeMillis();

            // The offset is added to turnZ, not to an earlier queued turn, so two right swipes
            // while she walks still queue only +90. Values are not wrapped; moveAlongRoad reduces
            // them modulo 360.
            girl.nextTurn = (int) ((isRight?90:-90)+girl.turnZ);
        }

        @Override
        public void click(float x, float y) {

        }

        @Override
        public void zoom(float dScale) {

        }
    }


    @Override
    public void start() {

    }


    // Girl
    //////////////////////////////////////////////////////////////////////////////////
    public class Girl{
        /**
         * Position in cell units; an integer pair is the centre of that map cell.
         */
        public volatile float x,y;
                     /**
                      * Last cell centre reached. moveAlongRoad compares it with the rounded
                      * position to tell whether she is still leaving it or has crossed halfway
                      * into the next cell.
                      */
                     final int[] cell = new int[2];
        /**
         * Counts ticks since the last start or stop; it paces step sounds and is jumped to 15 or
         * 30 when a side is walled.
         */
        public       int frame;
        final float stepSize;

        /**
         * Heading requested by swipes, in degrees, possibly outside 0..359.
         */
        int nextTurn;
        public boolean isGo;
        /**
         * 0 while standing, 1 while walking.
         */
        public int status;
        public volatile float turnZ;


        public Girl(){
            x = myLabirint.labyrinth.map.start[0];
            y = myLabirint.labyrinth.map.start[1];
            cell[0] = myLabirint.labyrinth.map.start[0];
            cell[1] = myLabirint.labyrinth.map.start[1];
            // 20 ticks of 0.05 cover one cell.
            stepSize = 0.05f;
        }

        public void step(){
            // Win test on the continuous position: within 0.3 of the finish on both axes.
            if (Math.abs(girl.x-myLabirint.labyrinth.map.finish[0])<0.3f && Math.abs(girl.y-myLabirint.labyrinth.map.finish[1])<0.3f) {
                win();
            }

            frame++;

            // While standing, the queued turn is copied into turnZ on every tick, and an up swipe
            // switches her to walking.
            if (status==0) {
                if (isGo) {
                    isGo = false;
                    status = 1;
                    frame = 0;
                }
                turnZ = nextTurn;
            }

            if (status==1 && frame%10==0){
                // Every 10th tick of walking plays a random step sound at volume 0.2 to 0.5.
                ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get((int)(MainActivity.soundSTEPS.size() * Math.random())),(float)Math.random()*0.3f+0.2f);
            }

            if (status == 1) {
                if (moveAlongRoad()) {
                    // A second win test, on the rounded cell, runs before this tick's move.
                    if (Math.round(x) == myLabirint.labyrinth.map.finish[0] && Math.round(y) == myLabirint.labyrinth.map.finish[1])
                        win();
                    // turnZ 0 moves +y, 90 moves +x, 180 moves -y and 270 moves -x.
                    x +=  Math.sin(Math.toRadians(turnZ))*stepSize;
                    y +=  Math.cos(Math.toRadians(turnZ))*stepSize;
                } else {
                    // Resetting frame to 0 lets the side checks below run on this same tick.
                    status = 0;
                    frame = 0;
                }
            }

            if (status==0){
                // Right after stopping, the neighbour on the turnZ-90 side is checked; if it is
                // wall, frame jumps to 15. At frame 15, reached by that jump or by counting, the
                // turnZ+90 side is checked, and a wall there jumps frame to 30. Example: facing 0
                // at (3,3), the cells tested are (2,3), then (4,3).
                if (frame==0) {
                    int[] futureCell = new int[2];
                    futureCell[0] = (int) Math.round(x + Math.sin(Math.toRadians(turnZ - 90)));
                    futureCell[1] = (int) Math.round(y + Math.cos(Math.toRadians(turnZ - 90)));
                    if (!myLabirint.labyrinth.map.getRoad(futureCell[0],futureCell[1])) frame=15;
                }
                if (frame==15) {
                    int[] futureCell = new int[2];
                    futureCell[0] = (int) Math.round(x + Math.sin(Math.toRadians(turnZ + 90)));
                    futureCell[1] = (int) Math.round(y + Math.cos(Math.toRadians(turnZ + 90)));
                    if (!myLabirint.labyrinth.map.getRoad(futureCell[0],futureCell[1])) frame=30;
                }
            }
        }


        /**
         * Returns false when she must stop. turnZ 0 walks +y and 90 walks +x, matching the sin/cos
         * step. Until the next cell's centre is reached only the cell ahead is checked; once there
         * she snaps to the centre and stops if the way ahead is wall or a side passage opens,
         * otherwise a queued straight or reverse turn is applied and she walks on (a queued side
         * turn waits for the next stop).
         */
        private boolean moveAlongRoad() {
            boolean res = true;
            // Accumulated headings such as -90 or 450 map to 270 and 90; a heading that is not a
            // multiple of 90 falls to default and returns false.
            int angle = ((int)turnZ%360+360)%360;
            switch (angle){
                case 0:
                    // While round(y) still equals the departed cell, only the cell ahead matters;
                    // if it is wall she never leaves.
                    if (cell[1]==Math.round(y)) {
                        res = myLabirint.labyrinth.map.getRoad(cell[0], cell[1] + 1);
                    }
                    else {
                        // Past halfway, this waits until y reaches or passes the next centre.
                        // Walking from 3, that is y near 4.0, or one step later if the float sum
                        // lands just below 4.
                        if (!(y<Math.round(y))) {
                            cell[1] = Math.round(y);
                            if (!myLabirint.labyrinth.map.getRoad(cell[0], cell[1] + 1) || myLabirint.labyrinth.map.getRoad(cell[0] + 1, cell[1]) || myLabirint.labyrinth.map.getRoad(cell[0] - 1, cell[1])) {res = false; y = Math.round(y); status = 0;}
                            else if ((nextTurn - turnZ) % 180 == 0) turnZ = nextTurn;
                        }
                    }
                    break;
                // Same rule along +x, with y-1 and y+1 as the side cells.
                case 90:
                    if (cell[0]==Math.round(x)) {
                        res = myLabirint.labyrinth.map.getRoad(cell[0] + 1, cell[1]);
                    }
                    else {
                        if (!(x<Math.round(x))) {
                            cell[0] = Math.round(x);
                            if (!myLabirint.labyrinth.map.getRoad(cell[0] + 1, cell[1]) || myLabirint.labyrinth.map.getRoad(cell[0], cell[1] - 1) || myLabirint.labyrinth.map.getRoad(cell[0], cell[1] + 1)) {res = false; x = Math.round(x); status = 0;}
                            else if ((nextTurn - turnZ) % 180 == 0) turnZ = nextTurn;
                        }
                    }
                    break;
                // Along -y the arrival test flips, so it fires once y is no longer above the
                // centre.
                case 180:
                    if (cell[1]==Math.round(y)) {
                        res = myLabirint.labyrinth.map.getRoad(cell[0], cell[1] - 1);
                    }
                    else {
                        if (!(y>Math.round(y))) {
                            cell[1] = Math.round(y);
                            if (!myLabirint.labyrinth.map.getRoad(cell[0], cell[1] - 1) || myLabirint.labyrinth.map.getRoad(cell[0] - 1, cell[1]) || myLabirint.labyrinth.map.getRoad(cell[0] + 1, cell[1])) {res = false; y = Math.round(y); status = 0;}
                            else if ((nextTurn - turnZ) % 180 == 0) turnZ = nextTurn;
                        }
                    }
                    break;
                // Along -x, arrival is x no longer above the centre, and the side cells are y-1
                // and y+1.
                case 270:
                    if (cell[0]==Math.round(x)) {
                        res = myLabirint.labyrinth.map.getRoad(cell[0] - 1, cell[1]);
                    }
                    else {
                        if (!(x>Math.round(x))) {
                            cell[0] = Math.round(x);
                            if (!myLabirint.labyrinth.map.getRoad(cell[0] - 1, cell[1]) || myLabirint.labyrinth.map.getRoad(cell[0], cell[1] - 1) || myLabirint.labyrinth.map.getRoad(cell[0], cell[1] + 1)) {res = false; x = Math.round(x); status = 0;}
                            else if ((nextTurn - turnZ) % 180 == 0) turnZ = nextTurn;
                        }
                    }
                    break;
                default: res = false;
            }
            return res;
        }
    }

    // Labyrinth
    //////////////////////////////////////////////////////////////////////////////////
    public class MyLabirint {
        /**
         * Map generated with size as both dimensions. Other code reads cells through getRoad and
         * the start and finish pairs.
         */
        public final Labyrinth labyrinth;
        final int size;
        public Decor[][] staticDecor;
        public Fakel[][] fakels;
        public Fakel[][] light0;
        public Fakel[][] light1;

        public MyLabirint(int size){
            this.size = size;

            labyrinth = new Labyrinth();
            labyrinth.generateLabyrinth(size,size,new int[]{0, 0},size);

            // Opens extra passages. A wall cell more than 2 cells (Euclidean) from both start and
            // finish becomes road, unless one of the four 2x2 blocks containing it already has its
            // other three cells open. Openings made earlier in this x-then-y scan count as road
            // for later cells, so the result depends on scan order.
            for (int x = 0; x < labyrinth.map.mapSizeX; x++)
                for (int y = 0; y < labyrinth.map.mapSizeY; y++) {
                    if (!labyrinth.map.getRoad(x, y) && Math.hypot(x - labyrinth.map.finish[0], y - labyrinth.map.finish[1]) > 2 && Math.hypot(x - labyrinth.map.start[0], y - labyrinth.map.start[1]) > 2) {
                        if ((labyrinth.map.getRoad(x, y + 1) && labyrinth.map.getRoad(x + 1, y + 1) && labyrinth.map.getRoad(x + 1, y))
                        ||  (labyrinth.map.getRoad(x + 1, y) && labyrinth.map.getRoad(x + 1, y - 1) && labyrinth.map.getRoad(x, y - 1))
                        ||  (labyrinth.map.getRoad(x, y - 1) && labyrinth.map.getRoad(x - 1, y - 1) && labyrinth.map.getRoad(x - 1, y))
                        ||  (labyrinth.map.getRoad(x - 1, y) && labyrinth.map.getRoad(x - 1, y + 1) && labyrinth.map.getRoad(x, y + 1))
                        ) {}
                        else {
                            Log.d("TMP", "prohod");
                            labyrinth.map.setRoad(x, y, true);
                        }
                    }
                }

            int[] start = new int[2];
                  start[0] = labyrinth.map.start[0];
                  start[1] = labyrinth.map.start[1];
            int[] finish = new int[2];
                  finish[0] = labyrinth.map.finish[0];
                  finish[1] = labyrinth.map.finish[1];

            // Swapping start and finish means the girl begins at the generator's finish and must
            // reach its start; placeDecor and Girl both see the swapped values.
            labyrinth.map.start[0] = finish[0];
            labyrinth.map.start[1] = finish[1];

            labyrinth.map.finish[0] = start[0];
            labyrinth.map.finish[1] = start[1];

            // placeDecor must run first, because placeTorches reads the fakels grid it fills.
            placeDecor();
            placeTorches();
        }

        /**
         * For every cell, light0 gets the nearest torch in the 3x3 block around it and light1 the
         * nearest other one, measured from the cell centre to the torch's offset position. Ties
         * keep the first found in dx-then-dy order, and either stays null if no torch is near.
         * Example: for cell (2,2), torches at (2,1.45) and (3,3.45) give light0 at distance 0.55
         * and light1 at about 1.76.
         */
        private void placeTorches() {
            light0 = new Fakel[size][size];
            light1 = new Fakel[size][size];
            for (int x = 0; x < size; x++)
                for (int y = 0; y < size; y++){
                    for (int dx = -1; dx < 2; dx++)
                        for (int dy = -1; dy < 2; dy++) if (x+dx>=0 && x+dx<fakels.length && y+dy>=0 && y+dy<fakels[0].length && fakels[x+dx][y+dy]!=null)
                            if (light0[x][y]==null) light0[x][y]=fakels[x+dx][y+dy];
                            else if (Math.hypot(x-fakels[x+dx][y+dy].x,y-fakels[x+dx][y+dy].y)<Math.hypot(x-light0[x][y].x,y-light0[x][y].y)) light0[x][y]=fakels[x+dx][y+dy];
                    for (int dx = -1; dx < 2; dx++)
                        for (int dy = -1; dy < 2; dy++) if (x+dx>=0 && x+dx<fakels.length && y+dy>=0 && y+dy<fakels[0].length && fakels[x+dx][y+dy]!=null && fakels[x+dx][y+dy]!= light0[x][y])
                            if (light1[x][y]==null) light1[x][y]=fakels[x+dx][y+dy];
                            else if (Math.hypot(x-fakels[x+dx][y+dy].x,y-fakels[x+dx][y+dy].y)<Math.hypot(x-light1[x][y].x,y-light1[x][y].y)) light1[x][y]=fakels[x+dx][y+dy];
                }
        }

        /**
         * Every road cell except the finish gets at most one item, on the first wall side found in
         * the order +y, +x, -y, -x, pushed toward that wall. A torch sits 0.45 out at height 0.3
         * when x+y is a multiple of 3; otherwise floor decor sits 0.49 out when x+y is even. Cells
         * open on all four sides get nothing. Example: (2,4) has sum 6, so it takes a torch, not
         * decor.
         */
        private void placeDecor() {
            fakels = new Fakel[labyrinth.map.mapSizeX][labyrinth.map.mapSizeY];

            staticDecor = new Decor[labyrinth.map.mapSizeX][labyrinth.map.mapSizeY];
            for (int x = 0; x < labyrinth.map.mapSizeX; x++)
                for (int y = 0; y < labyrinth.map.mapSizeY; y++) {
                    if (x == labyrinth.map.finish[0] && y == labyrinth.map.finish[1]) continue;
                    if (labyrinth.map.getRoad(x, y)) {
                        if ((x + y) % 3 == 0) {
                            if (!labyrinth.map.getRoad(x, y + 1))
                                fakels[x][y] = new Fakel(x, 0.45f + y, 0.3f, 0);
                            else if (!labyrinth.map.getRoad(x + 1, y))
                                fakels[x][y] = new Fakel(0.45f + x, y, 0.3f, 270);
                            else if (!labyrinth.map.getRoad(x, y - 1))
                                fakels[x][y] = new Fakel(x, y - 0.45f, 0.3f, 180);
                            else if (!labyrinth.map.getRoad(x - 1, y))
                                fakels[x][y] = new Fakel(x - 0.45f, y, 0.3f, 90);
                        } else if ((x + y) % 2 == 0) {
                            if (!labyrinth.map.getRoad(x, y + 1))
                                staticDecor[x][y] = new Decor(x, 0.49f + y, 0f, 0);
                            else if (!labyrinth.map.getRoad(x + 1, y))
                                staticDecor[x][y] = new Decor(0.49f + x, y, 0f, 270);
                            else if (!labyrinth.map.getRoad(x, y - 1))
                                staticDecor[x][y] = new Decor(x, y - 0.49f, 0f, 180);
                            else if (!labyrinth.map.getRoad(x - 1, y))
                                staticDecor[x][y] = new Decor(x - 0.49f, y, 0f, 90);
                        }
                    }
                }
        }


        /**
         * Fixed placement: position in cell units and a rotation in degrees (0 for a +y wall, 270
         * for +x, 180 for -y, 90 for -x).
         */
        public class Decor {
            public final float x,y,z;
            public final int rotation, type;

            public Decor(float x, float y, float z, int rotation){
                this.x = x;
                this.y = y;
                this.z = z;
                this.rotation = rotation;
                this.type = (int)(Math.random()*1);
            }
        }


        // high light
        public class Fakel extends Decor {
            public float firePower = 1;
            /**
             * Iterators over a copy-on-write list see a snapshot, so a Fire removing itself does
             * not throw ConcurrentModificationException in a loop already running over the list.
             */
            public final CopyOnWriteArrayList<Fire> fire = new CopyOnWriteArrayList<>();

            public Fakel(float x, float y, float z, int rotation) {
                super(x, y, z, rotation);
            }


            public class Fire {
                public final TexturesCash.Texture texture;

                public float progress = 0;

                /**
                 * Each new Fire inserts itself at index 0 of its torch's list, so the list runs
                 * newest first.
                 */
                public Fire(TexturesCash.Texture texture){
                    fire.add(0,this);
                    this.texture = texture;
                }

                /**
                 * Lives for about 20 steps; once progress passes 1 it removes itself from the
                 * list.
                 */
                public void step() {
                    progress += 0.05f;
                    if (progress > 1) removeSelf();
                }

                private void removeSelf() {
                    fire.remove(this);
                }
            }
        }
    }

}
