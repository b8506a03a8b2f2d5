/*
 * Generates a grid maze of road and wall cells and picks as its finish the road cell farthest from
 * the start. carvePaths grows roads from the start by random walks that share the cursor current
 * and the heading direction. When a walk is stuck, extendRandomly jumps current to another cell
 * that can join the roads, and carving ends when no such cell is left. The map's wayTable then
 * turns roads and walls into step costs, which WayFinder needs before it floods out from the
 * start; the largest cost found marks the finish.
 */
package asd.dorverex.abstract_game.util;

import android.util.Log;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Random;

public class Labyrinth {
	/**
	 * Heading shared by walk and step: 0 means y+1, 1 means x+1, 2 means y-1 and 3 means x-1.
	 */
	int direction;
	
	public Map map;
	Random random;
	/**
	 * Cursor cell; tryPlaceRoad moves it onto each new road cell, and step reads it.
	 */
	int[] current = new int[2];
	int maxSteps = 1000000;

	/**
	 * Создает лабиринт размером width и height.
	 */
	public Map generateLabyrinth(int width, int height, int[] startPoint, Integer randomSeed, int maxSteps) {
		// The limit stays on this instance and also applies to later calls of the four-argument
		// overload.
		this.maxSteps = maxSteps;
		return generateLabyrinth(width, height, startPoint, randomSeed);
	}
	
	public Map generateLabyrinth(int width, int height, int[] startPoint, Integer randomSeed) {
		map = new Map(width, height);
		map.start = startPoint;
		
		// With a seed, the same size, start and maxSteps reproduce the same maze.
		if (randomSeed == null)
			random = new Random();
		else
			random = new Random(randomSeed.intValue());

		carvePaths(startPoint);
		
		// найдем самую удаленную точку от точки старта
		int[][] wayTable = (new WayFinder()).getPathCosts();
		int[] farestPoint = startPoint.clone();
		int max = 0;
		// The strict comparison keeps the first cell in scan order on ties. If nothing costs more
		// than 0, finish stays a copy of the start; with a straight corridor from (0,0) to (0,3),
		// finish becomes (0,3) at cost 3.
		for (int i = 0; i < wayTable.length; i++)
			for (int j = 0; j < wayTable[i].length; j++)
				if (wayTable[i][j] > max) {
					max = wayTable[i][j];
					farestPoint[0] = i; farestPoint[1] = j;
				}
		map.finish = farestPoint;
		return map;
	}

	private void carvePaths(int[] startPoint) {
		Log.d("generateWay", "generateWay startX" + startPoint[0] + "  starty" + startPoint[1]);

		current[0] = startPoint[0];
		current[1] = startPoint[1];
		// The start is marked as road before walking so that the first neighbor count sees it.
		map.setRoad(startPoint[0], startPoint[1], true);

		// Each walk runs until stuck; extendRandomly then relocates current, and the loop stops
		// once it returns false.
		do {
			walk();
		}
		while (extendRandomly(startPoint));

		map.invalidateWayTable();
		
		// найдем самую удаленную точку от точки старта
		int max = 0;
		// Every road cell costs 1 here, so this keeps the first road cell in scan order;
		// generateLabyrinth later assigns a new finish array.
		for (int i = 0; i < map.mapSizeX; i++)
			for (int j = 0; j < map.mapSizeY; j++)
				if (map.wayTable[i][j] > max  && map.wayTable[i][j]<10000) {
					max = map.wayTable[i][j];
					map.finish[0] = i; map.finish[1] = j;
				}
	}

	/**
	 * Метод рисует случайный лабиринт опираясь на текущую точку current
	 */
	void walk() {
		// рисуем лабиринт исходя из current
		int numsteps = 0;
		map.setRoad(current[0], current[1], true);

		// берем случайно направление
		direction = (int) (4 * random.nextFloat());

		while (numsteps < maxSteps) { // лимит шагов
			// шанс изменить направление 70%
			if (random.nextFloat() < 0.7f)
				direction = (int) (4 * random.nextFloat());

			if (!step()) // не смог пойти ни одним из направлений
				break;
			else
				numsteps++;
		}
	}

	/**
	 * Передвигаемся в текущем направлении, и если не получилось то пробуем
	 * случайные направления.
	 */
	private boolean step() {
		// The first try keeps the heading and later tries draw at random. With one open direction,
		// all 14 random draws miss it with chance (3/4)^14, about 1.8%, which ends the walk early.
		for (int iter = 0; iter < 15; iter++) {
			if (iter != 0)
				direction = (int) (4 * random.nextFloat()); // ремаплю рандомно, если не смог найти свой путь
			switch (direction) {
			case 0:

				if (tryPlaceRoad(current[0], current[1] + 1))
					return true;
				break;
			case 1:

				if (tryPlaceRoad(current[0] + 1, current[1]))
					return true;
				break;
			case 2:

				if (tryPlaceRoad(current[0], current[1] - 1))
					return true;
				break;
			case 3:

				if (tryPlaceRoad(current[0] - 1, current[1]))
					return true;
				break;
			default:// не достигается: direction всегда от 0 до 3
				break;
			}
		}

		return false;
	}

	/**
	 * Передвигаемся в случайную точку.
	 */
	private boolean extendRandomly(int[] point) {
		boolean stepExists = false;
		// Twenty random probes come first; the full scan below still finds a candidate whenever
		// one exists.
		for (int i = 0; i < 20; i++) {
			if (tryPlaceRoad((int) (random.nextFloat() * map.mapSizeX), (int) (random.nextFloat() * map.mapSizeY)))
				return true;
		}

		for (int i = 0; i < map.mapSizeX; i++)
			for (int j = 0; j < map.mapSizeY; j++) {
				if (tryPlaceRoad(i, j))
					return true;
			}

		// Reaching here means no cell in the grid can take a road.
		return stepExists;
	}

	/**
	 * Пытаемся проложить дорогу в клетку (x, y), если у нее ровно одна
	 * соседняя клетка с дорогой.
	 */
	private boolean tryPlaceRoad(int x, int y) {
		boolean ok = false;
		if (!map.getRoad(x, y)) {// если там уже дорога, ничего не делаем
			int numOfNeighbors = 0;

			// Cells outside the grid count as non-road.
			if (map.getRoad(x + 1, y))
				numOfNeighbors++; // справа
			if (map.getRoad(x - 1, y))
				numOfNeighbors++; // слева
			if (map.getRoad(x, y + 1))
				numOfNeighbors++; // сверху
			if (map.getRoad(x, y - 1))
				numOfNeighbors++; // снизу

			// Requiring exactly one road neighbor adds exactly one link per new cell, so the roads
			// form a tree with a unique path between any two cells. A cell touching two corridor
			// ends is rejected.
			if (numOfNeighbors == 1) {
				// getRoad reports false outside the grid, so an outside cell can still count one
				// neighbor; this check keeps it from being placed.
				if (x >= 0 && x < map.mapSizeX && y >= 0 && y < map.mapSizeY) {
					// Moving current is how the next step or walk continues from the new cell.
					current[0] = x;
					current[1] = y;
					map.setRoad(current[0], current[1], true);
					ok = true;
				}
			}
		}
		return ok;
	}

	public class Map {
		/**
		 * Indexed [x][y], with x below mapSizeX.
		 */
		boolean[][] road;
		int[][] wayTable;
		public int mapSizeX;
		public int mapSizeY;
		public int[] start;
		/**
		 * Preallocated because carvePaths writes into it element by element.
		 */
		public int[] finish = new int[2];

		public Map(int mapSizeX, int mapSizeY) {
			this.mapSizeX = mapSizeX;
			this.mapSizeY = mapSizeY;

			this.road = new boolean[this.mapSizeX][this.mapSizeY];
			this.wayTable = new int[this.mapSizeX][this.mapSizeY];
		}

		// gets
		public int[][] getWayTable() {
			return wayTable;
		}

		public void invalidateWayTable() {
			for (int i = 0; i < mapSizeX; i++)
				for (int j = 0; j < mapSizeY; j++) {
					// Walls get 100000, above WayFinder's cutoff of 1000, so they are never
					// expanded or entered.
					int t = 100000;
					if (getRoad(i, j))
						t = 1;
					wayTable[i][j] = t;
				}
		}

		public boolean getRoad(int x, int y) {
			if (!inBounds(x, y))
				return false;
			else
				return road[x][y];

		}

		// sets
		public void setRoad(int x, int y, boolean isroad) {
			if (inBounds(x, y))
				road[x][y] = isroad;
		}

		// service
		boolean inBounds(int x, int y) {
			if (x < 0 || x >= mapSizeX || y < 0 || y >= mapSizeY)
				return false;
			return true;
		}
	}

	public class WayFinder {
		// один массив-точка на клетку, чтобы contains() находил те же объекты
		int[][][] neighbors;

		public WayFinder() {
			super();
			// Needs map to be set already.
			neighbors = new int[map.mapSizeX][map.mapSizeY][2];
		}

		/**
		 * Dijkstra-style flood from map.start over road cells, returning g, the path cost to each
		 * cell.
		 */
		public int[][] getPathCosts() {
			long time = System.currentTimeMillis();

			int[][] wayTable = map.getWayTable();

			ArrayList<int[]> open = new ArrayList<int[]>();
			ArrayList<int[]> close = new ArrayList<int[]>();
			int[][] g = new int[map.mapSizeX][map.mapSizeY];
			int[][] h = new int[map.mapSizeX][map.mapSizeY];
			int[][] f = new int[map.mapSizeX][map.mapSizeY];
			int[][][] parent = new int[map.mapSizeX][map.mapSizeY][2];

			g[map.start[0]][map.start[1]] = 0;
			h[map.start[0]][map.start[1]] = manhattanCost(map.start, map.start);
			f[map.start[0]][map.start[1]] = g[map.start[0]][map.start[1]] + h[map.start[0]][map.start[1]];
			// Registers the start's own array so that contains finds it by identity.
			neighbors[map.start[0]][map.start[1]] = map.start;
			open.add(map.start);

			// There is no goal test, so every reachable road cell is closed; walls and unreachable
			// cells keep g = 0.
			while (!open.isEmpty()) {
				int[] current = findMinOpen(open, f);
				// remove(Object) matches by equals, which for arrays is identity.
				open.remove(current);

				close.add(current);
				// map.start is passed as the goal, so h measures distance back to the start.
				relaxNeighbors(current, open, close, g, h, f, wayTable, parent, map.start);
			}
			System.out.println("Time:" + (System.currentTimeMillis() - time) + "   close:" + close.size());
			// Each entered road cell adds cost 1, so g counts the steps from the start.
			return g;
		}

		private int[] findMinOpen(ArrayList<int[]> open, int[][] f) {
			int min = 100000000;
			int[] res = null;
			for (int i = 0; i < open.size(); i++) {
				int[] point = open.get(i);
				int dist = f[point[0]][point[1]];
				if (dist < min) {
					min = dist;
					res = point;
				}
			}
			return res;
		}

		private int manhattanCost(int[] current, int[] goal) {
			// Example: from (0,0) to (2,3) the cost is (2+3)*16 = 80.
			return (Math.abs(current[0] - goal[0]) + Math.abs(current[1] - goal[1])) * 16;
		}

		private void relaxNeighbors(int[] current, ArrayList<int[]> open, ArrayList<int[]> close, int[][] g, int[][] h,
								 int[][] f, int[][] wayTable, int[][][] parent, int[] finishPoint) {
			// соседи текущей клетки, которые не wall
			ArrayList<int[]> lneighbors = new ArrayList<int[]>();

			if (wayTable[current[0]][current[1]] < 1000) {// только для клеток, которые не wall
				if (current[0] > 0) {
					// Reuses the cell's single array, rewriting it with the same coordinates.
					neighbors[current[0] - 1][current[1]][0] = current[0] - 1;
					neighbors[current[0] - 1][current[1]][1] = current[1];
					if (wayTable[current[0] - 1][current[1]] < 1000) // если
																		// соседи
																		// не
																		// wall
						lneighbors.add(neighbors[current[0] - 1][current[1]]);
				}

				if (current[0] < map.mapSizeX - 1) {
					neighbors[current[0] + 1][current[1]][0] = current[0] + 1;
					neighbors[current[0] + 1][current[1]][1] = current[1];
					if (wayTable[current[0] + 1][current[1]] < 1000)
						lneighbors.add(neighbors[current[0] + 1][current[1]]);
				}

				if (current[1] > 0) {
					neighbors[current[0]][current[1] - 1][0] = current[0];
					neighbors[current[0]][current[1] - 1][1] = current[1] - 1;
					if (wayTable[current[0]][current[1] - 1] < 1000)
						lneighbors.add(neighbors[current[0]][current[1] - 1]);
				}

				if (current[1] < map.mapSizeY - 1) {
					neighbors[current[0]][current[1] + 1][0] = current[0];
					neighbors[current[0]][current[1] + 1][1] = current[1] + 1;
					if (wayTable[current[0]][current[1] + 1] < 1000)
						lneighbors.add(neighbors[current[0]][current[1] + 1]);
				}
			}
			for (int i = 0; i < lneighbors.size(); i++) {
				// contains compares by identity, which is why neighbors holds one array per cell.
				if (!close.contains(lneighbors.get(i))) {
					int x = lneighbors.get(i)[0];
					int y = lneighbors.get(i)[1];
					// The cost of entering the neighbor is its wayTable value, 1 for a road.
					int computedg = g[current[0]][current[1]] + wayTable[x][y];
					boolean isBetter = false;
					if (!open.contains(lneighbors.get(i))) {
						open.add(lneighbors.get(i));
						isBetter = true;
					} else if (computedg < g[x][y])
						isBetter = true;
					if (isBetter) {
						parent[x][y] = current;
						g[x][y] = computedg;
						h[x][y] = manhattanCost(lneighbors.get(i), finishPoint);
						f[x][y] = g[x][y] + h[x][y];
					}
				}
			}
		}
	}
}
