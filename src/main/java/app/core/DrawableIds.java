package app.core;

import app.dorverex.princess_dragon_cave.R;

/**
 * Drawable ids of the popup and settings dialogs and the difficulty badge. A button's "Normal" id
 * is its face and its "Pressed" id the frame drawn over it; the press itself is a tint.
 */
public abstract class DrawableIds {
	public static final int popupButtonNormal = R.drawable.popup_button_face;
	public static final int popupButtonPressed = R.drawable.popup_button_frame;
	public static final int dismissButtonNormal = R.drawable.dismiss_button_face;
	public static final int dismissButtonPressed = R.drawable.dismiss_button_frame;
	public static final int panelImage = R.drawable.settings_panel;
	public static final int listBackground = R.drawable.settings_list_background;
	public static final int rowBackground = R.drawable.settings_row_background;
	public static final int icon1 = R.drawable.difficulty_badge;
}
