/*
 * Static helpers for the screen size and for loading bitmaps scaled to a target size, either from
 * a file under the app's files directory or from a resource id. Both loaders share one
 * soft-reference cache that holds the full decoded image and each scaled copy, so a repeat request
 * can skip decoding until the garbage collector clears them. A decode that runs out of memory is
 * retried with more subsampling, and each new bitmap is passed to a shared BitmapsStorage.
 */
package asd.dorverex.abstract_game.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class UtilMetods {
  /**
   * Keys are source + "|" for the full decode and source + "|" + width + "|" + height for a scaled
   * copy, for example "7|" and "7|64|32". Created on first use.
   */
  private static HashMap<String, SoftReference<Bitmap>> bitmapCache;
  private static BitmapsStorage storage;

  @SuppressLint("NewApi")
  public static Point getScreenParams(Activity activity) {
    Point result = new Point();
    WindowManager w = activity.getWindowManager();
    // Display.getSize exists from API level 13.
    if (Build.VERSION.SDK_INT >= 13)
    {
        w.getDefaultDisplay().getSize(result);
    }
    else
    {

        Display d = w.getDefaultDisplay();
        result = new Point(d.getWidth(), d.getHeight());
        // older SDKs without Display.getSize
    }
    return result;
	}
  
  public static Bitmap getBitmapFromFile(Context context, String path, int targetImageViewWidth, int targetImageViewHeight) {
	    Bitmap preResult = null;
	    Bitmap result = null;
	  try
	  {
		  // A zero size is rejected before any decoding, since createScaledBitmap needs positive
		  // dimensions.
		  if (targetImageViewWidth == 0 || targetImageViewHeight == 0)
		  {
			  Log.e("UM", "width:" + targetImageViewWidth + "  height:" + targetImageViewHeight);
			  return null;
		  }
	
		  if (bitmapCache == null)
			  bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
		    SoftReference<Bitmap> srefBit = bitmapCache.get(path + "|" + targetImageViewWidth + "|" + targetImageViewHeight);
		    result = (srefBit != null) ? srefBit.get() : null;
		    // A hit returns the cached scaled copy without touching the file.
		    if (result != null)
		    	return result;
		    	
		      	if (storage == null)
		      		storage = new BitmapsStorage();
		      	
				// A cached full decode lets a new target size skip reading the file.
				srefBit = bitmapCache.get(path + "|");
				preResult = (srefBit != null) ? srefBit.get() : null;
		    	
				PackageManager m = context.getPackageManager();
		    	String realPath = context.getPackageName(); 
		    	try {
		    	    PackageInfo p = m.getPackageInfo(realPath, 0);
		    	    realPath = p.applicationInfo.dataDir;
		    	} catch (PackageManager.NameNotFoundException e1) {
		    	    Log.w("yourtag", "Error Package name not found ", e1);
		    	}
		    	
		    	// The file is resolved relative to getFilesDir.
		    	File sdcardFile = new File(context.getFilesDir()+"/"+path);
		    	int scale = 1;
		    	// inSampleSize grows by one after each OutOfMemoryError, so each retry asks for a
		    	// coarser subsample; at scale 100 the method gives up and returns null.
		    	while (preResult == null)
		    	{
		    		try
		    		{        		
			    		if (scale == 100 )
			    		{
			    			Log.e("UM", "preResult==null");
			    			return null;
			    		}
		    	    
		    		    BitmapFactory.Options options = new BitmapFactory.Options();
		    	        options.inSampleSize = scale;
		    	        options.inPreferredConfig = Bitmap.Config.ARGB_8888 ;
		    	        	    	    
		    		    try (FileInputStream in = new FileInputStream(sdcardFile))
		    		    {
		    		        preResult = BitmapFactory.decodeStream(in, null, options);
		    		    }
		    		    if (preResult != null)
		    		    {
		    		    	storage.trackBitmap(preResult);
				    		bitmapCache.put(path + "|", 
				    				new SoftReference<Bitmap>(preResult));
		    		    }
		    		    // A file that decodes to null is not cached and is not retried.
		    		    if (preResult == null)
		    		    {
		    		        return null; 
		    		    }
		    		}
		    		catch (OutOfMemoryError e)
		    		{
		    			scale++;		    			
		    		}
		    	}	
		    	
		    	// The scaled copy is made from the full decode, so both end up in the cache under
		    	// different keys.
		    	result = Bitmap.createScaledBitmap (preResult, targetImageViewWidth, targetImageViewHeight, true);
			    	storage.trackBitmap(result);
			    	bitmapCache.put(path + "|" + targetImageViewWidth + "|" + targetImageViewHeight, 
				    		new SoftReference<Bitmap>(result));
		    	
			    	return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	    // Reached only after an Exception has been printed; result is still null unless the scaled
	    // copy was already made.
	    return result;
	}
  
  public static Bitmap getBitmap(Context context, int sourceId, int targetImageViewWidth, int targetImageViewHeight, int alpha) {
	    Bitmap preResult = null;
	    Bitmap result = null;
	  try
	  {
		  if (targetImageViewWidth == 0 || targetImageViewHeight == 0)
		  {
			  Log.e("UM", "width:" + targetImageViewWidth + "  height:" + targetImageViewHeight);
			  return null;
		  }
	
		  if (bitmapCache == null)
			  bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
		    SoftReference<Bitmap> srefBit = bitmapCache.get(sourceId + "|" + targetImageViewWidth + "|" + targetImageViewHeight);
		    result = (srefBit != null) ? srefBit.get() : null;
		    // Besides a cleared reference, a recycled bitmap is also treated as a miss.
		    if (result != null && !result.isRecycled())
		    	return result;
		    	
		      	if (storage == null)
		      		storage = new BitmapsStorage();
		      	
				srefBit = bitmapCache.get(sourceId + "|");
				preResult = (srefBit != null) ? srefBit.get() : null;
		    	
		    	int scale = 1;
		    	// A recycled full decode is decoded again, with the same subsampling retries as in
		    	// getBitmapFromFile.
		    	while (preResult == null || preResult.isRecycled())
		    	{
		    		try
		    		{        		
			    		if (scale == 100 )
			    		{
			    			Log.e("UM", "preResult==null");
			    			return null;
			    		}
		    	    
		    		    BitmapFactory.Options options = new BitmapFactory.Options();
		    	        options.inSampleSize = scale;
		    	        options.inPreferredConfig = Bitmap.Config.ARGB_8888 ;
		    	        	    	    
		    		    preResult = BitmapFactory.decodeResource(context.getResources(), sourceId, options);
		    		    if (preResult != null)
		    		    {
		    		    	storage.trackBitmap(preResult);
				    		bitmapCache.put(sourceId + "|", 
				    				new SoftReference<Bitmap>(preResult));
		    		    }		    		    
		    		    // A resource that decodes to null ends the call without retrying.
		    		    if (preResult == null)
		    		    {
		    		        return null;
		    		    }
		    		}
		    		catch (OutOfMemoryError e)
		    		{
		    			scale++;		    			
		    		}
		    	}	
		    	
		    	result = Bitmap.createScaledBitmap (preResult, targetImageViewWidth, targetImageViewHeight, true);
			    	storage.trackBitmap(result);
			    	bitmapCache.put(sourceId + "|" + targetImageViewWidth + "|" + targetImageViewHeight, 
				    		new SoftReference<Bitmap>(result));
		    	
			    	return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	    // Reached only after an Exception has been printed.
	    return result;
	}
}
