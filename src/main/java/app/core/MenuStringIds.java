package app.core;

import app.dorverex.princess_dragon_cave.R;

/**
 * String ids of the menu and its prompts. The numbered ones keep their values through public.xml.
 * Fixed int ids. The fields are public and non-final, so any code can reassign them at runtime.
 */
public abstract class MenuStringIds {
	public static int rateLater = 2131755008;
	public static int exitButton = 2131755139;
	public static int rateButton = 2131755144;
	public static int rateTitle = 2131755145;
	public static int rateMessage = 2131755146;
	public static int colorF = 2131755148;
	public static int colorG = 2131755149;
	public static int colorH = 2131755150;
	public static int colorI = 2131755151;
	public static int colorJ = 2131755152;
	public static int dismissButton = 2131755166;
	public static int scorePrefix = 2131755174;
	public static int colorM = 2131755182;
	public static int colorN = 2131755339;
	public static int colorO = 2131755340;
	public static int levelsTargetLabel = R.string.levels_target_label;
	public static int playLabel = R.string.play_label;
	public static int loadingText = R.string.loading_text;
	public static int nameTakenError = R.string.name_taken_error;
	public static int nameTooShortError = R.string.name_too_short_error;
}
