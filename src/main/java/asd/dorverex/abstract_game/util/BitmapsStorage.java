/*
 * Reports the pixel-buffer size of bitmaps to Dalvik's VMRuntime through reflection. The inner
 * AllocationTracker resolves the runtime object and its two tracking methods once, in its
 * constructor. If any lookup fails it drops all of them, and from then on each freeExternal call
 * does nothing and returns false. trackBitmap derives a bitmap's byte size and hands it to
 * freeExternal.
 */
package asd.dorverex.abstract_game.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BitmapsStorage {
	// Reports the bitmap's size to VMRuntime.trackExternalFree, if available.

	void trackBitmap(Bitmap bitmap) {
		// The size is row bytes times height. A 100-pixel-wide ARGB_8888 bitmap typically has 400
		// row bytes, so at height 50 it reports 20000; a null bitmap reports nothing.
		if (bitmap != null)
			allocTracker.freeExternal(bitmap.getRowBytes() * bitmap.getHeight());
	}

	private AllocationTracker allocTracker = new AllocationTracker();

	// A hack to get Android VMRuntime trackExternalAllocation and trackExternalFree functions. Since
	// we can't invoke them directly they have to be accessed via reflection.
	class AllocationTracker {

		private Method trackFreeMethod;
		private Method trackAllocMethod;
		private Object vmRuntime = null;

		public AllocationTracker() {
			boolean vmRuntimeHackWorks = false;

			try {
				Class<?> c = Class.forName("dalvik.system.VMRuntime");
				Method getRt = c.getMethod("getRuntime");
				vmRuntime = getRt.invoke(null);
				trackAllocMethod = c.getMethod("trackExternalAllocation", new Class[] { long.class });
				trackFreeMethod = c.getMethod("trackExternalFree", new Class[] { long.class });
				vmRuntimeHackWorks = true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

			// Clears all three fields together so freeExternal only has to test vmRuntime. Without
			// this, a failure after getRuntime succeeded would leave vmRuntime set beside a null
			// method.
			if (!vmRuntimeHackWorks) {
				Log.i("VMRuntime hack", "VMRuntime hack does not work!");
				vmRuntime = null;
				trackAllocMethod = null;
				trackFreeMethod = null;
			}
		}

		public boolean freeExternal(final long size) {
			boolean externalAllocWorks = false;
			if (vmRuntime != null) {
				try {
					final Object v = trackFreeMethod.invoke(vmRuntime, Long.valueOf(size));
					// A void method yields null from invoke, which counts as success here; a
					// Boolean result is passed through as it is.
					externalAllocWorks = v instanceof Boolean ? ((Boolean) v).booleanValue() : true;
				} catch (IllegalArgumentException e) {
					// ignored, reports false
				} catch (IllegalAccessException e) {
					// ignored, reports false
				} catch (InvocationTargetException e) {
					// ignored, reports false
				}
			}
			return externalAllocWorks;
		}
	}
}
