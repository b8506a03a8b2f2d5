package common;

import app.dorverex.princess_dragon_cave.R;

/**
 * Raw sound resource ids: music_1..music_4 are the looping menu/level tracks, music_a/b/c the
 * bonus, win and fail effects, sound_a/sound_b the footsteps.
 */
public class SoundIds {
    public static final int music_1 = R.raw.music_1;
    public static final int music_2 = R.raw.music_2;
    public static final int music_3 = R.raw.music_3;
    public static final int music_4 = R.raw.music_4;
    public static final int music_a = R.raw.music_a;
    public static final int music_b = R.raw.music_b;
    public static final int music_c = R.raw.music_c;
    public static final int sound_a = R.raw.sound_a;
    public static final int sound_b = R.raw.sound_b;
}
