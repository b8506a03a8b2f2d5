/*
 * Wraps a SoundPool and adds its own stream limiting on top. Each loaded sound becomes a SoundSlot
 * with a priority and expected duration, identified by its position in loadedSounds. playSound
 * first drops active slots whose duration has elapsed. When maxStreams slots are still active, it
 * evicts the lowest-priority one or skips the new sound if none ranks below it.
 */
package app.core;

import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoundPoolManager {
    private SoundPool soundPool;
    private int maxStreams;
    private final ArrayList loadedSounds = new ArrayList();
    private final CopyOnWriteArrayList activeSounds = new CopyOnWriteArrayList();

    public SoundPoolManager(int priority,int maxStreams) {
        if (soundPool == null) {
            this.maxStreams = maxStreams;
            createSoundPool();
        }
    }

    private void createSoundPool(){
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(maxStreams)
                .build();
    }

    private void releaseFinishedSounds() {
        for (int i = activeSounds.size() - 1; i >= 0; --i) {
            SoundSlot soundSlot = (SoundSlot) activeSounds.get(i);
            // stop sets lastPlayTime to 0, so a stopped slot always counts as elapsed and is
            // pruned here.
            if (System.currentTimeMillis() - soundSlot.lastPlayTime > soundSlot.durationMs) {
                soundSlot.stop();
                activeSounds.remove(soundSlot);
            }
        }
    }

     SoundPool getSoundPool() {
        return soundPool;
    }

    public int loadSound(int id, int priority, int durationMs) {
        int soundID = getSoundPool().load(BaseGameActivity.getInstance(), id, 0);
        // Duration is the given value, else the measured one, else a fallback of 1000 ms.
        if (durationMs <= 0)
            durationMs = (int) SoundDurationReader.getSoundDuration(BaseGameActivity.getInstance(), id);

        if (durationMs <= 0)
            durationMs = 1000;

        Log.d("load sound", "duration=" + durationMs);
        SoundSlot slot = new SoundSlot(soundID, priority, durationMs);
        loadedSounds.add(slot);
        // SoundSlot does not override equals, so indexOf finds this new slot at the end; the third
        // load returns 2.
        return loadedSounds.indexOf(slot);
    }

    public void playSound(int id, float volume) {
        releaseFinishedSounds();


        SoundSlot slot = (SoundSlot) loadedSounds.get(id);

        if (activeSounds.size() >= maxStreams) {
            SoundSlot minPrioritySlot = (SoundSlot) activeSounds.get(0);

            for (int i = 1; i < activeSounds.size(); ++i) {
                if (((SoundSlot) activeSounds.get(i)).priority
                        < minPrioritySlot.priority) {
                    minPrioritySlot = (SoundSlot) activeSounds.get(i);
                }
            }

            // With maxStreams 2 and active priorities 1 and 2, a new priority-1 sound is skipped
            // (ties lose), while priority 3 evicts the priority-1 slot.
            if (minPrioritySlot.priority >= slot.priority) return;

            activeSounds.remove(minPrioritySlot);
            minPrioritySlot.stop();
        }
        // Removing before adding keeps a replayed slot in the list once and moves it to the end.
        activeSounds.remove(slot);

        activeSounds.add(slot);
        ((SoundSlot) loadedSounds.get(id)).play(volume);
    }
}
