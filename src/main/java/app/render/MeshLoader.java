/*
 * Loads mesh frames in the background from SQLite databases copied out of the app's assets.
 * loadAsync queues a task on a cached thread pool; the task copies the database through
 * prepareDatabase, reads frames with loadFrame, builds buffers through MeshRenderer, marks the
 * mesh loaded and notifies the renderer once MeshRenderer reports loading done. Each step holds
 * the lock on the executor object, so only one load body runs at a time even if the pool starts
 * several threads. copiedDatabases and pendingLoads are static state shared by all these tasks.
 */
package app.render;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.core.BaseGameActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class MeshLoader {

	/**
	 * Database names already copied in this process; a name not listed makes prepareDatabase
	 * delete and recopy its file.
	 */
	static ArrayList copiedDatabases = new ArrayList();
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Tasks queued by loadAsync and not yet finished; synchronized because workers remove entries
	 * while the caller's thread adds them.
	 */
	public static List pendingLoads = Collections.synchronizedList(new ArrayList());

	static ExecutorService getExecutor() {
		return executor;
	}

	/**
	 * Reads one frame from tables named tableName plus _f (nine shorts per face), _v (three-short
	 * positions, type 0), _n (three-short normals, type 1) and _t (two-short texture coordinates,
	 * type 2), and an optional table named tableName whose first row gives positionScale and
	 * positionOffset. Returns null when the face table is missing or has no rows, which is how
	 * loadAsync finds the end of a numbered sequence. A missing _v, _n or _t table throws out of
	 * this method and fails the whole load.
	 */
	public static MeshFrame loadFrame(SQLiteDatabase db, String tableName) {
		MeshFrame frame;

		frame = new MeshFrame();
		synchronized (executor) {
			Cursor cursor;
			Cursor vertexCursor;
			Cursor normalCursor;
			Cursor texCursor;
			Cursor scaleCursor;

			try {
				cursor = db.query(tableName + "_f", null, null, null, null, null, null);
			} catch (SQLiteException e1) {
				return null;
			}
			if (cursor.moveToFirst()) {
				do {
					MeshFrame.Face face = frame.new Face();
					face.indices = new short[9];
					for (int k = 0; k < 9; k++) {
						face.indices[k] = cursor.getShort(k);
					}
					frame.faces.add(face);
				} while (cursor.moveToNext());
			}
			cursor.close();
			if (!frame.faces.isEmpty()) {
				vertexCursor = db.query(tableName + "_v", null, null, null, null, null, null);
				if (vertexCursor.moveToFirst()) {
					do {
						MeshFrame.VertexData vertex = frame.new VertexData();
						vertex.values = new short[3];
						// All three attribute kinds share vertexData and are told apart only by
						// type.
						vertex.type = 0;
						for (int k = 0; k < 3; k++) {
							vertex.values[k] = vertexCursor.getShort(k);
						}
						frame.vertexData.add(vertex);
					} while (vertexCursor.moveToNext());
				}
				vertexCursor.close();
				normalCursor = db.query(tableName + "_n", null, null, null, null, null, null);
				if (normalCursor.moveToFirst()) {
					do {
						MeshFrame.VertexData normal = frame.new VertexData();
						normal.values = new short[3];
						normal.type = 1;
						for (int i = 0; i < 3; i++) {
							normal.values[i] = normalCursor.getShort(i);
						}
						frame.vertexData.add(normal);
					} while (normalCursor.moveToNext());
				}
				normalCursor.close();
				texCursor = db.query(tableName + "_t", null, null, null, null, null, null);
				if (texCursor.moveToFirst()) {
					do {
						MeshFrame.VertexData tex = frame.new VertexData();
						tex.values = new short[2];
						tex.type = 2;
						for (int i = 0; i < 2; i++) {
							tex.values[i] = texCursor.getShort(i);
						}
						frame.vertexData.add(tex);
					} while (texCursor.moveToNext());
				}
				texCursor.close();
				// The scale table is optional: if the query fails the frame keeps whatever
				// positionScale and positionOffset MeshFrame starts with.
				try {
					scaleCursor = db.query(tableName, null, null, null, null, null, null);
				} catch (SQLiteException ex) {
					ex.printStackTrace();
					scaleCursor = null;
				}
				if (scaleCursor != null) {
					try {
						if (scaleCursor.moveToFirst()) {
							frame.positionScale = scaleCursor.getFloat(0);
							frame.positionOffset = scaleCursor.getFloat(1);

							Log.d("TMP", "mesh.containersScale=" + (frame.positionScale));

						}
					} catch (SQLiteException ex) {
						ex.printStackTrace();
					}
				}
				if (scaleCursor != null) {
					scaleCursor.close();
				}

				return frame;
			} else {
				return null;
			}
		}
	}

	static public Future loadAsync(final Mesh mesh) {
		Callable<String> task = new Callable<String>() {public String call() {
			SQLiteOpenHelper dbHelper = null;
			SQLiteDatabase db = null;
			// Holding the executor lock for the whole task serialises loads; the nested locks in
			// prepareDatabase and loadFrame re-enter it on this same thread.
			synchronized(getExecutor()) {
				try {
					dbHelper = prepareDatabase(mesh.databaseName);
					db = dbHelper.getReadableDatabase();
					// For example, firstFrame 1 with meshName "run" reads run1, run2, run3 and
					// stops at the first table that is missing or empty.
					if (mesh.firstFrame >= 0) {
						// numbered frames are read until a table is missing
						for (int i = mesh.firstFrame;; i++) {
							MeshFrame frame = loadFrame(db, mesh.meshName + i);
							if (frame == null) {
								break;
							}
							mesh.frames.add(frame);
						}
					} else {
						MeshFrame frame = loadFrame(db, mesh.meshName);
						if (frame != null) {
							mesh.frames.add(frame);
						}
					}
					MeshRenderer.createBuffers(mesh.frames, mesh.scale, mesh.color, null, mesh.rotation, mesh.dirty);
					Log.d("Loading", "mesh:  " + mesh.meshName + " loaded.   " + (mesh.frames.size()) + "frames");
					// Set last, after frames and buffers exist, so a thread that reads loaded as
					// true sees a complete mesh.
					mesh.loaded = true;
				} catch (Exception ex) {
					ex.printStackTrace();
					// a retry reads all frames again
					mesh.frames.clear();
				} finally {
					// Runs on success and failure: clearing loading lets startLoad retry after a
					// failure, and clearing loadTask means release has nothing left to wait on.
					mesh.loading = false;
					mesh.loadTask = null;
					if (db != null)
						db.close();
					if (dbHelper != null)
						dbHelper.close();
					MeshLoader.pendingLoads.remove(this);
					// This callback runs on the worker thread while the executor lock is still
					// held.
					if (MeshRenderer.isLoaded()) {
						try {
							Log.d("Loading", "GameRendererASD.isLoaded()");
							BaseGameActivity.getGameView().renderer.onMeshesLoaded();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			return null;
		}
	};
		// Listed before submission so the entry already exists when the worker removes it.
		MeshLoader.pendingLoads.add(task);
		return executor.submit(task);
	}

	/**
	 * Copies the named asset into the app's databases directory unless this process already copied
	 * it, then returns a helper for that name. An I/O failure is only logged, the name is not
	 * added to copiedDatabases and a helper is still returned, so the next call tries the copy
	 * again.
	 */
	static public SQLiteOpenHelper prepareDatabase(String dbName) {
		MeshDbHelper dbHelper;

		synchronized (executor) {
			FileOutputStream outfos = null;
			int read;
			byte[] buffer;
			InputStream ins = null;

			String dbpath = BaseGameActivity.getInstance().getApplicationInfo().dataDir + "/databases/";

			// dbpathがなきゃ作る
			File dbdir = new File(dbpath);
			if (!dbdir.exists()) {
				dbdir.mkdir();
			}

			try {
				File file = new File(dbpath + dbName);
				// A file left from an earlier run is deleted and recopied the first time each name
				// is used in a process, so the asset's contents replace it.
				if (!copiedDatabases.contains(dbName)) {
					if (file.exists()) {
						file.delete();
					}
					Log.v("MeshLoader", "File Not Exist");

					ins = BaseGameActivity.getInstance().getAssets().open(dbName);
					file.createNewFile();
					outfos = new FileOutputStream(file);

					buffer = new byte[1024];
					while ((read = ins.read(buffer)) > 0) {
						outfos.write(buffer, 0, read);
					}
					copiedDatabases.add(dbName);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();

			} catch (IOException e) {
				Log.v("TAG", "ioexeption");
				e.printStackTrace();
			} finally {
				// close.
				try {
					if (ins != null) ins.close();
					if (outfos != null) outfos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			dbHelper = new MeshDbHelper(BaseGameActivity.getInstance(), dbName);
		}
		return dbHelper;
	}
}
