/*
 * The game's cave scene view: a MeshView whose frames are drawn by a new CaveRenderer.
 */
package cave;

import android.annotation.SuppressLint;
import android.content.Context;

import app.cave.CaveRenderer;
import app.render.MeshView;

/**
 * The only constructor takes just a Context, so the standard view-inflation constructors are
 * absent.
 */
@SuppressLint("ViewConstructor")
public class CaveView extends MeshView {

	public CaveView(Context context)
	{
		super(context, new CaveRenderer());
	}
}
