package com.pellelia.earthquake.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.pellelia.earthquake.Platform;

import java.lang.reflect.Method;

/**
 * Contains screen utility methods common across all applications.
 */
public final class ScreenUtils {
	
	/**
	 * Gets the density of the current device.
	 * 
	 * @param activity current activity
	 * @return density of current device
	 */
	public static final String getDensity(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		String density;
		switch (metrics.densityDpi) {
		 case DisplayMetrics.DENSITY_LOW:
		   density = "ldpi";
		   break;
		 case DisplayMetrics.DENSITY_MEDIUM:
		   density = "mdpi";
		   break;
		 case DisplayMetrics.DENSITY_HIGH:
		   density = "hdpi";
		   break;
		 case DisplayMetrics.DENSITY_XHIGH:
		   density = "xhdpi";
		   break;
		 case DisplayMetrics.DENSITY_TV:
		   density = "tvdpi";
		   break;
		 default:
			 // Densities without a name here are returned as a number, for example "480dpi".
			 density = Integer.toString(metrics.densityDpi) + "dpi";
			 break;
		}
		return density;
	}
	
	/**
	 * Gets the size of the current device.
	 * 
	 * @param context current context
	 * @return screen size of current device
	 */
	public static final String getSize(Context context) {
		Configuration configuration = context.getResources().getConfiguration();
	    // The mask keeps only the size bits of screenLayout. The other bits hold unrelated layout
	    // flags.
	    int screenSize = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	    String size;
	    switch (screenSize) {
	        case Configuration.SCREENLAYOUT_SIZE_SMALL:
	            size = "small";
	            break;
	        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	            size = "normal";
	            break;
	        case Configuration.SCREENLAYOUT_SIZE_LARGE:
	            size = "large";
	            break;
	        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	            size = "xlarge";
	            break;
	        default:
	            size = "unknown";
	    }
	    return size;
	}
	
	/**
	 * Gets the resolution of the current device.
	 * 
	 * @param activity current activity
	 * @return resolution of the current device
	 */
	public static final String getResolution(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = 0;
		int height = 0;
		if (Platform.supportsHoneycombMR2()) {
			// Raw means it includes the non-app part of the screen.
			try {
				Class<?> clazz = Display.class;
				// getRawWidth and getRawHeight are reached by reflection because they are not part
				// of the public Display API. If they fail, width and height stay 0.
				Method getWidth = clazz.getMethod("getRawWidth");
				Method getHeight = clazz.getMethod("getRawHeight");
				width = (Integer)getWidth.invoke(display);
				height = (Integer)getHeight.invoke(display);
			} catch (Exception e) { }
		}
		if (width == 0 || height == 0) {
			// The fallback excludes system decorations, so it can be smaller than the raw size.
			width = display.getWidth();
			height = display.getHeight();
		}
		int rotation = display.getOrientation();
		String resolution;
		// Width and height are swapped at 90 or 270 degrees so the string always describes the
		// rotation-0 orientation. For example, a 1280x720 rotated display is reported as
		// "720x1280".
		if ((rotation == Surface.ROTATION_90) ||
				(rotation == Surface.ROTATION_270)) {
			resolution = Integer.toString(height) + "x" + Integer.toString(width);
		} else {
			resolution = Integer.toString(width) + "x" + Integer.toString(height);
		}
		return resolution;
	}
	
	/**
	 * Gets the smallest width in density-independent pixels.
	 * 
	 * @param context current context
	 * @return smallest width for honeycomb mr2 and later; null otherwise
	 */
	public static final String getSmallestWidth(Context context) {
		if (!Platform.supportsHoneycombMR2()) {
			return null;
		} else {
			// smallestScreenWidthDp only exists from Honeycomb MR2 on, which is why earlier
			// platforms get null.
			return Integer.toString(context.getResources().getConfiguration().smallestScreenWidthDp);
		}
	}
	
	private ScreenUtils() { }
}
