package res;

import app.dorverex.princess_dragon_cave.R;

/**
 * String ids of the difficulty settings: the names of difficulty 0..4 (DIFFICULTY_1..5) and the
 * heading.
 */
public abstract class StringRes {
	public static final int DIFFICULTY_1 = R.string.difficulty_1;
	public static final int DIFFICULTY_2 = R.string.difficulty_2;
	public static final int DIFFICULTY_3 = R.string.difficulty_3;
	public static final int DIFFICULTY_4 = R.string.difficulty_4;
	public static final int DIFFICULTY_5 = R.string.difficulty_5;
	public static final int DIFFICULTY_TITLE = R.string.difficulty_title;
}
