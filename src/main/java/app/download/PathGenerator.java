/*
 * Builds a random maze-like grid of open cells and picks an exit point far from a given start.
 * generate creates a Grid and seeds a Random, then lets generateWay carve corridors. It alternates
 * walk, a random walk from the current position, with extendTo, which restarts the walk at any
 * closed cell that touches exactly one open cell, until extendTo finds none. ShortestPathSolver
 * then computes path costs from the start, and the open cell with the highest cost becomes
 * grid.target. The grid, position, direction and random fields are shared state, so generate must
 * set grid and random before any walk or solver call.
 */
package app.download;

import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

public class PathGenerator {
    /**
     * Largest number of steps one walk call may take; generateWithLimit overwrites it, and the new
     * value stays for later generate calls on the same instance.
     */
    int stepLimit = 1000000;
    /**
     * The outer grid must be set before construction, because the cells field is sized from
     * grid.width and grid.height.
     */
    public class ShortestPathSolver {
        // One coordinate array per cell, reused so list lookups match by identity
        int[][][] cells = new int[grid.width][grid.height][2];

        /**
         * Expands smallestNode: it collects the open orthogonal neighbours and updates each one
         * not yet closed. A neighbour is updated when it is new to the open list or when it can be
         * reached more cheaply than its current g. Updating sets its parent, its g, its h (the
         * Manhattan distance to target) and f = g + h.
         */
        private void relaxNeighbors(int[] smallestNode,
                                    ArrayList open,
                                    ArrayList closed,
                                    int[][] g,
                                    int[][] h,
                                    int[][] f,
                                    int[][] costs,
                                    int[][][] parents,
                                    int[] target) {
            ArrayList neighbors = new ArrayList();

            // Check left, right, top and bottom tile if they are walkable
            if (costs[smallestNode[0]][smallestNode[1]] < 1000) {
                if (smallestNode[0] > 0) {
                    // The shared coordinate array for the neighbour cell is filled before use, so
                    // the same int[] object stands for that cell every time and open.contains or
                    // closed.contains can find it by identity.
                    this.cells[smallestNode[0]-1][smallestNode[1]][0] = smallestNode[0]-1;
                    this.cells[smallestNode[0]-1] [smallestNode[1]][1] = smallestNode[1];
                    if (costs[smallestNode[0]-1][smallestNode[1]] < 1000) {
                        neighbors.add(this.cells[smallestNode[0]-1][smallestNode[1]]);
                    }
                }

                if (smallestNode[0] < grid.width - 1) {
                    this.cells[smallestNode[0]+1][smallestNode[1]][0] = smallestNode[0]+1;
                    this.cells[smallestNode[0]+1][smallestNode[1]][1] = smallestNode[1];
                    if (costs[smallestNode[0]+1][smallestNode[1]] < 1000) {
                        neighbors.add(this.cells[smallestNode[0]+1][smallestNode[1]]);
                    }
                }

                if (smallestNode[1] > 0) {
                    this.cells[smallestNode[0]][smallestNode[1]-1][0] = smallestNode[0];
                    this.cells[smallestNode[0]][smallestNode[1]-1][1] = smallestNode[1]-1;
                    if (costs[smallestNode[0]][smallestNode[1]-1] < 1000) {
                        neighbors.add(this.cells[smallestNode[0]][smallestNode[1]-1]);
                    }
                }

                if (smallestNode[1] < grid.height - 1) {
                    this.cells[smallestNode[0]][smallestNode[1]+1][0] = smallestNode[0];
                    this.cells[smallestNode[0]][smallestNode[1]+1][1] = smallestNode[1]+1;
                    if (costs[smallestNode[0]][smallestNode[1]+1] < 1000) {
                        neighbors.add(this.cells[smallestNode[0]][smallestNode[1]+1]);
                    }
                }
            }

            // Now handle each neighbor of the current node
            for (int i = 0; i < neighbors.size(); i++) {
                // Check if it was handled before
                if (!closed.contains(neighbors.get(i))) {
                    // Entering a cell adds that cell's cost to the current g, so along open cells
                    // g counts steps: the third cell from the start reaches g = 0 + 1 + 1 + 1 = 3.
                    int newMoveCost = g[smallestNode[0]][smallestNode[1]] + costs[((int[]) (neighbors.get(i)))[0]][((int[]) (neighbors.get(i)))[1]];
                    if (!open.contains(neighbors.get(i))) {
                        open.add(((int[]) (neighbors.get(i))));
                    } else if (newMoveCost >= g[((int[]) (neighbors.get(i)))[0]][((int[]) (neighbors.get(i)))[1]]) {
                        // Not cheaper than the known path
                        continue;
                    }

                    // New or cheaper path: change parent, costs and heuristic
                    parents[((int[]) (neighbors.get(i)))[0]][((int[]) (neighbors.get(i)))[1]] = smallestNode;
                    // g is written only on this path, so a cell that is never reached keeps g = 0.
                    g[((int[]) (neighbors.get(i)))[0]][((int[]) (neighbors.get(i)))[1]] = newMoveCost;
                    h[((int[]) (neighbors.get(i)))[0]][((int[]) (neighbors.get(i)))[1]] = manhattan(((int[]) (neighbors.get(i))), target);
                    f[((int[]) (neighbors.get(i)))[0]][((int[]) (neighbors.get(i)))[1]] = g[((int[]) (neighbors.get(i)))[0]][((int[]) (neighbors.get(i)))[1]] + h[((int[]) (neighbors.get(i)))[0]][((int[]) (neighbors.get(i)))[1]];

                }
            }
        }

        private int manhattan(int[] p1, int[] p2) {
            // Scaled by 16: from (1,2) to (4,0) the result is (3 + 2) * 16 = 80.
            return (Math.abs(p1[0] - p2[0]) + Math.abs(p1[1] - p2[1]))*16;
        }

        /**
         * Linear scan of the open list; the strict comparison keeps the earliest entry when f
         * values tie.
         */
        private int[] pickMin(ArrayList open, int[][] f) {
            int[] shortest = null;
            int shortestF = 100000000; // Just use some large number
            for (int i = 0; i < open.size(); i++) {
                if (f[((int[])(open.get(i)))[0]][((int[])(open.get(i)))[1]] < shortestF) {
                    shortestF = f[((int[])(open.get(i)))[0]][((int[])(open.get(i)))[1]];
                    shortest = (int[]) open.get(i);
                }
            }
            return shortest;
        }

        /**
         * Runs the search from grid.start until the open list is empty, so every open cell
         * reachable from the start is expanded. The ArrayList lookups make each step linear in the
         * list sizes. It prints the elapsed time and the closed count, then returns the g array.
         */
        public int[][] solve() {
            long startTime = System.currentTimeMillis();

            int[][] costs = grid.getCosts();
            ArrayList open = new ArrayList();
            ArrayList closed = new ArrayList();

            int[][] g = new int[grid.width][grid.height];
            int[][] h = new int[grid.width][grid.height];
            int[][] f = new int[grid.width][grid.height];
            int[][][] parents = new int[grid.width][grid.height][2];
            // Start with start node
            g[grid.start[0]][grid.start[1]] = 0;
            h[grid.start[0]][grid.start[1]] = manhattan(grid.start, grid.start);
            f[grid.start[0]][grid.start[1]] = g[grid.start[0]][grid.start[1]] + h[grid.start[0]][grid.start[1]];
            // Puts grid.start itself into cells so that later neighbour lookups of the start cell
            // find the same object that is stored in closed.
            this.cells[grid.start[0]][grid.start[1]] = grid.start;

            open.add(grid.start);

            // Let's go
            while (!open.isEmpty()) {
                // Pick node with min. f
                int[] smallestNode = pickMin(open, f);
                // Remove current from open
                open.remove(smallestNode);
                closed.add(smallestNode);
                // Relax neighbors of the current node
                relaxNeighbors(smallestNode, open, closed, g, h, f, costs, parents,grid.start);
            }
            System.out.println("Time:" + (System.currentTimeMillis() - startTime) + "   close:" + closed.size());
            // The caller reads g as the step distance from the start; unreachable and closed cells
            // hold 0.
            return g;
        }
    }

    /**
     * Holds the open/closed state of each cell, indexed [x][y], the cost array built from it, and
     * the start and target points.
     */
    public class Grid {
        public int width;
        public int height;
        boolean[][] open;
        public int[] start;
        public int target[] = new int[2];
        int[][] costs;

        public Grid(int w, int h) {
            width = w;
            height = h;
            open = new boolean[width][height];
            costs = new int[width][height];
        }

        public boolean isOpen(int x, int y) {
            if (!inBounds(x, y)) {
                return false;
            }
            return open[x][y];
        }

        public int[][] getCosts() {
            return costs;
        }

        public void initCosts() {
            // Open tiles cost 1, walls are effectively impassable
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Cells outside the grid read as closed, and initCosts only visits in-range
                    // cells, so every cell gets either 1 or 100000.
                    costs[x][y] = isOpen(x, y) ? 1 : 100000;
                }
            }
        }

        boolean inBounds(int x, int y) {
            return (x >= 0 && x < width && y >= 0 && y < height);
        }

        public void setOpen(int x, int y, boolean value) {
            if (!inBounds(x, y)) {
                return;
            }
            open[x][y] = value;
        }

    }

    public Grid grid;
    Random random;
    /**
     * Opens the start cell and keeps walking and extending until no closed cell can be opened,
     * then rebuilds the costs. Its target choice is only provisional, because generate replaces
     * grid.target afterwards.
     */
    private void generateWay(int[] start) {
        Log.d("generateWay","generateWay startX"+start[0]+"  starty"+start[1]);
        position[0] = start[0];
        position[1] = start[1];
        grid.setOpen(start[0], start[1], true);
        do {
            walk();
        } while (extendTo(start));

        grid.initCosts();
        int distance = 0;
        for (int x = 0; x < grid.width; x++) {
            for (int y = 0; y < grid.height; y++) {
                // Costs are 1 or 100000 at this point, so only the first open cell in x-then-y
                // order passes: it sets distance to 1, and no later cell is greater than 1.
                if (grid.costs[x][y]> distance && grid.costs[x][y]<10000){
                    distance = grid.costs[x][y];
                    grid.target[0] = x;
                    grid.target[1] = y;
                }
            }
        }
    }

    /**
     * Tries 20 random cells first, then scans all cells in order. The first cell that walkStep(x,
     * y) can open becomes the new position, and true is returned; false means the maze cannot
     * grow.
     */
    private boolean extendTo(int[] target) {
        for (int i = 0; i < 20; ++i) {
            int x = (int) (random.nextFloat() * grid.width);
            int y = (int) (random.nextFloat() * grid.height);
            if (walkStep(x, y)) {
                return true;
            }
        }
        for (int x = 0; x < grid.width; ++x) {
            for (int y = 0; y < grid.height; ++y) {
                if (walkStep(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    int[] position = new int[2];
    int direction;

    /**
     * Tries up to 15 moves from the current position. The first try keeps the current direction,
     * later tries pick a random one of 0 to 3 (up y+1, right x+1, down y-1, left x-1).
     */
    private boolean walkStep() {
        for (int i = 0; i < 15; ++i) {
            if (i != 0)
                direction = (int) (random.nextFloat() * 4.0f);
            switch (direction) {
                case 0:
                    if (walkStep(position[0], position[1] + 1)) {
                        return true;
                    }
                    break;
                case 1:
                    if (walkStep(position[0] + 1, position[1])) {
                        return true;
                    }
                    break;
                case 2:
                    if (walkStep(position[0], position[1] - 1)) {
                        return true;
                    }
                    break;
                case 3:
                    if (walkStep(position[0] - 1, position[1])) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Opens (x, y) and moves there only if it is closed, lies inside the grid and has exactly one
     * open orthogonal neighbour. Because of this, new cells extend a single corridor without
     * joining two existing ones.
     */
    private boolean walkStep(int x, int y) {
        if (grid.isOpen(x, y)) {
            return false;
        }
        int neighborCount = 0;
        if (grid.isOpen(x + 1, y)) {
            neighborCount++;
        }
        if (grid.isOpen(x - 1, y)) {
            neighborCount++;
        }
        if (grid.isOpen(x, y + 1)) {
            neighborCount++;
        }
        if (grid.isOpen(x, y - 1)) {
            neighborCount++;
        }
        // Two or more open neighbours would join corridors into a loop or an open area, and zero
        // would start a cell that is cut off from the rest.
        if (neighborCount != 1) {
            return false;
        }

        if (x < 0 || x >= grid.width || y < 0 || y >= grid.height) {
            return false;
        }

        position[0] = x;
        position[1] = y;
        grid.setOpen(x, y, true);
        return true;
    }

    /**
     * Walks from the current position for at most stepLimit steps, changing direction with
     * probability 0.7 before each step, and stops as soon as no move in 15 tries is possible.
     */
    void walk() {
        grid.setOpen(position[0], position[1], true);
        direction = (int) (random.nextFloat() * 4.0f);
        for (int numSteps = 0; numSteps < stepLimit; ++numSteps) {
            if (random.nextFloat() < .7f) {
                direction = (int) (random.nextFloat() * 4.0f);
            }
            if (!walkStep()) {
                break;
            }
        }
    }

    /**
     * A null rndSeed gives a different maze on each call, while a fixed seed with the same sizes,
     * start and stepLimit repeats the same maze. startPt is kept as grid.start by reference and
     * must lie inside the grid.
     */
    public Grid generate(int width, int height, int[] startPt, Integer rndSeed) {
        grid = new Grid(width, height);
        grid.start=startPt;

        // Seed for random number generator. Use a fixed one to get deterministic results,
        // or use a random one to get different results each time.
        if (rndSeed == null) {
            random = new Random();
        } else {
            random = new Random(rndSeed);
        }

        generateWay(startPt);
        int[][] costs = new ShortestPathSolver().solve();
        // Starts at a copy of the start point, so if no cell has a cost above 0 the exit equals
        // the start. Ties keep the first cell found in x-then-y order.
        int[] exitPt = startPt.clone();
        int maxCost = 0;
        for (int x = 0; x < costs.length; ++x) {
            for (int y = 0; y < costs[x].length; ++y) {
                if (costs[x][y] > maxCost) {
                    maxCost = costs[x][y];
                    exitPt[0] = x;
                    exitPt[1] = y;
                }
            }
        }
        grid.target = exitPt;
        return grid;
    }

    /**
     * Sets stepLimit on this instance before generating; shorter walks make generateWay rely more
     * on extendTo to restart elsewhere.
     */
    public Grid generateWithLimit(int width, int height, int[] startPt, Integer rndSeed, int stepLimit) {
        this.stepLimit = stepLimit;
        return generate(width, height, startPt, rndSeed);
    }
}
