/*
 * Shared default colour: four float components, each 1.0f.
 */
package app.render;

public abstract class ColorConstants {
	public static final float[] defaultColor = {
		1.0f, 1.0f, 1.0f, 1.0f
	};
}
