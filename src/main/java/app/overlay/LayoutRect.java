package app.overlay;

/**
 * Size and top-left margins of a frame, in pixels; AnimatedFrame moves its params towards one.
 */
public class LayoutRect {
	public int width;
	public int height;
	public int topMargin;
	public int leftMargin;

	public LayoutRect(int width, int height, int topMargin, int leftMargin) {
		this.width = width;
		this.height = height;
		this.topMargin = topMargin;
		this.leftMargin = leftMargin;
	}
}
