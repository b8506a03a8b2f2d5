/*
 * Loads Android bitmaps, either from a drawable resource id or from a file in the app's files
 * directory, scaled to a requested width and height. Both loaders first decode the full image,
 * retrying with a larger sample size whenever decoding runs out of memory. They keep it and the
 * scaled copy as soft references in one static map that the two loaders share. Each newly created
 * bitmap is passed to a shared callback before it is returned. A separate helper reads the default
 * display size of an activity in pixels.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public abstract class BitmapLoader {
    /**
     * Maps a key string to a SoftReference to a Bitmap: "<source>|" holds the full decoded image
     * and "<source>|<w>|<h>" holds a scaled copy. Entries whose bitmap was reclaimed stay in the
     * map until they are overwritten.
     */
    private static HashMap cache;
    public static DownloadCallback callback;

    /**
     * Returns the resource scaled to width x height, or null if either size is zero, if decoding
     * fails, or if 99 sample sizes all run out of memory. Any exception is printed and whatever
     * result holds at that point is returned.
     */
    public static Bitmap load(Context context, int resource, int width, int height, int ignored) {
        Bitmap result = null;
        try {
            if(width==0 || height ==0){
                Log.e("UM","width:"+width+"  height:"+height);
                return null;
            }
            if (cache == null) cache = new HashMap();
            // For resource 7 asked at 200x100, the key is "7|200|100". A cached bitmap is reused
            // only if it is still referenced and not recycled.
            SoftReference ref = (SoftReference) cache.get(resource + "|" + width + "|" + height);
            if (ref != null) result = (Bitmap) ref.get();
            if (result != null && !result.isRecycled()) return result;

            if (callback == null) callback = new DownloadCallback();

            Bitmap preResult = null;
            ref = (SoftReference) cache.get(resource + "|");
            if (ref != null) preResult = (Bitmap) ref.get();
            int idx = 1;
            // Runs until a usable full image exists: on an OutOfMemoryError, idx grows by one, so
            // the second attempt decodes at inSampleSize 2 (half each side) and the third at 3.
            while (preResult == null || preResult.isRecycled()) {
                try {
                    if (idx == 100) {
                        Log.e("UM", "preResult==null");
                        return null;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    options.inSampleSize = idx;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    preResult = BitmapFactory.decodeResource(context.getResources(), resource, options);
                    // A null decode is not a memory failure, so it ends the call instead of
                    // retrying.
                    if (preResult == null) return null;
                    callback.onBitmapLoaded(preResult);
                    cache.put(resource + "|", new SoftReference(preResult));
                } catch (OutOfMemoryError e) {
                    idx++;
                }
            }
            // Scaling works from the cached full image, so later requests at other sizes do not
            // decode the source again.
            result = Bitmap.createScaledBitmap(preResult, width, height, true);
            callback.onBitmapLoaded(result);
            cache.put(resource + "|" + width + "|" + height, new SoftReference(result));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Works like load but reads the image from the app's files directory. Its cached scaled entry
     * is returned without the recycled check, and any Throwable is caught, not only exceptions.
     */
    public static Bitmap loadBitmap(Context context, String file, int width, int height) {
        Bitmap result = null;
        try {
            if(width==0 || height ==0){
                Log.e("UM","width:"+width+"  height:"+height);
                return null;
            }
            if (cache == null) cache = new HashMap();
            SoftReference ref = (SoftReference) cache.get(file + "|" + width + "|" + height);
            if (ref != null) result = (Bitmap) ref.get();
            if (result != null) return result;

            if (callback == null) callback = new DownloadCallback();

            Bitmap preResult = null;
            ref = (SoftReference) cache.get(file + "|");
            if (ref != null) preResult = (Bitmap) ref.get();
            int idx = 1;
            PackageManager m = context.getPackageManager();
            String s = context.getPackageName();
            try {
                PackageInfo p = m.getPackageInfo(s, 0);
                s = p.applicationInfo.dataDir;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("yourtag", "Error Package name not found ", e);
            }
            // The file name is taken relative to getFilesDir(), so "a/b.png" becomes
            // "<filesDir>/a/b.png".
            String localPath = context.getFilesDir() + "/" + file;
            File f = new File(localPath);

            while (preResult == null) {
                try {
                    if (idx == 100) {
                        Log.e("UM", "preResult==null");
                        return null;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    options.inSampleSize = idx;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // The stream is opened fresh for every attempt and closed by
                    // try-with-resources, even when decoding throws OutOfMemoryError.
                    try (FileInputStream in = new FileInputStream(f)) {
                        preResult = BitmapFactory.decodeStream(in, null, options);
                    }
                    if (preResult == null) return null;
                    callback.onBitmapLoaded(preResult);
                    cache.put(file + "|", new SoftReference(preResult));
                } catch (OutOfMemoryError e) {
                    idx++;
                }
            }
            result = Bitmap.createScaledBitmap(preResult, width, height, true);

            // Callers get a mutable bitmap; an immutable scaled one is copied, and the original is
            // recycled unless it is the cached full image itself (asked at its own size).
            if (!result.isMutable()) {
                //The bitmap is immutable, and has to be made mutable
                Bitmap bitmap_tmp = result.copy(result.getConfig(), true);
                if (result != preResult) result.recycle();
                result = bitmap_tmp;
                Log.e("TMP", "bitmap not mutable!!! start make copy...");
            }
            callback.onBitmapLoaded(result);
            cache.put(file + "|" + width + "|" + height, new SoftReference(result));

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fills a new Point with the default display's size in pixels through Display.getSize and
     * returns it.
     */
    public static android.graphics.Point getScreenSize(Activity context) {
        android.graphics.Point outSize = new android.graphics.Point();

        Display display = context.getWindowManager().getDefaultDisplay();
        display.getSize(outSize);

        return outSize;
    }

}
