// Stand-in for the analytics service (not rebuilt): logs each activity start and stop.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker
{
	private static final EasyTracker sInstance = new EasyTracker();

	public static EasyTracker getInstance(Context context)
	{
		return sInstance;
	}

	public void activityStart(Activity activity)
	{
		Log.d("EasyTracker", "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity)
	{
		Log.d("EasyTracker", "activityStop " + activity.getClass().getSimpleName());
	}
}
