/*
 * Observes the whole app's lifecycle through the process lifecycle owner, logging when it comes to
 * the foreground and closing the shared JalvolixConnection when it goes to the background.
 */
package com.jalvolix.app.app_system;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.jalvolix.app.connection.JalvolixConnection;

public class JalvolixLifeCycleObserver implements LifecycleObserver
{
	private boolean isFirstTime = true;

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onMoveToForeground()
	{
		JalvolixLog.Info("JalvolixLifeCycleObserver.onMoveToForeground starts");
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void onMoveToBackground()
	{

		JalvolixLog.Info("JalvolixLifeCycleObserver.onMoveToBackground starts");

		// ON_STOP of the process owner means no screen of the app is visible, so the connection is
		// closed once for the whole app rather than per screen.
		JalvolixConnection.getInstance().closeConnection();

		JalvolixLog.Info("JalvolixLifeCycleObserver.onMoveToBackground() end");
	}
}
