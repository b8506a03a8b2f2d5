/*
 * Runs a level in which the girl walks forward along a road, zigzagging between the edges on
 * horizontal swipes, while a dragon circling ahead drops fire that turns into barriers. Road picks
 * barrier slots (mestaDlyaPregrad) with a side of -1 or +1 up front. DragonLevel9.orbit launches
 * DragonFire shots at those slots, and each shot that falls below z 0 places a Pregrada into
 * road.pregradi under its rounded y. Girl.step calls gameOver when she comes within 0.85 of the
 * barrier at her rounded y, and calls win once her rounded y reaches road.size. Each step advances
 * the girl, the fire particles, the dragon fire and then the dragon, and allFires and dragonFires
 * are locked on themselves when walked or added to.
 */
package asd.kids_games.princess_dragon_cave;

import android.util.Log;
import android.util.SparseArray;

import asd.kids_games.abstract_game.ActivityAbstract;
import asd.kids_games.abstract_game.TouchControlAbstract;
import asd.kids_games.abstract_game.gameplay.Object3d;
import asd.kids_games.abstract_game.util.Storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class Level9_KakIndia extends Level {
    /**
     * Kept in Fire.compareTo order (descending y); fires with equal y compare as 0, so TreeSet
     * keeps only the first of them.
     */
    public final TreeSet<Fire> allFires = new TreeSet<>();
    /**
     * Copy-on-write, so advance() can remove a shot while step iterates the list.
     */
    private final CopyOnWriteArrayList<DragonFire> dragonFires = new CopyOnWriteArrayList<>();
    public final Girl girl;
    public final Road road;
    public final DragonLevel9 dragonLevel9;

    public Level9_KakIndia(int levelId, int sloznost){
        super(levelId, sloznost);
        Log.d("SCENE", "LEVEL9_KAK_INDIA");

        girl = new Girl();
        // Road length grows with levelId and sloznost, e.g. levelId 9, sloznost 2 gives 600 + 180
        // + 600 = 1380 rows.
        road = new Road(600 + levelId * 20 + sloznost*300);

        ActivityAbstract.getMainFrame().setOnTouchListener(new SwipeTurnControl());
        winDelay = 150;
        gameOverDelay = 10;

        // Built last because its constructor calls orbit(), which reads girl, and breatheFire
        // reads road.
        dragonLevel9 = new DragonLevel9();
    }

    @Override
    public void start() {}

    @Override
    public void win() {
        if(!gameEnded) {
            // Raises sloznost by one, capped at 4, and resets levelId to 0; this happens only
            // while gameEnded is still false.
            Storage.setInt("sloznost", ActivityAbstract.getActivity(), Math.min(4, Storage.getInt("sloznost", ActivityAbstract.getActivity()) + 1));
            Storage.setInt("levelId", ActivityAbstract.getActivity(), 0);
        }
        super.win();
        Storage.setBoolean("WinLastLevel", ActivityAbstract.getActivity(), true);
    }

    @Override
    public boolean step() {
        // When the base step reports false nothing moves and false is returned.
        if(super.step()){
            girl.step();
            synchronized (allFires) {
                for (Iterator<Fire> i = allFires.iterator(); i.hasNext(); ) {
                    // A fire is dropped once its own step reports progress above 1, about 20 steps
                    // after creation.
                    if (i.next().step())
                        i.remove();
                }
            }

            synchronized (dragonFires) {
                // advance() can remove the current entry; the copy-on-write iterator walks a
                // snapshot, so the next entry is still advanced.
                for (DragonFire dragonFire : dragonFires){
                    dragonFire.advance();
                }
            }

            // An exception from orbit is printed and the step still returns true.
            try{
                dragonLevel9.orbit();
            }catch (Exception e){e.printStackTrace(); }
        }
        else
            return false;
        return true;
    }

    class SwipeTurnControl extends TouchControlAbstract{
        @Override
        public void up(float x, float y) {}
        @Override
        public void move(float x, float y) {}
        @Override
        public void down(float x, float y) {}
        @Override
        public void drag(float x, float y) {}
        @Override
        public void click(float x, float y) {}
        @Override
        public void zoom(float zoom) {}
        @Override
        public void verticalSwipe(boolean up) {}

        @Override
        public void horizontalSwipe(boolean right) {
            // Right swipe heads the girl to +45 degrees and left to -45; swipes are ignored once
            // the game has ended.
            if(!gameEnded)
                girl.userTurn = (right ? +45 : -45);
        }
    }

    public class Fire extends Object3d implements Comparable<Fire> {
        /**
         * Random texture number from 0 to 9.
         */
        public final int textureIndex = (int) (Math.random() * 10);
        public float progress = 0;

        public Fire(float x, float y) {
            // Scatters the particle by up to ±0.7 in x and ±0.9 in y around the given point, on
            // the ground.
            super((float) (x - 0.7F + 1.4F * Math.random()), (float) (y - 0.9F + 1.8F * Math.random()), 0);
            allFires.add(this);
        }

        public Fire(float x, float y, float z) {
            // Same scatter, plus up to ±0.5 in z.
            super((float) (x - 0.7F + 1.4F * Math.random()), (float) (y - 0.9F + 1.8F * Math.random()), (float) (z - 0.5F + 1.0 * Math.random()));
            allFires.add(this);
        }

        public boolean step() {
            progress += 0.05F;
            return progress > 1;
        }

        // ordered by descending y
        @Override
        public int compareTo(Fire fire) {
            float diff = fire.y - y;
            // diff / |diff| yields -1 or +1, so the fire with the larger y sorts first.
            return diff != 0 ? (int) (diff / Math.abs(diff)) : 0;
        }
    }

    public class Girl{
        public volatile float x;
        public volatile float y;
        public float turnZ = 0;
        /**
         * Starts at -45 while x starts at -0.85, so the first steps get turnZ 0 and walk straight
         * until a right swipe.
         */
        public int userTurn = -45;
        public int frame;
        public final float stepDistance = 0.2f;

        public Girl(){
            x = -0.85F;
        }

        public void step(){
            // She walks at 45 degrees toward the chosen edge and straightens out once x passes
            // ±0.85; each diagonal step moves about 0.14 in x, so crossing from -0.85 to 0.85
            // takes 13 steps.
            if(userTurn > 0){
                if (x < 0.85F)
                    turnZ = +45;
                else
                    turnZ = 0;
            }
            else{
                if (x > -0.85F)
                    turnZ = -45;
                else
                    turnZ = 0;
            }

            // After a loss, four fires appear at her position each step, around z 0.3.
            if(gameEnded && !won){
                synchronized (allFires) {
                    new Fire(x, y, 0.3F);
                    new Fire(x, y, 0.3F);
                    new Fire(x, y, 0.3F);
                    new Fire(x, y, 0.3F);
                }

            }
            moveForward();

            // Footstep every 10th frame, using a random sample at volume 0.2 to 0.5.
            if(frame % 10 == 0)
                ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get((int) (MainActivity.soundSTEPS.size() * Math.random())), (float)Math.random() * 0.3f + 0.2f);

            int intY = Math.round(y);
            if(Math.abs(y - intY) < 0.7F){
                // Only the barrier stored under her rounded y is checked.
                Road.Pregrada a = road.pregradi.get(intY);
                if(a != null && Math.hypot(x - a.x, y - a.y) < 0.85F){
                    gameOver();
                }
            }

            if (intY >= road.size)
                win();

            frame++;
        }

        void moveForward() {
            // turnZ is measured in degrees from the +y axis, so 0 walks straight along y.
            x += Math.sin(Math.toRadians(turnZ)) * stepDistance;
            y += Math.cos(Math.toRadians(turnZ)) * stepDistance;
        }
    }

    public class Road{
        public final int size;
        public final SparseArray<Pregrada> pregradi = new SparseArray<>();        //можно через list
        /**
         * light0 and light1 hold, per row y, the nearest and second nearest barrier, filled by
         * updateLights.
         */
        public final SparseArray<Pregrada> light0 = new SparseArray<>();
        public final SparseArray<Pregrada> light1 = new SparseArray<>();
        /**
         * Row y to side (-1 or +1) where the dragon may place a barrier.
         */
        public final SparseArray<Integer> mestaDlyaPregrad = new SparseArray<>();

        public Road(int size){
            this.size = size;
            generateBarriers();
        }

        private void generateBarriers(){
            Random random = new Random();
            // First slot lies at row 10 to 19.
            int y = 10 + random.nextInt(10);
            int turn;
            int prevTurn = 0;
            int sechetchik = 0;
            while (y < size - 1){
                turn = random.nextInt(2) * 2 - 1;       //-1 или +1
                // sechetchik counts repeats of the same side; on the third repeat the side is
                // flipped, so at most three slots in a row share a side.
                if(prevTurn == turn)
                    sechetchik ++;
                if(sechetchik > 2 && prevTurn == turn) {
                    turn *= -1;
                }
                if(turn != prevTurn)
                    sechetchik = 0;
                mestaDlyaPregrad.put(y, turn);
                // Gap of 5 plus nextInt(15 - sloznost*2): 5 to 19 at sloznost 0, 5 to 11 at
                // sloznost 4; the bound must stay positive, so sloznost must stay below 8.
                y += 5 + random.nextInt(15 - sloznost*2);
                prevTurn = turn;
            }
        }

        public class Pregrada extends Object3d {
            public float firePower = 1.5F;
            /**
             * Rows searched on each side of y in updateLights.
             */
            final int range = 5;
            public Pregrada(float x, float y) {
                super(x, y, 0);
                synchronized (allFires) {
                    // Five particles burst around a new barrier.
                    new Fire(x, y);
                    new Fire(x, y);
                    new Fire(x, y);
                    new Fire(x, y);
                    new Fire(x, y);
                }
            }

            private void updateLights(int y){
                Pregrada first = null;          //ближайший
                Pregrada second = null;
                ArrayList<Pregrada> subPregradi = new ArrayList<>();
                // Collects barriers from rows y-5 to y+5 in ascending row order.
                for (int i = y - range; i <= y + range; i++) {
                    if (pregradi.get(i) != null)
                        subPregradi.add(pregradi.get(i));
                }

                if(!subPregradi.isEmpty()){
                    first = subPregradi.get(0);
                    for (Pregrada p : subPregradi) {
                        // Strict comparison keeps the lower row when two barriers are equally
                        // near.
                        if(Math.abs(y - p.y) < Math.abs(y - first.y))
                            first = p;
                    }
                    light0.put(y, first);
                }

                if(subPregradi.size() >= 2){
                    // Seeds second with the first entry that is not first, then keeps the nearest
                    // remaining one.
                    second = subPregradi.get(0) != first ? subPregradi.get(0) : subPregradi.get(1);
                    for (Pregrada p : subPregradi) {
                        if(p != first && (Math.abs(y - p.y) < Math.abs(y - second.y)))
                            second = p;
                    }
                    light1.put(y, second);
                }
                Log.d("TMP", (pregradi.get(y) != null ? "FIRE!!! " : "") + "y=" + y +"   firstY=" + (first == null ? "X" : first.y) +"   secondY=" + (second == null ? "X" : second.y));
            }

            public void step() {
                // Power falls by a random amount up to 0.1 while above 0.7 (or by a 3% chance) and
                // otherwise creeps up by 0.02.
                if (firePower > 0.7F || Math.random() < 0.03F)
                    firePower -= (float) (0.1F * Math.random());
                else
                    firePower += 0.02F;
                synchronized (allFires) {
                    new Fire(x, y);
                }
            }
        }
    }

    public class DragonFire extends Object3d {
        final float dx, dy, dz;

        public DragonFire(float x, float y, float z, float destX, float destY) {
            super(x, y, z);
            // Per-step deltas reach the target in 20 advances, e.g. z 7 falls by 0.35 each step.
            dx = (destX - x) / 20F;
            dy = (destY - y) / 20F;
            dz = (-z) / 20F;
            dragonFires.add(this);
            Log.d("TMP", "DragonFire" + x + "  " +y + "  dx=" + dx + "  dy=" + dy );
        }

        void advance(){
            x += dx;
            y += dy;
            z += dz;
            synchronized (allFires) {
                new Fire(x, y, z);
            }
            // Float rounding means z drops below 0 on about the 20th or 21st advance. The shot
            // then becomes a barrier under its rounded y, replacing any barrier already stored
            // there, the lights of the 11 rows around it are refreshed, and the shot removes
            // itself.
            if (z < 0) {
                Road.Pregrada pregrada = road.new Pregrada(x, y);
                road.pregradi.put(Math.round(y), pregrada);
                for (int yy = Math.round(y) - 5; yy <= Math.round(y) + 5; yy ++)
                    pregrada.updateLights(yy);
                synchronized (dragonFires) {
                    dragonFires.remove(this);
                }
            }

        }
    }

    public class DragonLevel9 extends Object3d {
        /**
         * The dragon circles a centre 10 units right of and 50 ahead of the girl, with radius 10.
         */
        final float distance = 50F;
        final float radius = 10F;
        final int cooldownReset = 20;
        final float fireRange = 35;
        final float fireOffset = 5;
        float angle = -90;
        int cooldown = cooldownReset;

        public DragonLevel9(){
            super(0, -20F , 7F);
            orbit();
        }

        void orbit() {
            // Angle is in radians and falls 0.04 per step; % keeps it inside (-2π, 2π), so the
            // start value -90 becomes about -2.075 on the first call.
            angle += -0.04F;
            angle %= 2*Math.PI;
            turnZ = (float) (angle - Math.PI/2);
            x = (float)(girl.x + 10 + Math.sin(angle) * radius);
            y = (float)(girl.y + distance + Math.cos(angle) * radius);
            // Cooldown counts down only while the angle is between -3π/4 and -π/4. It reaches the
            // breath on the 21st such step, and keeps trying each step until a slot is found.
            if(angle < -1/4D * Math.PI && angle > -3/4D * Math.PI )
                if(cooldown-- <= 0)
                    breatheFire();
        }

        private void breatheFire(){
            // Scans rows from y-5 down to just above y-35, and every slot found launches its own
            // shot toward x = side × 0.85 at that row.
            for (int i = (int) (y - fireOffset); i > (int) (y - fireRange); i--) {
                if (road.mestaDlyaPregrad.get(i) != null) {
                    cooldown = cooldownReset;
                    synchronized (dragonFires){
                        new DragonFire(x, y, z, road.mestaDlyaPregrad.get(i) * 0.85F, i);
                    }
                }
            }
        }
    }

}
