package app.cave;

import android.opengl.GLES20;
import app.dorverex.princess_dragon_cave.CrystalScene;
import app.dorverex.princess_dragon_cave.DragonLabyrinthScene;
import app.dorverex.princess_dragon_cave.LabyrinthLevel;
import app.dorverex.princess_dragon_cave.LevelOneScene;
import app.dorverex.princess_dragon_cave.LevelThreeScene;
import app.dorverex.princess_dragon_cave.LevelTwoScene;
import app.dorverex.princess_dragon_cave.StairsDownScene;
import java.util.concurrent.CopyOnWriteArrayList;
import objects.GameObject;
import app.render.Mesh;
import app.render.MeshFrame;
import app.render.MeshRenderer;
import render.ShaderPrograms;
import app.render.TextureManager;
import res.ImageRes;

/**
 * Renderer holding the cave scenes' animated meshes. Each inner class builds its meshes and
 * textures in its constructor and frees them in release().
 */
public class CaveRenderer extends MeshRenderer {
    /**
     * Both girl classes copy this RGB into their dress tint on every draw, so changing it
     * recolours the dress from the next frame on.
     */
    public float[] clearColor2 = {0.1f, 0.1f, 1.0f, 1.0f};
    private ShaderPrograms.SpotLightShaderProgram dragon;
    private ShaderPrograms.TexturedShaderProgram backgroundSprites;
    private ShaderPrograms.DropShaderProgram decor;


    /**
     * Dragon that circles a target point at radius 10 and eases towards it. The draw variants
     * differ only in how the target is chosen.
     */
    class DragonSprite extends GameObject {
        final Mesh dragonAnim = new Mesh("dragon.db", "dragon_fly_", 10f, null, null, 0);
        final TextureManager.Texture dragonShadow = dragonTextures.new Texture(ImageRes.dragon);

        /**
         * Starts on the radius-10 circle around the camera target. The long division truncates, so
         * the starting angle only changes once every two seconds.
         */
        public DragonSprite() {
            super(
                    (float) (cameraTarget[0] + Math.sin((System.currentTimeMillis() / 2000) % (Math.PI * 2)) * 10),
                    (float) (cameraTarget[1] + Math.cos((System.currentTimeMillis() / 2000) % (Math.PI * 2)) * 10),
                    3.5f
            );
        }


        /**
         * Only x and y follow the circling target. The height cz is used as given.
         */
        void draw(float cx, float cy, float cz) {
            flyTowards(cx, cy);
            if (dragonAnim.loaded) {
                // Culling is off for this draw so that faces seen from behind still render. It is
                // switched back on straight after.
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                dragonAnim.draw(
                        x, y, cz, 0, 0, (float) Math.toDegrees(-angle) + 90,
                        1f, 1f, 1f,
                        dragonShadow, frameCount
                );
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }

        void drawRotated(float x, float y, float z, float rot) {
            if (dragonAnim.loaded) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                dragonAnim.draw(
                        x, y, z, 0, 0, rot + 90,
                        1f, 1f, 1f,
                        dragonShadow, frameCount
                );
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }
        void drawFollowingPath(LevelOneScene level) {
            moveAboveTrack(level);
            if (dragonAnim.loaded) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                dragonAnim.draw(
                        x, y, z, 0, 0, (float) Math.toDegrees(-angle) + 90,
                        1f, 1f, 1f,
                        dragonShadow, frameCount
                );
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }

        void drawFollowingRoute(LevelThreeScene level) {
            moveAboveLine(level);
            if (dragonAnim.loaded) {
                dragonAnim.draw(
                        x, y, z, 0, 0, (float) Math.toDegrees(-angle) + 90,
                        1f, 1f, 1f,
                        dragonShadow, frameCount
                );
            }
        }

        /**
         * The dragon is never drawn below z = 50, however low cz is.
         */
        void drawFollowingFlight(StairsDownScene level, float cz) {
            moveAboveCurve(level);
            if (dragonAnim.loaded) {
                dragonAnim.draw(
                        x, y, Math.max(50f, cz), 0, 0, (float) Math.toDegrees(-angle) + 90,
                        1f, 1f, 1f,
                        dragonShadow, frameCount
                );
            }
        }


        /**
         * Each release sits in its own try block, so a null on one still lets the other be
         * released.
         */
        void release() {
            try {
                dragonAnim.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                dragonShadow.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }

        }

        // Circles around the given point while easing towards it
        void flyTowards(float de, float dz) {
            // One full lap takes 1500 * 2 pi, about 9425 ms.
            double div = 1500D;
            // Taking the milliseconds modulo 1e9 keeps the value small before the division and the
            // modulo by 2 pi.
            double timer = (System.currentTimeMillis() % 1_000_000_000 / div) % (Math.PI * 2);
            final double circleRadius = 10;
            double targetX = de + Math.sin(timer) * circleRadius;
            double targetY = dz + Math.cos(timer) * circleRadius;
            // Adding pi/2 points the heading along the circle rather than at its centre.
            angle = (float) (timer + Math.PI / 2);
            // Each call closes 20% of the remaining gap. A gap of 10 becomes 8, then 6.4, so the
            // motion is smooth but depends on the frame rate.
            float velUpdate = 0.20f;
            x += (float) ((targetX - x) * velUpdate);
            y += (float) ((targetY - y) * velUpdate);
        }

        /**
         * The path must hold at least one point, or get(length - 1) throws.
         */
        void moveAboveTrack(LevelOneScene level) {
            double div = 1500D;
            double timer = (System.currentTimeMillis() % 1_000_000_000 / div) % (Math.PI * 2);
            angle = (float) (Math.PI / 2 + timer);
            final double circleRadius = 10;
            // On each axis the centre is clamped to at most 20 units short of the path's last
            // point. With a last point at x = 100 and the camera at 95, the centre is x = 80.
            double targetX = Math.min(cameraTarget[0], ((GameObject) level.path.points.get(level.path.length - 1)).x - 20) + Math.sin(timer) * circleRadius;
            double targetY = Math.min(cameraTarget[1], ((GameObject) level.path.points.get(level.path.length - 1)).y - 20) + Math.cos(timer) * circleRadius;
            float velUpdate = 0.20f;
            x += (targetX - x) * velUpdate;
            y += (targetY - y) * velUpdate;
        }

        void moveAboveLine(LevelThreeScene level) {
            double div = 1500D;
            double timer = (System.currentTimeMillis() % 1_000_000_000 / div) % (Math.PI * 2);
            final double circleRadius = 10;
            // Horizontally the dragon circles around x = 0 and does not follow the camera.
            double targetX = Math.sin(timer) * circleRadius;
            // The centre's y is capped at map.length - 20.
            double targetY = Math.min(cameraTarget[1], level.map.length - 20) + Math.cos(timer) * circleRadius;
            angle = (float) (timer + Math.PI / 2);
            float velUpdate = 0.20f;
            x += (targetX - x) * velUpdate;
            y += (targetY - y) * velUpdate;
        }

        void moveAboveCurve(StairsDownScene level) {
            double div = 1500D;
            double timer = (System.currentTimeMillis() % 1_000_000_000 / div) % (Math.PI * 2);
            final double circleRadius = 10;
            double targetX = Math.min(cameraTarget[0], ((StairsDownScene.StairsMap.Point) level.map.points.get(level.map.pointCount - 1)).x - 20) + Math.sin(timer) * circleRadius;
            double targetY = Math.min(cameraTarget[1], ((StairsDownScene.StairsMap.Point) level.map.points.get(level.map.pointCount - 1)).y - 20) + Math.cos(timer) * circleRadius;
            angle = (float) (timer + Math.PI / 2);
            float velUpdate = 0.20f;
            x += (float) ((targetX - x) * velUpdate);
            y += (float) ((targetY - y) * velUpdate);
        }
    }


    /**
     * Crystal mesh whose frame colour is rewritten before every draw, so one mesh can show
     * crystals of many colours.
     */
    class Crystal {
        final Mesh crystalAnim;
        final TextureManager.Texture crystalGlow;

        public Crystal(float[] tintColor) {
            crystalAnim = new Mesh("cristal.db", "cristal_", 0.2f, tintColor, null, 0);
            crystalGlow = crystalTextures.new Texture(ImageRes.crystal);
        }

        void drawCrystal(CrystalScene.ColoredParticle cristal) {
            // Skips drawing while the frames are missing or empty, which also keeps the modulo
            // below from dividing by zero.
            if (crystalAnim != null && crystalAnim.frames != null && !crystalAnim.frames.isEmpty()) {
                // Adding y puts crystals at different heights out of phase. With frameCount 30, y
                // 4.5 and 8 frames, the index is (int) 14.5 % 8 = 6. The chosen frame is shared,
                // so its colour is set just before the draw.
                int frameIndx = (int) (frameCount / 3 + cristal.y) % crystalAnim.frames.size();
                ((MeshFrame) crystalAnim.frames.get(frameIndx)).color = cristal.color;
                crystalAnim.draw(cristal.x, cristal.y, cristal.z, 0, 0, 0, cristal.scale, cristal.scale, cristal.scale, crystalGlow, frameIndx);
            }
        }

        void release() {
            try {
                crystalAnim.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                crystalGlow.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * Torch and fire meshes drawn on maze cells and fish, with short-lived spark effects on top.
     */
    class CastleDecor {
        final Mesh torch;
        final float[] tintColor;
        final Mesh fire;
        final TextureManager.Texture torchFlame;
        final TextureManager.Texture[] sparks = new TextureManager.Texture[2];

        final float scale = 0.05f;


        public CastleDecor() {
            torch = new Mesh("decor_zamka.db", "fakel0", scale, null, null, -1);
            // The fire mesh was built with this array. Its alpha slot is rewritten before each
            // fire draw below.
            tintColor = new float[]{3f, 3f, 3f, 1f};
            fire = new Mesh("decor_zamka.db", "fire", scale, tintColor, null, -1);
            torchFlame = torchTextures.new Texture(ImageRes.torch);
            final int[] sparksIds = new int[]{ImageRes.spark1, ImageRes.spark2};
            for (int i = 0; i < sparksIds.length; i++) {
                sparks[i] = sparkTextures.new Texture(sparksIds[i]);
            }
        }

        /**
         * Empty cells (null) are skipped.
         */
        void drawTorchCell(LabyrinthLevel level, int i, int j) {
            if (level.maze.treasures[i][j] != null) {
                torch.draw(
                        level.maze.treasures[i][j].x, level.maze.treasures[i][j].y,
                        level.maze.treasures[i][j].z,
                        0, 0,
                        level.maze.treasures[i][j].angle,
                        1, 1, 1,
                        torchFlame, 0);
                // every fifth frame per cell a new sparkle is spawned
                if ((frameCount + i + j) % 5 == 0) {
                    // Math.random() is below 1, so the index is always 0 or 1.
                    level.maze.treasures[i][j].new Sparkle(sparks[(int) (Math.random() * sparks.length)]);
                }
                // Copy-on-write iteration runs over a snapshot, so changes to the list during the
                // loop do not throw.
                for (LabyrinthLevel.MazeGrid.Treasure.Sparkle sparkle : (CopyOnWriteArrayList<LabyrinthLevel.MazeGrid.Treasure.Sparkle>) level.maze.treasures[i][j].sparkles) {
                    sparkle.fade();
                    // As a sparkle's alpha rises, the fire fades and grows, and grows twice as
                    // fast in z. At alpha 0.5 the opacity is 0.5 and the scale is 1.5, 1.5, 2.
                    tintColor[3] = 1f - sparkle.alpha;
                    fire.draw(
                            level.maze.treasures[i][j].x, level.maze.treasures[i][j].y,
                            level.maze.treasures[i][j].z,
                            0, 0,
                            level.maze.treasures[i][j].angle,
                            (1f + sparkle.alpha), (1f + sparkle.alpha), (1f + 2f * sparkle.alpha),
                            sparkle.particle, 0);
                }
            }
        }

        void drawFireCell(DragonLabyrinthScene level, int i, int j) {
            if (level.maze.blocks[i][j] != null) {
                torch.draw(level.maze.blocks[i][j].x, level.maze.blocks[i][j].y, level.maze.blocks[i][j].z,
                        0, 0,
                        level.maze.blocks[i][j].angle,
                        1, 1, 1,
                        torchFlame, 0);
                // Adding i + j staggers the cells, so neighbouring cells spawn on different
                // frames.
                if ((frameCount + i + j) % 5 == 0) {
                    level.maze.blocks[i][j].new WallEffect(sparks[(int) (Math.random() * sparks.length)]);
                }
                for (DragonLabyrinthScene.MazeBoard.Wall.WallEffect burst : (CopyOnWriteArrayList<DragonLabyrinthScene.MazeBoard.Wall.WallEffect>) level.maze.blocks[i][j].effects) {
                    burst.advance();
                    tintColor[3] = 1f - burst.alpha;
                    fire.draw(level.maze.blocks[i][j].x, level.maze.blocks[i][j].y, level.maze.blocks[i][j].z,
                            0, 0,
                            level.maze.blocks[i][j].angle,
                            (1f + burst.alpha), (1f + burst.alpha), (1f + 2f * burst.alpha),
                            burst.animation, 0);
                }
            }
        }

        /**
         * Draws the torch at fish i and may spawn a ripple. drawFireAt draws the ripples. Nothing
         * is drawn until the fire mesh is loaded, and i must be a valid index into fishes.
         */
        void drawFlameAt(LevelTwoScene level, int i) {
            LevelTwoScene.FishMap.Fish fish = (LevelTwoScene.FishMap.Fish) level.map.fishes.get(i);
            if (fish != null && fire.loaded) {
                fish.fluctuate();
                // Fish torches are drawn five times the size of maze torches.
                torch.draw(fish.x, fish.y, fish.z,
                        0, 0,
                        fish.angle,
                        5, 5, 5,
                        torchFlame, 0);
                if ((frameCount + i) % 5 == 0) {
                    fish.new Ripple(sparks[(int) (Math.random() * sparks.length)]);
                }
            }
        }

        void drawFireAt(LevelTwoScene level, int i) {
            LevelTwoScene.FishMap.Fish fish = (LevelTwoScene.FishMap.Fish) level.map.fishes.get(i);
            if (fish != null && fire.loaded) {
                for (LevelTwoScene.FishMap.Fish.Ripple ripple : (CopyOnWriteArrayList<LevelTwoScene.FishMap.Fish.Ripple>) fish.ripples) {
                    ripple.advance();
                    // Same fade as the maze sparkles, times 5. At age 0.2 the scale is 6, 6, 7 and
                    // the opacity is 0.8.
                    tintColor[3] = 1f - ripple.age;
                    fire.draw(
                            fish.x, fish.y, fish.z,
                            0, 0,
                            fish.angle,
                            5 * (1f + ripple.age), 5 * (1f + ripple.age), 5 * (1f + 2f * ripple.age),
                            ripple.target, 0);
                }
            }
        }

        void release() {
            try {
                torch.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                fire.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                for (TextureManager.Texture spark : sparks) {
                    spark.release();
                }
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                torchFlame.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }

        }
    }


    /**
     * Jumping girl drawn as a dress mesh over a body mesh. Both share one scale, rotation and
     * frame.
     */
    public class JumpGirl {
        public final Mesh dressAnim;
        public final Mesh bodyAnim;
        final TextureManager.Texture dressGlow;
        final TextureManager.Texture bodyGlow;
        private final float dressScale = 0.5f;
        private final float dressAlpha = 1f;
        private final float[] tintColors = {1, 1, 1, 1};

        public JumpGirl() {
            bodyGlow = jumpBodyTextures.new Texture(ImageRes.girlBody);
            dressGlow = jumpDressTextures.new Texture(ImageRes.girlDress);
            dressAnim = new Mesh("girl_jump.db", "jump_dress_", dressScale, tintColors, null, 0);
            bodyAnim = new Mesh("girl_jump.db", "jump_body_", dressScale, null, null, 0);
        }

        void drawJump(float aa, float bb, float c1, float frt, float scale, int frame) {
            // The dress tint takes clearColor2's RGB, times dressAlpha (1), so by default the
            // dress is drawn with 0.1, 0.1, 1.0.
            tintColors[0] = dressAlpha * clearColor2[0];
            tintColors[1] = dressAlpha * clearColor2[1];
            tintColors[2] = dressAlpha * clearColor2[2];
            // The rotation is -frt + 180 degrees, and the dress is drawn before the body.
            dressAnim.draw(aa, bb, c1, 0, 0, -frt + 180, scale, scale, scale, dressGlow, frame);
            bodyAnim.draw(aa, bb, c1, 0, 0, -frt + 180, scale, scale, scale, bodyGlow, frame);
        }


        public void release() {
            try {
                bodyGlow.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                dressGlow.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                bodyAnim.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                dressAnim.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
        }
    }

    public class FallBackGirl {
        public final Mesh dressAnim;
        public final Mesh bodyAnim;
        final TextureManager.Texture dressGlow;
        final TextureManager.Texture bodyGlow;
        private final float dressScale = 0.5f;
        private final float dressAlpha = 1f;
        private final float[] tintColors = {1, 1, 1, 1};

        public FallBackGirl() {
            bodyGlow = fallBackBodyTextures.new Texture(ImageRes.girlBody);
            dressGlow = fallBackDressTextures.new Texture(ImageRes.girlDress);
            dressAnim = new Mesh("girl_fall_back.db", "fall_back_dress_", dressScale, tintColors, null, 0);
            bodyAnim = new Mesh("girl_fall_back.db", "fall_back_body_", dressScale, null, null, 0);
        }

        /**
         * With 12 body frames, frame is capped at 22, giving mesh index 11, the last one. The cap
         * uses the body's frame count for the dress as well, and bodyAnim.frames must be present.
         */
        void drawFallBack(float aa, float bb, float c1, float frt, float scale, int frame) {
            // the animation advances one mesh frame every two frames and stops at the last one
            frame = Math.min(frame, bodyAnim.frames.size() * 2 - 2);
            tintColors[0] = dressAlpha * clearColor2[0];
            tintColors[1] = dressAlpha * clearColor2[1];
            tintColors[2] = dressAlpha * clearColor2[2];
            // Culling is off during both draws and back on afterwards.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            dressAnim.draw(aa, bb, c1, 0, 0, -frt + 180, scale, scale, scale, dressGlow, frame / 2);
            bodyAnim.draw(aa, bb, c1, 0, 0, -frt + 180, scale, scale, scale, bodyGlow, frame / 2);
            GLES20.glEnable(GLES20.GL_CULL_FACE);

        }


        public void release() {
            try {
                bodyGlow.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                dressGlow.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                bodyAnim.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                dressAnim.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
        }
    }


}
