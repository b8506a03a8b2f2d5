package app.render;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a mesh database that MeshLoader copied from the assets; the file is prebuilt, so there is
 * nothing to create or upgrade.
 */
class MeshDbHelper extends SQLiteOpenHelper {
	MeshDbHelper(Context context, String name) {
		super(context, name, null, 1);
		// MeshLoader replaces the file but not a -wal beside it, which would not match the new copy.
		setWriteAheadLoggingEnabled(false);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
