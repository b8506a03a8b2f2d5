/*
 * Measures a sound's length in milliseconds by opening it in a throwaway MediaPlayer, preparing it
 * and reading getDuration. The source may be a raw resource id (Integer), a path string or a File;
 * any other type sets no source. Any exception, including one from a null argument, yields 0. The
 * player is released in finally on every path.
 */
package app.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;

public abstract class SoundDurationReader {
    public static long getSoundDuration(Context context, Object data) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        long duration = 0;
        try {
            if (data.getClass() == Integer.class) {
                AssetFileDescriptor assetFileDescriptor =
                        context.getResources()
                                .openRawResourceFd((int) data);
                mediaPlayer
                        .setDataSource(assetFileDescriptor
                                        .getFileDescriptor(),
                                assetFileDescriptor
                                        .getStartOffset(),
                                assetFileDescriptor.getLength());
                // The descriptor is closed once setDataSource has taken it, before prepare runs.
                assetFileDescriptor.close();
            } else if (data.getClass() == String.class)
                mediaPlayer.setDataSource((String) data);
            else if (data.getClass() == File.class)
                mediaPlayer.setDataSource(((File) data).getAbsolutePath());
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
        } catch (Exception e) {
            duration = 0;
        } finally {
            mediaPlayer.release();
        }
        return duration;

    }

}
