/*
 * Base callback with two hooks, for a byte count and a loaded bitmap, that do nothing.
 */
package app.download;

import android.graphics.Bitmap;

public class DownloadCallback {
    public void onBytesLoaded(long n) {
    }

    public void onBitmapLoaded(Bitmap bitmap) {
    }
}
