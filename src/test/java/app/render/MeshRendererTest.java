package app.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.cave.CaveRenderer;
import app.dorverex.princess_dragon_cave.GameHost;
import res.ImageRes;

import static org.junit.Assert.*;

/** The camera the map picker relies on, the water's splash ring, and the texture cache. */
@RunWith(RobolectricTestRunner.class)
// the sandbox all tests share
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeshRendererTest {
  private static float[] sub(float[] a, float[] b) {
    return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
  }

  private static float[] cross(float[] a, float[] b) {
    return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
  }

  private static float[] unit(float[] v) {
    float l = Matrix.length(v[0], v[1], v[2]);
    return new float[]{v[0] / l, v[1] / l, v[2] / l};
  }

  /** Normalised device x, y of a world point under the current view-projection. */
  private static float[] project(float x, float y, float z) {
    float[] clip = new float[4];
    Matrix.multiplyMV(clip, 0, Scene.viewProjection, 0, new float[]{x, y, z, 1}, 0);
    return new float[]{clip[0] / clip[3], clip[1] / clip[3]};
  }

  @Test
  public void theNearPlaneWindowSpansTheScreenWithTheShorterSideAsUnit() {
    MeshRenderer renderer = new CaveRenderer();
    renderer.onSurfaceChanged(null, 1080, 1920);
    assertEquals(1f, MeshRenderer.aspectX, 0f);
    assertEquals(1920 / 1080f, MeshRenderer.aspectY, 1e-6f);
    float[] eye = {3, -10, 8}, target = {3, 2, 0};
    System.arraycopy(eye, 0, renderer.cameraPosition, 0, 3);
    System.arraycopy(target, 0, renderer.cameraTarget, 0, 3);
    renderer.updateView();

    assertArrayEquals(new float[]{0, 0}, project(target[0], target[1], target[2]), 1e-5f);
    // world z is up: the point on the near plane at (aspectX * sx, aspectY * sy) times frustumHalfSize
    // from its centre shows at (sx, sy) on the screen, for points along that ray at any depth
    float[] forward = unit(sub(target, eye));
    float[] right = unit(cross(forward, new float[]{0, 0, 1}));
    float[] up = cross(right, forward);
    float h = renderer.frustumHalfSize, near = renderer.nearPlane;
    float[][] screen = {{1, 1}, {-1, 1}, {-0.5f, 0.3f}, {0.8f, -0.9f}};
    for (float[] s : screen) {
      for (float depth : new float[]{1, 300}) {
        float[] p = new float[3];
        for (int a = 0; a < 3; a++) {
          p[a] = eye[a] + depth * (near * forward[a] + right[a] * MeshRenderer.aspectX * h * s[0] + up[a] * MeshRenderer.aspectY * h * s[1]);
        }
        assertArrayEquals(s, project(p[0], p[1], p[2]), 1e-3f);
      }
    }
  }

  @Test
  public void theWaterKeepsTheLastThreeSplashes() throws Exception {
    MeshRenderer.ParticleEmitter water = new CaveRenderer().new ParticleEmitter(10);
    // no tiles (cols and rows 0): draw only hands the splashes to the shader
    water.draw();
    for (int i = 0; i < 3; i++) assertEquals("no splash yet: an old one", 10f, Scene.drops[i * 3 + 2], 0f);
    for (int i = 1; i <= 4; i++) water.addDrop(i, -i);
    water.draw();
    // the fourth splash took the place of the first
    assertArrayEquals(new float[]{4, -4, 2, -2, 3, -3},
        new float[]{Scene.drops[0], Scene.drops[1], Scene.drops[3], Scene.drops[4], Scene.drops[6], Scene.drops[7]}, 0f);
    for (int i = 0; i < 3; i++) assertTrue(Scene.drops[i * 3 + 2] < 1f);
  }

  @Test
  public void texturesOfTheSameImageAndFiltersShareOneUpload() {
    TextureManager cache = GameHost.start().renderer.textureManager;
    int id = cache.new Texture(ImageRes.girlBodyTexture).getTextureId();
    assertEquals(id, cache.new Texture(ImageRes.girlBodyTexture).getTextureId());
    assertNotEquals(id, cache.new Texture(ImageRes.girlBodyTexture, GLES20.GL_NEAREST, GLES20.GL_NEAREST).getTextureId());
  }
}
