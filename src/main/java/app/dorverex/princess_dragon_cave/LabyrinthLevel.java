package app.dorverex.princess_dragon_cave;

import android.util.Log;

import app.core.BaseGameActivity;
import app.core.TouchGestureListener;
import app.download.PathGenerator;
import app.render.TextureManager;
import objects.GameObject;

import java.util.concurrent.CopyOnWriteArrayList;

public class LabyrinthLevel extends LevelBase {

    public final MazeGrid maze;
    public final Hero hero;
    public Dragon dragon;
    public Gate gate;

    public LabyrinthLevel(int levelId, int difficulty) {
        super(levelId, difficulty);
        // Maze side is levelId / 10 + 7 + difficulty with integer division. For example, levelId =
        // 480 and difficulty = 12 give 48 + 7 + 12 = 67.
        maze = new MazeGrid(levelId / 10 + 7 + difficulty);
        // Hero reads maze.generator.grid.start in its constructor, so maze must be assigned
        // first. By then MazeGrid has already swapped start and target.
        hero = new Hero();
        var grid = maze.generator.grid;

        // The Dragon sits in a corner of the start cell bounded by two walls,
        // and the start cell's torch is moved to a side of that cell
        if (!grid.isOpen((int) hero.posX + 1, (int) hero.posY) &&
                !grid.isOpen((int) hero.posX, (int) (hero.posY + 1))) {
            // Only the first matching corner is used. If no two adjacent walls close a corner of
            // the start cell, dragon stays null. In every branch the start torch goes against
            // the x-side wall of that corner, using placeItems' convention: +x wall at +0.45 with
            // angle 270, -x wall at -0.45 with angle 90.
            dragon = new Dragon(hero.posX + 0.49F, hero.posY + 0.49F, 0.05F);
            dragon.rotation = 90;
            maze.torches[grid.start[0]][grid.start[1]].posX =
                    grid.start[0] + 0.45F;
            maze.torches[grid.start[0]][grid.start[1]].posY =
                    grid.start[1];
            maze.torches[grid.start[0]][grid.start[1]].angle = 270;
        } else
        if (!grid.isOpen((int) (hero.posX + 1), (int) hero.posY) &&
                !grid.isOpen((int) hero.posX, (int) (hero.posY - 1))) {
            dragon = new Dragon(hero.posX + 0.49F, hero.posY - 0.49F, 0.05F);
            dragon.rotation = 0;
            maze.torches[grid.start[0]][grid.start[1]].posX =
                    grid.start[0] + 0.45F;
            maze.torches[grid.start[0]][grid.start[1]].posY =
                    grid.start[1];
            maze.torches[grid.start[0]][grid.start[1]].angle = 270;
        } else
        if (!grid.isOpen((int) hero.posX, (int) (hero.posY - 1)) &&
                !grid.isOpen((int) (hero.posX - 1), (int) hero.posY)) {
            dragon = new Dragon(hero.posX - 0.49F, hero.posY - 0.49F, 0.05F);
            dragon.rotation = -90;
            maze.torches[grid.start[0]][grid.start[1]].posX =
                    grid.start[0] - 0.45F;
            maze.torches[grid.start[0]][grid.start[1]].posY =
                    grid.start[1];
            maze.torches[grid.start[0]][grid.start[1]].angle = 90;
        } else
        if (!grid.isOpen((int) (hero.posX - 1), (int) hero.posY) &&
                !grid.isOpen((int) hero.posX, (int) (hero.posY + 1))) {
            dragon = new Dragon(hero.posX - 0.49F, hero.posY + 0.49F, 0.05F);
            dragon.rotation = 180;
            maze.torches[grid.start[0]][grid.start[1]].posX =
                    grid.start[0] - 0.45F;
            maze.torches[grid.start[0]][grid.start[1]].posY =
                    grid.start[1];
            maze.torches[grid.start[0]][grid.start[1]].angle = 90;
        }

        // If the start cell is a dead end (only one open direction),
        // the gate is placed at its edge
        int ends = 0;
        // Counts the open neighbours of the start cell. gate stays null unless exactly one is
        // open.
        if (grid.isOpen(grid.start[0], grid.start[1] + 1)) ends++;
        if (grid.isOpen(grid.start[0], grid.start[1] - 1)) ends++;
        if (grid.isOpen(grid.start[0] + 1, grid.start[1])) ends++;
        if (grid.isOpen(grid.start[0] - 1, grid.start[1])) ends++;
        if (ends == 1) {
            int ang = 0;
            if (grid.isOpen(grid.start[0], grid.start[1] + 1)) ang = 0;
            if (grid.isOpen(grid.start[0], grid.start[1] - 1)) ang = 180;
            if (grid.isOpen(grid.start[0] + 1, grid.start[1])) ang = -90;
            if (grid.isOpen(grid.start[0] - 1, grid.start[1])) ang = 90;
            // The gate sits 0.5 from the centre on the single open side. For example, ang =
            // -90 (+x open) gives sin(90°) * 0.5 = +0.5 on x, and ang = 180 (-y open) gives
            // cos(-180°) * 0.5 = -0.5 on y.
            gate = new Gate((float) (grid.start[0] + Math.sin(Math.toRadians(-ang)) * 0.5),
                    (float) (grid.start[1] + Math.cos(Math.toRadians(-ang)) * 0.5), 0);
            gate.rotation = ang + 180;
        }

        Log.d("SCENE", "LEVEL0_LABIRINT_DRAKONA");
        // setOnTouchListener keeps one listener, so this replaces whatever the root layout had
        // before.
        BaseGameActivity.getRootLayout().setOnTouchListener(new TouchHandler());
        winDelay = 10;
    }

    @Override
    public boolean tickCountdown() {
        // The hero advances only on ticks the base countdown lets through.
        if (!super.tickCountdown()) return false;

        hero.tick();

        return true;
    }

    class TouchHandler extends TouchGestureListener {
        final int debounceMs = 300;
        long lastSwipeTime;

        @Override
        public void onPressDown(float x, float y) {}
        @Override
        public void onDrag(float x, float y) {}
        @Override
        public void onRelease(float x, float y) {}
        @Override
        public void onTap(float x, float y) {}
        @Override
        public void onPinchScale(float scale) {}
        @Override
        public void onMoved(float x, float y) {}

        @Override
        public void onHorizontalSwipe(boolean toRight) {
            // One timestamp is shared by both swipe directions, so any swipe within 300 ms of the
            // last accepted one is dropped. It starts at 0, so the first swipe always passes.
            if (System.currentTimeMillis() - lastSwipeTime < debounceMs) {
                return;
            }
            lastSwipeTime = System.currentTimeMillis();
            // The angle may leave 0..359 (for example 270 + 90 = 360); canAdvance normalises it.
            // While moving, heading takes targetAngle once the hero is idle again; a straight
            // corridor has no side to turn to.
            hero.targetAngle = (int) (hero.heading + (toRight ? 90 : -90));
        }

        @Override
        public void onVerticalSwipe(boolean toTop) {
            if (System.currentTimeMillis() - lastSwipeTime < debounceMs) {
                return;
            }
            lastSwipeTime = System.currentTimeMillis();
            // Swipe up keeps the heading and starts a move. Swipe down reverses it by 180 without
            // starting one.
            hero.targetAngle = (int) (hero.heading + (toTop ? 0 : 180));
            if (toTop) { // Start moving
                hero.pendingTurn = true;
            }
        }
    }

    // MazeGrid — generates the maze, places torches and decor on open
    // cells, and links every cell to its nearest and second-nearest torch.
    public class MazeGrid {
        final int size;
        public final PathGenerator generator;
        public Torch[][] torches;
        public Decor[][] decor;
        public Torch[][] nearest;
        public Torch[][] nearestOther;

        public MazeGrid(int sz) {
            size = sz;
            generator = new PathGenerator();
            generator.generateWithLimit(sz, sz, new int[]{0, 0}, sz, sz);
            Log.e("TMP", "");

            // Debug dump of the maze: F = target, S = start, O = open, X = wall
            for (int j = 0; j < generator.grid.height; j++) {
                var s = "";
                for (int i = 0; i < generator.grid.width; i++) {
                    if (generator.grid.isOpen(i, j)) {
                        // The labels are from before the swap below, so the F cell is where the
                        // hero starts.
                        if (generator.grid.target[0] == i && generator.grid.target[1] == j) {
                            s += "F";
                        } else if (generator.grid.start[0] == i && generator.grid.start[1] == j) {
                            s += "S";
                        } else {
                            s += "O";
                        }
                    } else {
                        s += "X";
                    }
                }
                Log.e("TMP", s);
            }

            // Swap start and target
            var start = new int[]{generator.grid.start[0], generator.grid.start[1]};
            var target = new int[]{generator.grid.target[0], generator.grid.target[1]};
            // start is overwritten before target is set, hence the copies. The swap must precede
            // placeItems, which skips target and always tries start, and the Hero constructor.
            generator.grid.start[0] = target[0];
            generator.grid.start[1] = target[1];
            generator.grid.target[0] = start[0];
            generator.grid.target[1] = start[1];

            placeItems();

            linkNearest();
        }

        private void placeItems() {
            torches = new Torch[generator.grid.width][generator.grid.height];
            decor = new Decor[generator.grid.width][generator.grid.height];
            for (int i = 0; i < generator.grid.width; i++) {
                for (int j = 0; j < generator.grid.height; j++) {
                    // The target cell never gets an item. Torches go on open cells with (i + j)
                    // % 3 == 0 and on start. Decor goes on other open cells with even (i + j). For
                    // example, (3,0) gets a torch, (1,1) decor, and (6,0) a torch because
                    // torch wins.
                    if (i == generator.grid.target[0] && j == generator.grid.target[1]) continue;
                    // Torches go on the start cell and on open cells where (i + j) % 3 == 0
                    if ((!generator.grid.isOpen(i, j) || (i + j) % 3 != 0) &&
                            (i != generator.grid.start[0] || j != generator.grid.start[1])) {
                        // Place decor
                        if (generator.grid.isOpen(i, j) && (i + j) % 2 == 0) {
                            // The decor sits 0.49 from the centre against the first wall in the
                            // order +y, +x, -y, -x. A cell with all four sides open gets none.
                            if (!generator.grid.isOpen(i, j + 1)) {
                                decor[i][j] = new Decor(i, j + 0.49f, 0, 0);
                            } else if (!generator.grid.isOpen(i + 1, j)) {
                                decor[i][j] = new Decor(i + 0.49f, j, 0, 270);
                            } else if (!generator.grid.isOpen(i, j - 1)) {
                                decor[i][j] = new Decor(i, j - 0.49f, 0, 180);
                            } else if (!generator.grid.isOpen(i - 1, j)) {
                                decor[i][j] = new Decor(i - 0.49f, j, 0, 90);
                            }
                        }
                        continue;
                    }

                    // Place torch
                    if (!generator.grid.isOpen(i, j + 1)) {
                        // Same wall order at 0.45, with angle 0, 270, 180 or 90 by side. A cell
                        // with all four sides open stays null.
                        torches[i][j] = new Torch(i, j + 0.45f, 0.3f, 0);
                    } else if (!generator.grid.isOpen(i + 1, j)) {
                        torches[i][j] = new Torch(i + 0.45f, j, 0.3f, 270);
                    } else if (!generator.grid.isOpen(i, j - 1)) {
                        torches[i][j] = new Torch(i, j - 0.45f, 0.3f, 180);
                    } else if (!generator.grid.isOpen(i - 1, j)) {
                        torches[i][j] = new Torch(i - 0.45f, j, 0.3f, 90);
                    }
                }
            }
        }

        private void linkNearest() {
            // Both tables are indexed [x][y] like torches, and their entries are null where no
            // torch is near.
            nearest = new Torch[size][size];
            nearestOther = new Torch[size][size];
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    // First pass: find the nearest torch in the 3x3 neighbourhood
                    for (int k = -1; k < 2; k++) {
                        for (int l = -1; l < 2; l++) {
                            int ni = i + k;
                            if (ni < 0 || ni >= torches.length) continue;
                            int nj = j + l;
                            if (nj < 0 || nj >= torches[0].length) continue;
                            Torch n = torches[ni][nj];
                            if (n != null) {
                                // Distance runs from the cell centre to the torch's
                                // wall-shifted position. Strict < keeps the first one found on
                                // ties, scanning k then l from -1.
                                if (nearest[i][j] == null) {
                                    nearest[i][j] = n;
                                } else if (Math.hypot(i - n.posX, j - n.posY) < Math.hypot(i - nearest[i][j].posX, j - nearest[i][j].posY)) {
                                    nearest[i][j] = torches[ni][nj];
                                }
                            }
                        }
                    }
                    // Second pass: find second-nearest different torch
                    for (int k = -1; k < 2; k++) {
                        for (int l = -1; l < 2; l++) {
                            int ni = i + k;
                            if (ni < 0 || ni >= torches.length) continue;
                            int nj = j + l;
                            if (nj < 0 || nj >= torches[0].length) continue;
                            Torch n = torches[ni][nj];
                            // Compared by identity. This stays null when the 3x3 block holds fewer
                            // than two torches.
                            if (n != null && n != nearest[i][j]) {
                                if (nearestOther[i][j] == null) {
                                    nearestOther[i][j] = n;
                                } else if (Math.hypot(i - n.posX, j - n.posY) < Math.hypot(i - nearestOther[i][j].posX, j - nearestOther[i][j].posY)) {
                                    nearestOther[i][j] = torches[ni][nj];
                                }
                            }
                        }
                    }
                }
            }
        }


        public class Torch extends Decor {
            public float scale = 1f;
            /**
             * Sparkles remove themselves from this list in fade(). Iterators of a
             * CopyOnWriteArrayList work on a snapshot and don't throw when the list changes
             * meanwhile.
             */
            public final CopyOnWriteArrayList sparkles = new CopyOnWriteArrayList();

            public Torch(float x, float y, float z, int angle) {
                super(x, y, z, angle);
            }

            public class Sparkle {
                public final TextureManager.Texture texture;
                public float alpha = 0;

                public Sparkle(TextureManager.Texture texture) {
                    // Newest sparkle first.
                    Torch.this.sparkles.add(0, this);
                    this.texture = texture;
                }

                private void removeSelf() {
                    Torch.this.sparkles.remove(this);
                }

                public void fade() {
                    // alpha rises from 0 by 0.05 per call, so the sparkle is dropped after about
                    // 21 calls.
                    alpha += 0.05f;
                    if (alpha > 1) removeSelf();
                }
            }
        }

        public class Decor {
            public float posX;
            public float posY;
            public final float z;
            public int angle;
            public final int variant;

            public Decor(float x, float y, float z, int angle) {
                posX = x;
                posY = y;
                this.z = z;
                this.angle = angle;
                // Math.random() is below 1, so variant is 0 to 3.
                variant = (int) (Math.random() * 4);
            }
        }

    }

    // Hero — moves through the maze on swipe commands and plays
    // a random sound every 10 ticks while moving.
    public class Hero {
        int targetAngle;
        public float heading;
        /**
         * The last cell the hero committed to. It lags posX/posY until the hero reaches the
         * next cell centre.
         */
        final int[] cell = new int[2];
        public int state; // 0 = idle, 1 = moving
        public int steps;
        /**
         * 0.05 per tick, so one cell takes about 20 ticks.
         */
        final float speed;
        public boolean pendingTurn;
        public float posX;
        public float posY;

        public Hero() {
            posX = maze.generator.grid.start[0];
            posY = maze.generator.grid.start[1];
            cell[0] = maze.generator.grid.start[0];
            cell[1] = maze.generator.grid.start[1];
            speed = 0.05f;
        }

        private boolean canAdvance() {
            // Normalises to 0..359, e.g. -90 → 270 and 450 → 90. Headings that are not a multiple
            // of 90 hit default and never move.
            int a = (int) heading;
            a %= 360;
            a += 360;
            a %= 360;

            switch (a) {
                case 0: // Moving along +y
                    // While the position still rounds to the committed cell, moving depends only
                    // on whether the next cell is open. For example, from y = 3 the hero passes
                    // 3.5 after about 10 ticks, keeps going while below 4, and commits cell 4 at
                    // about 4.0.
                    if (cell[1] == Math.round(posY)) {
                        return maze.generator.grid.isOpen(cell[0], cell[1] + 1);
                    }

                    if (posY < Math.round(posY)) {
                        return true;
                    }
                    cell[1] = Math.round(posY);

                    // The hero keeps going only through a straight corridor, where it takes a
                    // queued straight or reverse heading; a queued side turn waits for the next
                    // stop. At junctions, corners and dead ends it stops, snapped to the cell
                    // centre.
                    if (maze.generator.grid.isOpen(cell[0], cell[1] + 1) &&
                            !maze.generator.grid.isOpen(cell[0] + 1, cell[1]) &&
                            !maze.generator.grid.isOpen(cell[0] - 1, cell[1])) {
                        if ((targetAngle - heading) % 180 == 0) heading = targetAngle;
                        return true;
                    }
                    state = 0;
                    posY = Math.round(posY);
                    return false;
                case 90: // Moving along +x
                    if (cell[0] == Math.round(posX)) {
                        return maze.generator.grid.isOpen(cell[0] + 1, cell[1]);
                    }

                    if (posX < Math.round(posX)) {
                        return true;
                    }
                    cell[0] = Math.round(posX);

                    if (maze.generator.grid.isOpen(cell[0] + 1, cell[1]) &&
                            !maze.generator.grid.isOpen(cell[0], cell[1] - 1) &&
                            !maze.generator.grid.isOpen(cell[0], cell[1] + 1)) {
                        if ((targetAngle - heading) % 180 == 0) heading = targetAngle;
                        return true;
                    }
                    state = 0;
                    posX = Math.round(posX);
                    return false;
                case 180: // Moving along -y
                    if (cell[1] == Math.round(posY)) {
                        return maze.generator.grid.isOpen(cell[0], cell[1] - 1);
                    }

                    if (posY > Math.round(posY)) {
                        return true;
                    }
                    cell[1] = Math.round(posY);

                    if (maze.generator.grid.isOpen(cell[0], cell[1] - 1) &&
                            !maze.generator.grid.isOpen(cell[0] - 1, cell[1]) &&
                            !maze.generator.grid.isOpen(cell[0] + 1, cell[1])) {
                        if ((targetAngle - heading) % 180 == 0) heading = targetAngle;
                        return true;
                    }
                    state = 0;
                    posY = Math.round(posY);
                    return false;
                case 270: // Moving along -x
                    if (cell[0] == Math.round(posX)) {
                        return maze.generator.grid.isOpen(cell[0] - 1, cell[1]);
                    }

                    if (posX > Math.round(posX)) {
                        return true;
                    }
                    cell[0] = Math.round(posX);

                    if (maze.generator.grid.isOpen(cell[0] - 1, cell[1]) &&
                            !maze.generator.grid.isOpen(cell[0], cell[1] - 1) &&
                            !maze.generator.grid.isOpen(cell[0], cell[1] + 1)) {
                        if ((targetAngle - heading) % 180 == 0) heading = targetAngle;
                        return true;
                    }
                    state = 0;
                    posX = Math.round(posX);
                    return false;
                default:
                    return false;
            }
        }

        public void tick() {
            // win() runs on every tick while the hero stays within 0.3 of the target on both
            // axes.
            if (Math.abs(hero.posX - maze.generator.grid.target[0]) < 0.3f &&
                    Math.abs(hero.posY - maze.generator.grid.target[1]) < 0.3f) {
                win();
            }

            steps++;

            if (state == 0) {
                // A pending swipe up starts the move and resets steps. While idle, heading follows
                // targetAngle at once.
                if (pendingTurn) {
                    pendingTurn = false;
                    state = 1;
                    steps = 0;
                }
                heading = targetAngle;
            }

            // steps is 0 when a move starts, so a step sound plays at once and then every 10 ticks
            // (half a cell), at volume 0.2 to 0.5. stepSounds must not be empty, or get() throws.
            if (state == 1 && steps % 10 == 0) {
                BaseGameActivity.getSoundManager().playSoundAtVolume(
                        MainActivity.stepSounds.get((int) (MainActivity.stepSounds.size() * Math.random())),
                        (float) Math.random() * 0.3f + 0.2f);
            }

            // State 1 - moving forward
            if (state == 1) {
                if (canAdvance()) {
                    // Heading 0 is +y and 90 is +x, matching the canAdvance cases.
                    posX += Math.sin(Math.toRadians(heading)) * speed;
                    posY += Math.cos(Math.toRadians(heading)) * speed;
                } else {
                    state = 0;
                    steps = 0;
                }
            }

            // State 0 - idle
            if (state == 0) {
                // steps is 0 here only on the tick the hero stops. If the heading - 90 side is a
                // wall, steps jumps to 15. Then, or 15 ticks later, a wall on the heading + 90
                // side sets it to 30. For example, heading 0 at (2,5) probes (1,5) and then (3,5).
                if (steps == 0) {
                    int[] nextCell = {
                        (int) Math.round(posX + Math.sin(Math.toRadians(heading - 90))),
                        (int) Math.round(posY + Math.cos(Math.toRadians(heading - 90)))
                    };
                    if (!maze.generator.grid.isOpen(nextCell[0], nextCell[1])) {
                        steps = 15;
                    }
                }
                if (steps == 15) {
                    int[] nextCell = {
                        (int) Math.round(posX + Math.sin(Math.toRadians(heading + 90))),
                        (int) Math.round(posY + Math.cos(Math.toRadians(heading + 90)))
                    };
                    if (!maze.generator.grid.isOpen(nextCell[0], nextCell[1])) {
                        steps = 30;
                    }
                }
            }
        }
    }

    // Dragon — placed in a walled corner of the start cell.
    public class Dragon extends GameObject {

        public Dragon(float x, float y, float z) {
            super(x, y, z);
        }
    }

    // Gate — placed at the edge of the start cell when it is a dead end.
    public class Gate extends GameObject {
        public int frame;

        public Gate(float x, float y, float z) {
            super(x, y, z);
        }
    }
}
