/*
 * Renders every screen of the game with OpenGL ES 2.0. Each frame, drawGame reads
 * MainActivity.anyLevel and maps its levelId to a scene renderer. It builds that scene on first
 * use, releases the scene it replaces, then passes the level's state to the scene's draw. Scenes
 * are inner classes that load their Model3D meshes and texturesCash textures in field initialisers
 * and free them in remove; the Scene constructor also releases whichever scene was built before
 * it. Every scene aims the shared lookTo and eyePosition arrays before calling setEye, writes
 * light data into the static GLES_Programs arrays, and switches between the three shader programs
 * built in onSurfaceCreated. FpsCounter turns measured frame times into a quality value between 0
 * and 1, and scenes multiply it into their draw distances and ray-marching steps, so slow devices
 * draw less.
 */
package asd.kids_games.princess_dragon_cave.GLES;

import android.opengl.GLES20;
import android.util.Log;

import asd.kids_games.abstract_game.GLES.GLES_Programs;
import asd.kids_games.abstract_game.GLES.GameRendererASD;
import asd.kids_games.abstract_game.GLES.Model3D;
import asd.kids_games.abstract_game.GLES.TexturesCash;
import asd.kids_games.abstract_game.GLES.TexturesCash.Texture;
import asd.kids_games.abstract_game.gameplay.AnyLevel;
import asd.kids_games.abstract_game.gameplay.Object3d;
import asd.kids_games.princess_dragon_cave.Level;
import asd.kids_games.princess_dragon_cave.Level0_LabirintDrakona;
import asd.kids_games.princess_dragon_cave.Level1_ZigZag;
import asd.kids_games.princess_dragon_cave.Level2_PescheraLine;
import asd.kids_games.princess_dragon_cave.Level3_Most;
import asd.kids_games.princess_dragon_cave.Level4_Labirint_Peschera;
import asd.kids_games.princess_dragon_cave.Level5_LestnicaVniz;
import asd.kids_games.princess_dragon_cave.Level6_Les;
import asd.kids_games.princess_dragon_cave.Level7_Brevna;
import asd.kids_games.princess_dragon_cave.Level8_DorogaSYamami;
import asd.kids_games.princess_dragon_cave.Level9_KakIndia;
import asd.kids_games.princess_dragon_cave.LevelSelection;
import asd.kids_games.princess_dragon_cave.MainActivity;
import asd.kids_games.princess_dragon_cave.R;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The inner classes are non-static so they can use the inherited lookTo, eyePosition, frame,
 * texturesCash and setEye directly. Scenes rely on that shared camera state between their
 * setCamera call and the draws that follow it.
 */
public class MyRenderer extends GameRendererASD {

    /**
     * The active level scene. drawGame clears it only in the level-selection branch; the level
     * branches reuse whatever scene it already holds and build a new one only when it is null.
     */
    public static Scene currentLevel;
    /**
     * The running-girl renderer, shared by all scenes. It is created in onSurfaceCreated, so it
     * exists only after the surface is ready, and isReady checks in the scenes read its loaded
     * flags.
     */
    private static Girl_Run girlRun;
    /**
     * The standing-girl renderer. It is created in onSurfaceCreated, and the Level0 and Level4
     * scene constructors replace it with a fresh instance when they are built.
     */
    private static GirlStayRenderer girlStay;
    /**
     * The map screen scene. It is built lazily in the levelId -1 branch and released and nulled as
     * soon as any level branch runs.
     */
    public static LevelSelectionRenderer levelSelectionRenderer;
    /**
     * Shader programs created on the surface thread before the base setup runs. A scene calls
     * useProgram on one of them before each group of draws that needs it, so whichever program was
     * selected last stays active for the draws that follow.
     */
    private GLES_Programs.ProgramWaterTextured3Drop waterProgram;
    private GLES_Programs.ProgramTextured_AmbiLight ambiLightProgram;
    private GLES_Programs.ProgramTextured_AmbiLight_2SpotLight ambiLight2SpotProgram;
    /**
     * The most recently constructed Scene. The Scene constructor calls remove on it before
     * replacing it, so building a new scene frees the GPU resources of the previous one.
     */
    private Scene currentScene;

    /**
     * RGBA dress tint. The girl renderers copy its first three channels into their tint arrays on
     * every draw, so a change here shows on the next frame. The alpha channel is not copied.
     */
    public float[] dressColor = {0.1f, 0.1f, 1f, 1f};

    /**
     * Measures frame rate once per drawGame and exposes quality, which the scenes read to size
     * their view range.
     */
    private final FpsCounter fpsCounter;

    /**
     * The world scale passed to the shaders comes out as 1000 * 5e-06 = 0.005. The near and far
     * clip planes inherited from the base class are pushed out seven times to fit the long view
     * ranges the scenes use.
     */
    public MyRenderer() {
        gameScale = 5e-06f;
        GLES_Programs.WORLD_SCALE = 1000 * gameScale;
        fpsCounter = new FpsCounter();
        far *= 7;
        near *= 7;
    }

    /**
     * The three programs are built first, then the base class setup runs, then the girl renderers
     * that every scene draws. The completion flag is set before checking isLoaded, so
     * allModelsLoaded runs here only if the base class already reports loading finished.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        waterProgram = new GLES_Programs.ProgramWaterTextured3Drop();
        ambiLightProgram = new GLES_Programs.ProgramTextured_AmbiLight();
        ambiLight2SpotProgram = new GLES_Programs.ProgramTextured_AmbiLight_2SpotLight();
        super.onSurfaceCreated(gl, config);
        girlRun = new Girl_Run();
        girlStay = new GirlStayRenderer();
        isCreateComplite = true;
        if (isLoaded()) {
            allModelsLoaded();
        }
    }

    /**
     * Called once per frame. It picks and draws exactly one scene: the level-selection scene or
     * one level scene, never both.
     */
    @Override
    public void drawGame() {
        fpsCounter.update();
        AnyLevel anyLevel = MainActivity.anyLevel;
        // Java's % keeps the sign of the left operand. levelId 13 gives 3 and draws the Level3
        // scene, levelId -1 gives -1 and draws the map, while values such as -2 or -15 fall to
        // default and draw nothing.
        switch (anyLevel.levelId % 10) {
            // Map screen. Any level scene is released and forgotten first, so the next level entry
            // builds a fresh scene from that level's data.
            case -1:
                if (currentLevel != null) {
                    currentLevel.remove();
                    currentLevel = null;
                }
                if (levelSelectionRenderer == null) {
                    levelSelectionRenderer = new LevelSelectionRenderer();
                }
                levelSelectionRenderer.draw((LevelSelection) anyLevel);
                break;
            // Level 0 branch. The map scene is released before the level scene is built. The
            // constructor takes the level object because it lays out its tile grid from the
            // labyrinth map once, when it is built.
            case 0:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.remove();
                    levelSelectionRenderer = null;
                }
                if (currentLevel == null) {
                    currentLevel = new Level0Renderer((Level0_LabirintDrakona) MainActivity.anyLevel);
                }
                currentLevel.draw((Level) anyLevel);
                break;
            // Cases 1 to 9 follow the same pattern as case 0: free the map scene, build the scene
            // for that level if none exists, then draw it with the current level cast to Level.
            case 1:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.remove();
                    levelSelectionRenderer = null;
                }
                if (currentLevel == null) {
                    currentLevel = new Level1_ZigzagRenderer();
                }
                currentLevel.draw((Level) anyLevel);
                break;
            case 2:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.remove();
                    levelSelectionRenderer = null;
                }
                if (currentLevel == null) {
                    currentLevel = new Level2Renderer();
                }
                currentLevel.draw((Level) anyLevel);
                break;
            case 3:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.remove();
                    levelSelectionRenderer = null;
                }
                if (currentLevel == null) {
                    currentLevel = new Level3_MostRenderer();
                }
                currentLevel.draw((Level) anyLevel);
                break;
            case 4:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.remove();
                    levelSelectionRenderer = null;
                }
                if (currentLevel == null) {
                    // Like Level0, the Level4 scene needs the level at construction time to
                    // precompute its cave tiles and exit side.
                    currentLevel = new Level4Renderer((Level4_Labirint_Peschera) MainActivity.anyLevel);
                }
                currentLevel.draw((Level) anyLevel);
                break;
            case 5:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.remove();
                    levelSelectionRenderer = null;
                }
                if (currentLevel == null) {
                    currentLevel = new Level5_LestnicaVniz_Renderer();
                }
                currentLevel.draw((Level) anyLevel);
                break;
            case 6:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.remove();
                    levelSelectionRenderer = null;
                }
                if (currentLevel == null) {
                    currentLevel = new Level6_LesRenderer();
                }
                currentLevel.draw((Level) anyLevel);
                break;
            case 7:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.remove();
                    levelSelectionRenderer = null;
                }
                if (currentLevel == null) {
                    currentLevel = new Level7_BrevnaRenderer();
                }
                currentLevel.draw((Level) anyLevel);
                break;
            case 8:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.remove();
                    levelSelectionRenderer = null;
                }
                if (currentLevel == null) {
                    currentLevel = new Level8_DorogaSYamamiRenderer();
                }
                currentLevel.draw((Level) anyLevel);
                break;
            case 9:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.remove();
                    levelSelectionRenderer = null;
                }
                if (currentLevel == null) {
                    currentLevel = new Level9Renderer();
                }
                currentLevel.draw((Level) anyLevel);
                break;
            // Ids whose remainder is outside -1..9 leave the screen as the base class prepared it.
            default:
                break;
        }
    }

    /**
     * Keeps a sliding window of up to 200 frame timestamps. Each update it estimates the frame
     * rate, nudges qualityTarget down below 25 fps and up above 30 fps, cuts it sharply after a
     * stall, and eases quality toward the target.
     */
    class FpsCounter {
        final private int maxSamples = 200;
        final LinkedList<Long> frameTimes = new LinkedList<Long>();
        /**
         * Per-frame change of qualityTarget while the frame rate is outside the 25..30 band. Going
         * from 1 to 0 therefore takes 400 consecutive slow frames.
         */
        final private float adjustStep = 0.0025f;
        /**
         * Kept within 0..1 by the Math.max and Math.min clamps below.
         */
        private float qualityTarget = 1;
        /**
         * The smoothed value the scenes read. It follows qualityTarget by 5% of the gap per frame,
         * so a sudden cut in the target shows up gradually.
         */
        float quality = 1;
        private final int minFps = 25;
        private final int maxFps = 30;

        void update() {
            // A wall-clock timestamp, so system clock changes also enter the measurement.
            long currentTime = System.currentTimeMillis();
            frameTimes.add(currentTime);

            // Dropping the oldest entry keeps the window at 200 samples, about 6.7 seconds at 30
            // fps.
            if (frameTimes.size() > maxSamples) {
                frameTimes.removeFirst();
            }
            // Divides the window's span by the sample count rather than the gap count. With 200
            // samples spanning 5000 ms this gives 25 ms, so FPS reads 40. The abs makes the result
            // independent of the subtraction order.
            int deltaTime = (int) Math.abs((frameTimes.getFirst() - frameTimes.getLast()) / frameTimes.size());
            // A single sample, or several within the same millisecond, gives 0 here. Clamping to 1
            // avoids the division by zero and reads as 1000 fps.
            if (deltaTime <= 0) {
                deltaTime = 1;
            }
            int FPS = 1000 / deltaTime;

            // Rates from 25 to 30 inclusive leave the target unchanged. This dead band stops the
            // quality from oscillating around one threshold.
            if (FPS < minFps) {
                qualityTarget = Math.max(0f, qualityTarget - adjustStep);
            } else if (FPS > maxFps) {
                qualityTarget = Math.min(1f, qualityTarget + adjustStep);
            }
            // At least three samples are needed before the last two can be compared.
            if (frameTimes.size() > 2) {
                // A single frame longer than 50 ms counts as a stutter. It is logged and lowers
                // the target by 0.1 at once, forty times the normal step.
                if (frameTimes.get(frameTimes.size() - 1) - frameTimes.get(frameTimes.size() - 2) > 50) {
                    Log.e("TMP", "TIME TROUBLE!!!" + (frameTimes.get(frameTimes.size() - 1) - frameTimes.get(frameTimes.size() - 2)) +
                            "\nQuality= " + quality + "  fps=" + FPS);
                    qualityTarget = Math.max(0f, qualityTarget - 0.1f);

                    // после долгой паузы статистику начинаем заново
                    if (frameTimes.get(frameTimes.size() - 1) - frameTimes.get(frameTimes.size() - 2) > 1000) {
                        // After the clear, the next update starts from one sample. Its span is 0,
                        // deltaTime clamps to 1 and FPS reads 1000, so the target is nudged up
                        // once before real measurements resume.
                        frameTimes.clear();
                    }
                }
            }
            // Exponential smoothing. With quality 1 and target 0.9, quality becomes 1 + (0.9 - 1)
            // * 0.05 = 0.995 after one frame.
            quality += (qualityTarget - quality) * 0.05f;
        }
    }

    /**
     * Base of every drawable screen. A subclass acquires its meshes and textures in its field
     * initialisers and constructor and must release all of them in remove. draw receives the level
     * state every frame; isReady tells it whether the animated girl meshes may be drawn yet.
     */
    public abstract class Scene {
        /**
         * Runs before the subclass field initialisers. The old scene is therefore freed before the
         * new scene starts creating its own models and textures.
         */
        public Scene() {
            if (currentScene != null) {
                currentScene.remove();
            }
            currentScene = this;
        }

        /**
         * Default draw is empty; each level scene overrides it with its own camera and geometry.
         */
        public void draw(Level level) {
        }

        public abstract boolean isReady();

        abstract void remove();

    }

    /**
     * Draws a straight road made of one tile per integer y row at x = 0, with variants chosen from
     * the level's pregradi map. Around it are a water background, crystals, butterflies, sky and a
     * dragon circling ahead of the girl.
     */
    public class Level8_DorogaSYamamiRenderer extends Scene {

        /**
         * Loaded with trilinear minification and linear magnification filters, as is the road
         * texture below.
         */
        final Texture waterTexture = texturesCash.new Texture(R.drawable.water0, GLES20.GL_LINEAR_MIPMAP_LINEAR,
                GLES20.GL_LINEAR);
        /**
         * The water backdrop. Its size and image grid are set in the constructor, and it is drawn
         * with the water shader before the lit geometry.
         */
        public final BG_3_DROP bg8Level = new BG_3_DROP(20);
        /**
         * The four road variants share this scale so that rows of different kinds line up.
         */
        final float roadScale = 0.667f;
        final Model3D road0 = new Model3D("doroga_s_yamami.db", "road0", roadScale, null, null, -1);
        final Model3D road1 = new Model3D("doroga_s_yamami.db", "road1", roadScale, null, null, -1);
        final Model3D road2 = new Model3D("doroga_s_yamami.db", "road2", roadScale, null, null, -1);
        final Model3D road3 = new Model3D("doroga_s_yamami.db", "road3", roadScale, null, null, -1);
        final Texture roadTexture = texturesCash.new Texture(R.drawable.level8road0, GLES20.GL_LINEAR_MIPMAP_LINEAR,
                GLES20.GL_LINEAR);
        //babochki
        final float[] butterflyColor = {1, 1, 1, 1};
        /**
         * This array is handed to the butterfly model, and the draw loop rewrites its alpha before
         * each butterfly.
         */
        final Model3D butterflyModel = new Model3D("babochka.db", "butterfly_", 0.3f, butterflyColor, null, 0);

        /**
         * Eight textures. A butterfly's texture field must stay within 0..7 because the draw loop
         * calls get on it.
         */
        final ArrayList<Texture> butterflyTextures = new ArrayList<Texture>();

        final CristalRenderer cristalRenderer = new CristalRenderer(null);

        final SkyRenderer skyRenderer = new SkyRenderer();

        /**
         * Base number of rows drawn ahead. With fpsCounter.quality from 0 to 1, draw uses 30 to
         * 180 rows.
         */
        final private int lookAhead = 30;

        final GrassTileRenderer grassTile = new GrassTileRenderer();

        final DragonRenderer dragonRenderer;

        /**
         * Resets the inherited frame counter that CristalRenderer and the torches use for
         * animation timing.
         */
        public Level8_DorogaSYamamiRenderer() {
            super();
            bg8Level.BG_SIZE = 100;
            bg8Level.imagesX = 1;
            bg8Level.imagesY = 5;
            frame = 0;
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_0));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_1));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_2));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_3));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_4));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_5));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_6));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_7));

            dragonRenderer = new DragonRenderer();
        }

        /**
         * Frees everything the constructor and field initialisers acquired. The sky uses remove2
         * because that is the name SkyRenderer gives its release method.
         */
        @Override
        void remove() {
            Log.d("SCENE", "Level8_DorogaSYamamiRenderer remove");
            waterTexture.remove();
            cristalRenderer.remove();
            butterflyModel.remove();
            for (Texture texture : butterflyTextures) {
                texture.remove();
            }
            dragonRenderer.remove();

            roadTexture.remove();
            road0.remove();
            road1.remove();
            road2.remove();
            road3.remove();

            skyRenderer.remove2();
            grassTile.remove();
        }

        /**
         * Order per frame: view range from quality, light and camera placed at the girl, water
         * background with the water shader, then girl, dragon, road rows, crystals, butterflies
         * and sky with the ambient-light shader.
         */
        @Override
        public void draw(Level level) {

            // With quality 0.5 the view reaches 30 * (1 + 2.5) = 105 rows ahead.
            float horizon = lookAhead * (1 + 5 * fpsCounter.quality);

            final Level8_DorogaSYamami currentLevel = ((Level8_DorogaSYamami) level);
            final float camX = currentLevel.girl.x;
            final float camY = currentLevel.girl.y;
            // The ambient light sits 10 units above the girl and moves with her.
            GLES_Programs.ambiLightPosition[0] = camX;
            GLES_Programs.ambiLightPosition[1] = camY;
            GLES_Programs.ambiLightPosition[2] = currentLevel.girl.z + 10;

            setCamera(currentLevel, camY);

            waterProgram.useProgram();
            bg8Level.draw(waterTexture);

            ambiLightProgram.useProgram();
            // The girl and dragon are skipped until the running meshes are loaded. Girl actions 0
            // and 5 draw the running model at scale 0.5; other actions show no girl. The dragon
            // then circles a point 15 rows ahead of the girl at roadH + 2.
            if (isReady()) {
                switch (currentLevel.girl.action) {
                    case 0:
                    case 5:
                        girlRun.draw(camX, camY, currentLevel.girl.z,
                                currentLevel.girl.turnZ, 0.5f, currentLevel.girl.frame);
                        break;
                    default:
                        break;
                }

                // dragon
                dragonRenderer.drawPoint(camX, camY + 15, currentLevel.roadH + 2);

            }

            // Culling stays off for the road, crystals, butterflies and sky so that faces seen
            // from behind still render.
            GLES20.glDisable(GLES20.GL_CULL_FACE);

            // Rows start 3 behind the girl, so the tile under her and just behind her is drawn as
            // well.
            for (int y = (int) (camY - 3); y < camY + horizon; y++) {

                //дорога
                if (currentLevel.road.pregradi.get(y) == null) {
                    // A row with no pregradi entry gets the plain tile, turned 180 degrees on odd
                    // rows: y 4 gives 0 and y 5 gives 180. Negative odd rows give -180, which is
                    // the same turn.
                    road0.draw(0, y, 0, 0, 0, (y % 2) * 180, 1, 1, 1, roadTexture, 0);
                    // The grass tile marks the row whose index equals road.size.
                    if (y == currentLevel.road.size) {
                        grassTile.draw(0, y);
                    }
                } else {
                    // The switch unboxes the pregradi value. Value 0 looks like a row without an
                    // entry, value 1 uses road1, and values 2 and 3 alternate between road2 and
                    // road3.
                    switch (currentLevel.road.pregradi.get(y)) {
                        case 0: {
                            road0.draw(0, y, 0, 0, 0, (y % 2) * 180, 1, 1, 1, roadTexture, 0);
                            break;
                        }

                        case 1: {
                            road1.draw(0, y, 0, 0, 0, (y % 2) * 180, 1, 1, 1, roadTexture, 0);
                            break;
                        }
                        case 2: {
                            // For value 2, even rows use road2 unturned and odd rows use road3
                            // turned 180. Value 3 below swaps the two turns, so the two values
                            // mirror each other.
                            if (y % 2 == 0) {
                                road2.draw(0, y, 0, 0, 0, 0, 1, 1, 1, roadTexture, 0);
                            } else {
                                road3.draw(0, y, 0, 0, 0, 180, 1, 1, 1, roadTexture, 0);
                            }
                            break;
                        }
                        case 3: {
                            if (y % 2 == 0) {
                                road2.draw(0, y, 0, 0, 0, 180, 1, 1, 1, roadTexture, 0);
                            } else {
                                road3.draw(0, y, 0, 0, 0, 0, 1, 1, 1, roadTexture, 0);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }

                //кристалы
                if (currentLevel.bonuses.get(y) != null) {
                    // Bonuses are keyed by row, so one crystal at most is drawn per row.
                    cristalRenderer.draw(currentLevel.bonuses.get(y));
                }
            }

            // The alpha fades linearly with the butterfly's frame: frame 0 is opaque, 50 is half
            // transparent and 100 is invisible.
            for (Level.Butterfly butterfly : currentLevel.allButterflies) {

                butterflyColor[3] = (100 - butterfly.frame) * 1f / 100;
                butterflyModel.draw(butterfly.x, butterfly.y, butterfly.z, 0, 0, -butterfly.zTurn, 1, 1, 1, butterflyTextures.get(butterfly.texture), butterfly.frame);
            }

            // The sky is centred on the road axis at x = 0 and scaled by the current view range.
            skyRenderer.draw2(0, camY, horizon);

            // Restores culling so the next frame starts with it enabled.
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }

        /**
         * The camera looks at the road centre line rather than the girl's x, so sideways moves do
         * not swing the view. The eye stays 2 rows behind at a fixed height of 1.45.
         */
        private void setCamera(Level8_DorogaSYamami currentLevel, float camY) {

            // Set the camera position (View matrix)
            lookTo[0] = 0;
            lookTo[1] = camY;
            lookTo[2] = currentLevel.girl.z + 0.5f;

            eyePosition[0] = lookTo[0];
            eyePosition[1] = lookTo[1] - 2;
            eyePosition[2] = 1.45f;
            setEye();
        }

        /**
         * Only the running meshes are checked, since running is the only girl pose this scene
         * draws.
         */
        @Override
        public boolean isReady() {
            return girlRun.run_body.isLoaded && girlRun.run_dress.isLoaded;
        }

        // дерн
        class GrassTileRenderer {

            /**
             * A large tile drawn 0.01 above the z = 0 plane that the road tiles use.
             */
            final Model3D grassModel = new Model3D("stairs.db", "grass", 80, null, null, -1);
            final Texture grassTexture = texturesCash.new Texture(R.drawable.grass);

            void remove() {
                grassModel.remove();
                grassTexture.remove();
            }

            void draw(float x, float y) {
                grassModel.draw(x, y, 0.01f, 0, 0, 0, 1, 1, 1, grassTexture, 0);
            }
        }
    }

    /**
     * Draws rows of logs from the level's steps map, a road strip beyond the last step, a dragon,
     * the sky and, last, the water background. The girl runs or jumps on top of the logs.
     */
    public class Level7_BrevnaRenderer extends Scene {

        final Girl_Jump jumpGirl = new Girl_Jump();

        /**
         * The log mesh is doubled from 0.64, giving 1.28, so consecutive logs in a step touch.
         */
        final Model3D brevnoModel = new Model3D("reka_s_brevnami.db", "brevno0", 0.64f*2, null, null, -1);

        final Texture penTexture = texturesCash.new Texture(R.drawable.pen0_texture);

        final TexturesCash.Texture waterTexture = texturesCash.new Texture(R.drawable.water0);
        public final BG_3_DROP level7bg = new BG_3_DROP(10);

        /**
         * Base look-ahead in rows. draw stretches it to 50..300 with quality.
         */
        private final float drawLength = 50f;

        final SkyRenderer sky;

        final DragonRenderer dragonRenderer;

        final RoadTileRenderer roadTile;

        /**
         * The water backdrop is configured here, before any frame is drawn.
         */
        public Level7_BrevnaRenderer() {
            super();
            sky = new SkyRenderer();
            dragonRenderer = new DragonRenderer();
            roadTile = new RoadTileRenderer();

            level7bg.BG_SIZE = 100;
            level7bg.imagesX = 1;
            level7bg.imagesY = 7;
            level7bg.dropWavesDist = 20;
            level7bg.dropWaweLength = 1;
            level7bg.fonWaveLenght = 15;
        }

        @Override
        void remove() {
            Log.d("SCENE", "Level7_BrevnaRenderer remove");
            brevnoModel.remove();
            penTexture.remove();
            waterTexture.remove();
            jumpGirl.remove();
            sky.remove2();
            dragonRenderer.remove();
            roadTile.remove();
        }

        @Override
        public void draw(Level level) {
            // With quality 1 this is 50 * 6 = 300 rows.
            float drawLengthNow = drawLength * (1 + 5 * fpsCounter.quality);
            Level7_Brevna currentLevel = ((Level7_Brevna) level);
            float cameraX = currentLevel.girl.x;
            float cameraY = currentLevel.girl.y;
            float cameraZ = currentLevel.girl.z;

            GLES_Programs.ambiLightPosition[0] = cameraX;
            GLES_Programs.ambiLightPosition[1] = cameraY;
            GLES_Programs.ambiLightPosition[2] = cameraZ + 10;

            setCamera(cameraX, cameraY);

            ambiLightProgram.useProgram();
            if (isReady()) {
                // Actions 0 and 2 show the running model and action 1 the jump model. Both are
                // raised 0.5 above the girl's z and drawn at scale 1.5.
                switch (currentLevel.girl.action) {
                    case 0:
                    case 2:
                        girlRun.draw(currentLevel.girl.x, currentLevel.girl.y, currentLevel.girl.z + 0.5f,
                                currentLevel.girl.turnZ, 1.5f, currentLevel.girl.frame);
                        break;
                    case 1:
                        jumpGirl.draw(currentLevel.girl.x, currentLevel.girl.y, currentLevel.girl.z + 0.5f,
                                currentLevel.girl.turnZ, 1.5f, currentLevel.girl.frame);
                        break;
                    default:
                        break;
                }
            }

            // Rows start 10 behind the girl so logs she has just left stay on screen.
            for (int y = (int) (currentLevel.girl.y - 10); y < currentLevel.girl.y + drawLengthNow; y++) {
                drawRow(currentLevel, y);
                // road
                if (y > currentLevel.road.lastStep.y + currentLevel.road.lastStep.size/2) {
                    // Past the far half of the last step, road tiles are offered on every row.
                    // RoadTileRenderer keeps only rows divisible by its period, and shifts them 2
                    // units to the side of the last step's x.
                    roadTile.draw(currentLevel.road.lastStep.x + 2, y);
                }
            }

            GLES20.glDisable(GLES20.GL_CULL_FACE);

            dragonRenderer.drawPoint(cameraX, cameraY + 10, 3);

            sky.draw2(0, cameraY, drawLengthNow);

            GLES20.glEnable(GLES20.GL_CULL_FACE);

            // The water is drawn last with the water shader, which stays selected until the next
            // frame's ambient-light call.
            waterProgram.useProgram();
            level7bg.draw(waterTexture);
        }

        /**
         * A step holds size logs centred on step.y. For size 3 at y 10 they sit at 9, 10 and 11,
         * since 10 - 1.5 + 0 + 0.5 = 9. Their heights follow (offset * sin turnX), so the row
         * tilts by the step's turnX. Each log also gets the spin (step.y + i) * 75 mod 360, which
         * varies from log to log.
         */
        private void drawRow(Level7_Brevna currentLevel, int y) {
            Level7_Brevna.RoadStep step = currentLevel.road.steps.get(y);
            if (step != null) {
                for (int i = 0; i < step.size; i++) {
                    brevnoModel.draw(step.x , step.y - step.size / 2.0f + i + 0.5f,
                            (float) ((-step.size / 2.0f + i) * Math.sin(Math.toRadians(step.turnX))),
                            step.turnX, (step.y + i) * 75 % 360, 0, 1, 1, 1, penTexture, 0);
                }
            }
        }

        /**
         * The eye is 5 rows behind and 2 above a look point at height 2, and it follows the girl's
         * x.
         */
        private void setCamera(float cameraX, float camY) {
            lookTo[0] = cameraX;
            lookTo[1] = camY;
            lookTo[2] = 2;

            eyePosition[0] = lookTo[0];
            eyePosition[1] = lookTo[1] - 5;
            eyePosition[2] =  lookTo[2] + 2;
            setEye();
        }

        /**
         * Both the running and the jump meshes must be loaded, because draw can pick either one.
         */
        @Override
        public boolean isReady() {
            return girlRun.run_body.isLoaded && girlRun.run_dress.isLoaded &&
                    jumpGirl.jump_body.isLoaded && jumpGirl.jump_dress.isLoaded;
        }

        /**
         * The tile is scaled four times the road8 scale, 0.667 * 4, and drawn on every fourth row
         * so consecutive copies meet.
         */
        class RoadTileRenderer {
            final int period = 4;
            final Model3D tileModel = new Model3D("doroga_s_yamami.db", "road0", 0.667f*4, null, null, -1);
            final Texture tileTexture = texturesCash.new Texture(R.drawable.level8road0, GLES20.GL_LINEAR_MIPMAP_LINEAR,
                    GLES20.GL_LINEAR);

            void remove() {
                tileModel.remove();
                tileTexture.remove();
            }

            void draw(float x, float y) {
                // The float y is compared exactly. It matches only when y is a multiple of 4, so
                // callers must pass whole row numbers.
                if (y % period == 0) {
                    tileModel.draw(x, y, 0, 0, 0, 0, 1, 1, 1, tileTexture, 0);
                }
            }
        }
    }

    /**
     * Forest run on a curving road. Every position passes through the level's roadCorrection,
     * which bends straight-road coordinates into world ones. The girl has five poses chosen by
     * action. Trees are drawn nearest-first in the main row loop, and flat decor is drawn
     * farthest-first in a second loop.
     */
    class Level6_LesRenderer extends Scene {

        final CristalRenderer cristalRenderer = new CristalRenderer(null);

        //babochki
        final float[] butterflyColor = {1, 1, 1, 1};
        /**
         * The alpha of butterflyColor is rewritten per butterfly before each draw of this shared
         * model.
         */
        final Model3D butterflyModel = new Model3D("babochka.db", "butterfly_", 0.3f, butterflyColor, null, 0);

        final ArrayList<Texture> butterflyTextures = new ArrayList<Texture>();

        final ForestDecorRenderer forestDecor = new ForestDecorRenderer();

        final GrassRoadRenderer grassRoad = new GrassRoadRenderer();

        final ForestRoadRenderer forestRoad = new ForestRoadRenderer();

        final Texture treesTexture = texturesCash.new Texture(R.drawable.trees);
        final Texture stvolTexture = texturesCash.new Texture(R.drawable.stvol);
        final Texture stoneTexture = texturesCash.new Texture(R.drawable.stone);

        /**
         * The girl variants used only by this scene. They are released in remove, unlike the
         * shared girlRun.
         */
        final Girl_Jump jumpGirl= new Girl_Jump();
        final Girl_Slide slideGirl = new Girl_Slide();
        final Girl_FailForward failForwardGirl = new Girl_FailForward();
        final Girl_FailBack failBackGirl = new Girl_FailBack();

        final SkyRenderer skyRenderer = new SkyRenderer();

        /**
         * Base view range of 60 rows, stretched to 60..360 by quality.
         */
        final private int lookAhead = 60;

        final DragonRenderer dragonRenderer;

        public Level6_LesRenderer() {
            super();
            frame = 0;
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_0));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_1));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_2));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_3));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_4));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_5));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_6));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_7));

            dragonRenderer = new DragonRenderer();
        }

        @Override
        void remove() {
            Log.d("SCENE", "Level2_PescheraLineRenderer remove");
            cristalRenderer.remove();
            butterflyModel.remove();
            for (Texture texture : butterflyTextures) {
                texture.remove();
            }
            dragonRenderer.remove();

            treesTexture.remove();
            stvolTexture.remove();
            stoneTexture.remove();
            grassRoad.remove();
            forestDecor.remove();
            forestRoad.remove();

            jumpGirl.remove();
            slideGirl.remove();
            failForwardGirl.remove();
            failBackGirl.remove();

            skyRenderer.remove2();
        }

        @Override
        public void draw(Level level) {

            // With quality 0.25 this is 60 * 2.25 = 135 rows.
            float horizont = lookAhead * (1 + 5 * fpsCounter.quality);

            final Level6_Les currentLevel = ((Level6_Les) level);
            float cameraX = currentLevel.girl.x;
            float cameraY = currentLevel.girl.y;
            GLES_Programs.ambiLightPosition[0] = cameraX;
            GLES_Programs.ambiLightPosition[1] = cameraY;
            GLES_Programs.ambiLightPosition[2] = currentLevel.girl.z + 10;

            // The camera target is the girl's bent world position rather than her straight-road
            // coordinates.
            float camRoadX = currentLevel.roadCorrection.getXPosition(cameraX, cameraY);
            float camRoadY = currentLevel.roadCorrection.getYPosition(cameraX, cameraY);

            setCamera(currentLevel, camRoadX, camRoadY);

            ambiLightProgram.useProgram();
            if (isReady()) {
                // Every pose uses the same bent position: road centre x at her row plus the
                // sideways shift, with her y plus the forward shift. Her heading is her own turnZ
                // minus the road's turn at that row.
                switch (currentLevel.girl.action) {
                    case 0:
                        girlRun.draw(currentLevel.roadCorrection.getRoadX(cameraY) + currentLevel.roadCorrection.getSdvigX(cameraX,
                                        cameraY), currentLevel.roadCorrection.getSdvigY(cameraX, cameraY) + cameraY,
                                currentLevel.girl.z, -currentLevel.roadCorrection.getTurnZ(cameraY) + currentLevel.girl.turnZ,
                                1f, currentLevel.girl.frame);
                        break;
                    case 1: {
                        // Plays the jump at 70% speed and lifts her along a tent curve. frameJ 10
                        // is the top at +0.5, frameJ 0 and 20 are at ground level, and girl frame
                        // 14 gives frameJ 9 and a height of +0.45.
                        int frameJ = (int) (currentLevel.girl.frame * 0.7f);

                        jumpGirl.draw(currentLevel.roadCorrection.getRoadX(cameraY) + currentLevel.roadCorrection.getSdvigX(cameraX,
                                        cameraY), currentLevel.roadCorrection.getSdvigY(cameraX, cameraY) + cameraY,
                                currentLevel.girl.z + (0.5f - Math.abs(frameJ - 10) / 20f), -currentLevel.roadCorrection.getTurnZ(cameraY) + currentLevel.girl.turnZ,
                                1f, frameJ);
                        break;
                    }
                    case 2:
                        slideGirl.draw(currentLevel.roadCorrection.getRoadX(cameraY) + currentLevel.roadCorrection.getSdvigX(cameraX,
                                        cameraY), currentLevel.roadCorrection.getSdvigY(cameraX, cameraY) + cameraY,
                                currentLevel.girl.z, -currentLevel.roadCorrection.getTurnZ(cameraY) + currentLevel.girl.turnZ, 1f,
                                currentLevel.girl.frame <6 ? currentLevel.girl.frame : currentLevel.girl.frame > 14 ? currentLevel.girl.frame - 10 : 5);
                        break;
                    case 3:
                        failForwardGirl.draw(currentLevel.roadCorrection.getRoadX(cameraY) + currentLevel.roadCorrection.getSdvigX(cameraX,
                                        cameraY), currentLevel.roadCorrection.getSdvigY(cameraX, cameraY) + cameraY,
                                currentLevel.girl.z, -currentLevel.roadCorrection.getTurnZ(cameraY) + currentLevel.girl.turnZ,
                                1f, Math.min(currentLevel.girl.frame, failForwardGirl.failForwaed_body.meshs.size()-1));
                        break;
                    case 4:
                        failBackGirl.draw(currentLevel.roadCorrection.getRoadX(cameraY) + currentLevel.roadCorrection.getSdvigX(cameraX,
                                        cameraY), currentLevel.roadCorrection.getSdvigY(cameraX, cameraY) + cameraY,
                                currentLevel.girl.z, -currentLevel.roadCorrection.getTurnZ(cameraY) + currentLevel.girl.turnZ,
                                1f, Math.min(currentLevel.girl.frame, failBackGirl.failBack_body.meshs.size() * 2-2));
                        break;
                    default:
                        break;
                }

            }

            // Culling is switched off for the ground, sky, trees and butterflies in this scene.
            GLES20.glDisable(GLES20.GL_CULL_FACE);

            // The grass backdrop is owned by GrassRoadRenderer, but the scene draws it here.
            grassRoad.background.draw(grassRoad.grassTexture);

            skyRenderer.draw2(cameraX, cameraY, horizont);

            // Rows run from 30 behind the girl to the view range ahead. Each row draws in turn its
            // crystal, its ground tile, its road item and its trees.
            for (int y = (int) (cameraY- 30); y < cameraY + horizont; y++) {
                Level.Bonus bonus = currentLevel.bonuses.get(y);
                if (bonus != null) {
                    cristalRenderer.draw(bonus);
                }

                grassRoad.draw(y);
                forestRoad.drawStep(currentLevel, y);
                forestDecor.drawTrees(currentLevel, y);
            }
            // decor
            for (int y = (int) (cameraY + horizont); y > (int) (cameraY - 30); y--) {
                // Runs from the farthest row down to the nearest. Decor types 0 to 3 are drawn
                // here, after all trees, so nearer decor is drawn over farther.
                forestDecor.drawDecor(currentLevel, y);
            }

            for (Level.Butterfly butterfly : currentLevel.allButterflies) {
                // Butterflies here are drawn at twice the model size.
                butterflyColor[3] = (100 - butterfly.frame) * 1f / 100;
                butterflyModel.draw(butterfly.x, butterfly.y, butterfly.z, 0, 0, -butterfly.zTurn, 2, 2, 2, butterflyTextures.get(butterfly.texture), butterfly.frame);
            }

            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }

        /**
         * The eye orbits the look point at distance 5 according to the road's turn. A turn of 0
         * puts it at (x, y - 5), and a turn of 90 degrees puts it at (x + 5, y). Its height is 3
         * units above the look point, at 3.5.
         */
        private void setCamera(Level6_Les currentLevel, float cameraX, float cameraY) {
            // Set the camera position (View matrix)
            lookTo[0] = cameraX;
            lookTo[1] = cameraY;
            lookTo[2] = 0.5f;

            float camTurnZ = (float) Math.toRadians(currentLevel.roadCorrection.getTurnZ(cameraY));

            eyePosition[0] = (float) (lookTo[0] + Math.sin(camTurnZ) * 5);
            eyePosition[1] = (float) (lookTo[1] - Math.cos(camTurnZ) * 5);
            eyePosition[2] =   lookTo[2] + 3;
            setEye();
        }

        /**
         * All ten body and dress meshes of the five poses must be loaded, since any action can
         * come up.
         */
        @Override
        public boolean isReady() {
            return girlRun.run_body.isLoaded && girlRun.run_dress.isLoaded && jumpGirl.jump_body.isLoaded
                    && jumpGirl.jump_dress.isLoaded && slideGirl.slide_dress.isLoaded && slideGirl.slide_body.isLoaded
                    && failForwardGirl.failForwaed_body.isLoaded && failForwardGirl.failForwaed_dress.isLoaded
                    && failBackGirl.failBack_body.isLoaded && failBackGirl.failBack_dress.isLoaded;
        }

        /**
         * The fall-forward pose. It switches culling off itself while drawing.
         */
        public class  Girl_FailForward {
            private final float baseScale = 1;
            final Texture elpTexture = texturesCash.new Texture(R.drawable.girl_elp_texture);
            final Texture olkaTexture = texturesCash.new Texture(R.drawable.girl_olka_13);
            private final float defaultSize = 0.5f;
            private final float[] tint = {1, 1, 1, 1};
            public final Model3D failForwaed_dress;
            public final Model3D failForwaed_body ;

            public  Girl_FailForward() {
                failForwaed_dress = new Model3D("girl_fall_forward.db", "fall_forward_dress_", defaultSize, tint, null, 0);
                failForwaed_body = new Model3D("girl_fall_forward.db", "fall_forward_body_", defaultSize, null, null, 0);
            }

            public void remove() {
                elpTexture.remove();
                olkaTexture.remove();
                failForwaed_body.remove();
                failForwaed_dress.remove();
            }

            /**
             * step is the heading in degrees. Models are turned by -step + 180, and the tint is
             * refreshed from dressColor on each call.
             */
            void draw(float xG, float yG, float zG, float step, float size, int frameOff) {
                tint[0] = dressColor[0]*baseScale;
                tint[1] = dressColor[1]*baseScale;
                tint[2] = dressColor[2]*baseScale;
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                failForwaed_body.draw(xG, yG, zG, 0, 0, -step + 180, size, size, size, elpTexture, frameOff);
                failForwaed_dress.draw(xG, yG, zG, 0, 0, -step + 180, size, size, size, olkaTexture, frameOff);
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }

        /**
         * The slide pose. It draws with whatever culling state the caller left, which is off in
         * Level6.
         */
        public class Girl_Slide {
            private final float baseScale = 1;
            final Texture elpTexture = texturesCash.new Texture(R.drawable.girl_elp_texture);
            final Texture olkaTexture = texturesCash.new Texture(R.drawable.girl_olka_13);
            private final float defaultSize = 0.5f;
            private final float[] tint = {1, 1, 1, 1};
            public final Model3D slide_dress;
            public final Model3D slide_body;

            public Girl_Slide() {
                slide_dress = new Model3D("girl_slide.db", "slide_dress_", defaultSize, tint, null, 0);
                slide_body = new Model3D("girl_slide.db", "slide_body_", defaultSize, null, null, 0);
            }

            public void remove() {
                elpTexture.remove();
                olkaTexture.remove();
                slide_body.remove();
                slide_dress.remove();
            }

            void draw(float xG, float yG, float zG, float step, float size, int frameOff) {
                tint[0] = dressColor[0]*baseScale;
                tint[1] = dressColor[1]*baseScale;
                tint[2] = dressColor[2]*baseScale;
                slide_body.draw(xG, yG, zG, 0, 0, -step + 180, size, size, size, elpTexture, frameOff);
                slide_dress.draw(xG, yG, zG, 0, 0, -step + 180, size, size, size, olkaTexture, frameOff);
            }
        }

        // деревья и кусты вдоль дороги
        class ForestDecorRenderer {

            /**
             * All decor meshes use scale 10. Their per-item size is applied in the draw calls.
             */
            final Model3D elkaModel = new Model3D("forest_road_decor.db", "elka", 10, null, null, -1);
            final Model3D groupModel = new Model3D("forest_road_decor.db", "tree_plane_group", 10, null, null, -1);
            final Model3D stvolListvaModel = new Model3D("forest_road_decor.db", "tree_plane_stvol_listva", 10, null, null, -1);
            final Model3D stvolModel = new Model3D("forest_road_decor.db", "tree_plane_stvol_stvol", 10, null, null, -1);
            final Model3D bushModel = new Model3D("forest_road_decor.db", "kust", 10, null, null, -1);

            final Model3D treeLeafModel = new Model3D("forest_road_decor.db", "derevo_listva", 10, null, null, -1);
            final Model3D treeTrunkModel = new Model3D("forest_road_decor.db", "derevo_stvol", 10, null, null, -1);

            void remove() {
                elkaModel.remove();
                groupModel.remove();
                stvolListvaModel.remove();
                stvolModel.remove();
                bushModel.remove();
                treeLeafModel.remove();
                treeTrunkModel.remove();
            }

            /**
             * Draws the solid trunks: type 2 gets a bare trunk and type 4 a full tree. The canopy
             * for type 2 comes from drawDecor, so a type 2 item is split between the two loops.
             */
            void drawTrees(Level6_Les currentLevel, int y) {
                Level6_Les.Road.Decor decor = currentLevel.road.decor.get(y);
                if (decor != null) {
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                    switch (decor.type) {
                        case 2:
                            // Decor stores x relative to the road, so the road centre at that row
                            // is added. Its y and z are used unchanged.
                            stvolModel.draw(decor.x+ currentLevel.roadCorrection.getRoadX(y), decor.y, decor.z, 0, 0, 0, decor.size, decor.size, decor.size, stvolTexture, 0);
                            break;
                        case 4:
                            treeLeafModel.draw(decor.x+ currentLevel.roadCorrection.getRoadX(y), decor.y, decor.z, 0, 0, 0, decor.size, decor.size, decor.size, treesTexture, 0);
                            treeTrunkModel.draw(decor.x+ currentLevel.roadCorrection.getRoadX(y), decor.y, decor.z, 0, 0, 0, decor.size, decor.size, decor.size, stvolTexture, 0);
                            break;
                        default:
                            break;
                    }
                    GLES20.glEnable(GLES20.GL_CULL_FACE);
                }
            }

            /**
             * Draws the flat items. Types 0 and 1 are fir and group planes, 2 is the leafy plane
             * for the trunk drawn in drawTrees, and 3 is the bush. It leaves culling off for the
             * caller to restore.
             */
            void drawDecor(Level6_Les currentLevel, int y) {
                Level6_Les.Road.Decor decor = currentLevel.road.decor.get(y);
                if (decor != null) {
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                    switch (decor.type) {
                        case 0:
                            elkaModel.draw(decor.x+ currentLevel.roadCorrection.getRoadX(y), decor.y, decor.z, 0, 0, 0, decor.size, decor.size, decor.size, treesTexture, 0);
                            break;
                        case 1:
                            groupModel.draw(decor.x+ currentLevel.roadCorrection.getRoadX(y), decor.y, decor.z, 0, 0, 0, decor.size, decor.size, decor.size, treesTexture, 0);
                            break;
                        case 2: stvolListvaModel.draw(decor.x+ currentLevel.roadCorrection.getRoadX(y), decor.y, decor.z, 0, 0, 0, decor.size, decor.size, decor.size, treesTexture, 0); break;
                        case 3: bushModel.draw(decor.x+ currentLevel.roadCorrection.getRoadX(y), decor.y, decor.z, 0, 0, 0, decor.size, decor.size, decor.size, treesTexture, 0); break;
                        default:
                            break;
                    }
                }
            }

        }

        // трава и дорога
        class GrassRoadRenderer {
            /**
             * Grass and road textures for the large tiles of this scene.
             */
            final Texture grassTexture = texturesCash.new Texture(R.drawable.grass);
            final Texture roadTexture = texturesCash.new Texture(R.drawable.road);
            final int sectionLength = 50;
            final Model3D grassModel = new Model3D("road.db", "grass_0", 125, null, null, -1);
            final Model3D roadModel = new Model3D("road.db", "road_0", 125, null, null, -1);
            final BG_3_DROP background;

            public GrassRoadRenderer() {
                // The backdrop is configured here but drawn by Level6_LesRenderer.draw with
                // grassTexture.
                background = new BG_3_DROP(10);
                background.BG_SIZE = 50;
                background.imagesX = 7;
                background.imagesY = 7;
            }

            void remove() {
                grassModel.remove();
                roadModel.remove();
                grassTexture.remove();
                roadTexture.remove();
            }

            /**
             * One 25-row tile covers 25 rows, mirrored in x on alternate tiles. y 0 gives -1, y 25
             * gives 1, y 50 gives -1, and y -25 gives 1 because Java's remainder is negative.
             */
            void draw(int y) {
                if (y % 25 == 0) {
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                    grassModel.draw( 0,y,0.3f, 0,0, 0, (y/25)%2==0 ? -1 : 1,1,1, grassTexture, 0);
                    roadModel.draw(0,y, 0.3f, 0,0,0, (y/25)%2==0 ? -1 : 1,1,1, roadTexture, 0);
                    GLES20.glEnable(GLES20.GL_CULL_FACE);
                }
            }
        }

        // препятствия на дороге: бревна, деревья, камни
        class ForestRoadRenderer {

            /**
             * The scales differ per mesh; the stone uses 7 and the tree meshes 15.
             */
            final Model3D brevnoModel = new Model3D("forest_road.db", "brevno_0", 15f, null, null, -1);
            final Model3D treeWithRootsModel = new Model3D("forest_road.db", "derevo_s_kornem", 15f, null, null, -1);
            final Model3D stoneModel = new Model3D("forest_road.db", "stone_0", 7f, null, null, -1);
            final Model3D fallenLeafModel = new Model3D("forest_road.db", "derevo_lezhit_s_listvoi_listva", 15f, null, null, -1);
            final Model3D fallenTrunkModel = new Model3D("forest_road.db", "derevo_lezhit_s_listvoi_stvol", 15f, null, null, -1);

            void remove() {
                brevnoModel.remove();
                treeWithRootsModel.remove();
                stoneModel.remove();
                fallenLeafModel.remove();
                fallenTrunkModel.remove();
            }

            /**
             * The road items of a row are placed through roadCorrection at half a row past y and
             * turned with the road at step.y + 0.5. Type 0 is a log across the road, types 1 and 2
             * are mirror-image pairs, and type 3 lies at side -2.
             */
            void drawStep(Level6_Les currentLevel, int y) {
                Level6_Les.Road.RoadStep step = currentLevel.road.steps.get(y);
                if (step != null) {
                    switch (step.type) {

                        case 0: brevnoModel.draw(currentLevel.roadCorrection.getXPosition(0, y + 0.5f),
                                currentLevel.roadCorrection.getYPosition(0, y + 0.5f), 0, 0, 0, currentLevel.roadCorrection.getTurnZ(step.y + 0.5f), 1, 1, 1, stvolTexture, 0);
                            break;

                        case 1:
                            // Type 1 alternates by row: even rows put a rooted tree at side +2,
                            // turned 180 and given the canopy from forestDecor, and odd rows put a
                            // stone at side +0.5.
                            if (y%2 == 0) {

                                treeWithRootsModel.draw(currentLevel.roadCorrection.getXPosition(2, y + 0.5f),
                                    currentLevel.roadCorrection.getYPosition(2, y + 0.5f), 0, 0, 0,
                                    currentLevel.roadCorrection.getTurnZ(step.y + 0.5f) + 180, 1, 1, 1, stvolTexture, 0);
                                //листва
                                forestDecor.treeLeafModel.draw(currentLevel.roadCorrection.getXPosition(2, y + 0.5f),
                                        currentLevel.roadCorrection.getYPosition(2, y + 0.5f), 0, 0, 0,
                                        currentLevel.roadCorrection.getTurnZ(step.y + 0.5f) + 180, 1, 1, 1, treesTexture, 0);
                            } else {
                                stoneModel.draw(
                                    currentLevel.roadCorrection.getXPosition(0.5f, y + 0.5f), currentLevel.roadCorrection.getYPosition(0.5f, y + 0.5f), 0, 0, 0,
                                     currentLevel.roadCorrection.getTurnZ(step.y + 0.5f),
                                    1, 1, 1, stoneTexture, 0);  //камень
                            }
                            break;
                        case 2:
                            // Type 2 mirrors type 1 to side -2 and -0.5 without the extra
                            // 180-degree turn.
                            if (y%2 == 0) {
                                // дерево с корнем
                                treeWithRootsModel.draw(currentLevel.roadCorrection.getXPosition(-2, y + 0.5f),
                                        currentLevel.roadCorrection.getYPosition(-2, y + 0.5f), 0, 0, 0,
                                        currentLevel.roadCorrection.getTurnZ(step.y + 0.5f), 1, 1, 1, stvolTexture, 0);

                                forestDecor.treeLeafModel.draw(currentLevel.roadCorrection.getXPosition(-2, y + 0.5f),
                                        currentLevel.roadCorrection.getYPosition(-2, y + 0.5f), 0, 0, 0,
                                        currentLevel.roadCorrection.getTurnZ(step.y + 0.5f), 1, 1, 1, treesTexture, 0);
                            } else {
                                stoneModel.draw(
                                        currentLevel.roadCorrection.getXPosition(-0.5f, y + 0.5f), currentLevel.roadCorrection.getYPosition(-0.5f, y + 0.5f), 0, 0, 0,
                                        currentLevel.roadCorrection.getTurnZ(step.y + 0.5f),
                                        1, 1, 1, stoneTexture, 0);  //камень
                            }
                            break;
                        case 3:
                            //лежащее дерево
                            fallenLeafModel.draw(
                                         currentLevel.roadCorrection.getXPosition(-2, y + 0.5f), currentLevel.roadCorrection.getYPosition(-2, y + 0.5f), 0, 0, 0,
                                         currentLevel.roadCorrection.getTurnZ(step.y + 0.5f), 1, 1, 1, treesTexture, 0);
                            fallenTrunkModel.draw(currentLevel.roadCorrection.getXPosition(-2, y + 0.5f), currentLevel.roadCorrection.getYPosition(-2, y + 0.5f), 0, 0, 0,
                                         currentLevel.roadCorrection.getTurnZ(step.y + 0.5f), 1, 1, 1, stvolTexture, 0);

                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Stairs going down. Steps come from an indexed list and are drawn around the girl's current
     * step, with the first step extended backwards. A dragon follows behind the girl's smoothed
     * height, and the lawn at the foot fades in as she descends.
     */
    public class Level5_LestnicaVniz_Renderer extends Scene {

        /**
         * Smoothed girl height for the dragon. Zero means not yet set, so the first frame copies
         * the real height; a real height of zero re-seeds it every frame.
         */
        float smoothZ;

        public final Model3D road = new Model3D("stairs.db", "step", 5, null, null, -1);

        final Texture stoneTexture = texturesCash.new Texture(R.drawable.stone);

        final CristalRenderer cristalRenderer = new CristalRenderer(null);

        //babochki
        final float[] butterflyColor = {1, 1, 1, 1};
        /**
         * Butterflies in this scene use scale 1.
         */
        final Model3D butterflyModel = new Model3D("babochka.db", "butterfly_", 1, butterflyColor, null, 0);

        final ArrayList<Texture> butterflyTextures = new ArrayList<Texture>();

        //общий слой воды
        final TexturesCash.Texture waterTexture = texturesCash.new Texture(R.drawable.water0);

        /**
         * Built in a field initialiser, unlike the scenes that create it in their constructor.
         */
        final DragonRenderer dragonRenderer = new DragonRenderer();

        public final BG_3_DROP level5bg = new BG_3_DROP(20);

        final StairsRenderer stairs = new StairsRenderer();

        /**
         * Base number of steps drawn ahead. draw stretches it with 1 + 3 * quality, so 100 to 400
         * steps.
         */
        final float roadSpan = 100;

        public Level5_LestnicaVniz_Renderer() {
            super();
            level5bg.BG_SIZE = 3000;
            level5bg.imagesX = 3;
            level5bg.imagesY = 3;
            level5bg.dropWavesDist = 50;
            level5bg.dropWaweLength = 5;
            level5bg.fonWaveLenght = 15;

            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_0));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_1));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_2));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_3));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_4));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_5));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_6));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_7));
            // The water texture is bound to the backdrop once here, which is why draw calls
            // level5bg.draw() without a texture.
            level5bg.square.setTexture(waterTexture.getTexture());
            frame = 0;
        }

        @Override
        void remove() {
            Log.d("SCENE", "Level5_LestnicaVnizRenderer remove");
            road.remove();
            stoneTexture.remove();
            cristalRenderer.remove();
            butterflyModel.remove();
            for (Texture texture : butterflyTextures) {
                texture.remove();
            }
            waterTexture.remove();
            dragonRenderer.remove();

            stairs.remove();
        }

        @Override
        public void draw(Level level) {
            float lookRange = roadSpan * (1 + 3 * fpsCounter.quality);
            final Level5_LestnicaVniz currentLevel = ((Level5_LestnicaVniz) level);
            float cameraX = currentLevel.girl.x;
            float cameraY = currentLevel.girl.y;

            GLES_Programs.ambiLightPosition[0] = cameraX;
            GLES_Programs.ambiLightPosition[1] = cameraY;
            GLES_Programs.ambiLightPosition[2] = currentLevel.girl.z + 10;

            setCamera(currentLevel, cameraX, cameraY);

            waterProgram.useProgram();
            // The water is drawn first with the water shader, before the lit stairs.
            level5bg.draw();

            ambiLightProgram.useProgram();
            if (isReady()) {
                // The girl is drawn at scale 3. After her, smoothZ moves 5% of the gap toward her
                // height each frame and the dragon is drawn at that height.
                girlRun.draw(cameraX, cameraY, currentLevel.girl.z,currentLevel.girl.turnZ, 3, currentLevel.girl.frame);
                if (smoothZ == 0) {
                    smoothZ = currentLevel.girl.z;
                }
                smoothZ += (currentLevel.girl.z - smoothZ) * 0.05f;
                dragonRenderer.drawVniz(currentLevel, smoothZ);
            }

            //дорога
            for (int i = Math.max(0, currentLevel.girl.currentRoadStep - 10); i < currentLevel.girl.currentRoadStep + lookRange && i < currentLevel.road.size; i++) {
                // Steps from 10 behind the girl's current step, clamped at 0, up to the view range
                // or the end of the list, whichever comes first.
                Level5_LestnicaVniz.Road.RoadStep  step = currentLevel.road.steps.get(i);
                road.draw(step.x, step.y, step.z, 0, 0, 0, 1, 1, 1, stoneTexture, 0);
                // Before the first step, nine more copies are drawn by repeating the offset from
                // step 1 to step 0. With step 0 at (0,0,50) and step 1 at (1,0,49) the extras land
                // at (-1,0,51), (-2,0,52) and so on. This needs at least two steps in the list.
                if (i == 0) {
                    float dx = currentLevel.road.steps.get(0).x - currentLevel.road.steps.get(1).x;
                    float dy = currentLevel.road.steps.get(0).y - currentLevel.road.steps.get(1).y;
                    float dz = currentLevel.road.steps.get(0).z - currentLevel.road.steps.get(1).z;
                    for (int k= 1; k < 10; k++) {
                        road.draw(step.x + k*dx, step.y + k*dy, step.z + k*dz, 0, 0, 0, 1, 1, 1, stoneTexture, 0);
                    }
                }

                // Bonuses here are keyed by step index, not by y.
                if (currentLevel.bonuses.get(i) != null) {
                    cristalRenderer.draw(currentLevel.bonuses.get(i));
                }
            }

            // Equals (45 - z) / 15 capped at 1. It is fully opaque at z 30 or below, half at z
            // 37.5 and gone from z 45 upwards, where the lawn is skipped entirely.
            stairs.lightColor[3] = Math.min(1, (15 - (currentLevel.girl.z - 30)) / 15);
            if (stairs.lightColor[3] > 0) {
                stairs.draw(currentLevel);
            }

            for (Level.Butterfly butterfly : currentLevel.allButterflies) {

                butterflyColor[3] = (100 - butterfly.frame) * 1f / 100;
                butterflyModel.draw(butterfly.x, butterfly.y, butterfly.z, 0, 0, -butterfly.zTurn, 1, 1, 1, butterflyTextures.get(butterfly.texture), butterfly.frame);
            }

        }

        /**
         * A high diagonal view. The eye is 7 back in both x and y, and at least 16 above the look
         * point but never below 10.
         */
        private void setCamera(Level5_LestnicaVniz currentLevel, float cameraX, float cameraY) {

            // Set the camera position (View matrix)
            lookTo[0] = cameraX;
            lookTo[1] = cameraY;
            lookTo[2] = currentLevel.girl.z + 2;

            eyePosition[0] = lookTo[0] - 7 ;
            eyePosition[1] = lookTo[1] - 7 ;
            eyePosition[2] =  Math.max(lookTo[2]+16, 10);
            setEye();
        }

        @Override
        public boolean isReady() {
            // frame must pass 30, in addition to the meshes being loaded, so the first frames
            // after the scene is built draw no girl or dragon.
            return girlRun.run_body.isLoaded && girlRun.run_dress.isLoaded && road.isLoaded && frame > 30;
        }

        // поляна в конце лестницы
        class StairsRenderer {

            /**
             * Its alpha is set by the scene each frame and fades the whole clearing. The four
             * models share this array.
             */
            final float[] lightColor = {1,1,1,1};
            final Model3D grassModel = new Model3D("stairs.db", "grass", 100, lightColor, null, -1);
            final Texture grassTexture = texturesCash.new Texture(R.drawable.grass);
            final Model3D roadModel = new Model3D("stairs.db", "road", 100, lightColor, null, -1);
            final Texture roadTexture = texturesCash.new Texture(R.drawable.road);
            final Model3D trunkModel = new Model3D("stairs.db", "trees_stvol", 100, lightColor, null, -1);
            final Texture trunkTexture = texturesCash.new Texture(R.drawable.stvol);
            final Model3D treesModel = new Model3D("stairs.db", "trees", 100, lightColor, null, -1);
            final Texture leafTexture = texturesCash.new Texture(R.drawable.listva);

            void remove() {
                grassModel.remove();
                grassTexture.remove();
                roadModel.remove();
                roadTexture.remove();
                trunkModel.remove();
                trunkTexture.remove();
                treesModel.remove();
                leafTexture.remove();
            }

            /**
             * The clearing sits on the last step. It is turned -90 when the last two steps differ
             * in x, which needs at least two steps. Its height rises with the girl: 0.1 + 30 / 100
             * = 0.4 when she is at z 30.
             */
            void draw(Level5_LestnicaVniz currentLevel) {
                float angle = 0;
                if (currentLevel.road.steps.get(currentLevel.road.size-1).x != currentLevel.road.steps.get(currentLevel.road.size-2).x) {
                    angle = -90;
                }
                // дерн
                grassModel.draw(currentLevel.road.steps.get(currentLevel.road.size-1).x, currentLevel.road.steps.get(currentLevel.road.size-1).y,
                        0.1f +  currentLevel.girl.z/100,   0, 0, angle, 2, 2, 2, grassTexture, 0);
                //дорога
                roadModel.draw(currentLevel.road.steps.get(currentLevel.road.size-1).x, currentLevel.road.steps.get(currentLevel.road.size-1).y,
                        0.1f +  currentLevel.girl.z/100,  0, 0, angle,2, 2, 2, roadTexture, 0);
                //стволы
                trunkModel.draw(currentLevel.road.steps.get(currentLevel.road.size-1).x, currentLevel.road.steps.get(currentLevel.road.size-1).y,
                        0.1f +  currentLevel.girl.z/100,  0, 0,  angle, 1, 1, 1, trunkTexture, 0);
                //ветки
                treesModel.draw(currentLevel.road.steps.get(currentLevel.road.size-1).x, currentLevel.road.steps.get(currentLevel.road.size-1).y,
                        0.1f +  currentLevel.girl.z/100,  0, 0, angle, 1, 1, 1, leafTexture, 0);
            }
        }

    }

    /**
     * Cave labyrinth. The constructor picks one tile mesh per road cell from which neighbours are
     * also road. Each frame, rays cast from the eye across a 90-degree fan mark the cells they
     * reach. Visible cells and their four neighbours are drawn with the two torch lights assigned
     * to each cell.
     */
    class Level4Renderer extends Scene {

        /**
         * Heading in degrees eased toward the girl's turnZ, so the camera swings smoothly behind
         * her.
         */
        float rotation;
        Model3D[][] roadTiles;
        final static float tileSize = 0.5f;
        final Model3D sector1Rot0 = new Model3D("cave_labirint.db", "sector1_0", tileSize, null, null, -1);
        final Model3D sector1Rot90 = new Model3D("cave_labirint.db", "sector1_90", tileSize, null, null, -1);
        final Model3D sector1Rot180 = new Model3D("cave_labirint.db", "sector1_180", tileSize, null, null, -1);
        final Model3D sector1Rot270 = new Model3D("cave_labirint.db", "sector1_270", tileSize, null, null, -1);

        final Model3D sector2Rot0 = new Model3D("cave_labirint.db", "sector2_0", tileSize, null, null, -1);
        final Model3D sector2Rot90 = new Model3D("cave_labirint.db", "sector2_90", tileSize, null, null, -1);
        final Model3D sector2Rot180 = new Model3D("cave_labirint.db", "sector2_180", tileSize, null, null, -1);
        final Model3D sector2Rot270 = new Model3D("cave_labirint.db", "sector2_270", tileSize, null, null, -1);

        final Model3D sector3Rot0 = new Model3D("cave_labirint.db", "sector3_0", tileSize, null, null, -1);
        final Model3D sector3Rot90 = new Model3D("cave_labirint.db", "sector3_90", tileSize, null, null, -1);

        final Model3D sector4Rot0 = new Model3D("cave_labirint.db", "sector4_0", tileSize, null, null, -1);
        final Model3D sector4Rot90 = new Model3D("cave_labirint.db", "sector4_90", tileSize, null, null, -1);
        final Model3D sector4Rot180 = new Model3D("cave_labirint.db", "sector4_180", tileSize, null, null, -1);
        final Model3D sector4Rot270 = new Model3D("cave_labirint.db", "sector4_270", tileSize, null, null, -1);

        final Model3D sector5 = new Model3D("cave_labirint.db", "sector5", tileSize, null, null, -1);

        final Texture stoneTexture = texturesCash.new Texture(R.drawable.stone);
        final Model3D stalactite = new Model3D("cave_labirint.db", "stalaktit", tileSize, null, null, -1);

        /**
         * Base ray-march step lengths. draw shrinks them by up to half as quality rises.
         */
        final static float sampleStep = 0.1f;
        final static float sampleStepSmall = 0.01f;

        final ExitRenderer exit;
        final TorchRenderer torch;

        /**
         * The exit must be built before buildRoadTiles, because the tile choice reads
         * exit.finishAtEdge and exit.finishSide.
         */
        public Level4Renderer(Level4_Labirint_Peschera startLevel) {
            super();

            exit = new ExitRenderer(startLevel);
            buildRoadTiles(startLevel);

            Log.d("SCENE", "Level4_Labirint_Peschera_Renderer create");
            girlStay = new GirlStayRenderer();
            torch = new TorchRenderer();

            frame = 0;
        }

        @Override
        public void remove() {
            Log.d("SCENE", "Level0_LabirintDraconaRenderer remove");
            stoneTexture.remove();

            torch.remove();

            sector1Rot0.remove();
            sector1Rot90.remove();
            sector1Rot180.remove();
            sector1Rot270.remove();
            sector2Rot0.remove();
            sector2Rot90.remove();
            sector2Rot180.remove();
            sector2Rot270.remove();
            sector3Rot0.remove();
            sector3Rot90.remove();
            sector4Rot0.remove();
            sector4Rot90.remove();
            sector4Rot180.remove();
            sector4Rot270.remove();
            sector5.remove();
            stalactite.remove();
            exit.remove();
        }

        @Override
        public void draw(Level level) {
            Level4_Labirint_Peschera currentLevel = ((Level4_Labirint_Peschera) level);
            // A fixed light far from the map, so ambient shading does not follow the girl here.
            GLES_Programs.ambiLightPosition[0] = 1000;
            GLES_Programs.ambiLightPosition[1] = 700;
            GLES_Programs.ambiLightPosition[2] = 1000;
            float x =  currentLevel.girl.x;
            float y =  currentLevel.girl.y;
            setCamera(currentLevel, x, y);
            ambiLight2SpotProgram.useProgram();
            // Status 0 stands still and 1 runs, both on the floor at scale 0.2; other statuses
            // show no girl.
            switch (currentLevel.girl.status){
                case 0:  girlStay.draw(x, y, 0, currentLevel.girl.turnZ, 0.2f, 0); break;
                case 1: girlRun.draw(x, y, 0, currentLevel.girl.turnZ, 0.2f, currentLevel.girl.frame); break;
                default: break;
            }

            // Updates the torch power before any tile is drawn, so setSpotLights reads this
            // frame's values.
            flickerFires(currentLevel);

            // Visibility is rebuilt from scratch every frame, as a grid the size of the map.
            boolean[][] isVisible = new boolean[currentLevel.myLabirint.labyrinth.map.mapSizeX][currentLevel.myLabirint.labyrinth.map.mapSizeY];
            // шаги трассировки видимости зависят от качества
            float sectorStepSmall = sampleStepSmall * (1 - 0.5f * fpsCounter.quality);
            // Quality 1 halves both steps, giving 0.005 rad between rays and 0.05 along each ray;
            // quality 0 gives 0.01 and 0.1. That is about 157 rays per side at full quality.
            float distanceStep = (1 - 0.5f * fpsCounter.quality) * sampleStep;
            //угол камеры
            float lookRot = (float) Math.atan2(lookTo[0] - eyePosition[0], lookTo[1] - eyePosition[1]);
            // The left half of the fan runs from angle 0 up to 45 degrees. lookRot is the view
            // heading measured from +y toward +x, to match the sin-for-x and cos-for-y stepping
            // below.
            for (float angle = 0; angle < Math.PI / 4; angle += sectorStepSmall) {
                // A ray whose ratio angle/sectorStepSmall is an exact multiple of 5, as at angle
                // 0, starts one step from the eye. Other rays start 1 + (ratio mod 5) units out,
                // so a ratio of 2 starts at 3, and cells near the eye are sampled by fewer rays.
                // Each ray stops once its distance reaches mapSizeX.
                for (float scope = (angle / sectorStepSmall) % 5 == 0 ? distanceStep : 1 + (angle / sectorStepSmall)
                        % 5; scope < currentLevel.myLabirint.labyrinth.map.mapSizeX; scope += distanceStep) {
                    // Sample points are rounded to the nearest cell, matching the tiles, which are
                    // drawn at integer coordinates.
                    int offX = (int) Math.round(eyePosition[0] + Math.sin(lookRot + angle) * scope);
                    int offY = (int) Math.round(eyePosition[1] + Math.cos(lookRot + angle) * scope);
                    // Road cells are marked visible.
                    if (currentLevel.myLabirint.labyrinth.map.getRoad(offX, offY)) {
                        isVisible[offX][offY] = true;
                    } else if (scope > 0.8f) {
                        // A wall stops the ray only beyond 0.8 units, so the cell under the eye
                        // cannot cut every ray short.
                        break;
                    }
                }
            }
            // The right half starts one step off zero so the centre ray is not traced twice. The
            // ratio is negative here, and since Java's remainder keeps the sign, 1 - (ratio mod 5)
            // again lands between 1 and 6.
            for (float angle = -sectorStepSmall; angle > -Math.PI / 4; angle -= sectorStepSmall) {
                for (float scope = (angle / sectorStepSmall) % 5 == 0 ? distanceStep : 1 - (angle / sectorStepSmall)
                        % 5; scope < currentLevel.myLabirint.labyrinth.map.mapSizeX; scope += distanceStep) {
                    int offX = (int) Math.round(eyePosition[0] + Math.sin(lookRot + angle) * scope);
                    int offY = (int) Math.round(eyePosition[1] + Math.cos(lookRot + angle) * scope);
                    if (currentLevel.myLabirint.labyrinth.map.getRoad(offX, offY)) {
                        isVisible[offX][offY] = true;
                    } else if (scope > 0.8f) {
                        break;
                    }
                }
            }
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            //рисуем тайлы
            for (int x2 = 0; x2 < currentLevel.myLabirint.labyrinth.map.mapSizeX; x2++) {
               for (int y2 = 0; y2 < currentLevel.myLabirint.labyrinth.map.mapSizeY; y2++) {
                    if (roadTiles[x2][y2] != null) {
                        boolean draw = false;
                        // невидимый тайл рисуем, если виден соседний
                        if (!isVisible[x2][y2]) {
                            // The bounds checks keep neighbour lookups inside the grid for cells
                            // on the map border.
                            if (x2 >0 && isVisible[x2-1][y2] ) {
                                draw = true;
                            }
                            if (x2 < currentLevel.myLabirint.labyrinth.map.mapSizeX -1 && isVisible[x2+1][y2] ) {
                                draw = true;
                            }
                            if (y2 >0 && isVisible[x2][y2-1] ) {
                                draw = true;
                            }
                            if (y2 < currentLevel.myLabirint.labyrinth.map.mapSizeY -1 && isVisible[x2][y2+1] ) {
                                draw = true;
                            }
                        }else {
                            draw = true;
                        }
                        if (draw) {
                            // The two spot lights are global uniforms, so they are set just before
                            // each tile to that cell's own torches.
                            setSpotLights(x2, y2, currentLevel);
                            roadTiles[x2][y2].draw(x2, y2, 0, 0, 0, 0, 1, 1, 1, stoneTexture, 0);
                        }
                    }
                }
           }

            //факелы и сталактиты
            for (int x2 = 0; x2 < currentLevel.myLabirint.labyrinth.map.mapSizeX; x2++) {
                // Repeats the same visibility test in a second pass, so torches and stalactites
                // are drawn after all floor tiles.
                for (int y2 = 0; y2 < currentLevel.myLabirint.labyrinth.map.mapSizeY; y2++) {
                    if (roadTiles[x2][y2] != null) {
                        boolean draw = false;
                        // невидимый тайл рисуем, если виден соседний
                        if (!isVisible[x2][y2]) {
                            if (x2 >0 && isVisible[x2-1][y2] ) {
                                draw = true;
                            }
                            if (x2 < currentLevel.myLabirint.labyrinth.map.mapSizeX -1 && isVisible[x2+1][y2] ) {
                                draw = true;
                            }
                            if (y2 >0 && isVisible[x2][y2-1] ) {
                                draw = true;
                            }
                            if (y2 < currentLevel.myLabirint.labyrinth.map.mapSizeY -1 && isVisible[x2][y2+1] ) {
                                draw = true;
                            }
                        }else {
                            draw = true;
                        }
                        if (draw) {
                            // drawPeschera also spawns and animates the flames of the torch in
                            // that cell.
                            torch.drawPeschera(currentLevel, x2, y2);
                            Level4_Labirint_Peschera.MyLabirint.Decor decor = currentLevel.myLabirint.staticDecor[x2][y2];
                            if(decor != null) {
                                switch (decor.type) {
                                    // The turn x2 * 17 + y2 * 24 depends only on the cell, so each
                                    // stalactite keeps the same turn every frame.
                                    case 0: stalactite.draw(decor.x, decor.y, decor.z, 0, 0, x2 * 17 + y2 * 24, 1, 1, 1, stoneTexture, 0); break;
                                    default: break;
                                }
                            }
                        }
                    }
                }
            }

            GLES20.glEnable(GLES20.GL_CULL_FACE);
            //выход
            if (isVisible[currentLevel.myLabirint.labyrinth.map.finish[0]][currentLevel.myLabirint.labyrinth.map.finish[1]]) {

                // The sea past the exit is drawn only while the finish cell itself is visible, and
                // ExitRenderer draws it only for an edge finish.
                exit.draw();
            }

        }

        /**
         * Flicker rule per torch: power rises 0.03 per frame and drops 0.4 once it exceeds 1.1, or
         * earlier with a 10% chance per frame once it is above 0.9. Starting at 0.7, it climbs for
         * 7 to 14 frames and falls back to about 0.5 to 0.7.
         */
        private void flickerFires(Level4_Labirint_Peschera currentLevel) {
            //вспышки факелов
            for (int x2 = 0; x2 < currentLevel.myLabirint.labyrinth.map.mapSizeX; x2++) {
                for (int y2 = 0; y2 < currentLevel.myLabirint.labyrinth.map.mapSizeY; y2++) {
                    if (currentLevel.myLabirint.fakels[x2][y2] != null) {

                        currentLevel.myLabirint.fakels[x2][y2].firePower += 0.03;
                        // && binds tighter than ||, so the test reads as power > 1.1, or power >
                        // 0.9 together with the random draw.
                        if (currentLevel.myLabirint.fakels[x2][y2].firePower > 1.1 || currentLevel.myLabirint.fakels[x2][y2].firePower > 0.9 && Math.random() < 0.1) {
                            currentLevel.myLabirint.fakels[x2][y2].firePower -= 0.4;
                        }
                    }
                }
            }
        }

        /**
         * The eye stays 1 unit behind the girl along the eased heading, at height 0.8 looking at
         * 0.4. With rotation 90 degrees the eye sits at x - 1.
         */
        public void setCamera(Level4_Labirint_Peschera currentLevel, float x, float y) {

            rotation +=   (currentLevel.girl.turnZ - rotation) * 0.2f;

            lookTo[0] = x;
            lookTo[1] = y;
            lookTo[2] = 0.4f;

            eyePosition[0] =   (float) (lookTo[0] - Math.sin(Math.toRadians(rotation))* 1);
            eyePosition[1] =    (float) (lookTo[1] - Math.cos(Math.toRadians(rotation))* 1);
            eyePosition[2] =   0.8f;

            setEye();
        }

        /**
         * Each light is four floats: x, y, z and power. A cell without an assigned torch sets the
         * power to 0 and leaves the old position, which then has no effect.
         */
        private void setSpotLights(int x2, int y2, Level4_Labirint_Peschera currentLevel) {
            Level4_Labirint_Peschera.MyLabirint.Fakel fakel = currentLevel.myLabirint.light0[x2][y2];
            if (fakel != null) {
                GLES_Programs.spotLight0[3] = fakel.firePower;
                GLES_Programs.spotLight0[0] = fakel.x;
                GLES_Programs.spotLight0[1] = fakel.y;
                GLES_Programs.spotLight0[2] = fakel.z;
            } else {
                GLES_Programs.spotLight0[3] = 0;
            }
            fakel = currentLevel.myLabirint.light1[x2][y2];
            if (fakel != null) {
                GLES_Programs.spotLight1[3] = fakel.firePower;
                GLES_Programs.spotLight1[0] = fakel.x;
                GLES_Programs.spotLight1[1] = fakel.y;
                GLES_Programs.spotLight1[2] = fakel.z;
            } else {
                GLES_Programs.spotLight1[3] = 0;
            }
        }

        /**
         * Fills a grid the size of the map with a tile mesh per road cell and null elsewhere. The
         * choice depends on how many of the four neighbours are road and which ones. Cells with
         * none or with all four both take the default mesh.
         */
        public void buildRoadTiles(Level4_Labirint_Peschera currentLevel) {
            roadTiles = new Model3D[currentLevel.myLabirint.labyrinth.map.mapSizeX][currentLevel.myLabirint.labyrinth.map.mapSizeY];
            Model3D model;
            for (int x = 0; x < currentLevel.myLabirint.labyrinth.map.mapSizeX; x++) {
                for (int y = 0; y < currentLevel.myLabirint.labyrinth.map.mapSizeY; y++) {
                    if (currentLevel.myLabirint.labyrinth.map.getRoad(x, y)) {
                        // Neighbour lookups at x or y minus 1 and plus 1 reach outside the grid on
                        // border cells, so getRoad is relied on to answer for those coordinates.
                        boolean topStep = currentLevel.myLabirint.labyrinth.map.getRoad(x, y - 1);
                        boolean leftStep = currentLevel.myLabirint.labyrinth.map.getRoad(x - 1, y);
                        boolean bottomStep = currentLevel.myLabirint.labyrinth.map.getRoad(x, y + 1);
                        boolean rightStep = currentLevel.myLabirint.labyrinth.map.getRoad(x + 1, y);

                        // A finish on the map edge gets an extra open side toward that edge, so
                        // its tile opens onto the sea ExitRenderer draws.
                        if (currentLevel.myLabirint.labyrinth.map.finish[0] == x && currentLevel.myLabirint.labyrinth.map.finish[1] == y && exit.finishAtEdge) {
                            switch (exit.finishSide) {
                                case 0:
                                    bottomStep = true;
                                    break;
                                // The side codes match ExitRenderer: 0 opens toward y + 1, -90
                                // toward x - 1, 90 toward x + 1 and 180 toward y - 1.
                                case -90:
                                    leftStep = true;
                                    break;
                                case 90:
                                    rightStep = true;
                                    break;
                                case 180:
                                    topStep = true;
                                    break;
                                default:
                                    break;
                            }
                        }

                        switch ((topStep ? 1 : 0) + (leftStep ? 1 : 0) + (bottomStep ? 1 : 0) + (rightStep ? 1 : 0)) {
                            // A single opening is a dead end. Its turn is chosen by which side is
                            // open, checked in the order top, left, bottom.
                            case 1:
                                if (topStep) model = sector1Rot0;
                                else if (leftStep) model = sector1Rot90;
                                else if (bottomStep) model = sector1Rot180;
                                else model = sector1Rot270;
                                break;
                            case 2:
                                // Two openings: adjacent pairs give a corner, with top-left 0,
                                // top-right 270, left-bottom 90 and bottom-right 180. Opposite
                                // pairs give the straight sector3 mesh, at 0 for top-bottom and at
                                // 90 for left-right.
                                if (topStep) {
                                    if (leftStep) model = sector2Rot0;
                                    else if (rightStep) model = sector2Rot270;
                                    else model = sector3Rot0;
                                } else if (leftStep) {
                                    if (bottomStep) model = sector2Rot90;
                                    else model = sector3Rot90;
                                } else model = sector2Rot180;
                                break;
                            case 3:
                                // Three openings form a T-junction, and its turn is chosen by the
                                // one closed side.
                                if (!topStep) model = sector4Rot90;
                                else if (!leftStep) model = sector4Rot180;
                                else if (!bottomStep) model = sector4Rot270;
                                else model = sector4Rot0;
                                break;
                            default:
                                model = sector5;
                                break;
                        }
                        roadTiles[x][y] = model;
                    }
                }
            }
            Log.d("TMP", "allroad create end");
        }

        @Override
        public boolean isReady() {
            // Readiness here waits only on the frame count, not on mesh loading. draw does not
            // consult it.
            return frame > 30;
        }

        class ExitRenderer {

            final Texture waterTexture = texturesCash.new Texture(R.drawable.water0);
            boolean finishAtEdge;
            int finishSide;
            final BG_3_DROP background;

            /**
             * Picks the finish side from the edge the finish cell lies on, checked in the order
             * left, right, bottom (y 0), top. A corner cell takes the first match. A finish inside
             * the map leaves finishAtEdge false, and draw then shows nothing.
             */
            public ExitRenderer(Level4_Labirint_Peschera currentLevel) {
                //если финиш на краю измер. массива - рисуем "море"
                if (currentLevel.myLabirint.labyrinth.map.finish[0] == 0) {
                    finishAtEdge = true;
                    finishSide = -90;
                }else if (currentLevel.myLabirint.labyrinth.map.finish[0] == currentLevel.myLabirint.labyrinth.map.mapSizeX-1) {
                    finishAtEdge = true;
                    finishSide = 90;
                }else if (currentLevel.myLabirint.labyrinth.map.finish[1] == 0) {
                    finishAtEdge = true;
                    finishSide = 180;
                }else if (currentLevel.myLabirint.labyrinth.map.finish[1] == currentLevel.myLabirint.labyrinth.map.mapSizeY-1) {
                    finishAtEdge = true;
                    finishSide = 0;
                }

                background = new BG_3_DROP(10);
                background.BG_SIZE = 100;
                background.imagesX = 3;
                background.imagesY = 3;
                // The sea plane sits 4 units below the floor.
                background.z = -4;
                background.fonWaveLenght  = 1;
            }

            void remove() {
                waterTexture.remove();
            }

            void draw() {
                if (finishAtEdge) {
                    background.draw(waterTexture);
                }
            }
        }
    }

    /**
     * A bridge over water along x = 0, one animated bridge mesh per row. Rows with a pregradi
     * entry play their animation as the girl approaches. A mountain fades in on the last row, and
     * a dragon circles ahead.
     */
    public class Level3_MostRenderer extends Scene {

        final TexturesCash.Texture waterTexture = texturesCash.new Texture(R.drawable.water0);
        final TexturesCash.Texture roadTexture = texturesCash.new Texture(R.drawable.road0);

        final Model3D bridgeModel = new Model3D("most.db", "bridge_animated_", 0.5f, null, null, 0);

        final CristalRenderer cristalRenderer = new CristalRenderer(null);

        //babochki
        final float[] butterflyColor = {1, 1, 1, 1};
        final Model3D butterflyModel = new Model3D("babochka.db", "butterfly_", 0.3f, butterflyColor, null, 0);

        final ArrayList<Texture> butterflyTextures = new ArrayList<Texture>();

        /**
         * The alpha starts at 0 and grows 0.01 per frame while the last row is in view, reaching
         * full after 100 such frames. It is not reset while the scene lives.
         */
        final float[] mountainColor = { 1, 1, 1, 0};
        final Model3D mountainModel = new Model3D("mountain.db", "mountain", 10, mountainColor, null, -1);

        final TexturesCash.Texture stoneTexture = texturesCash.new Texture(R.drawable.stone);

        public final BG_3_DROP bg_3_drop_level3 = new BG_3_DROP(5);
        /**
         * Base view range of 15 rows, stretched to 15..90 by quality and truncated to an integer.
         */
        final private int horizon = 15;

        final DragonRenderer dragonRenderer;

        public Level3_MostRenderer() {
            super();
            bg_3_drop_level3.BG_SIZE = 100;
            bg_3_drop_level3.imagesX = 1;
            bg_3_drop_level3.imagesY = 7;
            bg_3_drop_level3.square.setTexture(waterTexture.getTexture());

            frame = 0;

            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_0));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_1));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_2));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_3));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_4));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_5));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_6));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_7));

            dragonRenderer = new DragonRenderer();
        }

        @Override
        void remove() {
            Log.d("SCENE", "Level2_PescheraLineRenderer remove");
            waterTexture.remove();
            roadTexture.remove();
            bridgeModel.remove();
            cristalRenderer.remove();

            butterflyModel.remove();

            for (Texture texture : butterflyTextures) {
                texture.remove();
            }

            dragonRenderer.remove();
            mountainModel.remove();
            stoneTexture.remove();
        }

        @Override
        public void draw(Level level) {

            int horizontNow = (int) (horizon * (1 + 5 * fpsCounter.quality));
            final Level3_Most currentLevel = ((Level3_Most) level);
            float cameraX = currentLevel.girl.x;
            float cameraY = currentLevel.girl.y;

            GLES_Programs.ambiLightPosition[0] = cameraX;
            GLES_Programs.ambiLightPosition[1] = cameraY;
            GLES_Programs.ambiLightPosition[2] = currentLevel.girl.z + 10;

            // The camera depends only on the girl's y and height, not her x.
            setCamera(currentLevel, cameraY);

            waterProgram.useProgram();
            // The water texture was bound to the backdrop in the constructor, so it is drawn
            // without one here.
            bg_3_drop_level3.draw();
            ambiLightProgram.useProgram();
            if (isReady()) {
                girlRun.draw(cameraX, cameraY, currentLevel.girl.z, currentLevel.girl.turnZ, 0.5f, currentLevel.girl.frame);
                dragonRenderer.drawMost(currentLevel);
            }

            GLES20.glDisable(GLES20.GL_CULL_FACE);

            // Rows stop at road.size, so nothing is drawn past the last bridge piece.
            for (int y = (int) (cameraY - 3); y < cameraY + horizontNow && y < currentLevel.road.size; y++) {

                //дорога
                if (currentLevel.road.pregradi.get(y) == null) {
                    // A plain row shows bridge frame 0, turned 180 on odd rows.
                    bridgeModel.draw(0, y, 8f, 0, 0, (y % 2) * 180, 1, 1, 1, roadTexture, 0);
                } else {
                    // A row with an entry is turned 0 for positive values and 180 otherwise. Its
                    // frame is 55 - (rows ahead * 10), clamped to 0 .. meshs - 1. Rows 6 or more
                    // ahead show frame 0, a row 5 ahead shows frame 5, and the row under the girl
                    // asks for 55, so the animation runs as she closes in.
                    bridgeModel.draw(0, y, 8f, 0, 0, currentLevel.road.pregradi.get(y) > 0 ? 0 : 180, 1, 1, 1, roadTexture,
                            currentLevel.road.pregradi.get(y) == null ? 0 :
                                    (int) Math.min(Math.max(0,
                                            55 - (y - cameraY) * 10), bridgeModel.meshs.size() - 1));
                }

                //кристалы
                if (currentLevel.bonuses.get(y) != null) {
                    // Crystals are drawn with their own colour and are not affected by the
                    // bridge's draw state.
                    cristalRenderer.draw(currentLevel.bonuses.get(y));
                }
                if (y == currentLevel.road.size - 1) {
                    // The mountain sits at the bridge height of 8 on the final row.
                    mountainModel.draw(0, y, 8f, 0, 0, 0, 1, 1, 1, stoneTexture, 0);
                    mountainColor[3] = Math.min(1, mountainColor[3] + 0.01f);
                }
            }
            // Counts butterflies only for the log line below.
            int butterflyCount = 0;
            //babochi
            for (Level.Butterfly butterfly : currentLevel.allButterflies) {
                butterflyColor[3] = (100 - butterfly.frame) * 1f / 100;
                butterflyModel.draw(butterfly.x, butterfly.y, butterfly.z, 0, 0, -butterfly.zTurn, 1, 1, 1, butterflyTextures.get(butterfly.texture), butterfly.frame);
                butterflyCount++;
            }
            if (butterflyCount > 0) {
                Log.e("TMP", "b=" + butterflyCount);
            }
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }

        /**
         * The eye stays 2 rows behind. Its height is whichever is higher: 7.5, or 1.45 above the
         * look point.
         */
        private void setCamera(Level3_Most currentLevel, float camY) {

            // Set the camera position (View matrix)
            lookTo[0] = 0;
            lookTo[1] = camY;
            lookTo[2] = currentLevel.girl.z + 0.5f;

            eyePosition[0] = lookTo[0];
            eyePosition[1] = lookTo[1] - 2 ;
            eyePosition[2] =  Math.max(8f - 0.5f, lookTo[2]+1.45f);
            setEye();
        }

        @Override
        public boolean isReady() {
            // The bridge mesh is checked too, because draw addresses its animation frames by
            // index.
            return girlRun.run_body.isLoaded && girlRun.run_dress.isLoaded && bridgeModel.isLoaded;
        }

    }

    /**
     * A straight cave drawn row by row along x = 0, with a pair of torch lights per row. Rows
     * within the view range are opaque and farther rows fade toward the horizon. Past the cave's
     * end it draws water, sky and bridge pieces, and torch flames are drawn last from far to near.
     */
    class Level2Renderer extends Scene {

        /**
         * Cleared at the start of each draw, so the water and sky past the cave's end are drawn
         * once per frame.
         */
        private boolean backgroundDrawn;

        /**
         * Shared by every model in this scene, so setting its alpha fades whatever is drawn next.
         */
        final float[] lightColor = {1, 1, 1, 1};
        final TexturesCash.Texture stoneTexture = texturesCash.new Texture(R.drawable.stone);

        /**
         * The cave mesh is drawn on every fifth row and spans those five rows.
         */
        final int stepCount = 5;

        final Model3D caveModel = new Model3D("cave_line.db", "cave1_", 8.3333f, lightColor, null, 0);
        /**
         * Base opaque range of 30 rows, giving 30..180 with quality; the fade band then reaches
         * twice as far.
         */
        private final int visibleRange = 30;
        final Model3D pickaxeModel = new Model3D("cave_line.db", "kirka", 15f / 2, lightColor, null, -1);
        final Model3D cartModel = new Model3D("cave_line.db", "tachka", 15f / 2, lightColor, null, -1);
        final Texture decorTexture = texturesCash.new Texture(R.drawable.decor_cave);

        final Model3D stalactiteModel = new Model3D("cave_line.db", "stalactity", 8.3f, lightColor, null, -1);

        final Girl_FailBack failBackGirl = new Girl_FailBack();

        final TorchRenderer torch = new TorchRenderer();

        final Texture waterTexture = texturesCash.new Texture(R.drawable.water0);

        final Texture roadTexture = texturesCash.new Texture(R.drawable.road0);
        final Model3D bridgeModel = new Model3D("most.db", "bridge_animated_", 0.5f, lightColor, null, 0);
        public final BG_3_DROP background = new BG_3_DROP(10);
        final int fogSteps = 3;

        final SkyRenderer sky = new SkyRenderer();

        public Level2Renderer() {
            super();
            background.BG_SIZE = 100;
            background.imagesX = 1;
            background.imagesY = 7;
            background.square.setTexture(waterTexture.getTexture());

            frame = 0;
            // draw selects no program of its own, so this scene draws with whichever program is
            // current, starting with the one selected here.
            ambiLight2SpotProgram.useProgram();
        }

        @Override
        void remove() {
            Log.d("SCENE", "Level2_PescheraLineRenderer remove");
            waterTexture.remove();
            roadTexture.remove();
            bridgeModel.remove();
            stoneTexture.remove();
            caveModel.remove();
            pickaxeModel.remove();
            cartModel.remove();
            decorTexture.remove();
            torch.remove();
            stalactiteModel.remove();
            failBackGirl.remove();
            sky.remove2();
        }

        @Override
        public void draw(Level level) {

            backgroundDrawn = false;
            // With quality 0.2 this gives 30 * 2 = 60 rows opaque and a horizon at 120.
            int visibleRangeNow = (int) (visibleRange * (5 * fpsCounter.quality + 1));
            int horizon = 2 * visibleRangeNow;

            final Level2_PescheraLine currentLevel = ((Level2_PescheraLine) level);

            float cameraY = currentLevel.girl.y;
            float cameraX = currentLevel.girl.x;
            GLES_Programs.ambiLightPosition[0] = cameraX;
            GLES_Programs.ambiLightPosition[1] = cameraY;
            GLES_Programs.ambiLightPosition[2] = currentLevel.girl.z + 10;

            setCamera(currentLevel, cameraY);

            if (isReady()) {
                // Action 0 runs and action 5 plays the backward fall, both at scale 1.5; other
                // actions show no girl.
                switch (currentLevel.girl.action) {
                    case 0:
                        girlRun.draw(cameraX, cameraY, currentLevel.girl.z, currentLevel.girl.turnZ, 1.5f, currentLevel.girl.frame);
                        break;
                    case 5:
                        failBackGirl.draw(cameraX, cameraY, currentLevel.girl.z, currentLevel.girl.turnZ, 1.5f, currentLevel.girl.frame);
                        break;
                    default:
                        break;
                }
            }

            // Near rows are drawn fully opaque.
            lightColor[3] = 1;
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            //задний ряд
            for (int y = (int) (currentLevel.girl.y - 10); y < currentLevel.girl.y + visibleRangeNow; y++) {
                // Rows from 10 behind the girl up to the edge of the opaque range.
                drawRow(currentLevel, y, horizon);
            }

            //передний ряд
            for (int y = (int) (currentLevel.girl.y + horizon); y >= currentLevel.girl.y + visibleRangeNow; y--) {
                // Far rows are drawn from the horizon inward, with alpha falling linearly across
                // the band. For girl y 0, range 30 and horizon 60, row 30 is opaque, row 45 half
                // and row 60 invisible.
                lightColor[3] = Math.min(1, 1 - (y * 1f - (currentLevel.girl.y + visibleRangeNow)) / (horizon - visibleRangeNow));
                drawRow(currentLevel, y, horizon);
            }
            // The flame pass starts at the last cave row or the horizon, whichever is nearer, and
            // ends 3 rows behind the girl. Its alpha is clamped to 0..1, so near rows come out at
            // 1.
            for (int y = (int) Math.min(currentLevel.road.size - 1, currentLevel.girl.y + horizon); y >= currentLevel.girl.y - 3; y--) {
                lightColor[3] = Math.max(0, Math.min(1, 1 - (y * 1f - (currentLevel.girl.y + visibleRangeNow)) / (horizon - visibleRangeNow)));

                // Flames are drawn apart from their torches, so their transparent quads come after
                // all cave geometry.
                torch.drawRoadFire(currentLevel, y);
            }

            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }

        /**
         * Torch power is multiplied by 4 here, as Level9 does for its lights.
         */
        private void setSpotLights(int y, Level2_PescheraLine currentLevel) {
            Level2_PescheraLine.Road.Fakel fakel = currentLevel.road.fakels0.get(y);
            if (fakel != null) {
                GLES_Programs.spotLight0[3] = fakel.firePower * 4;
                GLES_Programs.spotLight0[0] = fakel.x;
                GLES_Programs.spotLight0[1] = fakel.y;
                GLES_Programs.spotLight0[2] = fakel.z;
            } else {
                GLES_Programs.spotLight0[3] = 0;
            }
            fakel = currentLevel.road.fakels1.get(y);
            if (fakel != null) {
                GLES_Programs.spotLight1[3] = fakel.firePower * 4;
                GLES_Programs.spotLight1[0] = fakel.x;
                GLES_Programs.spotLight1[1] = fakel.y;
                GLES_Programs.spotLight1[2] = fakel.z;
            } else {
                GLES_Programs.spotLight1[3] = 0;
            }
        }

        /**
         * Sets the row's lights before drawing anything on it. Inside the cave it draws the cave
         * mesh every fifth row, then the row's item and torch. Past road.size it draws the sea and
         * sky once per frame and a bridge piece every third row.
         */
        private void drawRow(Level2_PescheraLine currentLevel, int y, float horizon) {

            setSpotLights(y, currentLevel);
            if (y < currentLevel.road.size) {
                if (y % stepCount == 0) {
                    // The row number is passed where other draw calls pass the animation frame.
                    caveModel.draw(0, y, currentLevel.roadH, 0, 0, 0, 1, 1, 1, stoneTexture, y);
                }
                // The array holds two ints: a type (0, 1 or 2) and a side value that is scaled by
                // 0.85 to get x.
                int[] pregrada = currentLevel.road.pregradi.get(y);

                if (pregrada != null) {
                    switch (pregrada[0]) {
                        case 0:
                            // The turn y * 16 changes from row to row, so repeated items do not
                            // all face the same way.
                            cartModel.draw(pregrada[1] * 0.85f,
                                    y, currentLevel.roadH, 0, 0, y * 16, 1, 1, 1, decorTexture, 0);
                            break;
                        case 1:
                            pickaxeModel.draw(pregrada[1] * 0.85f,
                                    y, currentLevel.roadH, 0, 0, y * 16, 1, 1, 1, decorTexture, 0);
                            break;
                        case 2:
                            stalactiteModel.draw(pregrada[1] * 0.85f,
                                    y, currentLevel.roadH, 0, 0, y * 16, 1, 1, 1, stoneTexture, 0);
                            break;
                        default:
                            break;
                    }
                }

                // drawRoad advances the torch, draws its handle and spawns new flames; their
                // animation happens in drawRoadFire.
                torch.drawRoad(currentLevel, y);
            } else {
                // за концом пещеры один раз рисуем воду и небо
                if (!backgroundDrawn) {
                    // Set before drawing, so other rows past the end do not repeat the background
                    // this frame.
                    backgroundDrawn = true;
                    background.draw();
                    sky.draw2(0, currentLevel.girl.y, horizon);
                }
                if (y % 3 == 0) {
                    // Bridge pieces are scaled 3 and placed every third row, shifted back 2 rows.
                    bridgeModel.draw(0, y - 2, currentLevel.roadH, 0, 0, 0, 3, 3, 3, roadTexture, 0);
                }
            }
        }

        private void setCamera(Level2_PescheraLine currentLevel, float cameraY) {

            // Set the camera position (View matrix)
            lookTo[0] = 0;
            // The camera ignores the girl's x. The eye stays 5 rows behind and 2 above a point 2
            // over her height.
            lookTo[1] = cameraY;
            lookTo[2] = currentLevel.girl.z + 2;

            eyePosition[0] = lookTo[0];
            eyePosition[1] = lookTo[1] - 5;
            eyePosition[2] = lookTo[2] + 2;
            setEye();
        }

        @Override
        public boolean isReady() {
            // The cave and stalactite meshes are checked in addition to both girl poses.
            return girlRun.run_body.isLoaded && girlRun.run_dress.isLoaded && failBackGirl.failBack_body.isLoaded &&
                    failBackGirl.failBack_dress.isLoaded && caveModel.isLoaded && stalactiteModel.isLoaded;
        }
    }

    public class Level1_ZigzagRenderer extends Scene {

        /**
         * Shared by the rock road, the mountain and the crystals, which receive it in the
         * constructor. Setting its alpha fades all three together.
         */
        final float[] rockColor = {1, 1, 1, 1};
        //rock
        public final Model3D road = new Model3D("flyingRock.db", "rock_road_", 0.625f, rockColor, null, 0);
        final Texture rockTexture = texturesCash.new Texture(R.drawable.rock_texture33);

        //babochki
        final float[] butterflyColor = {1, 1, 1, 1};
        /**
         * Butterflies here are drawn at scale 1.
         */
        final Model3D butterflyModel = new Model3D("babochka.db", "butterfly_", 1, butterflyColor, null, 0);

        final ArrayList<Texture> butterflyTextures = new ArrayList<Texture>();

        final TexturesCash.Texture waterTexture = texturesCash.new Texture(R.drawable.water0);

        final Model3D mountainModel = new Model3D("mountain.db", "mountain", 10, rockColor, null, -1);
        final Texture stoneTexture = texturesCash.new Texture(R.drawable.stone);

        /**
         * Base look-ahead in road steps. lookBackAhead in draw adds a further 20% as a fade band.
         */
        final private int lookAhead = 30;
        final CristalRenderer cristalRenderer;
        final SkyRenderer skyRenderer;

        public final BG_3_DROP bgLevel1;

        final DragonRenderer dragonRenderer;

        public Level1_ZigzagRenderer() {
            super();
            cristalRenderer = new CristalRenderer(rockColor);
            skyRenderer = new SkyRenderer();
            // The water backdrop is built and configured in the constructor.
            bgLevel1 = new BG_3_DROP(10);

            bgLevel1.BG_SIZE = 100;
            bgLevel1.imagesX = 5;
            bgLevel1.imagesY = 5;
            bgLevel1.fonWaveLenght = 1;

            bgLevel1.BG_SIZE = 100;

            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_0));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_1));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_2));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_3));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_4));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_5));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_6));
            butterflyTextures.add(texturesCash.new Texture(R.drawable.babochka_7));

            frame = 0;
            dragonRenderer = new DragonRenderer();
        }

        @Override
        void remove() {
            Log.d("SCENE", "Level1_ZigzagRenderer remove");
            road.remove();
            rockTexture.remove();
            cristalRenderer.remove();

            butterflyModel.remove();
            for (Texture texture: butterflyTextures) {
                texture.remove();
            }
            waterTexture.remove();
            mountainModel.remove();
            stoneTexture.remove();
            dragonRenderer.remove();
            skyRenderer.remove2();
        }

        @Override
        public void draw(Level level) {
            // With quality 1 this is 180 steps, and lookBackAhead becomes 216.
            int lookAheadNow = (int) (lookAhead * (1 + 5 * fpsCounter.quality));

            int lookBackAhead = (int) (1.2f * lookAheadNow);

            final Level1_ZigZag currentLevel = (Level1_ZigZag) level;
            float cameraX = currentLevel.girl.x;
            float cameraY = currentLevel.girl.y;
            GLES_Programs.ambiLightPosition[0] = cameraX;
            GLES_Programs.ambiLightPosition[1] = cameraY;
            GLES_Programs.ambiLightPosition[2] = currentLevel.girl.z + 10;

            // The camera must be placed before the dragon is drawn, because its flight path reads
            // lookTo.
            setCamera(currentLevel, cameraX, cameraY);

            waterProgram.useProgram();
            bgLevel1.draw(waterTexture);

            ambiLightProgram.useProgram();

            if (isReady()) {
                dragonRenderer.drawZigzag(currentLevel);
                girlRun.draw(cameraX, cameraY, currentLevel.girl.z, currentLevel.girl.turnZ, 1, currentLevel.girl.frame);
            }

            //задняя часть дороги
            rockColor[3] = 1;
            // Steps from 2 behind the girl's current step up to the opaque range or the end of the
            // road.
            for (int i = Math.max(0, currentLevel.girl.currentRoadStep-2); i < currentLevel.girl.currentRoadStep + lookAheadNow && i < currentLevel.road.size; i++) {
                drawStep(currentLevel, i);

            }

            // The mountains get zGor 60, which gives them a turn of 30. The sky is scaled to twice
            // the fade range.
            skyRenderer.drawSky(cameraX, cameraY, 60, lookBackAhead * 2);

            //дорога на границе прозрачности
            for (int i = (int) Math.min(currentLevel.road.size-1,currentLevel.girl.currentRoadStep + lookBackAhead); i >= currentLevel.girl.currentRoadStep + lookAheadNow; i--) {
                // Drawn from the far end inward. The girl's offset from her current step shifts
                // the fade so it moves smoothly between steps. With a 30-step range, a 36-step
                // band and i = step + 33, alpha is 1 - 3/6 = 0.5 at zero offset and about 0.67
                // with an offset sum of 1.
                float xOff = cameraX - currentLevel.road.steps.get(currentLevel.girl.currentRoadStep).x;
                float yOff = cameraY - currentLevel.road.steps.get(currentLevel.girl.currentRoadStep).y;

                rockColor[3] = Math.min(1, 1 - (i * 1f - currentLevel.girl.currentRoadStep - lookAheadNow - (xOff + yOff)) / (lookBackAhead - lookAheadNow));
                drawStep(currentLevel, i);
            }

            //babochi
            for (Level.Butterfly butterfly : currentLevel.allButterflies) {
                // The same linear fade as the other scenes: alpha 1 at frame 0 and 0 at frame 100.
                butterflyColor[3] = (100 - butterfly.frame) * 1f / 100;
                butterflyModel.draw(butterfly.x, butterfly.y, butterfly.z, 0, 0, -butterfly.zTurn, 1, 1, 1, butterflyTextures.get(butterfly.texture), butterfly.frame);
            }

        }

        /**
         * Each rock's animation frame grows the further the girl is past it. A rock ahead of her
         * gets frame 0, and one a full row behind gets (1 + 0.1) * 15 = 16. Once the frame passes
         * the mesh count the rock is no longer drawn.
         */
        private void drawStep(Level1_ZigZag currentLevel, int i) {

            float xOff = currentLevel.girl.x - currentLevel.road.steps.get(i).x;
            int frameNow = (int) Math.max (0,  (currentLevel.girl.y - currentLevel.road.steps.get(i).y + xOff + 0.1f) * 15);

            float turnZ2 = 0;
            // A step is turned -90 when the road moves toward +x into it. The first step looks at
            // the next step instead, since it has no previous one, which needs at least two steps.
            if (i == 0) {
                if (currentLevel.road.steps.get(i + 1).x - currentLevel.road.steps.get(i).x > 0) {
                    turnZ2 = -90;
                }
            }
            if (i > 0) {
                if (currentLevel.road.steps.get(i).x - currentLevel.road.steps.get(i - 1).x > 0) {
                    turnZ2 = -90;
                }
            }

            // The mountain stands on the final step with that step's turn.
            if (i == currentLevel.road.size-1) {
                mountainModel.draw(currentLevel.road.steps.get(i).x, currentLevel.road.steps.get(i).y, 2.5f, 0, 0, turnZ2, 1, 1, 1, stoneTexture, 0);
            }
            if (frameNow < road.meshs.size()) {
                road.draw(currentLevel.road.steps.get(i).x, currentLevel.road.steps.get(i).y, 2.5f, 0, 0, turnZ2,1,1,1, rockTexture, frameNow);
            }

            if (currentLevel.bonuses.get(i) != null) {
                cristalRenderer.draw(currentLevel.bonuses.get(i));
            }
        }

        /**
         * A diagonal view from 3 back in x and y. The eye stays at least 2 above the look point
         * and never below 5.
         */
        private void setCamera(Level1_ZigZag currentLevel, float cameraX, float cameraY) {

            // Set the camera position (View matrix)
            lookTo[0] = cameraX;
            lookTo[1] = cameraY;
            lookTo[2] = currentLevel.girl.z + 2;

            eyePosition[0] = lookTo[0] - 3;
            eyePosition[1] = lookTo[1] - 3;
            eyePosition[2] =   Math.max(lookTo[2] + 2, 5);
            setEye();
        }

        @Override
        public boolean isReady() {
            // Also waits 30 frames after the scene is built, so the girl and dragon appear only
            // after that delay.
            return road.isLoaded && frame > 30 && girlRun.run_body.isLoaded && girlRun.run_dress.isLoaded;
        }

    }

    /**
     * Draws bonus crystals with a shared animated mesh. The colour array may be null or a scene's
     * shared array whose alpha that scene controls.
     */
    class CristalRenderer {
        final Model3D cristalModel;
        final Texture cristalTexture;

        public CristalRenderer(float[] color) {
            cristalModel = new Model3D("cristal.db", "cristal_", 0.2f, color, null, 0);
            cristalTexture = texturesCash.new Texture(R.drawable.cristal_texture);
        }

        void remove() {
            cristalModel.remove();
            cristalTexture.remove();
        }

        void draw(Level.Bonus bonus) {
            // Before the meshes are loaded the list is empty and nothing is drawn, which also
            // avoids the remainder by zero below.
            if (!cristalModel.meshs.isEmpty()) {
                // кадр анимации кристалла зависит от времени и положения
                int meshIndex = (int) (frame / 3 + bonus.y) % cristalModel.meshs.size();
                // The chosen mesh takes this bonus's colour just before it is drawn, so one mesh
                // serves crystals of different colours. With frame 30, bonus.y 7 and 8 meshes, the
                // index is (10 + 7) % 8 = 1.
                cristalModel.meshs.get(meshIndex).color = bonus.color;
                cristalModel.draw(bonus.x, bonus.y, bonus.z, 0, 0, 0, bonus.size, bonus.size, bonus.size, cristalTexture, meshIndex);
            }
        }
    }

    /**
     * Castle labyrinth. It builds tiles and traces visibility like the cave scene, but draws only
     * cells a ray reached. With each visible tile it draws that cell's decor and torch. It also
     * shows the sleeping dragon with a gate whose door opens over time, and a row of stepping
     * stones over the sea past an edge finish.
     */
    class Level0Renderer extends Scene {

        float rotation;
        Model3D[][] roadTiles;

        final static float tileSize = 0.5f;
        final Model3D sector1Rot0 = new Model3D("dekor_zamka_poSectoram.db", "sector1_0", tileSize, null, null, -1);
        final Model3D sector1Rot90 = new Model3D("dekor_zamka_poSectoram.db", "sector1_90", tileSize, null, null, -1);
        final Model3D sector1Rot180 = new Model3D("dekor_zamka_poSectoram.db", "sector1_180", tileSize, null, null, -1);
        final Model3D sector1Rot270 = new Model3D("dekor_zamka_poSectoram.db", "sector1_270", tileSize, null, null, -1);

        final Model3D sector2Rot0 = new Model3D("dekor_zamka_poSectoram.db", "sector2_0", tileSize, null, null, -1);
        final Model3D sector2Rot90 = new Model3D("dekor_zamka_poSectoram.db", "sector2_90", tileSize, null, null, -1);
        final Model3D sector2Rot180 = new Model3D("dekor_zamka_poSectoram.db", "sector2_180", tileSize, null, null, -1);
        final Model3D sector2Rot270 = new Model3D("dekor_zamka_poSectoram.db", "sector2_270", tileSize, null, null, -1);

        final Model3D sector3Rot0 = new Model3D("dekor_zamka_poSectoram.db", "sector3_0", tileSize, null, null, -1);
        final Model3D sector3Rot90 = new Model3D("dekor_zamka_poSectoram.db", "sector3_90", tileSize, null, null, -1);
        final Model3D sector4Rot0 = new Model3D("dekor_zamka_poSectoram.db", "sector4_0", tileSize, null, null, -1);
        final Model3D sector4Rot90 = new Model3D("dekor_zamka_poSectoram.db", "sector4_90", tileSize, null, null, -1);
        final Model3D sector4Rot180 = new Model3D("dekor_zamka_poSectoram.db", "sector4_180", tileSize, null, null, -1);
        final Model3D sector4Rot270 = new Model3D("dekor_zamka_poSectoram.db", "sector4_270", tileSize, null, null, -1);

        final Model3D sector5Rot0 = new Model3D("dekor_zamka_poSectoram.db", "sector5_0", tileSize, null, null, -1);

        /**
         * The sleeping dragon uses a mesh from the dragon file distinct from the flying one.
         */
        final Model3D sleepingDragon = new Model3D("dragon.db", "sleep_level0", 1.6f, null, null, -1);
        final Texture dragonTexture = texturesCash.new Texture(R.drawable.dragon_texture);
        final Model3D fence = new Model3D("decor_zamka.db", "zabor", tileSize, null, null, -1);
        final Model3D door = new Model3D("decor_zamka.db", "door_", tileSize, null, null, 0);
        final Texture metalTexture = texturesCash.new Texture(R.drawable.metal_3);

        final Texture roadTexture = texturesCash.new Texture(R.drawable.road2);

        final static float sampleStep = 0.1f;
        final static float sampleStepSmall = 0.01f;

        final DragonFinishRenderer finish;
        final DecorRenderer decor;
        final TorchRenderer torch;

        /**
         * finish must exist before buildRoadTiles, because the edge side it finds opens the finish
         * tile.
         */
        public Level0Renderer(Level0_LabirintDrakona startLevel) {
            super();

            finish = new DragonFinishRenderer(startLevel);
            buildRoadTiles(startLevel);

            Log.d("SCENE", "Level0_LabirintDraconaRenderer create");
            girlStay = new GirlStayRenderer();
            decor = new DecorRenderer();
            torch = new TorchRenderer();

            frame = 0;
        }

        @Override
        public void remove() {
            Log.d("SCENE", "Level0_LabirintDraconaRenderer remove");
            decor.remove();
            roadTexture.remove();
            torch.remove();

            sector1Rot0.remove();
            sector1Rot90.remove();
            sector1Rot180.remove();
            sector1Rot270.remove();
            sector2Rot0.remove();
            sector2Rot90.remove();
            sector2Rot180.remove();
            sector2Rot270.remove();
            sector3Rot0.remove();
            sector3Rot90.remove();
            sector4Rot0.remove();
            sector4Rot90.remove();
            sector4Rot180.remove();
            sector4Rot270.remove();
            sector5Rot0.remove();
            sleepingDragon.remove();
            dragonTexture.remove();
            fence.remove();
            door.remove();
            metalTexture.remove();
            finish.remove();
        }

        @Override
        public void draw(Level level) {

            Level0_LabirintDrakona currentLevel = ((Level0_LabirintDrakona) level);
            // A fixed light position, here with a negative z.
            GLES_Programs.ambiLightPosition[0] = 1000;
            GLES_Programs.ambiLightPosition[1] = 700;
            GLES_Programs.ambiLightPosition[2] = -1000;
            setCamera(currentLevel);

            ambiLight2SpotProgram.useProgram();
            // Status 0 shows the standing girl and 1 the running one, both at scale 0.2.
            switch (currentLevel.girl.status){
                case 0:  girlStay.draw(currentLevel.girl.x, currentLevel.girl.y, 0, currentLevel.girl.turnZ, 0.2f, 0); break;
                case 1: girlRun.draw(currentLevel.girl.x, currentLevel.girl.y, 0, currentLevel.girl.turnZ, 0.2f, currentLevel.girl.frame); break;
                default: break;
            }

            // шаги трассировки видимости зависят от качества
            float sectorStepSmall = sampleStepSmall * (1 - 0.5f * fpsCounter.quality);
            // As in the cave scene, higher quality shortens both steps by up to half.
            float distanceStep = (1 - 0.5f * fpsCounter.quality) * sampleStep;

            // Updates torch power before setSpotLights reads it for the tiles.
            flickerFires(currentLevel);

            boolean[][] isVisible = new boolean[currentLevel.myLabirint.labyrinth.map.mapSizeX][currentLevel.myLabirint.labyrinth.map.mapSizeY];
            //угол камеры
            float lookRot = (float) Math.atan2(lookTo[0] - eyePosition[0], lookTo[1] - eyePosition[1]);
            // Fan of rays from 0 to 45 degrees on one side of the view heading, then the mirror
            // fan below.
            for (float angle = 0; angle < Math.PI / 4; angle += sectorStepSmall) {
                // Rays whose ratio angle/sectorStepSmall is an exact multiple of 5, such as the
                // first at angle 0, start 1 unit out; every other ray starts one step from the
                // eye.
                for (float scope = (angle / sectorStepSmall) % 5 != 0 ? distanceStep : 1;
                     scope < currentLevel.myLabirint.labyrinth.map.mapSizeX; scope += distanceStep) {
                    int offX = (int) Math.round(eyePosition[0] + Math.sin(lookRot + angle) * scope);
                    int offY = (int) Math.round(eyePosition[1] + Math.cos(lookRot + angle) * scope);
                    if (currentLevel.myLabirint.labyrinth.map.getRoad(offX, offY)) {
                        isVisible[offX][offY] = true;
                    } else if (scope > 0.8f) {
                        break;
                    }
                }
            }
            for (float angle = -sectorStepSmall; angle > -Math.PI / 4; angle -= sectorStepSmall) {
                for (float scope = (angle / sectorStepSmall) % 5 != 0 ? distanceStep : 1;
                     scope < currentLevel.myLabirint.labyrinth.map.mapSizeX; scope += distanceStep) {
                    int offX = (int) Math.round(eyePosition[0] + Math.sin(lookRot + angle) * scope);
                    int offY = (int) Math.round(eyePosition[1] + Math.cos(lookRot + angle) * scope);
                    if (currentLevel.myLabirint.labyrinth.map.getRoad(offX, offY)) {
                        isVisible[offX][offY] = true;
                    } else if (scope > 0.8f) {
                        break;
                    }
                }
            }

            for (int x = 0; x < currentLevel.myLabirint.labyrinth.map.mapSizeX; x++) {
                for (int y = 0; y < currentLevel.myLabirint.labyrinth.map.mapSizeY; y++) {
                    // Unlike the cave scene, neighbours of visible cells are not drawn here.
                    if (roadTiles[x][y] != null && isVisible[x][y]) {
                        setSpotLights(x, y, currentLevel);

                        roadTiles[x][y].draw(x, y, 0, 0, 0, 0, 1, 1, 1, roadTexture, 0);
                        // decor
                        decor.draw(currentLevel, x, y);
                        // Decor and torch reuse the spot lights just set for their cell.
                        torch.drawLabirint(currentLevel,x, y);
                    }
                }
            }

            //дракон
            if (currentLevel.dragon != null
                    && isVisible[Math.round(((Level0_LabirintDrakona.Dragon) currentLevel.dragon).x)][Math.round(((Level0_LabirintDrakona.Dragon) currentLevel.dragon).y)]) {
                // Reached only when the dragon exists and its rounded cell was reached by a ray.
                // Its cell's torches light it, and the gate and door are drawn only together with
                // it.
                setSpotLights(Math.round(((Level0_LabirintDrakona.Dragon) currentLevel.dragon).x),
                        Math.round(((Level0_LabirintDrakona.Dragon) currentLevel.dragon).y), currentLevel);
                sleepingDragon.draw(((Level0_LabirintDrakona.Dragon) currentLevel.dragon).x,
                        ((Level0_LabirintDrakona.Dragon) currentLevel.dragon).y, currentLevel.dragon.z, 0, 0,
                        ((Level0_LabirintDrakona.Dragon) currentLevel.dragon).turnZ, 1, 1, 1, dragonTexture, 0);

                if (currentLevel.zabor != null) {
                    fence.draw(((Level0_LabirintDrakona.Zabor) currentLevel.zabor).x,
                            ((Level0_LabirintDrakona.Zabor) currentLevel.zabor).y, currentLevel.zabor.z, 0, 0,
                            ((Level0_LabirintDrakona.Zabor) currentLevel.zabor).turnZ + 90, 1, 1,1, metalTexture,0);

                    door.draw(((Level0_LabirintDrakona.Zabor) currentLevel.zabor).x,
                            ((Level0_LabirintDrakona.Zabor) currentLevel.zabor).y, currentLevel.zabor.z, 0, 0,
                            ((Level0_LabirintDrakona.Zabor) currentLevel.zabor).turnZ + 90, 1,1,1, metalTexture , currentLevel.zabor.frame);
                    // The door frame is stored on the level's zabor and advances every second
                    // frame up to the last mesh, so the door opens only while the dragon is on
                    // screen.
                    if (frame % 2 == 0 && currentLevel.zabor.frame < door.meshs.size() -1) {
                        currentLevel.zabor.frame++;
                    }
                }
            }
            //выход
            if (isVisible[currentLevel.myLabirint.labyrinth.map.finish[0]][currentLevel.myLabirint.labyrinth.map.finish[1]]) {

                // The stepping stones and sea are drawn only while the finish cell is visible.
                finish.draw(currentLevel);
            }
        }

        /**
         * Same flicker rule as the cave scene: +0.03 per frame, and -0.4 above 1.1 or, by chance,
         * above 0.9.
         */
        private void flickerFires(Level0_LabirintDrakona currentLevel) {
            //вспышки факелов
            for (int x2 = 0; x2 < currentLevel.myLabirint.labyrinth.map.mapSizeX; x2++) {
                for (int y2 = 0; y2 < currentLevel.myLabirint.labyrinth.map.mapSizeY; y2++) {
                    if (currentLevel.myLabirint.fakels[x2][y2] != null) {

                        currentLevel.myLabirint.fakels[x2][y2].firePower += 0.03;
                        if (currentLevel.myLabirint.fakels[x2][y2].firePower > 1.1 || currentLevel.myLabirint.fakels[x2][y2].firePower > 0.9 && Math.random() < 0.1) {
                            currentLevel.myLabirint.fakels[x2][y2].firePower -= 0.4;
                        }
                    }
                }
            }
        }

        /**
         * The camera trails 1.2 units behind along the eased heading, with the eye at height 1.
         */
        public void setCamera(Level0_LabirintDrakona currentLevel) {

            rotation += ( currentLevel.girl.turnZ - rotation) * 0.2f;

            lookTo[0] = currentLevel.girl.x;
            lookTo[1] = currentLevel.girl.y;
            lookTo[2] = 0.4f;

            eyePosition[0] =   (float) (lookTo[0] - Math.sin(Math.toRadians(rotation)) * 1.2f);
            eyePosition[1] =    (float) (lookTo[1] - Math.cos(Math.toRadians(rotation)) * 1.2f);
            eyePosition[2] =   1;

            setEye();
        }

        private void setSpotLights(int x2, int y2, Level0_LabirintDrakona currentLevel) {
            Level0_LabirintDrakona.MyLabirint.Fakel fakel = currentLevel.myLabirint.light0[x2][y2];
            if (fakel != null) {
                GLES_Programs.spotLight0[3] = fakel.firePower;
                GLES_Programs.spotLight0[0] = fakel.x;
                GLES_Programs.spotLight0[1] = fakel.y;
                GLES_Programs.spotLight0[2] = fakel.z;
            } else {
                GLES_Programs.spotLight0[3] = 0;
            }
            fakel = currentLevel.myLabirint.light1[x2][y2];
            if (fakel != null) {
                GLES_Programs.spotLight1[3] = fakel.firePower;
                GLES_Programs.spotLight1[0] = fakel.x;
                GLES_Programs.spotLight1[1] = fakel.y;
                GLES_Programs.spotLight1[2] = fakel.z;
            } else {
                GLES_Programs.spotLight1[3] = 0;
            }
        }

        /**
         * Same tile selection as the cave scene; here the default mesh for zero or four neighbours
         * is sector5Rot0.
         */
        public void buildRoadTiles(Level0_LabirintDrakona currentLevel) {
            roadTiles = new Model3D[currentLevel.myLabirint.labyrinth.map.mapSizeX][currentLevel.myLabirint.labyrinth.map.mapSizeY];
            Model3D model;
            for (int x = 0; x < currentLevel.myLabirint.labyrinth.map.mapSizeX; x++) {
                for (int y = 0; y < currentLevel.myLabirint.labyrinth.map.mapSizeY; y++) {
                    if (currentLevel.myLabirint.labyrinth.map.getRoad(x, y)) {
                        boolean topStep = currentLevel.myLabirint.labyrinth.map.getRoad(x, y - 1);
                        boolean leftStep = currentLevel.myLabirint.labyrinth.map.getRoad(x - 1, y);
                        boolean bottomStep = currentLevel.myLabirint.labyrinth.map.getRoad(x, y + 1);
                        boolean rightStep = currentLevel.myLabirint.labyrinth.map.getRoad(x + 1, y);

                        if (currentLevel.myLabirint.labyrinth.map.finish[0] == x && currentLevel.myLabirint.labyrinth.map.finish[1] == y && finish.finishAtEdge) {
                            switch (finish.finishSide) {
                                case 0:
                                    bottomStep = true;
                                    break;
                                case -90:
                                    leftStep = true;
                                    break;
                                case 90:
                                    rightStep = true;
                                    break;
                                case 180:
                                    topStep = true;
                                    break;
                                default:
                                    break;
                            }
                        }

                        switch ((topStep ? 1 : 0) + (leftStep ? 1 : 0) + (bottomStep ? 1 : 0) + (rightStep ? 1 : 0)) {
                            case 1:
                                if (topStep) model = sector1Rot0;
                                else if (leftStep) model = sector1Rot90;
                                else if (bottomStep) model = sector1Rot180;
                                else model = sector1Rot270;
                                break;
                            case 2:
                                if (topStep) {
                                    if (leftStep) model = sector2Rot0;
                                    else if (rightStep) model = sector2Rot270;
                                    else model = sector3Rot0;
                                } else if (leftStep) {
                                    if (bottomStep) model = sector2Rot90;
                                    else model = sector3Rot90;
                                } else model = sector2Rot180;
                                break;
                            case 3:
                                if (!topStep) model = sector4Rot90;
                                else if (!leftStep) model = sector4Rot180;
                                else if (!bottomStep) model = sector4Rot270;
                                else model = sector4Rot0;
                                break;
                            default:
                                model = sector5Rot0;
                                break;
                        }
                        roadTiles[x][y] = model;
                    }
                }
            }
            Log.d("TMP", "allroad create end");
        }

        @Override
        public boolean isReady() {
            // The girl is drawn through status without this check, so it gates nothing in draw.
            return frame > 30 && girlRun.run_body.isLoaded && girlRun.run_dress.isLoaded;
        }

        /**
         * When the finish lies on the map edge, it draws the sea below the maze and a line of
         * rocks leading away from the finish cell.
         */
        class DragonFinishRenderer {

            /**
             * Distance between consecutive rocks, in map cells.
             */
            final private double rockStep = 0.2;
            final Model3D rockModel;
            final Texture rockTexture ;
            final Texture waterTexture;
            boolean finishAtEdge;
            int finishSide;
            final BG_3_DROP background;

            /**
             * The edge test matches ExitRenderer: left -90, right 90, y 0 gives 180, top y gives
             * 0, first match wins.
             */
            public DragonFinishRenderer(Level0_LabirintDrakona currentLevel) {
                rockModel = new Model3D("flyingRock.db", "rock_road_", 0.125f, null, null, 0);
                rockTexture = texturesCash.new Texture(R.drawable.rock_texture33);
                waterTexture = texturesCash.new Texture(R.drawable.water0);
                //если финиш на краю измер. массива - рисуем "море"
                if (currentLevel.myLabirint.labyrinth.map.finish[0] == 0) {
                    finishAtEdge = true;
                    finishSide = -90;
                }else if (currentLevel.myLabirint.labyrinth.map.finish[0] == currentLevel.myLabirint.labyrinth.map.mapSizeX-1) {
                    finishAtEdge = true;
                    finishSide = 90;
                }else if (currentLevel.myLabirint.labyrinth.map.finish[1] == 0) {
                    finishAtEdge = true;
                    finishSide = 180;
                }else if (currentLevel.myLabirint.labyrinth.map.finish[1] == currentLevel.myLabirint.labyrinth.map.mapSizeY-1) {
                    finishAtEdge = true;
                    finishSide = 0;
                }

                background = new BG_3_DROP(10);
                background.BG_SIZE = 100;
                background.imagesX = 3;
                background.imagesY = 3;
                background.z = -4;
                background.fonWaveLenght  = 1;
            }

            void remove() {
                rockModel.remove();
                rockTexture.remove();
                waterTexture.remove();
            }

            void draw(Level0_LabirintDrakona currentLevel) {
                if (finishAtEdge) {
                    background.draw(waterTexture);

                    // Rocks 2 to 29 give 28 stones from 0.4 to 5.8 cells out. sin and cos of
                    // finishSide send them toward +x for 90, +y for 0, -x for -90 and -y for 180,
                    // matching the open side of the finish tile.
                    for (int n = 2; n< 30; n++) {
                        rockModel.draw((float) (currentLevel.myLabirint.labyrinth.map.finish[0] + n* rockStep * Math.sin(Math.toRadians(finishSide))),
                                (float) (currentLevel.myLabirint.labyrinth.map.finish[1] + n* rockStep * Math.cos(Math.toRadians(finishSide))),
                                -0.1f, 0,0, finishSide, 1, 1, 1, rockTexture, 0);
                    }
                }
            }

        }

        class DecorRenderer {

            final float decorScale = 0.5f;
            final Model3D pictureModel = new Model3D("decor_zamka.db", "kartina0", decorScale, null, null, -1);
            final Model3D knightModel = new Model3D("decor_zamka.db", "ritsar0", decorScale, null, null, -1);
            final Model3D fireplaceModel = new Model3D("decor_zamka.db", "kamin0", decorScale, null, null, -1);
            final Model3D shieldModel = new Model3D("decor_zamka.db", "shield0", decorScale, null, null, -1);

            final Texture decorTexture = texturesCash.new Texture(R.drawable.decor0);

            void remove() {
                pictureModel.remove();
                knightModel.remove();
                fireplaceModel.remove();
                shieldModel.remove();
                decorTexture.remove();
            }

            /**
             * Draws one of four decor types for the cell, at the decor's own position and
             * rotation; other types are ignored.
             */
            void draw(Level0_LabirintDrakona currentLevel, int x, int y) {

                if (currentLevel.myLabirint.staticDecor[x][y] != null) {
                    switch (currentLevel.myLabirint.staticDecor[x][y].type) {
                        case 0: pictureModel.draw(currentLevel.myLabirint.staticDecor[x][y].x, currentLevel.myLabirint.staticDecor[x][y].y, currentLevel.myLabirint.staticDecor[x][y].z, 0, 0, currentLevel.myLabirint.staticDecor[x][y].rotation, 1, 1, 1, decorTexture, 0); break;
                        case 1: fireplaceModel.draw(currentLevel.myLabirint.staticDecor[x][y].x, currentLevel.myLabirint.staticDecor[x][y].y, currentLevel.myLabirint.staticDecor[x][y].z, 0, 0, currentLevel.myLabirint.staticDecor[x][y].rotation, 1, 1, 1, decorTexture, 0); break;
                        case 2: knightModel.draw(currentLevel.myLabirint.staticDecor[x][y].x, currentLevel.myLabirint.staticDecor[x][y].y, currentLevel.myLabirint.staticDecor[x][y].z, 0, 0, currentLevel.myLabirint.staticDecor[x][y].rotation, 1, 1, 1, decorTexture, 0); break;
                        case 3: shieldModel.draw(currentLevel.myLabirint.staticDecor[x][y].x, currentLevel.myLabirint.staticDecor[x][y].y, currentLevel.myLabirint.staticDecor[x][y].z, 0, 0, currentLevel.myLabirint.staticDecor[x][y].rotation, 1, 1, 1, decorTexture, 0); break;
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * The map screen: a large background plane, the map plane, one marker per entry in
     * LevelSelection.levelPositions coloured by progress, and the girl walking across it.
     */
    public class LevelSelectionRenderer extends Scene {
        float lookX;
        float lookY;

        final TexturesCash.Texture mapTexture = texturesCash.new Texture(R.drawable.map_1024);
        final TexturesCash.Texture mapBigTexture = texturesCash.new Texture(R.drawable.map_big);

        final Model3D planeModel = new Model3D("menu.db", "plane", 30, null, null, -1);

        /**
         * Its red and green channels are rewritten per marker before each draw of the shared
         * marker model.
         */
        final float[] levelColor = {0, 0, 0, 1};
        final Model3D levelModel = new Model3D("menu.db", "polusfera", 0.5f, levelColor, null, -1);
        final TexturesCash.Texture bonusTexture = texturesCash.new Texture(R.drawable.bonus);

        public LevelSelectionRenderer() {
            super();
            Log.d("SCENE", "LevelSelectionRenderer create");
        }

        @Override
        public void remove() {
            Log.d("SCENE", "LevelSelectionRenderer remove");
            mapTexture.remove();
            mapBigTexture.remove();
            planeModel.remove();
            levelModel.remove();
            bonusTexture.remove();
        }

        void draw(LevelSelection currentLevel) {

            // Only the ambient-light program is used on this screen.
            ambiLightProgram.useProgram();
            lookX = currentLevel.girl.x;
            lookY = currentLevel.girl.y;
            GLES_Programs.ambiLightPosition[0] = lookX;
            GLES_Programs.ambiLightPosition[1] = lookY;
            // The light sits 2 units above the girl.
            GLES_Programs.ambiLightPosition[2] = 2;

            // Calls this class's own setEye, which aims at the girl before applying the view.
            setEye();
            if (isReady()) {
                // Status 0 stands and 1 runs at scale 0.6; other statuses draw no girl.
                switch (currentLevel.girl.status) {
                    case 0:
                        girlStay.draw(currentLevel.girl.x, currentLevel.girl.y, 0, currentLevel.girl.turnZ, 0.6f, 0);
                        break;
                    case 1:
                        girlRun.draw(currentLevel.girl.x, currentLevel.girl.y, 0, currentLevel.girl.turnZ, 0.6f, currentLevel.girl.frame);
                        break;
                    default:
                        break;
                }
            }

            // The big map lies 0.01 below the main map and doubled in size, so the two do not
            // fight for depth. The main map plane is squashed to half height in y.
            planeModel.draw(0, 0, -0.01f,0,  0, 0, 2, 2, 2, mapBigTexture, 0);
            planeModel.draw(0, 0, 0, 0, 0, 0, 1, 0.5f, 1, mapTexture, 0);

            // Only the remainder by 10 counts. maxLevel 13 gives 3, so markers 0 to 3 turn green
            // and the rest red.
            int maxlevelOfGame = currentLevel.maxLevel % 10;

            // пройденные уровни зеленые, остальные красные
            for (int i = 0; i < LevelSelection.levelPositions.length; i++) {
                if ( maxlevelOfGame >= i) {
                    levelColor[0] = 0;
                    levelColor[1] = 1;
                } else {
                    levelColor[0] = 1;
                    levelColor[1] = 0;
                }
                levelModel.draw(LevelSelection.getLevelX(i), LevelSelection.getLevelY(i), 0, 0, 0, 0, 1, 1, 1, bonusTexture, 0);
            }

        }

        /**
         * Shadows the inherited setEye. It aims one unit ahead of the girl from 3 behind and 4 up,
         * then calls the base version through MyRenderer.this to apply the view.
         */
        public void setEye() {
            lookTo[0] = lookX;
            lookTo[1] = lookY + 1;
            lookTo[2] = 0;

            eyePosition[0] = lookTo[0];
            eyePosition[1] = lookTo[1] - 3;
            eyePosition[2] = 4f;

            MyRenderer.this.setEye();
        }

        @Override
        public boolean isReady() {
            // Only the running meshes are checked, although the standing pose can also be drawn.
            return girlRun.run_body.isLoaded && girlRun.run_dress.isLoaded;
        }
    }

    /**
     * Draws a sky dome and a mountain ring from one texture, both scaled by a distance argument.
     */
    class SkyRenderer {
        /**
         * Channels above 1 brighten the texture; the same array is shared by the sky and the
         * mountains.
         */
        final float[] skyColor = {3, 3, 3, 1};
        final Model3D skyModel = new Model3D("horizont.db", "nebo", 0.2f, skyColor, null, -1);
        final Model3D mountainModel = new Model3D("horizont.db", "gori", 0.2f, skyColor, null, -1);
        final Texture skyTexture = texturesCash.new Texture(R.drawable.sky_mount);

        /**
         * Puts the mountains at zGor 0, which gives them a fixed turn of -30 degrees.
         */
        void draw2(float x, float y, float horizont) {
            drawSky(x, y, 0, horizont);
        }

        void drawSky(float x, float y, float zGor, float zNebo) {
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            // The sky turns one degree per second of wall-clock time. The millisecond counter is
            // taken modulo 10,000,000 before dividing by 1000. Its size follows zNebo, flattened
            // to 80% in height.
            skyModel.draw(x, y, 0, 0, 0, (System.currentTimeMillis() % 10000000) / 1000f, zNebo, zNebo, zNebo * 0.8f, skyTexture, 0);
            mountainModel.draw(x, y, 0, 0, 0, zGor - 30, zNebo, zNebo, zNebo * 0.8f, skyTexture, 0);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }

        /**
         * Named remove2; scenes call this to free the sky.
         */
        void remove2() {
            skyModel.remove();
            mountainModel.remove();
            skyTexture.remove();
        }

    }

    /**
     * A flying dragon whose x, y and turnZ come from Object3d. Each follow method moves it 20% of
     * the way toward a point on a 10-unit circle that turns with wall-clock time, and the matching
     * draw method renders it with culling off.
     */
    class DragonRenderer extends Object3d {

        final Model3D model = new Model3D("dragon.db", "dragon_fly_", 10, null, null, 0);
        final Texture texture = texturesCash.new Texture(R.drawable.dragon_texture);

        public DragonRenderer() {
            // Starts on a 10-unit circle around the camera target. The millisecond count is
            // divided by 2000 as a long, so the start angle changes only every two seconds. Height
            // starts at 3.5.
            super((float) (MyRenderer.this.lookTo[0] + 10*Math.sin(System.currentTimeMillis() / 2000 % (2*Math.PI))),
                    (float) (MyRenderer.this.lookTo[1] + 10*Math.cos(System.currentTimeMillis() / 2000 % (2*Math.PI))), 3.5f);
        }

        void followZigzag(Level1_ZigZag level) {
            // One radian per 1.5 seconds, so a full circle takes about 9.4 seconds. The
            // millisecond count is reduced modulo 1e9 first.
            double angle = (System.currentTimeMillis() % 1000000000) / 1500.0 % (2 * Math.PI);

            // turnZ is in radians, a quarter turn ahead of the position angle, which points along
            // the circle. The draw calls convert it to degrees and negate it.
            turnZ = (float) (Math.PI/2 + angle);
            // The circle centre follows the camera target but stops 20 units short of the last
            // step in each axis, so the dragon waits near the end of the road.
            double xTo = 10 * Math.sin(angle) + Math.min(MyRenderer.this.lookTo[0], level.road.steps.get(level.road.size-1).x - 20);
            double yTo = Math.min(MyRenderer.this.lookTo[1], level.road.steps.get(level.road.size-1).y - 20) + 10 * Math.cos(angle);
            // Moving 20% of the remaining distance per frame gives a smooth chase that settles
            // onto the circle.
            x += (xTo - x) * 0.2f;
            y += (yTo - y) * 0.2f;

        }

        void drawZigzag(Level1_ZigZag level) {
            // Updates the position before drawing. It is still called while the mesh is loading,
            // so the dragon is already in place when it appears.
            followZigzag(level);
            if(model.isLoaded) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                model.draw(x, y, z, 0, 0, 90 + (float) Math.toDegrees(-turnZ), 1, 1, 1, texture, MyRenderer.this.frame);
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }

        void followMost(Level3_Most level) {
            double angle = (System.currentTimeMillis() % 1000000000) / 1500.0 % (2 * Math.PI);

            double xTo = 10 * Math.sin(angle);
            // On the bridge the circle is centred on x = 0, and in y it stops 20 rows before
            // road.size.
            double yTo = Math.min(MyRenderer.this.lookTo[1], level.road.size - 20) + 10 * Math.cos(angle);
            turnZ = (float) (angle + Math.PI/2 );

            x += (xTo - x) * 0.2f;
            y += (yTo - y) * 0.2f;

        }

        void drawMost(Level3_Most level) {
            followMost(level);
            if(model.isLoaded) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                model.draw(x, y, z, 0, 0, 90 + (float) Math.toDegrees(-turnZ), 1, 1, 1, texture, MyRenderer.this.frame);
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }

        void followVniz(Level5_LestnicaVniz level) {
            double angle = (System.currentTimeMillis() % 1000000000) / 1500.0 % (2 * Math.PI);

            // The same end-of-road clamp as the zigzag flight, using the last stair step.
            double xTo = 10 * Math.sin(angle) + Math.min(MyRenderer.this.lookTo[0], level.road.steps.get(level.road.size-1).x - 20);
            double yTo = Math.min(MyRenderer.this.lookTo[1], level.road.steps.get(level.road.size-1).y - 20) + 10 * Math.cos(angle);

            turnZ = (float) (angle + Math.PI / 2 );

            float kX = (float) ((xTo - x) * 0.2f);
            float kY = (float) ((yTo - y) * 0.2f);

            x += kX;
            y += kY ;

        }

        void drawVniz( Level5_LestnicaVniz level, float groundZ) {

            followVniz(level);
            if(model.isLoaded) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                // The height is at least 50, or the smoothed ground height when that is higher.
                model.draw(x, y, Math.max(50, groundZ) , 0, 0, 90 + (float) Math.toDegrees(-turnZ), 1, 1, 1, texture, MyRenderer.this.frame);
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }

        /**
         * A circle around any given centre, used where the scene supplies the point directly.
         */
        void followPoint(float centerX, float centerY) {
            double angle = (System.currentTimeMillis() % 1000000000) / 1500.0 % (2 * Math.PI);

            double xTo = centerX + 10 * Math.sin(angle);
            double yTo = centerY + 10 * Math.cos(angle);

            turnZ = (float) (angle + Math.PI/2 );

            float kX = (float) ((xTo - x) * 0.2f);
            float kY = (float) ((yTo - y) * 0.2f);

            x += kX;
            y += kY ;

        }

        void drawPoint(float centerX, float centerY, float z) {

            followPoint(centerX, centerY);
            if(model.isLoaded) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                model.draw(x, y, z , 0, 0, 90 + (float) Math.toDegrees(-turnZ), 1, 1, 1, texture, MyRenderer.this.frame);
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }

        void remove() {
            model.remove();
            texture.remove();
        }

        /**
         * No following: position and turn come from the caller, with the turn in degrees before
         * the 90-degree offset.
         */
        void drawAt(float xx, float yy, float zz, float zAngle) {

            if(model.isLoaded) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                model.draw(xx, yy, zz, 0, 0, zAngle + 90, 1, 1, 1, texture, MyRenderer.this.frame);
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }
    }

    /**
     * Draws torch handles and their flames. Each torch grows new flames every fifth frame, with
     * the frame offset by its cell or row so neighbouring torches spawn on different frames. A
     * flame grows and fades as its progress rises.
     */
    class TorchRenderer {
        /**
         * The torch and flame meshes load at scale 0.05. The cave-line scene multiplies its draws
         * by 5.
         */
        final float scale = 0.05f;

        final Model3D torchModel;

        /**
         * Its alpha is set from each flame's progress just before that flame is drawn.
         */
        final float[] fireColor;

        final Model3D fireModel ;
        final  Texture decorTexture;
        final  Texture[] fireTextures;

        public TorchRenderer() {
            torchModel = new Model3D("decor_zamka.db", "fakel0", scale, null, null, -1);
            fireColor= new float[] {3, 3, 3, 1};
            fireModel = new Model3D("decor_zamka.db", "fire", scale, fireColor, null, -1);
            decorTexture = texturesCash.new Texture(R.drawable.decor0);

            // One of the two flame textures is picked at random for each new flame.
            int[] resources = {R.drawable.fire0, R.drawable.fire1};
            fireTextures = new Texture[resources.length];
            for (int i = 0; i< resources.length; i++) { fireTextures[i] = texturesCash.new Texture(resources[i]); }
        }

        void remove() {
            torchModel.remove();
            fireModel.remove();
            for (Texture texture : fireTextures) {
                texture.remove();
            }
            decorTexture.remove();
        }

        /**
         * The handle is always drawn for a torch cell. Flames are spawned, then every flame of the
         * torch is stepped and drawn, growing from scale 1 to 2 across and 1 to 3 in height as
         * progress goes from 0 to 1, with alpha falling from 1 to 0.
         */
        void drawLabirint(Level0_LabirintDrakona currentLevel, int x2, int y2) {

            Level0_LabirintDrakona.MyLabirint.Fakel fakel = currentLevel.myLabirint.fakels[x2][y2];
            if (fakel != null) {
                torchModel.draw(fakel.x, fakel.y, fakel.z,0, 0, fakel.rotation, 1, 1, 1, decorTexture, 0);
                //новое пламя
                if ((frame + x2 + y2) % 5 == 0) {
                    // The created Fire is not stored here.
                    fakel.new Fire(fireTextures[(int) (fireTextures.length * Math.random())]);
                }
                //анимация уже существующего  пламени
                for (Level0_LabirintDrakona.MyLabirint.Fakel.Fire fire: fakel.fire) {
                    // Stepping happens while drawing, so a flame animates only while its cell is
                    // drawn.
                    fire.step();
                    fireColor[3]= 1 -  fire.progress;
                    fireModel.draw(fakel.x, fakel.y, fakel.z,0,
                            0,  fakel.rotation, 1+fire.progress ,
                            1+fire.progress,1 + fire.progress * 2, fire.texture, 0);
                }
            }
        }

        /**
         * For the cave line the torch advances its own state and spawns flames here, but flames
         * are animated in drawRoadFire so they can be drawn after all rows. Nothing is drawn until
         * the flame mesh is loaded.
         */
        void drawRoad(Level2_PescheraLine currentLevel, int y) {

            Level2_PescheraLine.Road.Fakel fakel = currentLevel.road.fakels.get(y);
            if (fakel != null && fireModel.isLoaded) {
                fakel.step();
                torchModel.draw(fakel.x, fakel.y, fakel.z,
                         0,0, fakel.turnZ,
                        5, 5, 5, decorTexture, 0);
                //новое пламя
                if ((frame + y) % 5 == 0) {
                    fakel.new Fire(fireTextures[(int) (fireTextures.length * Math.random())]);
                }
            }
        }

        void drawRoadFire(Level2_PescheraLine currentLevel, int y) {

            Level2_PescheraLine.Road.Fakel fakel = currentLevel.road.fakels.get(y);
            if (fakel != null && fireModel.isLoaded) {
                //анимация уже существующего  пламени
                for (Level2_PescheraLine.Road.Fakel.Fire fire: fakel.fire) {
                    // The same growth and fade as drawLabirint, multiplied by 5 to match the torch
                    // handles drawn at scale 5.
                    fire.step();
                    fireColor[3]= 1 -  fire.progress;
                    fireModel.draw(fakel.x, fakel.y, fakel.z,
                             0, 0,  fakel.turnZ,
                            (1+fire.progress) * 5 , (1+fire.progress) * 5 ,
                            (1 + fire.progress * 2) * 5, fire.texture, 0);
                }
            }
        }

        /**
         * Same steps as drawLabirint, for the cave labyrinth's torch type.
         */
        void drawPeschera(Level4_Labirint_Peschera currentLevel, int x2, int y2) {

            Level4_Labirint_Peschera.MyLabirint.Fakel fakel = currentLevel.myLabirint.fakels[x2][y2];
            if (fakel != null) {
                torchModel.draw(fakel.x, fakel.y, fakel.z,0, 0, fakel.rotation, 1, 1, 1, decorTexture, 0);
                //новое пламя
                if ((frame + x2 + y2) % 5 == 0) {
                    fakel.new Fire(fireTextures[(int) (fireTextures.length * Math.random())]);
                }
                //анимация уже существующего  пламени
                for (Level4_Labirint_Peschera.MyLabirint.Fakel.Fire fire: fakel.fire) {
                    fire.step();
                    fireColor[3]= 1 -  fire.progress;
                    fireModel.draw(fakel.x, fakel.y, fakel.z,0,
                            0,  fakel.rotation, 1+fire.progress ,
                            1+fire.progress,1 + fire.progress * 2, fire.texture, 0);
                }
            }
        }
    }

    /**
     * The backward-fall pose, played at half speed and held on its last mesh.
     */
    public class Girl_FailBack {
        private final float baseScale = 1;
        final Texture elpTexture = texturesCash.new Texture(R.drawable.girl_elp_texture);
        final Texture olkaTexture = texturesCash.new Texture(R.drawable.girl_olka_13);
        private final float defaultSize = 0.5f;
        private final float[] tint = {1, 1, 1, 1};
        public final Model3D failBack_dress ;
        public final Model3D failBack_body;

        public  Girl_FailBack() {
            failBack_dress = new Model3D("girl_fall_back.db", "fall_back_dress_", defaultSize, tint, null, 0);
            failBack_body = new Model3D("girl_fall_back.db", "fall_back_body_", defaultSize, null, null, 0);
        }

        public void remove() {
            elpTexture.remove();
            olkaTexture.remove();
            failBack_body.remove();
            failBack_dress.remove();
        }

        void draw(float xG, float yG, float zG, float step, float size, int frameOff) {
            // Each mesh is shown for two frames. With 10 meshes the frame is capped at 18, which
            // maps to mesh 9.
            int frame = Math.min(frameOff, failBack_body.meshs.size()*2 - 2);
            tint[0] = dressColor[0]*baseScale;
            tint[1] = dressColor[1]*baseScale;
            tint[2] = dressColor[2]*baseScale;

            // Culling is switched off around this pose and switched back on afterwards.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            failBack_body.draw(xG, yG, zG, 0, 0, -step + 180, size, size, size, elpTexture, frame/2);
            failBack_dress.draw(xG, yG, zG, 0, 0, -step + 180, size, size, size, olkaTexture, frame/2);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }
    }

    public class Girl_Jump {
        private final float baseScale = 1;
        final Texture elpTexture = texturesCash.new Texture(R.drawable.girl_elp_texture);
        final Texture olkaTexture = texturesCash.new Texture(R.drawable.girl_olka_13);
        private final float defaultSize = 0.5f;
        private final float[] tint = {1, 1, 1, 1};
        public final Model3D jump_dress;
        public final Model3D jump_body;

        public Girl_Jump() {
            jump_dress = new Model3D("girl_jump.db", "jump_dress_", defaultSize, tint, null, 0);
            jump_body = new Model3D("girl_jump.db", "jump_body_", defaultSize, null, null, 0);
        }

        public void remove() {
            elpTexture.remove();
            olkaTexture.remove();
            jump_body.remove();
            jump_dress.remove();
        }

        /**
         * The jump pose takes the frame directly, so callers pick which mesh to show.
         */
        void draw(float xG, float yG, float zG, float step, float size, int frameOff) {
            tint[0] = dressColor[0]*baseScale;
            tint[1] = dressColor[1]*baseScale;
            tint[2] = dressColor[2]*baseScale;
            jump_body.draw(xG, yG, zG, 0, 0, -step + 180, size, size, size, elpTexture, frameOff);
            jump_dress.draw(xG, yG, zG, 0, 0, -step + 180, size, size, size, olkaTexture, frameOff);
        }
    }

    /**
     * The standing pose checks its own meshes before drawing, so callers need no isReady test for
     * it. The dress is drawn before the body here, the reverse of the other poses.
     */
    class GirlStayRenderer {

        final float baseScale = 1;
        final float[] tint = {1, 1, 1, 1};
        final Texture elpTexture = texturesCash.new Texture(R.drawable.girl_elp_texture);
        final Texture olkaTexture = texturesCash.new Texture(R.drawable.girl_olka_13);
        final Model3D dressModel = new Model3D("girl.db", "stay_dress_", 0.5f, tint, null, 0);
        final Model3D bodyModel = new Model3D("girl.db", "stay_body_", 0.5f, null, null, 0);

        void draw(float xG, float yG, float zG, float step, float size, int frame) {
            if (bodyModel.isLoaded && dressModel.isLoaded) {
                tint[0] = dressColor[0]*baseScale;
                tint[1] = dressColor[1]*baseScale;
                tint[2] = dressColor[2]*baseScale;

                dressModel.draw(xG, yG, zG, 0, 0, -step + 180, size, size, size, olkaTexture, frame);
                bodyModel.draw(xG, yG, zG, 0, 0, -step + 180, size, size, size, elpTexture, frame);
            }
        }
    }

    /**
     * The running pose shared by all scenes. Scenes check run_body and run_dress before calling
     * draw.
     */
    public class Girl_Run {
        private final float baseScale = 1;
        final Texture elpTexture = texturesCash.new Texture(R.drawable.girl_elp_texture);
        final Texture olkaTexture = texturesCash.new Texture(R.drawable.girl_olka_13);
        private final float defaultSize = 0.5f;
        private final float[] tint = {1, 1, 1, 1};
        public final Model3D run_dress;
        public final Model3D run_body;

        public Girl_Run() {
            run_dress = new Model3D("girl.db", "run_dress_", defaultSize, tint, null, 0);
            run_body = new Model3D("girl.db", "run_body_", defaultSize, null, null, 0);
        }

        /**
         * The heading is turned by -step + 180 and the frame is passed through unchanged.
         */
        void draw(float xG, float yG, float zG, float step, float size, int frameOff) {
            tint[0] = dressColor[0]*baseScale;
            tint[1] = dressColor[1]*baseScale;
            tint[2] = dressColor[2]*baseScale;
            run_body.draw(xG, yG, zG, 0, 0, -step + 180, size, size, size, elpTexture, frameOff);
            run_dress.draw(xG, yG, zG, 0, 0, -step + 180, size, size, size, olkaTexture, frameOff);
        }
    }

    /**
     * A street along x = 0, drawn row by row with ground tiles, houses on both sides every block
     * and a castle past the end. A dragon is placed from level data, and its fires are drawn last.
     * Rows fade beyond the visibility range like the cave-line scene.
     */
    class Level9Renderer extends Scene {

        final float[] lightColor = {1, 1, 1, 1};

        final int stepCount = 5;

        /**
         * Houses stand every 20 rows, and the castle sits one block past the end of the road.
         */
        final static private int blockSize = 20;

        /**
         * The house to use is picked per block from this array of five models.
         */
        final Model3D[] houses = {new Model3D("kak_india.db", "house_1", (float) 40, lightColor, null, -1),
                new Model3D("kak_india.db", "house_1", (float) 40, lightColor, null, -1),
                new Model3D("kak_india.db", "house_2", (float) 40, lightColor, null, -1),
                new Model3D("kak_india.db", "house_3", (float) 40, lightColor, null, -1),
                new Model3D("kak_india.db", "house_4", (float) 40, lightColor, null, -1)};
        final Texture houseTexture = texturesCash.new Texture(R.drawable.house);

        final Model3D grassModel = new Model3D("kak_india.db", "grass_0", (float) 25, lightColor, null, -1);
        final Model3D bordurModel = new Model3D("kak_india.db", "bordur_0", (float) 25, lightColor, null, -1);
        final Model3D roadModel = new Model3D("kak_india.db", "road_0", (float) 25, lightColor, null, -1);
        final Texture grassTexture = texturesCash.new Texture(R.drawable.grass, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);
        final Texture roadTexture = texturesCash.new Texture(R.drawable.road, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);
        final Texture roadBrickTexture = texturesCash.new Texture(R.drawable.road_brick_55_small, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);

        final Model3D castleModel = new Model3D("kak_india.db", "castle", 40, lightColor, null, -1);
        final Texture castleTexture = texturesCash.new Texture(R.drawable.castle);

        private final int lookAhead = 30;

        final FireRenderer fireRenderer;

        final DragonRenderer dragon;

        final SkyRenderer skyRenderer;

        public Level9Renderer() {
            super();
            fireRenderer = new FireRenderer();
            dragon = new DragonRenderer();
            skyRenderer = new SkyRenderer();

            frame = 0;
            // draw selects no program itself, so this scene draws with the program that is
            // current, starting with this one.
            ambiLight2SpotProgram.useProgram();
        }

        @Override
        void remove() {
            Log.d("SCENE", "Level9_KakIndiaRenderer remove");

            for(Model3D model: houses) model.remove();
            houseTexture.remove();
            grassModel.remove();
            bordurModel.remove();
            roadModel.remove();
            grassTexture.remove();
            roadTexture.remove();
            roadBrickTexture.remove();
            fireRenderer.remove();
            dragon.remove();
            castleModel .remove();
            castleTexture.remove();
            skyRenderer.remove2();
        }

        @Override
        public void draw(Level level) {
            // Opaque range of 30 to 180 rows depending on quality; the fade band ends at twice
            // that.
            float visibilityRangeNow = lookAhead * (5 * fpsCounter.quality + 1);
            float horizont = visibilityRangeNow * 2;

            final Level9_KakIndia currentLevel = ((Level9_KakIndia) level);

            // The ambient light is 3 rows behind the girl, 10 units up.
            GLES_Programs.ambiLightPosition[0] = currentLevel.girl.x;
            GLES_Programs.ambiLightPosition[1] = currentLevel.girl.y - 3;
            GLES_Programs.ambiLightPosition[2] = 10;

            setCamera(currentLevel);

            if (isReady()) {
                // The girl always runs here, on the ground at scale 1.5.
                girlRun.draw(currentLevel.girl.x, currentLevel.girl.y, 0, currentLevel.girl.turnZ, 1.5f, currentLevel.girl.frame);
            }

            lightColor[3] = 1;
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            //задний ряд
            for (int y = (int) (currentLevel.girl.y - 10); y < currentLevel.girl.y + visibilityRangeNow; y++) {
                // The near and far loops cover disjoint rows, so each row's drawRow runs once per
                // frame.
                drawRow(currentLevel, y);
            }

            //передний ряд
            for (int y = (int) (currentLevel.girl.y + horizont); y >= currentLevel.girl.y + visibilityRangeNow; y--) {
                // The far band fades linearly from opaque at the visibility range to invisible at
                // the horizon.
                lightColor[3] = Math.min(1, 1 - (y * 1f - (currentLevel.girl.y + visibilityRangeNow)) / (horizont - visibilityRangeNow));
                drawRow(currentLevel, y);
            }

            skyRenderer.draw2(0, currentLevel.girl.y, horizont);

            // The dragon's position and heading come from level data. turnZ is in radians and is
            // converted to negative degrees, which drawAt offsets by 90.
            dragon.drawAt(((Level9_KakIndia.DragonLevel9) currentLevel.dragonLevel9).x,
                    ((Level9_KakIndia.DragonLevel9) currentLevel.dragonLevel9).y, currentLevel.dragonLevel9.z,
                    -(float) Math.toDegrees(((Level9_KakIndia.DragonLevel9) currentLevel.dragonLevel9).turnZ));
            //fire
            synchronized (currentLevel.allFires) {
                // The list's monitor is held while iterating. This excludes any other code that
                // also synchronizes on allFires.
                for (Level9_KakIndia.Fire fire : currentLevel.allFires) {
                    fireRenderer.draw(fire);
                }
            }
            GLES20.glEnable(GLES20.GL_CULL_FACE);

        }

        /**
         * Copies the two lights assigned to the row from the level's light0 and light1 maps into
         * the global spot-light uniforms, with power multiplied by 4. A missing light gets power
         * 0.
         */
        private void updateSpotLights(int y, Level9_KakIndia currentLevel) {
            //side0
            Level9_KakIndia.Road.Pregrada pregrada = currentLevel.road.light0.get(y);
            //side1
            Level9_KakIndia.Road.Pregrada pregrada2 = currentLevel.road.light1.get(y);

            if (pregrada != null) {
                GLES_Programs.spotLight0[3] = pregrada.firePower*4;
                GLES_Programs.spotLight0[0] = pregrada.x;
                GLES_Programs.spotLight0[1] = pregrada.y;
                GLES_Programs.spotLight0[2] = pregrada.z;
            } else {
                GLES_Programs.spotLight0[3] = 0;
            }
            if (pregrada2 != null) {
                GLES_Programs.spotLight1[3] = pregrada2.firePower*4;
                GLES_Programs.spotLight1[0] = pregrada2.x;
                GLES_Programs.spotLight1[1] = pregrada2.y;
                GLES_Programs.spotLight1[2] = pregrada2.z;
            } else {
                GLES_Programs.spotLight1[3] = 0;
            }
        }

        private void setCamera(Level9_KakIndia currentLevel) {

            // Set the camera position (View matrix)
            lookTo[0] = 0 ;
            // The camera stays on the street axis, 5 rows behind and 2 above a point at height 2.
            lookTo[1] = currentLevel.girl.y;
            lookTo[2] = 2;

            eyePosition[0] = lookTo[0];
            eyePosition[1] = lookTo[1] - 5;
            eyePosition[2] = lookTo[2] + 2;
            setEye();
        }

        /**
         * Sets the row's lights, lays the ground tiles every fifth row and advances the row's
         * pregradi entry. It then places houses on block rows and the castle on the row one block
         * past the end.
         */
        private void drawRow(Level9_KakIndia currentLevel, int y) {
            updateSpotLights(y, currentLevel);
            //trava
            if (y % stepCount == 0) {
                grassModel.draw(0, y, 0, 0, 0, 0, 1, 1, 1, grassTexture, 0);

                roadModel.draw(0, y, 0, 0, 0, 0, 1, 1, 1, roadTexture, 0);
                bordurModel.draw(0, y, 0, 0, 0, 0, 1, 1, 1, roadBrickTexture, 0);
            }

            if (currentLevel.road.pregradi.get(y) != null) {
                // An entry advances its own state only while its row is drawn, once per frame.
                currentLevel.road.pregradi.get(y).step();
            }

            //house
            if (y < currentLevel.road.size + blockSize && y % blockSize == 0) {
                // The picks use y * 1.35 and y * 1.1 modulo 5, so each block's houses are fixed by
                // its row. y 20 gives 27 and 22, both houses[2]; y 40 gives houses[4] on both
                // sides. Math.abs keeps negative rows inside the array.
                houses[Math.abs((int) ((y*1.35f)%houses.length))].draw( 6.5f, y, 0,0,0, -90, 1,1,1, houseTexture, 0);
                houses[Math.abs((int) ((y*1.1f)%houses.length))].draw(  -6.5f, y, 0,0,0, 90, 1,1,1, houseTexture, 0);
            }
            // The castle row is road.size + blockSize, and the castle is drawn one further block
            // ahead of that row.
            if (y == currentLevel.road.size + blockSize) {
                castleModel.draw(0, y+ blockSize, 0.1f, 0,0,180,1,1,1,castleTexture, 0);
            }
        }

        @Override
        public boolean isReady() {
            return girlRun.run_body.isLoaded && girlRun.run_dress.isLoaded;
        }

        // огонь дракона
        class FireRenderer {

            /**
             * The alpha is set per fire, so each fire fades on its own.
             */
            final float[] fireColor = {3, 3, 3, 1};
            final Model3D fireModel = new Model3D("decor_zamka.db", "fire", 1, fireColor, null, -1);
            final Texture[] fireTextures;

            public FireRenderer() {
                int[] resources = {R.drawable.fire0, R.drawable.fire1};
                fireTextures = new Texture[resources.length];
                for (int i = 0; i< resources.length; i++) { fireTextures[i] = texturesCash.new Texture(resources[i]); }
            }

            void remove() {
                fireModel.remove();
                for (Texture texture : fireTextures) {
                    texture.remove();
                }
            }

            /**
             * A fire rises from 1 below its z to 1 above as progress goes from 0 to 1, grows from
             * scale 1 to 2 and fades out. Its textureIndex is wrapped onto the two textures.
             */
            void draw(Level9_KakIndia.Fire fire) {

                fireColor[3]= 1 -  fire.progress;
                fireModel.draw(fire.x,fire.y, fire.z + fire.progress * 2 - 1,0,
                        0,  0, 1 + fire.progress ,
                        1 + fire.progress,1 +  fire.progress, fireTextures[fire.textureIndex % fireTextures.length], 0);

            }

        }

    }
}
