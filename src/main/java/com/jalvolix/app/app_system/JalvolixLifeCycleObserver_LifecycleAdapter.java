/*
 * Routes process lifecycle events to JalvolixLifeCycleObserver without reflection. ON_START goes
 * to onMoveToForeground and ON_STOP to onMoveToBackground, while every other event is ignored.
 */
package com.jalvolix.app.app_system;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Generated lifecycle adapter for JalvolixLifeCycleObserver
 */
public class JalvolixLifeCycleObserver_LifecycleAdapter implements GeneratedAdapter
{

	final JalvolixLifeCycleObserver mReceiver;

	JalvolixLifeCycleObserver_LifecycleAdapter(JalvolixLifeCycleObserver receiver)
	{
		mReceiver = receiver;
	}

	@Override
	public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
							boolean onAny, MethodCallsLogger logger)
	{
		boolean hasLogger = logger != null;
		// The observer declares no ON_ANY handler, so calls for that pass end here.
		if(onAny) { return; }

		if (event == Lifecycle.Event.ON_START)
		{
			// When a logger is supplied, the call runs only if the logger approves it. This keeps
			// the same method from running twice for one event.
			if (!hasLogger || logger.approveCall("onMoveToForeground", 1))
			{
				mReceiver.onMoveToForeground();
			}
			return;
		}
		if (event == Lifecycle.Event.ON_STOP)
		{
			if (!hasLogger || logger.approveCall("onMoveToBackground", 1))
			{
				mReceiver.onMoveToBackground();
			}
			return;
		}
	}
}
