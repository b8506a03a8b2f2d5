/*
 * Tracks one loaded SoundPool sample, its priority and expected duration, and the stream it last
 * played on. play stops any previous stream, starts a new one at the given volume times
 * SoundManager.volume, and stamps lastPlayTime. stop zeroes that time, so SoundPoolManager treats
 * the slot as finished.
 */
package app.core;

import android.media.SoundPool;

public class SoundSlot {
    final int soundId;
    final int priority;
    long lastPlayTime;
    final int durationMs;
    int streamId = -1;

    public SoundSlot(int soundId, int priority, int durationMs) {
        this.soundId = soundId;
        this.priority = priority;
        this.durationMs = durationMs;
    }

    public void play(float g_volume) {
        stop();

        SoundPool pool = SoundManager.getSoundPoolManager().getSoundPool();
        streamId = pool.play(soundId,
                g_volume * SoundManager.volume, g_volume * SoundManager.volume,
                priority,
                0,
                1.0f);

        lastPlayTime = System.currentTimeMillis();
    }

    public void stop() {
        SoundManager.getSoundPoolManager().getSoundPool().stop(streamId);
        lastPlayTime = 0;
    }
}
