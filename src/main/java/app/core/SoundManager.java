/*
 * Keeps the audio settings, plays looping background music through one MediaPlayer, and plays
 * short effects through a shared, lazily created SoundPoolManager. The effect volume is static and
 * shared with SoundSlot, which scales each play by it. Music plays at volume times musicVolume.
 * Both volumes persist in Prefs.
 */
package app.core;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import app.download.Prefs;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    public static int winSoundId = -1;
    public static int failSoundId = -1;
    public static int bonusSoundId = -1;
    public static int poolPriority = 2, poolStreams = 5;
    static float volume;
    static List sounds = new ArrayList<>();
    static SoundPoolManager soundPoolManager;
    private MediaPlayer musicPlayer;
    private float musicVolume;

    public SoundManager() {
        // On first run the settings file has no "volume" key, so defaults 1.0 and 0.2 are written
        // before the reads below.
        if (!BaseGameActivity.getInstance().getSharedPreferences("settings", Activity.MODE_PRIVATE).contains("volume")) {
            setVolume(1.0f);
            setMusicVolume(0.2f);
        }

        volume = Prefs.getFloat("volume",BaseGameActivity.getInstance());
        musicVolume = Prefs.getFloat("musicVolume",BaseGameActivity.getInstance());
    }

    static SoundPoolManager getSoundPoolManager() {
        if (soundPoolManager == null) {
            soundPoolManager = new SoundPoolManager(poolPriority, poolStreams);

        }
        return soundPoolManager;
    }

    /**
     * Returns an index into the manager's loaded list; duration 0 makes the manager measure the
     * sound itself.
     */
    public static int loadSound(int id) {
        return getSoundPoolManager().loadSound(id, 1, 0);
    }

    public static int loadSoundWithDuration(int id, int priority, int duration) {
        return getSoundPoolManager().loadSound(id, priority, duration);
    }

    public float getMusicVolume() {
        return musicVolume;
    }

    public float getVolume() {
        return volume;
    }

    public void playMusic(int id) {
        // Stopping first keeps at most one music player alive.
        stopMusic();


        musicPlayer = MediaPlayer.create(BaseGameActivity.getInstance(), id);
        musicPlayer.setAudioStreamType(
                AudioManager.STREAM_MUSIC);
        musicPlayer.setLooping(true);
        // With volume 1.0 and musicVolume 0.2, both channels play at 0.2.
        musicPlayer.setVolume(SoundManager.volume * musicVolume, SoundManager.volume * musicVolume);

        musicPlayer.start();
    }

    public void playSound(int id) {

        playSoundAtVolume(id, 1.0f);

    }


    public void playSoundAtVolume(int id, float coeff) {
        try {
            // Any Throwable, including an unknown index, is caught and logged, so playback errors
            // never reach the caller.
            soundPoolManager.playSound(id, coeff);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e("ERROR", "cant play sound " + id);
        }

    }

    public void setMusicVolume(float value) {
        musicVolume = value;
        Prefs.putFloat("musicVolume",BaseGameActivity.getInstance(), musicVolume);

        if (musicPlayer != null)
            musicPlayer.setVolume(SoundManager.volume * musicVolume, SoundManager.volume * musicVolume);
    }

    public void setVolume(float value) {
        volume = value;

        Prefs.putFloat("volume",BaseGameActivity.getInstance(), volume);

        // Later effect plays pick up the new static volume; current music is rescaled immediately.
        if (musicPlayer != null)
            musicPlayer.setVolume(SoundManager.volume * musicVolume, SoundManager.volume * musicVolume);
    }

    public void stopMusic() {
        if (musicPlayer == null)
            return;
        musicPlayer.stop();
        musicPlayer.release();
        musicPlayer = null;
    }

}
