/*
 * Copies a mesh database from the app assets into the app's databases directory, opens it through
 * MeshDatabaseHelper, and reads mesh frames from its tables into Mesh objects. loadframes submits
 * a task to a cached thread pool. That task calls openDB, then loadMesh once per frame table,
 * passes the frames to GameRendererASD.createBuffers and flags the Model3D as loaded. openDB locks
 * on the executor, so two tasks never copy files or touch loadedDatabases at the same time.
 */
package asd.kids_games.abstract_game.GLES;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import asd.kids_games.abstract_game.ActivityAbstract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import unnamed.MeshDatabaseHelper;

public class MeshLoader {
	/**
	 * Asset names already copied in this process. A listed name is not copied again, so the file
	 * written by the first openDB call is reused.
	 */
	static ArrayList<String> loadedDatabases = new ArrayList<String>();
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    public static ArrayList<Runnable> allTascks = new ArrayList<Runnable>();
	public static SQLiteOpenHelper openDB(String meshDBName) {
		synchronized (executor) {
		String destPath = null;
			if (Build.VERSION.SDK_INT >= 17) {
				destPath = ActivityAbstract.getActivity().getApplicationInfo().dataDir + "/databases/";
			} else {
				destPath = "/data/data/"  + ActivityAbstract.getActivity().getPackageName() + "/databases/";
			}
			File f = new File(destPath);
	
	        if (!f.exists()) {
	           f.mkdir();
	        }
			
			InputStream in=null; //an input stream to read from the asset folder
			OutputStream out=null; //an output stream to write to the destination folder
			try{ 
				File df = new File(destPath+meshDBName);
				boolean alreadyLoaded = loadedDatabases.contains(meshDBName);
				// A file left from an earlier process is deleted and copied fresh, so the copy on
				// disk matches the asset at least once per process.
				if (!alreadyLoaded) {
					if (df.exists())
						df.delete();
					Log.v("MeshLoader","File Not Exist");
					in=ActivityAbstract.getActivity().getAssets().open(meshDBName);
					//create a file to write to
					df.createNewFile();
					out=new FileOutputStream(df);
					byte[] buf = new byte[1024];
					int len;
			        while ((len = in.read(buf)) > 0){
						out.write(buf,0,len);
			        }
					// This runs only after the whole copy succeeded. If an IOException interrupts
					// the copy, the name stays absent and the next call copies the file again.
					loadedDatabases.add(meshDBName);
				}
			}
			catch(FileNotFoundException e){
			    e.printStackTrace();
			}
			catch(IOException e){
				Log.v("TAG","ioexeption");
			    e.printStackTrace();
			}
			finally {
				//close the files
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e) {
				    e.printStackTrace();
				}
			}

				return new MeshDatabaseHelper(ActivityAbstract.getActivity(),meshDBName);
		}
	}
	
	public static Mesh loadMesh(SQLiteDatabase dbReadFrames, String meshName)  {
				
		Mesh mesh = new Mesh();

		Cursor f = null;
		// A missing table makes query throw SQLiteException, and null is returned. loadframes
		// relies on this to find the end of its frame sequence.
		try {
			f = dbReadFrames.query(meshName + "_f", null, null, null, null, null, null);
		} catch (SQLiteException e) {
			return null;
		}
		
		if (f.moveToFirst()) {
			do {
				
				Mesh.TriangleContainer cont = mesh.new TriangleContainer();
				cont.val = new short[9];
				// Each row of the _f table gives nine short columns, read in column order into one
				// TriangleContainer.
				for (int i = 0; i < 9; i++) {
					cont.val[i] = f.getShort(i);
				}
				mesh.trianglesContainers.add(cont);
				
			} while (f.moveToNext());
		}
		f.close();
		// A table with no rows also yields null, so an empty frame table ends the frame loop just
		// like a missing one, and the _v, _n and _t tables are not read.
		if (mesh.trianglesContainers.isEmpty()) {
			mesh = null;
		} else {
			Cursor v = dbReadFrames.query(meshName + "_v", null, null, null, null, null, null);
			if (v.moveToFirst()) {
				do {
					Mesh.ShortContainer cont = mesh.new ShortContainer();
					cont.val = new short[3];
					// The type tag separates rows in the shared containers list: 0 for _v rows, 1
					// for _n and 2 for _t. Within each group, rows keep table order.
					cont.type = 0;
					for (int i = 0; i < 3; i++) {
						cont.val[i] = v.getShort(i);
					}
					mesh.containers.add(cont);
					
				} while (v.moveToNext());
			}
			v.close();
			Cursor n = dbReadFrames.query(meshName + "_n", null, null, null, null, null, null);
			if (n.moveToFirst()) {
				do {
					Mesh.ShortContainer cont = mesh.new ShortContainer();
					cont.val = new short[3];
					cont.type = 1;
					for (int i = 0; i < 3; i++) {
						cont.val[i] = n.getShort(i);
					}
					mesh.containers.add(cont);
					
				} while (n.moveToNext());
			}
			n.close();
			Cursor t = dbReadFrames.query(meshName + "_t", null, null, null, null, null, null);
			if (t.moveToFirst()) {
				do {
					Mesh.ShortContainer cont = mesh.new ShortContainer();
					cont.val = new short[2];
					cont.type = 2;
					for (int i = 0; i < 2; i++) {
						cont.val[i] = t.getShort(i);
					}
					mesh.containers.add(cont);
					
				} while (t.moveToNext());
			}
			t.close();
		}
		return mesh;
	}
	
	public static Future<String> loadframes(final Model3D model) {
	    Callable<String> call = new Callable<String>() {

			@Override
			public String call() throws Exception {
				return loadInBackground();
			}
			public String loadInBackground() throws Exception {
				SQLiteOpenHelper dbHelper = null;
				SQLiteDatabase db = null;
				try {
	            
		            dbHelper = openDB(model.databaseName);
		            db = dbHelper.getReadableDatabase();
		            // A non-negative firstFrame means numbered tables. With meshName "bird" and
		            // firstFrame 0, frames bird0, bird1 and so on are read until one is missing or
		            // empty, so tables for bird0 to bird2 give three frames.
		            if (model.firstFrame >= 0) {
			            int c = model.firstFrame;
			            while (true) {
							Mesh mesh =  loadMesh(db, model.meshName + c);
			            	if (mesh == null)
			            		break;
			            	model.meshs.add(mesh);
			            	c++;
			            }
		            } else {
		            	//Model with one frame
						Mesh mesh =  loadMesh(db, model.meshName);
		            	if (mesh != null)
		            		model.meshs.add(mesh);
		            }
		
					GameRendererASD.createBuffers(model.meshs, model.scale, model.ambientColor, null, model.diffuseColor, model.needsReload);
					
		            Log.d("Loading", "mesh:  " + model.meshName +" loaded.   " +model.meshs.size() + "frames");
					model.isLoaded = true;
		
				} catch (Exception e) {
					e.printStackTrace();
					// a retry reads all frames again
					model.meshs.clear();
					return null;
				} finally {
		        	// These fields are reset on every outcome, so Model3D.load, which skips while
		        	// a load is in progress, can start a new task after a failure.
		        	model.isLoadInProgress = false;
		        	model.loadTask = null;
		        	if (db != null)
		        		db.close();
		        	if (dbHelper != null)
		        		dbHelper.close();
		        }
				return null;
			}
	    };
	    
	    return executor.submit(call);
	}
}
