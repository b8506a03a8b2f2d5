package app.core;

import app.dorverex.princess_dragon_cave.R;

/**
 * Drawable ids of the menu and its prompts. The numbered ones keep their values through public.xml.
 * Fixed int ids. The fields are public and non-final, so any code can reassign them.
 */
public abstract class MenuDrawableIds {
	public static int exitButtonFrame = 2131165418;
	public static int exitButton = 2131165419;
	public static int dimenC = 2131165420;
	public static int dimenD = 2131165421;
	public static int ratePromptIcon = 2131165446;
	public static int dimenF = 2131165449;
	public static int dimenG = 2131165450;
	public static int dimenH = 2131165461;
	public static int dimenI = 2131165483;
	public static int dimenJ = 2131165489;
	public static int dimenK = 2131165493;
	public static int dimenL = 2131165698;
	public static int selectorBackground = R.drawable.selector_background;
	public static int smallButton = R.drawable.small_button_face;
	public static int smallButtonFrame = R.drawable.small_button_frame;
	public static int settingsIcon = R.drawable.settings_icon;
	public static int playButton = R.drawable.play_button_face;
	public static int playButtonFrame = R.drawable.play_button_frame;
	public static int levelItemBackground = R.drawable.level_item_background;
	public static int lockedLevelIcon = R.drawable.locked_level_icon;
	public static int menuBackground = R.drawable.menu_background;
}
