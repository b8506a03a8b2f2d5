/*
 * Builds mesh tables in an in-memory SQLite database and checks two things. MeshLoader.loadFrame
 * must read the face, vertex, normal and uv tables into a MeshFrame, and
 * MeshRenderer.createBuffers must turn the frame's faces into one buffer entry per triangle
 * corner. Scene.worldScale is a shared static that the tests change, so it is saved when the test
 * instance is made and restored after each test. The last test loads real meshes from asset
 * databases through Mesh, holding the loader executor's lock so that all four loads are queued
 * before any finishes.
 */
package app.render;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import app.dorverex.princess_dragon_cave.GameHost;

import static org.junit.Assert.*;

/** Mesh tables as the asset databases hold them: MeshLoader reads a frame, createBuffers makes its buffers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MeshLoaderTest {
  /**
   * Passing null gives an in-memory database. JUnit makes a new instance for each test, so every
   * test starts with an empty one.
   */
  private final SQLiteDatabase db = SQLiteDatabase.create(null);
  private final float worldScale = Scene.worldScale;

  @After
  public void tearDown() {
    db.close();
    Scene.worldScale = worldScale;
  }

  /** The tables tableName_f, _v, _n, _t (and tableName when scale is given) as in the asset databases. */
  private void table(String name, int[][] faces, int[][] v, int[][] n, int[][] t, float[] scale) {
    db.execSQL("CREATE TABLE " + name + "_f (v0 INTEGER, t0 INTEGER, n0 INTEGER, v1 INTEGER, t1 INTEGER, n1 INTEGER, v2 INTEGER, t2 INTEGER, n2 INTEGER)");
    db.execSQL("CREATE TABLE " + name + "_v (x INTEGER, y INTEGER, z INTEGER)");
    db.execSQL("CREATE TABLE " + name + "_n (nx INTEGER, ny INTEGER, nz INTEGER)");
    db.execSQL("CREATE TABLE " + name + "_t (u INTEGER, v INTEGER)");
    insert(name + "_f", faces);
    insert(name + "_v", v);
    insert(name + "_n", n);
    insert(name + "_t", t);
    if (scale != null) {
      db.execSQL("CREATE TABLE " + name + " (scale REAL, offset REAL)");
      // The single row gives a scale and an offset that apply to every stored vertex value.
      db.execSQL("INSERT INTO " + name + " VALUES (" + scale[0] + ", " + scale[1] + ")");
    }
  }

  private void insert(String table, int[][] rows) {
    for (int[] row : rows) {
      StringBuilder values = new StringBuilder();
      // Joins a row's values with commas, so {1, 2} becomes "1, 2".
      for (int value : row) values.append(values.length() == 0 ? "" : ", ").append(value);
      db.execSQL("INSERT INTO " + table + " VALUES (" + values + ")");
    }
  }

  private static float[] read(FloatBuffer buffer) {
    float[] values = new float[buffer.capacity()];
    // An absolute bulk get from index 0, so the buffer's position is neither needed nor moved.
    buffer.get(0, values);
    return values;
  }

  @Test
  public void framesReadFromTablesBecomeOneBufferEntryPerCorner() {
    // each face corner: position row, uv row, normal row
    table("box", new int[][]{{0, 0, 0, 1, 1, 0, 2, 2, 0}, {3, 2, 1, 1, 0, 1, 0, 1, 0}},
        new int[][]{{0, 0, 0}, {100, 0, 0}, {0, 200, 0}, {10, -20, 30}},
        new int[][]{{0, 0, 32767}, {32767, 0, 0}},
        new int[][]{{0, 0}, {32767, 0}, {0, 16384}},
        new float[]{0.5f, 2f});
    MeshFrame frame = MeshLoader.loadFrame(db, "box");
    assertEquals(2, frame.faces.size());
    // vertexData holds the rows of three tables: 4 positions, 2 normals and 3 uvs.
    assertEquals(4 + 2 + 3, frame.vertexData.size());
    assertEquals(0.5f, frame.positionScale, 0f);
    assertEquals(2f, frame.positionOffset, 0f);

    Scene.worldScale = 0.1f;
    float[] color = {1, 0.5f, 0.5f, 1};
    ArrayList frames = new ArrayList();
    frames.add(frame);
    MeshRenderer.createBuffers(frames, 3f, color, null, null, false);

    // Two faces of three corners each give six vertices.
    assertEquals(6, frame.vertexCount);
    // (value * scale row + offset row) * mesh scale * world scale
    float k = 3f * 0.1f;
    // For example, the second face's first corner uses vertex 3, (10, -20, 30). With scale 0.5 and
    // offset 2 this becomes 7, -8 and 17, and each value is then multiplied by k.
    float[] positions = {
        2 * k, 2 * k, 2 * k, 52 * k, 2 * k, 2 * k, 2 * k, 102 * k, 2 * k,
        7 * k, -8 * k, 17 * k, 52 * k, 2 * k, 2 * k, 2 * k, 2 * k, 2 * k};
    assertArrayEquals(positions, read(frame.vertexBuffer), 1e-5f);
    // Normals are stored over 32767, so 32767 reads as 1.0; the corners follow the face order.
    assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 1}, read(frame.normalBuffer), 1e-5f);
    // uv values are also divided by 32767, so 16384 gives about 0.5.
    assertArrayEquals(new float[]{0, 0, 1, 0, 0, 16384 / 32767f, 0, 16384 / 32767f, 0, 0, 1, 0}, read(frame.texCoordBuffer), 1e-5f);
    // the colour is kept by reference: scenes change it between draws
    assertSame(color, frame.color);
    // the rows are let go once the buffers exist
    assertTrue(frame.faces.isEmpty());
    assertTrue(frame.vertexData.isEmpty());
  }

  @Test
  public void framesWithoutFacesAreNoneAndTheScaleRowIsOptional() {
    // A frame whose tables are missing, or whose face table is empty, loads as null.
    assertNull(MeshLoader.loadFrame(db, "missing"));
    table("empty", new int[0][], new int[][]{{0, 0, 0}}, new int[][]{{0, 0, 1}}, new int[][]{{0, 0}}, null);
    assertNull(MeshLoader.loadFrame(db, "empty"));

    table("plain", new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0}}, new int[][]{{4, 5, 6}}, new int[][]{{0, 0, 1}}, new int[][]{{0, 0}}, null);
    MeshFrame frame = MeshLoader.loadFrame(db, "plain");
    // Without the scale table the scale is 1 and the offset 0, which leaves the stored values
    // unchanged.
    assertEquals(1f, frame.positionScale, 0f);
    assertEquals(0f, frame.positionOffset, 0f);
    Scene.worldScale = 1f;
    ArrayList frames = new ArrayList();
    frames.add(frame);
    MeshRenderer.createBuffers(frames, 1f, null, null, null, false);
    // The single face uses vertex 0 for all three corners, so (4, 5, 6) appears three times.
    assertArrayEquals(new float[]{4, 5, 6, 4, 5, 6, 4, 5, 6}, read(frame.vertexBuffer), 0f);
    // A null colour falls back to ColorConstants.defaultColor.
    assertSame(ColorConstants.defaultColor, frame.color);
  }

  @Test
  public void meshesLoadNumberedFramesFromAnAssetDatabaseUntilATableIsMissing() throws Exception {
    GameHost.start();
    Mesh animated, fromSecond, single, absent;
    // the loads wait for this lock, so all four are pending before the first ends
    synchronized (MeshLoader.getExecutor()) {
      // The last argument is the first frame number, or -1 for an unnumbered table. Starting at 0,
      // cristal_ gives four frames and starting at 2 it gives two, so the numbering stops at the
      // first missing table.
      animated = new Mesh("cristal.db", "cristal_", 1f, null, null, 0);
      fromSecond = new Mesh("cristal.db", "cristal_", 1f, null, null, 2);
      single = new Mesh("menu.db", "plane", 1f, null, null, -1);
      absent = new Mesh("menu.db", "no_such_mesh", 1f, null, null, -1);
    }
    Mesh[] meshes = {animated, fromSecond, single, absent};
    // The loads run on another thread, so the test polls every 20 ms and gives up after 40 seconds
    // of wall time.
    for (long end = System.currentTimeMillis() + 40_000; !MeshRenderer.isLoaded(); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) fail("meshes still loading");
    }
    for (Mesh mesh : meshes) {
      // a mesh whose tables are missing still ends its load, or the loading overlay would stay
      assertTrue(mesh.meshName, mesh.loaded);
      assertFalse(mesh.loading);
    }
    assertEquals(4, animated.frames.size());
    assertEquals(2, fromSecond.frames.size());
    assertEquals(1, single.frames.size());
    assertEquals(0, absent.frames.size());
    for (Object frame : animated.frames) assertNotNull(((MeshFrame) frame).vertexBuffer);
  }
}
