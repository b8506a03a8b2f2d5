/*
 * Holds string resource ids of the popup and settings dialogs as final fields, unlike
 * MenuStringIds, whose public fields any code can reassign.
 */
package app.core;

import app.dorverex.princess_dragon_cave.R;

/**
 * String ids of the popup and settings dialogs.
 */
public abstract class StringIds {
	public static final int popupButtonText = R.string.popup_button_text;
	public static final int dismissButtonText = R.string.dismiss_button_text;
	public static final int versionLabel = R.string.version_label;
	public static final int musicVolumeLabel = R.string.music_volume_label;
	public static final int allVolumeLabel = R.string.all_volume_label;
}
