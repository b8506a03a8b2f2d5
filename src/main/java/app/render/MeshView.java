package app.render;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The game's GL view: an OpenGL ES 2.0 surface that draws one frame per requestRender().
 */
public class MeshView extends GLSurfaceView {
	public final MeshRenderer renderer;

	public MeshView(Context context, MeshRenderer renderer) {
		super(context);
		this.renderer = renderer;
		setEGLContextClientVersion(2);
		setRenderer(renderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
