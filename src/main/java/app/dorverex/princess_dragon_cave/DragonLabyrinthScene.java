package app.dorverex.princess_dragon_cave;

import android.util.Log;

import app.core.BaseGameActivity;
import app.core.TouchGestureListener;
import app.download.PathGenerator;
import app.render.TextureManager;

import java.util.concurrent.CopyOnWriteArrayList;

public class DragonLabyrinthScene extends LevelBase {

    public final Hero hero;
    public final MazeBoard maze;

    public DragonLabyrinthScene(int levelId, int difficulty) {
        super(levelId, difficulty);

        // Uses integer division, e.g. levelId = 40, difficulty = 3 gives 4 + 9 + 3 = 16 cells per
        // side.
        maze = new MazeBoard(levelId / 10 + 9 + difficulty);
        hero = new Hero();
        Log.d("SCENE", "LEVEL0_LABIRINT_DRAKONA");

        BaseGameActivity.getRootLayout().setOnTouchListener(new HeroSwipeListener());

        winDelay = 10;
    }

    @Override
    public boolean tickCountdown() {
        // The hero does not move on ticks where the base countdown returns false.
        if(!super.tickCountdown())
            return false;

        hero.step();
        return true;
    }

    class HeroSwipeListener extends TouchGestureListener {
        long lastSwipeTime;
        final int cooldown = 300;

        @Override
        public void onMoved(float x, float y) {

        }

        @Override
        public void onTap(float x, float y) {

        }

        @Override
        public void onPressDown(float x, float y) {

        }

        @Override
        public void onDrag(float dx, float dy) {

        }

        @Override
        public void onHorizontalSwipe(boolean leftToRight) {
            // Horizontal and vertical swipes share one timestamp, so accepted swipes are at least
            // 300 ms apart.
            if(System.currentTimeMillis() - lastSwipeTime < cooldown) return;

            lastSwipeTime = System.currentTimeMillis();

            // Turns are relative to the current facing: right adds 90 and left subtracts 90. Only
            // targetAngle changes here; step or canMove applies it later.
            hero.targetAngle = (int)(hero.heading + (!leftToRight ? -90 : 90));
        }

        @Override
        public void onRelease(float x, float y) {

        }

        @Override
        public void onVerticalSwipe(boolean bottomToTop) {
            if(System.currentTimeMillis() - lastSwipeTime < cooldown) return;

            lastSwipeTime = System.currentTimeMillis();

            // Swiping down queues a reverse without moving. Swiping up keeps the facing and sets
            // pendingTurn, which is what starts the hero.
            hero.targetAngle = (int)(hero.heading + (!bottomToTop ? 180 : 0));
            if(bottomToTop)
                hero.pendingTurn = true;
        }

        @Override
        public void onPinchScale(float delta) {

        }
    }

    public class MazeBoard {

        public Wall[][] blocks;
        public Sprite[][] coins;
        public Wall[][] nearestBlocks;
        public Wall[][] secondNearestBlocks;
        public final PathGenerator generator;
        final int size;

        public MazeBoard(int size) {
            this.size = size;
            generator = new PathGenerator();
            generator.generate(size, size, new int[]{0, 0}, size);

            // Opens every wall cell more than 2 cells from start and target unless opening it
            // would complete a 2x2 open square. Cells are opened in scan order, so each check sees
            // the cells opened before it.
            for(int i = 0; i < generator.grid.width; i++) {
                for(int j = 0; j < generator.grid.height; j++) {
                    if(generator.grid.isOpen(i, j))
                        continue;

                    if(Math.hypot(i - generator.grid.target[0], j - generator.grid.target[1]) <= 2)
                        continue;

                    if(Math.hypot(i - generator.grid.start[0], j - generator.grid.start[1]) <= 2)
                        continue;

                    // a wall stays if opening it would create a 2x2 open area
                    if (generator.grid.isOpen(i, j + 1) && generator.grid.isOpen(i + 1, j + 1) && generator.grid.isOpen(i + 1, j))
                        continue;
                    if (generator.grid.isOpen(i + 1, j) && generator.grid.isOpen(i + 1, j - 1) && generator.grid.isOpen(i, j - 1))
                        continue;
                    if (generator.grid.isOpen(i, j - 1) && generator.grid.isOpen(i - 1, j - 1) && generator.grid.isOpen(i - 1, j))
                        continue;
                    if (generator.grid.isOpen(i -1, j) && generator.grid.isOpen(i - 1, j + 1) && generator.grid.isOpen(i, j + 1))
                        continue;

                    Log.d("TMP", "prohod");
                    generator.grid.setOpen(i, j, true);
                }
            }

            // Start and target swap after carving, so the hero sets out from the generator's
            // target. This has to run before placeObjects, which leaves the new target cell empty,
            // and before the Hero constructor reads start.
            int[] start = {generator.grid.start[0], generator.grid.start[1]};
            int[] target = {generator.grid.target[0], generator.grid.target[1]};
            generator.grid.start[0] = target[0];
            generator.grid.start[1] = target[1];
            generator.grid.target[0] = start[0];
            generator.grid.target[1] = start[1];

            // placeObjects fills blocks, which computeNearest reads.
            placeObjects();
            computeNearest();
        }

        private void placeObjects() {
            blocks = new Wall[generator.grid.width][generator.grid.height];
            coins = new Sprite[generator.grid.width][generator.grid.height];

            for(int i = 0; i < generator.grid.width; i++) {
                for(int j = 0; j < generator.grid.height; j++) {

                    // The target cell stays free of blocks and coins.
                    if(i == generator.grid.target[0] && j == generator.grid.target[1])
                        continue;

                    // Open cells whose i + j is divisible by 3 get a block pushed 0.45 toward the
                    // first closed side, checked in the order +y, +x, -y, -x. Such a cell with no
                    // closed side gets neither block nor coin, because coins are only in the else
                    // branch.
                    if(generator.grid.isOpen(i, j) && ((i + j) % 3 == 0)) {//часть стен заполняется блоками
                        if(!generator.grid.isOpen(i, j + 1))
                            blocks[i][j] = new Wall(i, j + 0.45f, 0.3f, 0);
                        else if(!generator.grid.isOpen(i + 1, j))
                            blocks[i][j] = new Wall(i + 0.45f, j, 0.3f, 270);
                        else if(!generator.grid.isOpen(i, j - 1))
                            blocks[i][j] = new Wall(i, j - 0.45f, 0.3f, 180);
                        else if(!generator.grid.isOpen(i - 1, j))
                            blocks[i][j] = new Wall(i - 0.45f, j, 0.3f, 90);
                    } else {
                        // Coins go on the other open cells with even i + j, 0.49 toward a closed
                        // side. A cell whose sum is divisible by 6 always takes the block branch
                        // instead.
                        if(generator.grid.isOpen(i, j) && ((i + j) % 2 == 0)) {//часть стены заполняются монетками
                            if (!generator.grid.isOpen(i, j + 1))
                                coins[i][j] = new Sprite(i, j + 0.49f, 0, 0);
                            else if (!generator.grid.isOpen(i + 1, j))
                                coins[i][j] = new Sprite(i + 0.49f, j, 0, 270);
                            else if (!generator.grid.isOpen(i, j - 1))
                                coins[i][j] = new Sprite(i, j - 0.49f, 0, 180);
                            else if (!generator.grid.isOpen(i - 1, j))
                                coins[i][j] = new Sprite(i - 0.49f, j, 0, 90);
                        }
                    }
                }
            }
        }

        /**
         * For each cell, picks the two blocks in its 3x3 neighbourhood closest to the cell centre.
         * The strict comparison keeps the first block found on a tie, and either entry stays null
         * when fewer blocks are near.
         */
        private void computeNearest() {
            nearestBlocks = new Wall[size][size];
            secondNearestBlocks = new Wall[size][size];

            for(int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    for(int ii = -1; ii < 2; ii++) {
                        for(int jj = -1; jj < 2; jj++) {

                            if(i + ii < 0 || i + ii >= blocks.length) continue;

                            if(j + jj < 0 || j + jj >= blocks[0].length) continue;

                            if(blocks[i + ii][j + jj] == null) continue;

                            if (nearestBlocks[i][j] == null) {
                                nearestBlocks[i][j] = blocks[i + ii][j + jj];
                                continue;
                            }
                            if (Math.hypot(i - blocks[i + ii][j + jj].posX, j - blocks[i + ii][j + jj].posY) < Math.hypot(i - nearestBlocks[i][j].posX, j - nearestBlocks[i][j].posY)) {
                                nearestBlocks[i][j] = blocks[i + ii][j + jj];
                            }
                        }
                    }

                    for(int ii = -1; ii < 2; ii++) {
                        for(int jj = -1; jj < 2; jj++) {

                            if(i + ii < 0 || i + ii >= blocks.length) continue;

                            if(j + jj < 0 || j + jj >= blocks[0].length) continue;

                            if(blocks[i + ii][j + jj] == null) continue;

                            // Compared by identity, so the nearest block is never also the second.
                            if(blocks[i + ii][j + jj] == nearestBlocks[i][j]) continue;

                            if (secondNearestBlocks[i][j] == null) {
                                secondNearestBlocks[i][j] = blocks[i + ii][j + jj];
                                continue;
                            }

                            if (Math.hypot(i - blocks[i + ii][j + jj].posX, j - blocks[i + ii][j + jj].posY) < Math.hypot(i - secondNearestBlocks[i][j].posX, j - secondNearestBlocks[i][j].posY)) {
                                secondNearestBlocks[i][j] = blocks[i + ii][j + jj];
                            }
                        }
                    }

                }
            }
        }

        public class Sprite {//предмет на ячейке (стене)

            public final float posX;
            public final float posY;
            public final float z;
            public final int angle;
            public final int variant;

            public Sprite(float posX, float posY, float z, int angle) {
                this.posX = posX;
                this.posY = posY;
                this.z = z;
                this.angle = angle;
                this.variant = (int)(Math.random() * 1.0);
            }

        }

        public class Wall extends Sprite {//по сути блок

            public float scale = 1f;
            /**
             * Iteration walks a snapshot, so an effect that removes itself does not disturb a loop
             * already walking the list.
             */
            public final CopyOnWriteArrayList<WallEffect> effects = new CopyOnWriteArrayList<>();

            public Wall(float posX, float posY, float z, int angle) {
                super(posX, posY, z, angle);
            }

            public class WallEffect {
                public float alpha;
                public final TextureManager.Texture texture;

                public WallEffect(TextureManager.Texture texture) {
                    alpha = 0;
                    // Each effect adds itself on creation, newest first.
                    effects.add(0, this);
                    this.texture = texture;
                }

                /**
                 * Fades in by 0.05 per call and removes itself once alpha passes 1, after about 20
                 * calls.
                 */
                public void advance() {
                    alpha += 0.05f;

                    if(alpha > 1)
                        removeFromWall();
                }

                private void removeFromWall() {
                    effects.remove(this);
                }

            }

        }

    }

    /**
     * Moves along the maze in the direction of heading, which changes only at cell centres or
     * while stopped.
     */
    public class Hero {
        final float speed;
        public volatile float heading;
        public volatile float posX, posY;
        int targetAngle;
        // current grid cell
        final int[] cell = new int[2];
        public int steps, state;
        /**
         * Set by an upward swipe and cleared on the next stopped tick.
         */
        public boolean pendingTurn;

        public Hero() {
            posX = maze.generator.grid.start[0];
            posY = maze.generator.grid.start[1];
            cell[0] = maze.generator.grid.start[0];
            cell[1] = maze.generator.grid.start[1];
            speed = 0.05f;
        }

        /**
         * Per-tick update. state is 0 while stopped and 1 while moving; steps counts ticks and is
         * reset to 0 on each switch between them.
         */
        public void step() {

            // Wins once both coordinates are within 0.3 of the target, whether or not the hero
            // is moving.
            if((Math.abs(hero.posX - (maze.generator.grid.target[0])) < 0.3f) && (Math.abs(hero.posY - (maze.generator.grid.target[1])) < 0.3f)){
                win();
            }

            steps++;

            // While stopped, the queued heading becomes the facing on every tick, and a pending
            // upward swipe starts the move.
            if(state == 0) {
                if(pendingTurn) {
                    pendingTurn = false;
                    state = 1;
                    steps = 0;
                }

                heading = targetAngle;
            }

            // steps is 0 on the tick movement starts, so a sound plays at once and then every 10
            // ticks while moving.
            if(state == 1 && steps % 10 == 0) {
                BaseGameActivity.getSoundManager().playSoundAtVolume(MainActivity.stepSounds.get((int)(MainActivity.stepSounds.size() * Math.random())), 0.2f + ((float)Math.random()) * 0.3f);
            }

            if(state == 1) {
                if (canMove()) {
                    if (Math.round(posX) == maze.generator.grid.target[0]) {
                        if (Math.round(posY) == maze.generator.grid.target[1]) {
                            win();
                        }
                    }

                    // Angle 0 is +y and 90 is +x. At speed 0.05 one cell takes 20 ticks.
                    posX += Math.sin(Math.toRadians(heading)) * speed;
                    posY += Math.cos(Math.toRadians(heading)) * speed;
                } else {
                    state = 0;
                    steps = 0;
                }
            }

            // On the tick the hero stops, steps jumps to 15 if the cell at angle -90 is closed,
            // and on to 30 if the cell at +90 is closed too. Otherwise it counts up, and the
            // second check runs again once it reaches 15.
            if(state == 0) {
                if (steps == 0) {
                    int[] otherPos = {(int) Math.round(posX + Math.sin(Math.toRadians(heading - 90))), (int) Math.round(posY + Math.cos(Math.toRadians(heading - 90)))};
                    if (!maze.generator.grid.isOpen(otherPos[0], otherPos[1])) {
                        steps = 15;
                    }
                }

                if (steps == 15) {
                    int[] otherPos = {(int) Math.round(posX + Math.sin(Math.toRadians(heading + 90))), (int) Math.round(posY + Math.cos(Math.toRadians(heading + 90)))};
                    if (!maze.generator.grid.isOpen(otherPos[0], otherPos[1])) {
                        steps = 30;
                    }
                }
            }
        }

        // checks whether the hero can go on in its direction; on reaching a new cell it either
        // goes on through a straight corridor (taking a queued straight or reverse heading) or
        // stops and snaps to the cell
        private boolean canMove() {
            // Folds any angle into 0..359, e.g. -90 gives (-90 + 360) % 360 = 270. Only multiples
            // of 90 have a case; any other angle returns false and the hero stops.
            switch (((int)heading % 360 + 360) % 360) {
                // Angle 0 runs along +y; cases 90, 180 and 270 mirror it for +x, -y and -x.
                case 0:
                    // The rounded position switches to the next cell at the half-way point. The
                    // hero keeps going until it passes that cell's centre, and only then is the
                    // cell committed. In a straight corridor it takes a queued straight or reverse
                    // heading; a queued side turn waits for the next stop.
                    if(cell[1] != Math.round(posY)) {
                        if(posY < Math.round(posY))
                            return true;

                        cell[1] = Math.round(posY);
                        if(maze.generator.grid.isOpen(cell[0], cell[1] + 1)) {
                            if(!maze.generator.grid.isOpen(cell[0] + 1, cell[1])
                                    && !maze.generator.grid.isOpen(cell[0] - 1, cell[1])) {
                                if ((targetAngle - heading) % 180 == 0) heading = targetAngle;
                                return true;
                            }
                        }
                        state = 0;
                        // Snapping drops the overshoot past the centre, at most one step of 0.05.
                        posY = Math.round(posY);

                        return false;
                    }

                    // Inside the committed cell the hero goes on only if the cell ahead is open.
                    return maze.generator.grid.isOpen(cell[0], cell[1] + 1);
                case 90:
                    if(cell[0] != Math.round(posX)) {
                        if(posX < Math.round(posX))
                            return true;

                        cell[0] = Math.round(posX);
                        if(maze.generator.grid.isOpen(cell[0] + 1, cell[1])) {
                            if(!maze.generator.grid.isOpen(cell[0], cell[1] - 1)
                                    && !maze.generator.grid.isOpen(cell[0], cell[1] + 1)) {
                                if ((targetAngle - heading) % 180 == 0) heading = targetAngle;
                                return true;
                            }
                        }
                        state = 0;
                        posX = Math.round(posX);

                        return false;
                    }

                    return maze.generator.grid.isOpen(cell[0] + 1, cell[1]);
                case 180:
                    if(cell[1] != Math.round(posY)) {
                        if(posY > Math.round(posY))
                            return true;

                        cell[1] = Math.round(posY);
                        if(maze.generator.grid.isOpen(cell[0], cell[1] - 1)) {
                            if(!maze.generator.grid.isOpen(cell[0] - 1, cell[1])
                                    && !maze.generator.grid.isOpen(cell[0] + 1, cell[1])) {
                                if ((targetAngle - heading) % 180 == 0) heading = targetAngle;
                                return true;
                            }
                        }
                        state = 0;
                        posY = Math.round(posY);

                        return false;
                    }

                    return maze.generator.grid.isOpen(cell[0], cell[1] - 1);
                case 270:
                    if(cell[0] != Math.round(posX)) {
                        if(posX > Math.round(posX))
                            return true;

                        cell[0] = Math.round(posX);
                        if(maze.generator.grid.isOpen(cell[0] - 1, cell[1])) {
                            if(!maze.generator.grid.isOpen(cell[0], cell[1] - 1)
                                    && !maze.generator.grid.isOpen(cell[0], cell[1] + 1)) {
                                if ((targetAngle - heading) % 180 == 0) heading = targetAngle;
                                return true;
                            }
                        }
                        state = 0;
                        posX = Math.round(posX);

                        return false;
                    }

                    return maze.generator.grid.isOpen(cell[0] - 1, cell[1]);
            }

            return false;
        }
    }
}
