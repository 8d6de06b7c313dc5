/*
 * Loads an ad into the screen's ad view and passes the screen's resume, pause and destroy calls on
 * to it. The null checks let a screen call these even when it holds no ad view.
 */
package com.pellelia.earthquake;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public final class UiUtils
{
	/**
	 * Finds the screen's ad view and loads an ad into it.
	 */
	public static AdView initAdView(Activity activity)
	{
		final AdView adView = (AdView)activity.findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
		return adView;
	}
	
	public static void onAdResume(AdView adView)
	{
		if(adView != null)
			adView.resume();
	}
	
	public static void onAdPause(AdView adView)
	{
		if(adView != null)
			adView.pause();
	}
	
	public static void onAdDestroy(AdView adView)
	{
		if(adView != null)
			adView.destroy();
	}
	
	private UiUtils()
	{}
}
