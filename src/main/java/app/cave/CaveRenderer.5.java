package app.cave;

import android.opengl.GLES20;
import android.util.Log;
import app.dorverex.princess_dragon_cave.LevelBase;
import app.dorverex.princess_dragon_cave.LevelThreeScene;
import images.ImageRes;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import app.render.Mesh;
import app.render.MeshRenderer;
import app.render.Scene;
import app.render.TextureManager;

// This file is an excerpt of the CaveRenderer class. It holds the abstract Behavior base and the
// CaveLineLayer behavior, which draws the cave line with its bridge, pickups, butterflies and mountain.
// The members it uses but does not declare belong to the rest of the class.
public class CaveRenderer extends MeshRenderer {
    public abstract class Behavior {
        /**
         * Constructing any Behavior releases the currently pending one and then registers itself
         * as pending, so only the newest instance keeps its resources.
         */
        public Behavior() {
            if (getPendingScene(CaveRenderer.this) != null) {
                getPendingScene(CaveRenderer.this).release();
            }
            setPendingScene(CaveRenderer.this, this);
        }

        abstract void release();

        public abstract boolean isReady();

        public void render(LevelBase scene) {
        }
    }

    public class CaveLineLayer extends Behavior {
        final int visibleCount = 15;
        final DragonSprite effects;
        final TextureManager.Texture headAnim;
        final TextureManager.Texture tailAnim;
        final Mesh bridgeAnim;
        final Crystal pickups;
        final float[] butterflyTint;
        final Mesh butterflyAnim;
        final ArrayList frameAnims;
        final float[] mountainTint;
        final Mesh mountainAnim;
        final TextureManager.Texture topAnim;
        public final ParticleEmitter particleSystem;

        public CaveLineLayer() {
            headAnim = getTextureSetA().new Texture(ImageRes.PARTICLE);
            tailAnim = getTextureSetB().new Texture(ImageRes.BRIDGE);
            bridgeAnim = new Mesh("most.db", "bridge_animated_", 0.5f, null, null, 0);
            pickups = new Crystal();
            butterflyTint = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            butterflyAnim = new Mesh("babochka.db", "butterfly_", 0.3f, butterflyTint, null, 0);
            frameAnims = new ArrayList();
            mountainTint = new float[]{1.0f, 1.0f, 1.0f, 0.0f};
            mountainAnim = new Mesh("mountain.db", "mountain", 10.0f, mountainTint, null, -1);
            topAnim = getTextureSetC().new Texture(ImageRes.MOUNTAIN);
            particleSystem = new ParticleEmitter(5);
            particleSystem.cellSize = 100;
            particleSystem.cols = 1;
            particleSystem.rows = 7;
            // headAnim must be created before this line, because the emitter takes its texture id.
            particleSystem.mesh.setTextureId(headAnim.getTextureId());
            frameCount = 0;
            frameAnims.add(getTextureSetD().new Texture(ImageRes.BUTTERFLY_0));
            frameAnims.add(getTextureSetE().new Texture(ImageRes.BUTTERFLY_1));
            frameAnims.add(getTextureSetF().new Texture(ImageRes.BUTTERFLY_2));
            frameAnims.add(getTextureSetG().new Texture(ImageRes.BUTTERFLY_3));
            frameAnims.add(getTextureSetH().new Texture(ImageRes.BUTTERFLY_4));
            frameAnims.add(getTextureSetI().new Texture(ImageRes.BUTTERFLY_5));
            frameAnims.add(getTextureSetJ().new Texture(ImageRes.BUTTERFLY_6));
            frameAnims.add(getTextureSetK().new Texture(ImageRes.BUTTERFLY_7));
            effects = new DragonSprite();
        }

        private void updateCamera(LevelThreeScene scene, float vy) {
            cameraTarget[0] = 0.0f;
            cameraTarget[1] = vy;
            cameraTarget[2] = scene.hero.scroll + 0.5f;
            cameraPosition[0] = 0.0f;
            cameraPosition[1] = vy - 2.0f;
            Objects.requireNonNull(scene.map);
            // The camera z never goes below 7.5. With scroll 10 the target is 10.5 and the camera
            // is at 11.95; with scroll 2 the camera stays at 7.5.
            cameraPosition[2] = Math.max(7.5f, cameraTarget[2] + 1.45f);
            updateView();
        }

        @Override
        public void render(LevelBase scene) {
            float depth = getFpsMonitor(CaveRenderer.this).quality;
            // This is the shared ambient light array, so writing into it moves the light for
            // everything that reads it.
            float[] objArr = Scene.ambientLightPosition;
            // How many rows ahead of the hero are drawn grows with the rendering quality.
            float count = (int) ((depth * 5.0f + 1.0f) * 15.0f);
            LevelThreeScene scene2 = (LevelThreeScene) scene;
            float hx = scene2.hero.x;
            float hs = scene2.hero.y;
            objArr[0] = hx;
            objArr[1] = hs;
            objArr[2] = scene2.hero.scroll + 10.0f;
            updateCamera(scene2, hs);
            getFaceSprites(CaveRenderer.this).use();
            particleSystem.draw();
            getBackgroundSprites(CaveRenderer.this).use();
            // The girl and the route effects are drawn only once the meshes checked by isReady
            // have loaded.
            if (isReady()) {
                getRunningGirl(CaveRenderer.this).emitAt(hx, hs, scene2.hero.scroll, scene2.hero.heading, 0.5f, scene2.hero.tick);
                effects.drawFollowingRoute(scene2);
            }
            // Culling stays off for the bridge, mountain and butterfly draws and is turned back on
            // only at the end of the method, so an early return here would leave it disabled.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            // Rows run from 3 behind the hero up to count rows ahead, stopping at the end of the
            // map. Quality 0 gives count 15 and quality 1 gives 90.
            for (int i = (int) (hs - 3.0f); (float) i < hs + count && i < scene2.map.length; i++) {
                float i2 = (float) i;
                if (scene2.map.turns.get(i) == null) {
                    Mesh mesh = bridgeAnim;
                    Objects.requireNonNull(scene2.map);
                    // Straight rows alternate between 0 and 180 degrees of rotation by row parity.
                    mesh.draw(0.0f, i2, 8.0f, 0.0f, 0.0f, (i % 2) * 180, 1.0f, 1.0f, 1.0f, tailAnim, 0);
                } else {
                    Mesh mesh2 = bridgeAnim;
                    Objects.requireNonNull(scene2.map);
                    // A positive turn keeps the bridge unrotated; zero or negative turns rotate it
                    // by 180 degrees.
                    float[] trails = {0.0f, 0.0f, 8.0f, 0.0f, 0.0f, ((Integer) scene2.map.turns.get(i)).intValue() > 0 ? 0.0f : 180.0f, 1.0f, 1.0f, 1.0f};
                    TextureManager.Texture texture = tailAnim;
                    trails[1] = i2;
                    int scroll = 0;
                    if (scene2.map.turns.get(i) != null) {
                        // The frame index is 55 minus ten per row ahead of the hero, clamped to
                        // the mesh's frames. For example, 2 rows ahead gives frame 35, rows 5.5 or
                        // more ahead give frame 0, and rows behind the hero get the last frame.
                        scroll = (int) Math.min(Math.max(0.0f, 55.0f - (i2 - hs) * 10.0f), (float) (bridgeAnim.frames.size() - 1));
                    }
                    mesh2.draw(trails[0], trails[1], trails[2], trails[3], trails[4], trails[5], trails[6], trails[7], trails[8], texture, scroll);
                }
                if (scene2.bursts.get(i) != null) {
                    pickups.drawCrystal((LevelBase.Burst) scene2.bursts.get(i));
                }
                if (i == scene2.map.length - 1) {
                    Mesh mesh3 = mountainAnim;
                    Objects.requireNonNull(scene2.map);
                    mesh3.draw(0.0f, i2, 8.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, topAnim, 0);
                    float[] obj = mountainTint;
                    // The mountain starts fully transparent and gains 0.01 alpha per rendered
                    // frame while the last row is drawn, reaching full opacity after 100 frames.
                    obj[3] = Math.min(1.0f, obj[3] + 0.01f);
                }
            }
            int count2 = 0;
            Iterator it = scene2.particles.iterator();
            while (it.hasNext()) {
                LevelBase.Particle p = (LevelBase.Particle) it.next();
                count2++;
                // Alpha falls linearly with age: age 0 gives 1.0, age 50 gives 0.5 and age 100
                // gives 0.
                butterflyTint[3] = ((float) (100 - p.age)) * 1.0f;
                butterflyTint[3] = butterflyTint[3] / 100.0f;
                // p.lifetime indexes frameAnims, so it must be in 0..7. p.age is also used as the
                // mesh frame.
                butterflyAnim.draw(p.x, p.y, p.depth, 0.0f, 0.0f, -p.angle, 1.0f, 1.0f, 1.0f, (TextureManager.Texture) frameAnims.get(p.lifetime), p.age);
            }
            if (count2 > 0) {
                Log.e("TMP", "b=" + count2);
            }
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }

        @Override
        public boolean isReady() {
            return getRunningGirl(CaveRenderer.this).firstMesh.loaded && getRunningGirl(CaveRenderer.this).secondMesh.loaded && bridgeAnim.loaded;
        }

        @Override
        void release() {
            Log.d("SCENE", "Level2_PescheraLineRenderer remove");
            // Each resource is released in its own try so that a NullPointerException from one
            // still lets the rest be released.
            try {
                headAnim.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                tailAnim.release();
            } catch (NullPointerException e2) {
                e2.printStackTrace();
            }
            try {
                bridgeAnim.release();
            } catch (NullPointerException e3) {
                e3.printStackTrace();
            }
            try {
                pickups.release();
            } catch (NullPointerException e4) {
                e4.printStackTrace();
            }
            try {
                butterflyAnim.release();
            } catch (NullPointerException e5) {
                e5.printStackTrace();
            }
            try {
                Iterator it = frameAnims.iterator();
                while (it.hasNext()) {
                    ((TextureManager.Texture) it.next()).release();
                }
            } catch (NullPointerException e6) {
                e6.printStackTrace();
            }
            try {
                effects.release();
            } catch (NullPointerException e7) {
                e7.printStackTrace();
            }
            try {
                mountainAnim.release();
            } catch (NullPointerException e8) {
                e8.printStackTrace();
            }
            try {
                topAnim.release();
            } catch (NullPointerException e9) {
                e9.printStackTrace();
            }
        }
    }

}
