/*
 * Builds and runs a swipe-driven maze level. A square labyrinth is generated and its start and
 * finish are swapped, then torches and wall decor are laid along the walls and each cell records
 * its nearest torches. The constructor puts a dragon in a walled corner of the start cell, and a
 * fence on the start cell's edge when that cell has exactly one open neighbour, then installs a
 * swipe listener. Swipes only queue a heading in Girl.pendingTurn. Each Level step moves the girl
 * along the grid, where canMove stops her at junctions, corners and dead ends, and she takes the
 * queued heading while standing.
 */
package asd.kids_games.princess_dragon_cave;

import android.util.Log;

import asd.kids_games.abstract_game.ActivityAbstract;
import asd.kids_games.abstract_game.GLES.TexturesCash;
import asd.kids_games.abstract_game.TouchControlAbstract;
import asd.kids_games.abstract_game.gameplay.Object3d;
import asd.kids_games.abstract_game.util.Labyrinth;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Уровень-лабиринт: девочка управляется свайпами и должна дойти от старта до финиша.
 */
public class Level0_LabirintDrakona extends Level {
	/**
	 * Maze side length is id/10 + 7 + difficulty cells, e.g. id 25 with difficulty 1 gives 2 + 7 +
	 * 1 = 10.
	 */
	public final MyLabirint myLabirint;
	public final Girl girl;
	/**
	 * Stays null when none of the four corner tests in the constructor finds two adjacent walls
	 * around the start cell.
	 */
	public Dragon dragon;
	public Zabor zabor;

	public Level0_LabirintDrakona(int id, int difficulty) {
		super(id, difficulty);
		//Создаем лабиринт
		myLabirint = new MyLabirint(id/10+7+difficulty);

		// Must come after the maze is built, because Girl's field initializers read map.start,
		// which by then holds the generator's finish after the swap in MyLabirint.
		girl = new Girl();

		// Подбираем позицию дракона относительно игрока и клетки
		if (!myLabirint.labyrinth.map.getRoad(((int) girl.x + 1), ((int) girl.y)) &&
				!myLabirint.labyrinth.map.getRoad(((int) girl.x), ((int) (girl.y + 1)))) {
			// The dragon sits 0.49 toward the corner between the two walls tested (here +x and
			// +y), and the start torch is moved onto the +x wall facing 270. The other branches
			// mirror this for the other corners, and put the torch on the -x wall facing 90 when
			// the corner lies on the -x side.
			dragon = new Dragon(girl.x + 0.49f, girl.y + 0.49f, 0.05f);
			dragon.turnZ=90;
			//Ставим факел на старт, где появится дракон
			myLabirint.fakels[myLabirint.labyrinth.map.start[0]][myLabirint.labyrinth.map.start[1]].x =
					myLabirint.labyrinth.map.start[0] + 0.45f;
			myLabirint.fakels[myLabirint.labyrinth.map.start[0]][myLabirint.labyrinth.map.start[1]].y =
					myLabirint.labyrinth.map.start[1];
			myLabirint.fakels[myLabirint.labyrinth.map.start[0]][myLabirint.labyrinth.map.start[1]].rotation =
					90 * 3;
		} else if (!myLabirint.labyrinth.map.getRoad(((int) (girl.x + 1)), ((int) girl.y)) &&
				!myLabirint.labyrinth.map.getRoad(((int) girl.x), ((int) (girl.y - 1)))) {
			dragon = new Dragon(girl.x+0.49f, girl.y-0.49f, 0.05f);
			dragon.turnZ=0;
			//Ставим факел на старт, где появится дракон
			myLabirint.fakels[myLabirint.labyrinth.map.start[0]][myLabirint.labyrinth.map.start[1]].x =
					myLabirint.labyrinth.map.start[0] + 0.45f;
			myLabirint.fakels[myLabirint.labyrinth.map.start[0]][myLabirint.labyrinth.map.start[1]].y =
					myLabirint.labyrinth.map.start[1];
			myLabirint.fakels[myLabirint.labyrinth.map.start[0]][myLabirint.labyrinth.map.start[1]].rotation =
					90 * 3;
		} else if (!myLabirint.labyrinth.map.getRoad(((int) girl.x), ((int) (girl.y - 1))) &&
				!myLabirint.labyrinth.map.getRoad(((int) (girl.x - 1)), ((int) girl.y))) {
			dragon = new Dragon(girl.x-0.49f, girl.y-0.49f, 0.05f);
			dragon.turnZ=-90;
			//Ставим факел на старт, где появится дракон
			myLabirint.fakels[myLabirint.labyrinth.map.start[0]][myLabirint.labyrinth.map.start[1]].x =
					myLabirint.labyrinth.map.start[0] - 0.45f;
			myLabirint.fakels[myLabirint.labyrinth.map.start[0]][myLabirint.labyrinth.map.start[1]].y =
					myLabirint.labyrinth.map.start[1];
			myLabirint.fakels[myLabirint.labyrinth.map.start[0]][myLabirint.labyrinth.map.start[1]].rotation =
					90;
		} else if (!myLabirint.labyrinth.map.getRoad(((int) (girl.x - 1)), ((int) (girl.y))) &&
				!myLabirint.labyrinth.map.getRoad(((int) girl.x), ((int) (girl.y + 1)))) {
			dragon = new Dragon(girl.x-0.49f, girl.y+0.49f, 0.05f);
			dragon.turnZ=180;
			//Ставим факел на старт, где появится дракон
			myLabirint.fakels[myLabirint.labyrinth.map.start[0]][myLabirint.labyrinth.map.start[1]].x =
					myLabirint.labyrinth.map.start[0] - 0.45f;
			myLabirint.fakels[myLabirint.labyrinth.map.start[0]][myLabirint.labyrinth.map.start[1]].y =
					myLabirint.labyrinth.map.start[1];
			myLabirint.fakels[myLabirint.labyrinth.map.start[0]][myLabirint.labyrinth.map.start[1]].rotation =
					90;
		}


		// Counts the start cell's road neighbours; the fence is built only when exactly one is
		// open.
		int openSides = 0;//Считаем стороны, которые НЕ заборы
		if (myLabirint.labyrinth.map.getRoad(myLabirint.labyrinth.map.start[0],
				myLabirint.labyrinth.map.start[1] + 1)) openSides++;
		if (myLabirint.labyrinth.map.getRoad(myLabirint.labyrinth.map.start[0],
				myLabirint.labyrinth.map.start[1] - 1)) openSides++;
		if (myLabirint.labyrinth.map.getRoad(myLabirint.labyrinth.map.start[0] + 1,
				myLabirint.labyrinth.map.start[1])) openSides++;
		if (myLabirint.labyrinth.map.getRoad(myLabirint.labyrinth.map.start[0] - 1,
				myLabirint.labyrinth.map.start[1])) openSides++;
		//если открытых сторон - 1 значит в клетке есть забор
		//приступаем к точному нахождению угла наклона ворот
		if (openSides == 1) {
			// Ends as the heading toward the single open neighbour: 0 for +y, 180 for -y, -90 for
			// +x, 90 for -x. Only one test can fire because openSides is 1.
			int zaborZ = 0;
			if (myLabirint.labyrinth.map.getRoad(myLabirint.labyrinth.map.start[0],
					myLabirint.labyrinth.map.start[1] + 1)) zaborZ = 0;
			if (myLabirint.labyrinth.map.getRoad(myLabirint.labyrinth.map.start[0],
					myLabirint.labyrinth.map.start[1] - 1)) zaborZ = 180;
			if (myLabirint.labyrinth.map.getRoad(myLabirint.labyrinth.map.start[0] + 1,
					myLabirint.labyrinth.map.start[1])) zaborZ = -90;
			if (myLabirint.labyrinth.map.getRoad(myLabirint.labyrinth.map.start[0] - 1,
					myLabirint.labyrinth.map.start[1])) zaborZ = 90;
			//идет переноc и поворот ворот для создания забора
			zabor = new Zabor((float) (myLabirint.labyrinth.map.start[0] + 0.5 * Math.sin(Math.toRadians(-zaborZ))),
					(float) (myLabirint.labyrinth.map.start[1] + 0.5 * Math.cos(Math.toRadians(-zaborZ))),
					0);
			// The fence sits on the edge shared with the open neighbour and is turned 180 from
			// that heading. Example: open side +x gives zaborZ -90, so sin(90°)=1 and cos(90°)=0
			// place it at (start x + 0.5, start y), and turnZ becomes 90.
			zaborZ += 180;
			zabor.turnZ = zaborZ;
		}
		//Конец заборчика







		Log.d("SCENE","LEVEL0_LABIRINT_DRAKONA");
		//обрабатываем СВАЙПЫ
		ActivityAbstract.getMainFrame().setOnTouchListener(new GirlSwipeControl());
		winDelay = 10;
	}

	@Override
	public boolean step() {
		// When the base level step reports false, the girl is not advanced and false is passed on.
		if (!super.step()) {
			return false;
		}
		girl.step();
		return true;
	}

	@Override
	public void start() {}

	class GirlSwipeControl extends TouchControlAbstract {
		/**
		 * A swipe arriving within 300 ms of the last accepted one is dropped, and lastSwipeTime is
		 * updated only for accepted swipes.
		 */
		final int swipeCooldown = 300; //время защиты от множественных свайпов
		long lastSwipeTime;
		@Override public void click(float x, float y) {}
		@Override public void drag(float x, float y) {}
		@Override public void up(float x, float y) {}
		@Override public void move(float x, float y) {}
		@Override public void down(float x, float y) {}
		@Override
		public void zoom(float c) {}
		@Override
		public void verticalSwipe(boolean value) {
			if (System.currentTimeMillis()-lastSwipeTime<swipeCooldown) return;
			lastSwipeTime = System.currentTimeMillis();
			// Headings are relative to the current one. A true vertical swipe keeps turnZ and
			// starts walking, while false queues a reverse without starting. pendingTurn is not
			// wrapped: turnZ 270 plus 180 gives 450, which canMove folds back to 90.
			girl.pendingTurn = (int) ((value?0:180)  + girl.turnZ);
			if (value) girl.isGo=true;
		}

		@Override
		public void horizontalSwipe(boolean value) {
			if (System.currentTimeMillis()-lastSwipeTime<swipeCooldown) return;
			lastSwipeTime = System.currentTimeMillis();
			// Adds or subtracts 90 degrees without starting a walk, so a standing girl turns in
			// place on her next step.
			girl.pendingTurn = (int) ((value?90:-90)  + girl.turnZ);
		}
	}

	public class Zabor extends Object3d{
		public int frame;
		public Zabor(float x, float y, float z) {
			super(x, y, z);
		}
	}

	public class Girl {
		/**
		 * Heading requested by swipes, in degrees. It is copied into turnZ on every step while
		 * standing. While walking, it is copied only on reaching a plain corridor cell, and only
		 * if it differs from turnZ by a multiple of 180.
		 */
		int pendingTurn;
		public int frame;
		final float speed;
		/**
		 * Grid cell the girl last arrived at; canMove compares the rounded position with it to
		 * tell when she has reached the centre of the next cell.
		 */
		final int[] cell= new int[2];
		public float x = myLabirint.labyrinth.map.start[0];
		public float y = myLabirint.labyrinth.map.start[1];
		/**
		 * 0 means standing and 1 means walking; canMove's result sends it back to 0.
		 */
		public int status;
		/**
		 * 0 moves toward +y, 90 toward +x, 180 toward -y and 270 toward -x, because step adds the
		 * sine to x and the cosine to y.
		 */
		public float turnZ;
		public boolean isGo;
		public Girl() {
			cell[0]=myLabirint.labyrinth.map.start[0];
			cell[1]=myLabirint.labyrinth.map.start[1];
			speed = 0.05f;
		}
		public void step(){
			// The win test runs before movement, against the generator's original start. It fires
			// on every step during which she is within 0.3 cells of the finish on both axes.
			if(Math.abs(girl.x-myLabirint.labyrinth.map.finish[0])<0.3f&&Math.abs(girl.y-myLabirint.labyrinth.map.finish[1])<0.3f){
				win();
			}

			// frame grows every step, so frame==0 below is seen only in the step where it was just
			// reset.
			frame++;
			// While standing, the queued heading is applied every step, so side turns happen in
			// place.
			if (status==0) {//стоит на месте
				if (isGo) {//если нажали ходить
					isGo = false;
					status = 1;
					frame=0;//включаем режим ходьбы
				}
				turnZ = pendingTurn;
			}
			// A step sound plays on every 10th walking frame, using a random clip from
			// MainActivity.soundSTEPS at a volume between 0.2 and 0.5.
			if (status==1&&frame%10==0) {// живой идет
				//играет звук
				ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get((int) (MainActivity.soundSTEPS.size()*Math.random())), (float)Math.random()*0.3f+0.2f);
			}

			if (status==1) {
				if (canMove()) {
					// At speed 0.05, crossing one cell takes about 20 steps.
					x = (float) (x + Math.sin(Math.toRadians(turnZ)) * speed);
					y = (float) (y + Math.cos(Math.toRadians(turnZ)) * speed);
				} else {
					// Resetting frame here lets the side-wall checks below run in this same step.
					status = 0;
					frame = 0;
				}
			}
			if (status==0){//не ходиться
				//проверка на возможность поворота
				if(frame==0) {
					// Once stopped, the cell to the turnZ-90 side is found by rounding the
					// position; a wall there moves frame to 15. At frame 15, a wall on the
					// turnZ+90 side moves it on to 30.
					int[] side = {(int) Math.round(x + Math.sin(Math.toRadians(turnZ-90))),
							(int) Math.round(y + Math.cos(Math.toRadians(turnZ-90)))};
					if(!myLabirint.labyrinth.map.getRoad(side[0],side[1]))
						frame=15;
				}
				if(frame==15) {
					int[] side = {(int) Math.round(x + Math.sin(Math.toRadians(turnZ+90))),
							(int) Math.round(y + Math.cos(Math.toRadians(turnZ+90)))};
					if(!myLabirint.labyrinth.map.getRoad(side[0],side[1]))
						frame=30;
				}
			}
		}

		// Можно ли продолжать движение в направлении turnZ; на перекрёстке останавливает девочку
		private boolean canMove() {
			boolean result = true;
			// Normalizes the heading to 0..359 so negative or large values match a case, e.g. -90
			// gives (-90 + 360) % 360 = 270. A heading that is not a multiple of 90 falls to
			// default and blocks movement.
			switch (((int) turnZ % 360 + 360) % 360) {
				case 0:
					// While her position still rounds to the cell she left, she may move only if
					// the next cell ahead is road.
					if (cell[1] == Math.round(y)) {
						result = myLabirint.labyrinth.map.getRoad(cell[0], cell[1] + 1);
						break;
					}
					// She arrives once y reaches the new rounded row. From row 2, y = 2.55 rounds
					// to 3 but is below it, so she keeps going; at about 3.05 the check passes and
					// cell becomes row 3.
					if (!(y < Math.round(y))) {
						cell[1] = Math.round(y);
						// She keeps walking only through a plain corridor: road ahead and walls on
						// both sides. Anywhere else she stops and is snapped to the cell centre.
						if (myLabirint.labyrinth.map.getRoad(cell[0], cell[1] + 1)
								&& !myLabirint.labyrinth.map.getRoad(cell[0] + 1, cell[1])
								&& !myLabirint.labyrinth.map.getRoad(cell[0] - 1, cell[1])) {
							// A queued straight or reverse turn is applied here without stopping; a
							// queued side turn waits for the next stop.
							if ((pendingTurn - turnZ) % 180 == 0) turnZ = pendingTurn;
							break;
						}
						status = 0;
						y = Math.round(y);
						result = false;
					}
					break;
				case 90:
					// Mirrors case 0 along +x, using x and cell[0].
					if (cell[0] == Math.round(x)) {
						result = myLabirint.labyrinth.map.getRoad(cell[0] + 1, cell[1]);
						break;
					}
					if (!(x < Math.round(x))) {
						cell[0] = Math.round(x);
						if (myLabirint.labyrinth.map.getRoad(cell[0] + 1, cell[1])
								&& !myLabirint.labyrinth.map.getRoad(cell[0], cell[1] - 1)
								&& !myLabirint.labyrinth.map.getRoad(cell[0], cell[1] + 1)) {
							if ((pendingTurn - turnZ) % 180 == 0) turnZ = pendingTurn;
							break;
						}
						status = 0;
						x = Math.round(x);
						result = false;
					}
					break;
				case 180:
					if (cell[1] == Math.round(y)) {
						result = myLabirint.labyrinth.map.getRoad(cell[0], cell[1] - 1);
						break;
					}
					// Moving toward -y, the arrival test flips to y at or below the rounded row;
					// case 270 does the same for x.
					if (!(y > Math.round(y))) {
						cell[1] = Math.round(y);
						if (myLabirint.labyrinth.map.getRoad(cell[0], cell[1] - 1)
								&& !myLabirint.labyrinth.map.getRoad(cell[0] - 1, cell[1])
								&& !myLabirint.labyrinth.map.getRoad(cell[0] + 1, cell[1])) {
							if ((pendingTurn - turnZ) % 180 == 0) turnZ = pendingTurn;
							break;
						}
						status = 0;
						y = Math.round(y);
						result = false;
					}
					break;
				case 270:
					if (cell[0] == Math.round(x)) {
						result = myLabirint.labyrinth.map.getRoad(cell[0] - 1, cell[1]);
						break;
					}
					if (!(x > Math.round(x))) {
						cell[0] = Math.round(x);
						if (myLabirint.labyrinth.map.getRoad(cell[0] - 1, cell[1])
								&& !myLabirint.labyrinth.map.getRoad(cell[0], cell[1] - 1)
								&& !myLabirint.labyrinth.map.getRoad(cell[0], cell[1] + 1)) {
							if ((pendingTurn - turnZ) % 180 == 0) turnZ = pendingTurn;
							break;
						}
						status = 0;
						x = Math.round(x);
						result = false;
					}
					break;
				default:
					result = false;
					break;
			}
			return result;
		}
	}

	public class Dragon extends Object3d {

		public Dragon(float x, float y, float z) {
			super(x, y, z);
		}
	}

	// Класс лабиринта
	public class MyLabirint {
		final int size;
		public Fakel[][] fakels;
		public Fakel[][] light0;
		public Fakel[][] light1;
		public Decor[][] staticDecor;

		public final Labyrinth labyrinth;

		public MyLabirint(int size) {
			this.size = size;
			labyrinth = new Labyrinth();
			labyrinth.generateLabyrinth(size, size, new int[]{0, 0},
					size, size);

			// вывод
			{
				Log.e("TMP", "");
				// Logs the map row by row before the swap: F is the generator's finish, S its
				// start, O other road cells and X walls.
				for (int y = 0; y < labyrinth.map.mapSizeY; y++) {
					String dbg = "";
					for (int x = 0; x < labyrinth.map.mapSizeX; x++) {
						if (labyrinth.map.getRoad(x, y)) {
							if (labyrinth.map.finish[0] == x && labyrinth.map.finish[1] == y) {
								dbg = dbg + "F";
							} else if (labyrinth.map.start[0] == x && labyrinth.map.start[1] == y) {
								dbg = dbg + "S";
							} else {
								dbg = dbg + "O";
							}
						} else {
							dbg = dbg + "X";
						}
					}
					Log.e("TMP", dbg);
				}
			}


			// Swaps start and finish so the girl begins at the generator's finish. buildDecor and
			// buildLights run after this, so they see the swapped cells.
			int[] s = {labyrinth.map.start[0], labyrinth.map.start[1],};
			int[] f = {labyrinth.map.finish[0], labyrinth.map.finish[1],};
			labyrinth.map.start[0] = f[0];
			labyrinth.map.start[1] = f[1];
			labyrinth.map.finish[0] = s[0];
			labyrinth.map.finish[1] = s[1];
			//Создаем косметику
			buildDecor();

			//Создаем иллюминацию
			buildLights();

		}

		/**
		 * Must run after buildDecor, since it reads fakels. For each cell, light0 is the nearest
		 * torch in the 3×3 block around it, measured from the cell's integer coordinates to the
		 * torch position, and light1 is the nearest of the rest. The strict comparison keeps the
		 * first torch found on ties, and a cell with only one torch nearby leaves light1 null.
		 */
		private void buildLights(){
			light0 = new Fakel[size][size];
			light1 = new Fakel[size][size];

			for (int x = 0; x < size; x++) {
				for (int y = 0; y < size; y++) {
					// найти ближайший и ещё ближайший набольший факел
					for (int _i = -1; _i < 1+1; _i++) {
						for (int _e = -1; _e < 1+1; _e++) {
							// Neighbours outside the torch grid, or without a torch, are skipped.
							if (!(x + _i>=0 &&
									x + _i<fakels.length&&
									y + _e>=0 &&
									y + _e<fakels[0].length &&
									fakels[x + _i][y + _e]!=null)) {
								continue;
							}
							if (light0[x][y] == null) {
								light0[x][y] = fakels[x + _i][y + _e];
							}else {
								if (Math.hypot(x - fakels[x + _i][y + _e].x, y - fakels[x + _i][y + _e].y) < Math.hypot(x - light0[x][y].x, y - light0[x][y].y)) {
									light0[x][y] = fakels[x + _i][y + _e];
								}
							}
						}
					}
					for (int _i = -1; _i <  1+1; _i++) {
						for (int _e = -1; _e < 1+1; _e++) {
							if (!(x + _i>=0 &&
									x + _i<fakels.length&&
									y + _e>=0 &&
									y + _e<fakels[0].length &&
									fakels[x + _i][y + _e]!=null)) {
								continue;
							}
							// Compares by identity, so light1 is never the same torch as light0.
							if(fakels[x + _i][y + _e]==light0[x][y])continue;
							if (light1[x][y] == null) {
								light1[x][y] = fakels[x + _i][y + _e];
							}else {
								if (Math.hypot(x - fakels[x + _i][y + _e].x, y - fakels[x + _i][y + _e].y) < Math.hypot(x - light1[x][y].x, y - light1[x][y].y)) {
									light1[x][y] = fakels[x + _i][y + _e];
								}
							}
						}
					}
				}
			}
		}

		private void buildDecor() {
			// Both arrays match the map size and are indexed [x][y]; cells without a torch or
			// decor stay null.
			fakels = new Fakel[labyrinth.map.mapSizeX][labyrinth.map.mapSizeY];
			staticDecor = new Decor[labyrinth.map.mapSizeX][labyrinth.map.mapSizeY];

			for (int x = 0; x < labyrinth.map.mapSizeX; x++) {
				for (int y = 0; y < labyrinth.map.mapSizeY; y++) {
					// The finish cell never gets a torch or decor.
					if (x == labyrinth.map.finish[0] && y == labyrinth.map.finish[1]) continue;
					// Since && binds tighter than ||, a torch goes on every road cell whose x+y is
					// divisible by 3, and on the start cell. For example, (2,4) with sum 6 gets a
					// torch, while (2,2) with sum 4 falls through to the decor branch.
					if (labyrinth.map.getRoad(x, y) && (x + y) % 3 == 0 || // для обычных клеток
							x == labyrinth.map.start[0] && y == labyrinth.map.start[1] // для стартовой клетки
							) {
						// установить боковой Факел если есть пустующая сторона
						if (!labyrinth.map.getRoad(x, y + 1)) {
							// The torch goes on the first wall side found, in the order +y, +x,
							// -y, -x. It sits 0.45 out from the centre at height 0.3, with
							// rotation 0, 270, 180 or 90 to match. A cell with no wall side gets
							// no torch.
							fakels[x][y] = new Fakel(x, 0.45f + y, 0.3f, 0);
						} else if (!labyrinth.map.getRoad(x + 1, y)) {
							fakels[x][y] = new Fakel(0.45f + x, y, 0.3f, 90 * 3);
						} else if (!labyrinth.map.getRoad(x, y - 1)) {
							fakels[x][y] = new Fakel(x, y - 0.45f, 0.3f, 90 * 2);
						} else if (!labyrinth.map.getRoad(x - 1, y)) {
							fakels[x][y] = new Fakel(x - 0.45f, y, 0.3f, 90);				}
						continue;
					} else if (labyrinth.map.getRoad(x,y) && (x+y)%2==0) {
						// Ставим разный декор
						float offset = 0.49f;
						// Uses the same side order as the torches, but places the decor 0.49 from
						// the centre and on the floor at z 0.
						if (!labyrinth.map.getRoad(x, y + 1)) {
							staticDecor[x][y] = new Decor(x, y + offset, 0, 0);
						} else if (!labyrinth.map.getRoad(x + 1, y)) {
							staticDecor[x][y] = new Decor(x + offset, y, 0, 90 * 3);
						} else if (!labyrinth.map.getRoad(x, y - 1)) {
							staticDecor[x][y] = new Decor(x, y - offset, 0, 90 * 2);
						} else if (!labyrinth.map.getRoad(x - 1, y)) {
							staticDecor[x][y] = new Decor(x - offset, y, 0, 90);
						}
						continue;
					}
				}
			}
		}

		public class Decor {
			public float x, y;
			public final float z;
			public int rotation;
			public final int type;
			public Decor(float x, float y, float z, int rotation) {
				this.x = x;
				this.y = y;
				this.z = z;
				this.rotation = rotation;
				// Math.random is below 1, so type is 0 to 3.
				type = (int) (Math.random() * 4);
			}
		}

		public class Fakel extends Decor {
			public float firePower = 1f;
			/**
			 * The copy-on-write list lets a Fire remove itself while the list is being iterated.
			 */
			public final CopyOnWriteArrayList<Fire> fire = new CopyOnWriteArrayList<Fire>();

			public Fakel(float x, float y, float z, int rotation) {
				super(x, y, z, rotation);
			}

			public class Fire {
				public float progress = 0;
				public final TexturesCash.Texture texture;

				public  Fire(final TexturesCash.Texture texture) {
					// Each new Fire inserts itself at the head of its torch's list while it is
					// being constructed.
					fire.add(0, this);
					this.texture = texture;
				}

				public void step() {
					// Progress grows 0.05 per step, so a flame lasts about 20 steps before it
					// removes itself.
					progress += 0.05f;

					if (progress>1) {
						remove();
					}
				}

				private void remove(){
					fire.remove(this);
				}
			}
		}

	}
}
