/*
 * Keeps the application context in a static field for singletons created outside any screen, such
 * as DataStorage and JalvolixNotification. It also attaches one process-wide lifecycle observer on
 * request. getContext returns null until onCreate has run.
 */
package com.jalvolix.app.app_system;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ProcessLifecycleOwner;

public class JalvolixApplication  extends Application
{
	private static Context mContext;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mContext = getApplicationContext();
	}

	public static Context getContext()
	{
		return mContext;
	}

	private static boolean isSetLifecyclerObserver;
	private static JalvolixLifeCycleObserver jalvolixLifeCycleObserver;
	public static void SetupLifecycleListener()
	{
		// The flag makes repeated calls harmless, so only one observer is ever added to the
		// process lifecycle.
		if (isSetLifecyclerObserver)
		{
			return;
		}

		if (jalvolixLifeCycleObserver == null)
		{
			jalvolixLifeCycleObserver = new JalvolixLifeCycleObserver();
		}
		ProcessLifecycleOwner.get().getLifecycle().addObserver(jalvolixLifeCycleObserver);
		isSetLifecyclerObserver = true;
	}
}
