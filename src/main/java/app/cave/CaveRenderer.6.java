package app.cave;

import android.opengl.GLES20;
import android.util.Log;

import app.download.PathGenerator;
import image.ImageRes;
import app.dorverex.princess_dragon_cave.DragonLabyrinthScene;
import app.dorverex.princess_dragon_cave.LevelBase;
import app.render.Mesh;
import app.render.MeshRenderer;
import app.render.Scene;
import app.render.TextureManager;

public class CaveRenderer extends MeshRenderer {

    private Scene.TexturedShaderProgram backgroundSprites;
    private Behavior currentPhase;
    public float[] clearColor2 = new float[]{
            0.1f, 0.1f, 1.0f, 1.0f,
    };

    public abstract class Behavior {
        /**
         * Runs before any LabyrinthPhase field is set, since the superclass constructor comes
         * first. The previous pending scene is released before this one's meshes and textures are
         * created, and the new phase then replaces it as the pending scene.
         */
        public Behavior() {
            /*
             * если предыдущая сцена ещё не была завершена,
             * освобождаем её ресурсы теперь
             * и запоминаем новую сцену
             */
            if (CaveRenderer.getPendingScene(CaveRenderer.this) != null) {
                CaveRenderer.getPendingScene(CaveRenderer.this).release();
            }
            CaveRenderer.setPendingScene(CaveRenderer.this, this);
        }

        abstract void release();

        public void render(LevelBase scene) {
        }

        public abstract boolean isReady();
    }

    class LabyrinthPhase extends Behavior {


        final Mesh sector1Tile0;
        final Mesh sector1Tile90;
        final Mesh sector1Tile180;
        final Mesh sector1Tile270;
        final Mesh sector2Tile0;
        final Mesh sector2Tile90;
        final Mesh sector2Tile180;
        final Mesh sector2Tile270;
        final Mesh sector3Tile0;
        final Mesh sector3Tile90;
        final Mesh sector4Tile0;
        final Mesh sector4Tile90;
        final Mesh sector4Tile180;
        final Mesh sector4Tile270;
        final Mesh sector5Tile;
        final TextureManager.Texture effect;
        final float halfScale = 1f / 2;
        Mesh[][] tileGrid;
        final Mesh stalactiteTile;
        final float baseSpeed = 0.1f;
        final float fineSpeed = 0.01f;
        final ExitMarker exitMarker;
        final CastleDecor overlay;

        public LabyrinthPhase(final DragonLabyrinthScene scene) {

            sector1Tile0 = new Mesh("cave_labirint.db", "sector1_0", halfScale, null, null, -1);
            sector1Tile90 = new Mesh("cave_labirint.db", "sector1_90", halfScale, null, null, -1);
            sector1Tile180 = new Mesh("cave_labirint.db", "sector1_180", halfScale, null, null, -1);
            sector1Tile270 = new Mesh("cave_labirint.db", "sector1_270", halfScale, null, null, -1);
            sector2Tile0 = new Mesh("cave_labirint.db", "sector2_0", halfScale, null, null, -1);
            sector2Tile90 = new Mesh("cave_labirint.db", "sector2_90", halfScale, null, null, -1);
            sector2Tile180 = new Mesh("cave_labirint.db", "sector2_180", halfScale, null, null, -1);
            sector2Tile270 = new Mesh("cave_labirint.db", "sector2_270", halfScale, null, null, -1);
            sector3Tile0 = new Mesh("cave_labirint.db", "sector3_0", halfScale, null, null, -1);
            sector3Tile90 = new Mesh("cave_labirint.db", "sector3_90", halfScale, null, null, -1);
            sector4Tile0 = new Mesh("cave_labirint.db", "sector4_0", halfScale, null, null, -1);
            sector4Tile90 = new Mesh("cave_labirint.db", "sector4_90", halfScale, null, null, -1);
            sector4Tile180 = new Mesh("cave_labirint.db", "sector4_180", halfScale, null, null, -1);
            sector4Tile270 = new Mesh("cave_labirint.db", "sector4_270", halfScale, null, null, -1);
            sector5Tile = new Mesh("cave_labirint.db", "sector5", halfScale, null, null, -1);
            effect = getTextureManager().new Texture(ImageRes.I);
            stalactiteTile = new Mesh("cave_labirint.db", "stalaktit", halfScale, null, null, -1);
            // exitMarker has to be built before selectTiles, because selectTiles reads its onEdge
            // and edgeAngle to open the exit cell toward the outside.
            exitMarker = new ExitMarker(scene);
            selectTiles(scene);
            Log.d("SCENE", "Level4_Labirint_Peschera_Renderer create");

            CaveRenderer.setStayingGirl(CaveRenderer.this, new StayingGirl());
            overlay = new CastleDecor();
            frameCount = 0;
        }

        private void applyTileColors(int col, int row, DragonLabyrinthScene scene) {
            DragonLabyrinthScene.MazeBoard board = scene.maze;
            DragonLabyrinthScene.MazeBoard.Wall nearest = board.nearestBlocks[col][row];
            if (nearest != null) {
                // The fourth component carries the block's scale. When there is no block only that
                // component is reset to 0, and x, y and z keep the previous tile's values.
                Scene.spotLight0Position[3] = nearest.scale;
                Scene.spotLight0Position[0] = nearest.x;
                Scene.spotLight0Position[1] = nearest.y;
                Scene.spotLight0Position[2] = nearest.z;
            } else {
                Scene.spotLight0Position[3] = 0f;
            }
            nearest = board.secondNearestBlocks[col][row];
            if (nearest != null) {
                Scene.spotLight1Position[3] = nearest.scale;
                Scene.spotLight1Position[0] = nearest.x;
                Scene.spotLight1Position[1] = nearest.y;
                Scene.spotLight1Position[2] = nearest.z;
            } else {
                Scene.spotLight1Position[3] = 0f;
            }
        }

        private void animateTiles(DragonLabyrinthScene scene) {
            for (int col = 0; col < scene.maze.generator.grid.width; col++) {
                for (int row = 0; row < scene.maze.generator.grid.height; row++) {
                    DragonLabyrinthScene.MazeBoard.Wall wall = scene.maze.blocks[col][row];
                    if (wall != null) {
                        //блок анимируется
                        wall.scale += 0.03;
                        if (wall.scale > 1.10
                                || (wall.scale > 0.90 && Math.random() < 0.1)) {
                            wall = scene.maze.blocks[col][row];
                            wall.scale -= 0.40;
                        }
                    }
                }
            }
        }

        float angle;

        @Override
        public void render(LevelBase level) {
            DragonLabyrinthScene scene = ((DragonLabyrinthScene) level);
            // The ambient light position is written every frame because it is shared static state.
            Scene.ambientLightPosition[0] = 1000;
            Scene.ambientLightPosition[1] = 700;
            Scene.ambientLightPosition[2] = 1000;
            float heroX = scene.dragon.x;
            float heroY = scene.dragon.y;

            updateCamera(scene, heroX, heroY);

            getEffectSprites(CaveRenderer.this).use();

            // State 0 draws the standing girl and state 1 the running girl with the dragon's
            // frame. Any other state draws no character.
            switch (((DragonLabyrinthScene) level).dragon.state) {

                case 0:
                    getStayingGirl(CaveRenderer.this).draw(heroX, heroY, 0.0f,
                            ((DragonLabyrinthScene) level).dragon.heading,
                            0.20f,
                            0
                    );
                    break;
                case 1:
                    getRunningGirl(CaveRenderer.this).draw(heroX, heroY, 0.0f,
                            ((DragonLabyrinthScene) level).dragon.heading,
                            0.20f,
                            ((DragonLabyrinthScene) level).dragon.frame
                    );
                    break;
            }
            // Анимируем блоки
            animateTiles(scene);

            // определяем, какие ячейки освещены
            boolean[][] lights
                    = new boolean[scene.maze.generator.grid.width]
                    [scene.maze.generator.grid.height];
            // Rays sweep 45 degrees to each side of the view direction. At a 0.01 rad step that is
            // about 79 rays per side.
            final float angleOffset = (float) (Math.PI / 4);
            //чем меньше тем плавнее будет трассировка лучей
            final float traceAngleStep = (1f - getFpsMonitor(CaveRenderer.this).quality * 0.50f) * fineSpeed;
            final float traceDiameterStep = (1f - getFpsMonitor(CaveRenderer.this).quality * 0.50f) * baseSpeed;
            float cursorAngle = 0f;
            // Uses atan2(dx, dy) so that sin gives the x offset and cos gives the y offset,
            // matching how updateCamera places the camera behind the hero.
            float angleCursor = (float) Math.atan2(
                    cameraTarget[0]
                            - cameraPosition[0],
                    cameraTarget[1]
                            - cameraPosition[1]
            );
            float traceDiameter;
            while (cursorAngle < angleOffset) {
                // начальная дальность луча чередуется через каждые пять шагов
                float i = (cursorAngle / traceAngleStep) % 5;
                if (i == 0) {
                    traceDiameter = traceDiameterStep;
                } else {
                    traceDiameter = 1 + (i);
                }
                // The ray length is bounded by the grid width for every direction, including along
                // the height.
                while (traceDiameter < scene.maze.generator.grid.width) {
                    int col = (int) Math.round(cameraPosition[0] + Math.sin(angleCursor + cursorAngle) * traceDiameter);
                    int row = (int) Math.round(cameraPosition[1] + Math.cos(angleCursor + cursorAngle) * traceDiameter);
                    if (scene.maze.generator.grid.isOpen(col, row)) {
                        lights[col][row] = true;
                    } else if (traceDiameter > 0.8f)
                    {
                        break;
                    }

                    traceDiameter += traceDiameterStep;
                }
                cursorAngle += traceAngleStep;
            }
            // Starts one step below zero so the centre ray traced by the first sweep is not traced
            // again.
            cursorAngle = -traceAngleStep;
            angleCursor = (float) Math.atan2(
                    cameraTarget[0]
                            - cameraPosition[0],
                    cameraTarget[1]
                            - cameraPosition[1]
            );
            while (cursorAngle > -angleOffset) {
                // Here cursorAngle is negative, so i is zero or negative and 1 - i is still at
                // least 1. For example, i = -2 gives a start distance of 3.
                float i = (cursorAngle / traceAngleStep) % 5;
                if (i == 0) {
                    traceDiameter = traceDiameterStep;
                } else {
                    traceDiameter = 1 - (i);
                }
                while (traceDiameter < scene.maze.generator.grid.width) {
                    int col = (int) Math.round(cameraPosition[0] + Math.sin(angleCursor + cursorAngle) * traceDiameter);
                    int row = (int) Math.round(cameraPosition[1] + Math.cos(angleCursor + cursorAngle) * traceDiameter);
                    if (scene.maze.generator.grid.isOpen(col, row)) {
                        lights[col][row] = true;
                    } else if (traceDiameter > 0.8f)
                    {
                        break;
                    }

                    traceDiameter += traceDiameterStep;
                }
                cursorAngle -= traceAngleStep;
            }

            // Culling stays off for both the tile pass and the decoration pass, and is turned back
            // on afterwards.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            /*
             * Рисуем тайлы освещённых ячеек
             * и их соседей
             */
            for (int col = 0; col < scene.maze.generator.grid.width; col++) {
                for (int row = 0; row < scene.maze.generator.grid.height; row++) {
                    if (tileGrid[col][row] != null) {
                        boolean seen = false;
                        if (lights[col][row] == true) {
                            seen = true;
                        } else {
                            // A tile is drawn if its own cell or one of its four direct neighbours
                            // is lit. Walls bordering a lit corridor therefore show even though
                            // rays never mark closed cells. The bounds checks keep border cells
                            // from indexing outside lights.
                            seen = (col > 0 && lights[col - 1][row] == true)
                                    || (col < scene.maze.generator.grid.width - 1 && lights[col + 1][row] == true)
                                    || (row > 0 && lights[col][row - 1] == true)
                                    || (row < scene.maze.generator.grid.height - 1 && lights[col][row + 1] == true);
                        }
                        if (seen) {
                            // The spot light positions are shared static state, so they are set
                            // again for every tile just before it is drawn.
                            applyTileColors(col, row, scene);
                            tileGrid[col][row]
                                    .draw(col, row, 0,
                                            0, 0, 0,
                                            1f, 1f, 1f,
                                            effect,
                                            0
                                    );
                        }
                    }
                }
            }
            /*
             * Рисуем оформление и сталактиты
             * в тех же ячейках
             */
            for (int col = 0; col < scene.maze.generator.grid.width; col++) {
                for (int row = 0; row < scene.maze.generator.grid.height; row++) {
                    if (tileGrid[col][row] != null) {
                        boolean seen = false;
                        if (lights[col][row] == true) {
                            seen = true;
                        } else {
                            seen
                                    = (col > 0 && lights[col - 1][row] == true)
                                    || (col < scene.maze.generator.grid.width - 1 && lights[col + 1][row] == true)
                                    || (row > 0 && lights[col][row - 1] == true)
                                    || (row < scene.maze.generator.grid.height - 1 && lights[col][row + 1] == true);
                        }
                        if (seen) {
                            overlay.drawTorchCell(scene, col, row);
                            DragonLabyrinthScene.MazeBoard.Sprite coins = scene.maze.coins[col][row];
                            if (
                                    (coins != null)
                                            && coins.variant == 0
                                    ) {
                                stalactiteTile.draw(coins.posX, coins.posY, coins.radius, 0f, 0f,
                                                (int) (col * 17 + row * 24),
                                                1f, 1f, 1f,
                                                effect
                                                , 0
                                        );
                            }
                        }
                    }
                }
            }
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            // маркер выхода, если ячейка выхода освещена
            final int[] target = scene.maze.generator.grid.target;
            // The exit target must lie inside the grid, because it indexes lights directly.
            if (lights[target[0]][target[1]]) {
                exitMarker.draw();
            }


        }

        @Override
        public boolean isReady() {
            // frameCount is reset to 0 in the constructor, so isReady stays false until the
            // counter exceeds 30.
            return frameCount > 30;
        }

        @Override
        public void release() {
            Log.d("SCENE", "Level0_LabirintDraconaRenderer remove");
            /*
             * Удаляем все GL ресурсы,
             * которые мы явно создали.
             */
            try {
                effect.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();

            }
            try {
                overlay.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }

            try {
                sector1Tile0.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector1Tile90.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector1Tile180.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector1Tile270.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector2Tile0.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector2Tile90.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector2Tile180.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector2Tile270.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector3Tile0.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector3Tile90.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector4Tile0.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector4Tile90.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector4Tile180.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector4Tile270.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector5Tile.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                exitMarker.dispose();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
        }


        /**
         * Picks a mesh per open cell from the number of open sides. Closed cells stay null and are
         * skipped when drawing. At the border, isOpen receives neighbour indices outside the grid
         * such as -1 or width.
         */
        public void selectTiles(DragonLabyrinthScene scene) {
            tileGrid = new Mesh
                    [scene.maze.generator.grid.width]
                    [scene.maze.generator.grid.height];
            for (int col = 0; col < scene.maze.generator.grid.width; col++) {
                for (int row = 0; row < scene.maze.generator.grid.height; row++) {
                    if (scene.maze.generator.grid.isOpen(col, row)) {
                        boolean top
                                = scene.maze.generator.grid.isOpen(col, row - 1);
                        boolean left
                                = scene.maze.generator.grid.isOpen(col - 1, row);
                        boolean bottom
                                = scene.maze.generator.grid.isOpen(col, row + 1);
                        boolean right
                                = scene.maze.generator.grid.isOpen(col + 1, row);
                        // ячейка выхода на краю открыта наружу
                        if (scene.maze.generator.grid.target[0] == col
                                && scene.maze.generator.grid.target[1] == row
                                && exitMarker.onEdge
                                ) {
                            switch (exitMarker.edgeAngle) {
                                case 0:
                                    top = true;
                                    break;
                                case -90:
                                    left = true;
                                    break;
                                case 90:
                                    right = true;
                                    break;
                                case 180:
                                    bottom = true;
                                    break;
                                default:
                                    break;

                            }
                        }
                        int ways = 0;
                        if (top)
                            ways++;
                        if (left)
                            ways++;
                        if (bottom)
                            ways++;
                        if (right)
                            ways++;
                        switch (ways) {
                            // Covers zero and four open sides, both drawn with sector5Tile.
                            default:
                                tileGrid[col][row] = sector5Tile;
                                break;
                            case 3:
                                // With three open sides, the closed side selects the rotation of
                                // the sector4 tile.
                                if (!top)
                                    tileGrid[col][row] = sector4Tile90;
                                else if (!left)
                                    tileGrid[col][row] = sector4Tile180;
                                else if (!bottom)
                                    tileGrid[col][row] = sector4Tile270;
                                else if (!right)
                                    tileGrid[col][row] = sector4Tile0;
                                break;
                            case 2:
                                // With two open sides, the result is one of these. Top and left
                                // give sector2Tile0, top and right give sector2Tile270, and top
                                // and bottom give sector3Tile0. Left and bottom give
                                // sector2Tile90, left and right give sector3Tile90, and bottom and
                                // right give sector2Tile180.
                                if (top) {
                                    if (left) {
                                        tileGrid[col][row] = sector2Tile0;
                                    } else if (right) {
                                        tileGrid[col][row] = sector2Tile270;
                                    } else {
                                        tileGrid[col][row] = sector3Tile0;
                                    }
                                } else {
                                    if (left) {
                                        if (bottom) {
                                            tileGrid[col][row] = sector2Tile90;
                                        } else {
                                            tileGrid[col][row] = sector3Tile90;
                                        }
                                    } else {
                                        tileGrid[col][row] = sector2Tile180;
                                    }
                                }
                                break;
                            case 1:
                                // With one open side, the cell is a dead end rotated toward that
                                // side.
                                if (top) {
                                    tileGrid[col][row] = sector1Tile0;
                                } else if (left) {
                                    tileGrid[col][row] = sector1Tile90;
                                } else if (bottom) {
                                    tileGrid[col][row] = sector1Tile180;
                                } else {
                                    tileGrid[col][row] = sector1Tile270;
                                }
                                break;
                        }
                    }
                }
            }
            Log.d("TMP", "allroad create end");
        }

        public void updateCamera(DragonLabyrinthScene scene, float heroX, float heroY) {
            // Angle moves 20% of the way toward the heading each frame. Heading is in degrees.
            // From 0 toward 90 the angle goes to 18, then 32.4.
            angle += (scene.dragon.heading - angle) * 0.2f;
            cameraTarget[0]
                    = heroX;
            cameraTarget[1]
                    = heroY;
            cameraTarget[2]
                    = 0.4f;
            // The camera sits one unit behind the hero, opposite the eased angle, at height 0.8,
            // and looks at a point 0.4 above the hero.
            cameraPosition[0]
                    = (float) (heroX - Math.sin(Math.toRadians(angle)) * 1);
            cameraPosition[1]
                    = (float) (cameraTarget[1] - Math.cos(Math.toRadians(angle)) * 1);
            cameraPosition[2]
                    = 0.8f;
            updateView();
        }

        class ExitMarker {
            final ParticleEmitter marker;
            final TextureManager.Texture effect
                    = getSecondaryTextureManager().new Texture(ImageRes.L);
            int edgeAngle;
            boolean onEdge;

            public ExitMarker(DragonLabyrinthScene scene) {
                final PathGenerator.Grid g = scene.maze.generator.grid;
                int exitX = g.target[0];
                int exitY = g.target[1];
                // The edges are tested in this order, so a corner exit takes the first match, and
                // x = 0 wins. An exit inside the grid leaves onEdge false, and then draw shows
                // nothing.
                if (exitX == 0) {
                    edgeAngle = -90;
                    onEdge = true;
                } else if (exitX == g.width - 1) {
                    edgeAngle = 90;
                    onEdge = true;
                } else if (exitY == 0) {
                    edgeAngle = 180;
                    onEdge = true;
                } else if (exitY == g.height - 1) {
                    edgeAngle = 0;
                    onEdge = true;
                }
                marker = CaveRenderer.this.new ParticleEmitter(10);
                marker.cellSize = 100;
                marker.cols = 3;
                marker.rows = 3;
                marker.baseZ = -4f;
                marker.fonHeight = 1;
            }

            void draw() {
                if (!onEdge)
                    return;
                marker.drawWithTexture(effect);
            }

            void dispose() {
                // Only the marker's own texture is released here.
                effect.release();
            }
        }

    }

}
