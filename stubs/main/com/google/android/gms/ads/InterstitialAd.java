// Stand-in for the ad service's interstitial (not rebuilt): no network; logs each load and show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd
{
	private String mAdUnitId;
	private boolean mLoaded;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
		mAdUnitId = adUnitId;
	}

	public void loadAd(AdRequest request)
	{
		mLoaded = true;
		Log.d("Ads", "interstitial loaded: " + mAdUnitId);
	}

	public void show()
	{
		if(mLoaded)
		{
			mLoaded = false;
			Log.d("Ads", "interstitial shown: " + mAdUnitId);
		}
	}
}
