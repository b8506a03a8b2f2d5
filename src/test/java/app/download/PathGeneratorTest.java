package app.download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayDeque;

import static org.junit.Assert.*;

/** The maze of the labyrinth levels: one-wide passages without loops, all carved, exit at the farthest cell. */
@RunWith(RobolectricTestRunner.class)
// the sandbox all tests share
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathGeneratorTest {
  private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

  /** Walking steps from the start to each open cell; -1 for walls and cells not reached. */
  private static int[][] distances(PathGenerator.Grid g) {
    int[][] d = new int[g.width][g.height];
    for (int[] row : d) java.util.Arrays.fill(row, -1);
    ArrayDeque<int[]> queue = new ArrayDeque<>();
    d[g.start[0]][g.start[1]] = 0;
    queue.add(g.start);
    while (!queue.isEmpty()) {
      int[] c = queue.poll();
      for (int[] s : STEPS) {
        int x = c[0] + s[0], y = c[1] + s[1];
        if (g.isOpen(x, y) && d[x][y] < 0) {
          d[x][y] = d[c[0]][c[1]] + 1;
          queue.add(new int[]{x, y});
        }
      }
    }
    return d;
  }

  private static void checkMaze(PathGenerator.Grid g, int size) {
    assertEquals(size, g.width);
    assertEquals(size, g.height);
    assertArrayEquals(new int[]{0, 0}, g.start);
    assertTrue(g.isOpen(0, 0));
    int[][] d = distances(g);
    int open = 0, links = 0, farthest = 0;
    for (int x = 0; x < size; x++) {
      for (int y = 0; y < size; y++) {
        int openNeighbours = 0;
        for (int[] s : STEPS) if (g.isOpen(x + s[0], y + s[1])) openNeighbours++;
        if (g.isOpen(x, y)) {
          assertTrue("open cell " + x + "," + y + " reached", d[x][y] >= 0);
          open++;
          links += openNeighbours;
          farthest = Math.max(farthest, d[x][y]);
        } else {
          // carving goes on until no wall touches exactly one passage
          assertNotEquals("wall " + x + "," + y + " could still be carved", 1, openNeighbours);
        }
      }
    }
    // all open cells connected by open-1 links: a tree, so one route from the start to each cell
    assertEquals(open - 1, links / 2);
    assertTrue(open > size);
    assertTrue(g.isOpen(g.target[0], g.target[1]));
    assertEquals(farthest, d[g.target[0]][g.target[1]]);
    // LabyrinthLevel swaps start and target in place: they must be two arrays
    assertNotSame(g.start, g.target);
  }

  @Test
  public void carvesALooplessMazeWhoseExitIsTheFarthestCell() {
    for (int size : new int[]{8, 13, 19}) {
      // as LabyrinthLevel (step limit = size) and DragonLabyrinthScene (no limit) call it
      PathGenerator limited = new PathGenerator();
      checkMaze(limited.generateWithLimit(size, size, new int[]{0, 0}, size, size), size);
      PathGenerator free = new PathGenerator();
      checkMaze(free.generate(size, size, new int[]{0, 0}, size), size);

      // the same seed gives the same maze
      PathGenerator.Grid again = new PathGenerator().generate(size, size, new int[]{0, 0}, size);
      for (int x = 0; x < size; x++)
        for (int y = 0; y < size; y++)
          assertEquals(free.grid.isOpen(x, y), again.isOpen(x, y));
      assertArrayEquals(free.grid.target, again.target);
    }
  }
}
