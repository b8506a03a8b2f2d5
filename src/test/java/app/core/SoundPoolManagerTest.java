package app.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import common.SoundIds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Short sounds share five streams: when all are busy, a new sound plays only if it outranks the
 * lowest playing one, which it stops; finished sounds free their streams.
 */
@RunWith(RobolectricTestRunner.class)
// the sandbox all tests share
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundPoolManagerTest {
  @Test
  public void aFullPoolDropsEqualRanksAndEvictsTheLowestForAHigherOne() throws Exception {
    // a timer left by an earlier test in this JVM would play footsteps into the pool
    if (BaseGameActivity.getTimerThread() != null) {
      BaseGameActivity.getTimerThread().interrupt();
      BaseGameActivity.getTimerThread().join(1000);
    }
    // the pool is made on the first load, as MainActivity.onCreate does
    SoundManager.soundPoolManager = null;
    SoundManager.poolStreams = 5;
    // as MainActivity: effects rank 1 (here 10 s long), footsteps rank 0 (here 300 ms long)
    int win = SoundManager.loadSoundWithDuration(SoundIds.music_b, 1, 10000);
    int fail = SoundManager.loadSoundWithDuration(SoundIds.music_c, 1, 10000);
    int[] steps = new int[7];
    for (int i = 0; i < steps.length; i++) steps[i] = SoundManager.loadSoundWithDuration(SoundIds.sound_a, 0, 300);
    SoundPoolManager manager = SoundManager.getSoundPoolManager();

    manager.playSound(win, 1f);
    for (int i = 0; i < 4; i++) manager.playSound(steps[i], 1f);
    assertEquals(4, playbacks(SoundIds.sound_a));
    // full: another footstep does not outrank the playing ones
    manager.playSound(steps[4], 1f);
    assertEquals(4, playbacks(SoundIds.sound_a));
    // an effect outranks them and takes the stream of a footstep (not of the first sound, the win)
    manager.playSound(fail, 1f);
    assertEquals(1, playbacks(SoundIds.music_c));

    // once the footsteps have finished, only the two effects hold streams: three new footsteps fit
    Thread.sleep(400);
    for (int i = 4; i < 7; i++) manager.playSound(steps[i], 1f);
    assertEquals(7, playbacks(SoundIds.sound_a));
    manager.playSound(steps[0], 1f);
    assertEquals(7, playbacks(SoundIds.sound_a));
    assertEquals(1, playbacks(SoundIds.music_b));
  }

  private static int playbacks(int resource) {
    return shadowOf(SoundManager.getSoundPoolManager().getSoundPool()).getResourcePlaybacks(resource).size();
  }
}
