/*
 * Base screen that, on every resume, makes itself the working context for JalvolixConnection and
 * MQTT and publishes its class name. It then listens for its own "<className>_connectionBroken"
 * broadcast. When there is no connection it starts one and waits for a broadcast whose action is
 * its plain class name. A broken link shows a blocking dialog, starts a new connection and runs a
 * short timer as a fallback. If the robot cannot be found, a Wi-Fi listener waits for the robot or
 * router network. Subclasses override updateUIOnResume, which runs once a connection attempt
 * settles, a timer ends or the Wi-Fi suggestion is declined.
 */
package com.jalvolix.app.app_system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.jalvolix.app.AddDeviceActivity;
import com.jalvolix.app.Command.ResponseReceiver;
import com.jalvolix.app.ReConnectionActivity;
import com.jalvolix.app.connection.MQTT;
import com.jalvolix.app.connection.NetworkUtility;
import com.jalvolix.app.connection.JalvolixConnection;

public class JalvolixActivity extends Activity
{
	protected Context thisContext = null;
	/**
	 * Set from getLocalClassName in onResume. It is the intent action for the connection-result
	 * receivers and the prefix of the broken-connection action. For com.jalvolix.app.MainActivity
	 * it is "MainActivity", giving "MainActivity_connectionBroken".
	 */
	protected String className = "";

	protected ProgressBar startProgressBar;

	/**
	 * One timer is shared by the broken-link and Wi-Fi flows. closeCountDownTimer cancels
	 * whichever is running before a new one is created or the screen goes away.
	 */
	CountDownTimer theCountDownTimer = null;

	public static String CONNECTION_BROKEN = "connectionBroken";
	public static String CONNECTION_BUILDER = "connectionBuilder";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Fires on the per-activity "<className>_connectionBroken" broadcast; it unregisters itself
	 * and relies on connectionBuilder, or the timer when the builder has not done it, to register
	 * it again.
	 */
	protected BroadcastReceiver broadcastReceiver_connectionBroken = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The dialog cannot be cancelled by the user. It stays until the timer, the builder or
			// another dialog replaces it.
			showDialogWhenLostConnection("重新尋找智小兔…");
			createConnectionForBroken();

			// About 3.5 seconds, ticking once a second. The logged seconds use integer division,
			// so 2999 ms shows as 2.
			theCountDownTimer = new CountDownTimer(3500, 1000)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
					JalvolixLog.Info("JalvolixActivity.broadcastReceiver_connectionBroken: " + millisUntilFinished/1000 + "秒");
				}

				@Override
				public void onFinish()
				{
					// The builder may have already unregistered itself (and registered this receiver
					// again), so the IllegalArgumentException is expected here; otherwise this
					// receiver is registered again here, so later breaks are still heard.
					try
					{
						unregisterReceiver(broadcastReceiver_connectionBuilder);
						registerReceiver(broadcastReceiver_connectionBroken,new IntentFilter(className + "_" + CONNECTION_BROKEN));
					}
					catch(IllegalArgumentException e) { e.printStackTrace(); }
					updateUIOnResume();
					closeWaitForConnectionDialog();
				}
			};

			theCountDownTimer.start();

			// Unregisters itself so that a second break report during the reconnect does not start
			// another attempt.
			unregisterReceiver(this);
		}
	};

	/**
	 * Static, so it is shared by every screen. It starts at class-load time, which means a builder
	 * result within 2 s of loading is also treated as unstable.
	 */
	private static long lastConnectionBrokenMilliseconds = System.currentTimeMillis();
	protected BroadcastReceiver broadcastReceiver_connectionBuilder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			long currentMilliseconds = System.currentTimeMillis();
			// The timestamp only moves on accepted results. If the last one was at 10000 ms, a
			// result at 11500 is rejected (1500 ≤ 2000) while one at 12500 is accepted. A rejected
			// result returns early, leaving this receiver registered and the broken receiver
			// unregistered, so the 3.5 s timer's onFinish restores them.
			if(currentMilliseconds - lastConnectionBrokenMilliseconds <= 2000)
			{
				showDialogWhenLostConnection("網路不穩, 請重置網路環境");
				return;
			}
			else
				lastConnectionBrokenMilliseconds = currentMilliseconds;

			JalvolixConnection.Type connectionType = JalvolixConnection.getInstance(context).getType();
			if(connectionType == JalvolixConnection.Type.NONE)
			{
				showDialogWhenLostConnection("找不到智小兔…");
				// Waits for a Wi-Fi change that might bring the robot or router network back.
				registerReceiver(broadcastReceiver_whenConnected,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)); // whenever wifi changed
			}
			else if(connectionType == JalvolixConnection.Type.ROBOT_AP || connectionType == JalvolixConnection.Type.ROUTER || connectionType == JalvolixConnection.Type.MQTT)
				showDialogWhenLostConnection("連線智小兔成功");

			if(startProgressBar != null)
				startProgressBar.setVisibility (View.INVISIBLE);
			// Re-arms the break listener before this one-shot receiver removes itself.
			context.registerReceiver(broadcastReceiver_connectionBroken,new IntentFilter(className + "_" + CONNECTION_BROKEN));
			context.unregisterReceiver(this);
		}
	};


	@Override
	protected void onResume()
	{
		super.onResume();


		// hide all system UI
		hideSystemUI();

		// The chained assignment gives JalvolixConnection's workingContext and thisContext the
		// same screen.
		thisContext = JalvolixConnection.getInstance().workingContext = this;
		MQTT.workingContext = thisContext;

		className = this.getLocalClassName();
		MQTT.workingActivityClassName = ResponseReceiver.workingActivityClassName = className;

		// Registered before the connection check, so a break reported during startup is heard.
		// onPause removes it.
		registerReceiver(broadcastReceiver_connectionBroken,new IntentFilter(className + "_" + CONNECTION_BROKEN));

		JalvolixConnection.Type connectionType = JalvolixConnection.getInstance(thisContext).getType();
		if(connectionType == JalvolixConnection.Type.NONE)
		{
			createConnectionForResume();
		}
		else if(isNeedChangeWifi() && !isShownDialogForRobotAP)
		{
			showDialogForChangeWifi();
		}
		else
		{
			updateUIOnResume();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		JalvolixLog.Info("JalvolixActivity.onPause start");

		// Any of these receivers may be unregistered at this point, and unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered. So each call is guarded
		// on its own.
		try          { unregisterReceiver(broadcastReceiver_connectionBroken  ); } catch(IllegalArgumentException e) { }
		try          { unregisterReceiver(broadcastReceiver_connectionBuilder ); } catch(IllegalArgumentException e) { }
		try          { unregisterReceiver(broadcastReceiver_connectionCreatedForResume); } catch(IllegalArgumentException e) { }
		try          { unregisterReceiver(broadcastReceiver_whenConnected ); } catch(IllegalArgumentException e) { }
		
		JalvolixConnection.getInstance().unregisterReceiver_reStartToWork(thisContext);


	}

	/**
	 * A countdown still running after onPause may register the Wi-Fi listener again; both go with
	 * the screen.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		closeCountDownTimer();
		try          { unregisterReceiver(broadcastReceiver_whenConnected ); } catch(IllegalArgumentException e) { }
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Losing focus, for example to a dialog, can bring the system bars back, so the flags are
		// applied again on regaining focus.
		if (hasFocus)
			hideSystemUI();
	}

	static private void goToAddDeviceActivity(Context context)
	{
		// Marks MainActivity as the caller, then installs the process-wide observer.
		// SetupLifecycleListener adds it only once, however often this runs.
		Intent intent = new Intent(context, AddDeviceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("previous_activity", "MainActivity");
		intent.putExtras(bundle);

		context.startActivity(intent);
		JalvolixApplication.SetupLifecycleListener();
	}

	static private void goToConnectionBrokenActivity(Context context)
	{
		context.startActivity(new Intent(context,ReConnectionActivity.class));
	}

	/**
	 * No-op hook for subclasses to refresh their views once the connection state has settled.
	 */
	protected void updateUIOnResume()
	{

	}

	protected void hideSystemUI()
	{
		// IMMERSIVE without STICKY lets a swipe reveal the bars, which then stay until these flags
		// are set again.
		getWindow().getDecorView().setSystemUiVisibility
		(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE
		);
	}

	Dialog waitForConnectionDialog = null;

	private void showDialogWhenLostConnection(String message)
	{
		// Keeps at most one wait dialog by dismissing the previous one before building the next.
		closeWaitForConnectionDialog();

		AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
		builder.setMessage(message);
		builder.setCancelable(false);
		waitForConnectionDialog = builder.create();
		waitForConnectionDialog.show();
	}

	private void createConnectionForBroken()
	{
		// Clears the static flag so that the Wi-Fi suggestion can appear again after this
		// reconnect.
		isShownDialogForRobotAP = false;
		JalvolixLog.Info(String.format("%s.%s starts", this.getLocalClassName(), "createConnectionForBroken"));

		// The receiver listens on the same plain class name that is passed to startConnection.
		registerReceiver(broadcastReceiver_connectionBuilder,new IntentFilter(this.getLocalClassName()));
		JalvolixConnection.getInstance(this).startConnection(this.getLocalClassName());
	}

	private void createConnectionForResume()
	{
		JalvolixLog.Info(String.format("%s.%s starts", this.getLocalClassName(), "createConnectionForResume"));

		// Same action as the builder receiver but a different handler, so which one fires depends
		// on which flow registered it.
		registerReceiver(broadcastReceiver_connectionCreatedForResume,new IntentFilter(this.getLocalClassName()));
		JalvolixConnection.getInstance(this).startConnection(this.getLocalClassName());
	}

	protected BroadcastReceiver broadcastReceiver_connectionCreatedForResume = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Cancels any timer and wait dialog left by the Wi-Fi flow, since a result has
			// arrived.
			closeCountDownTimer();
			closeWaitForConnectionDialog();

			if(isNeedChangeWifi() && !isShownDialogForRobotAP)
			{
				showDialogForChangeWifi();
			}
			else
			{
				updateUIOnResume();
			}

			unregisterReceiver(this);

			// The attempt can finish with no connection, so in that case the screen keeps watching
			// Wi-Fi changes.
			if(JalvolixConnection.getInstance().getType() == JalvolixConnection.Type.NONE)
				registerReceiver(broadcastReceiver_whenConnected,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)); // whenever wifi changed
		}
	};


	Dialog changeWiFiApDialog = null;
	public static boolean isShownDialogForRobotAP = false;

	private void showDialogForChangeWifi()
	{
		String routerSsid = DataStorage.Get(DataStorage.ROUTER_SSID);

		AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
		builder.setMessage("智小兔已設定可經由WiFi(" + routerSsid + ")連線，建議使用WiFi來操作智小兔");
		// The positive button keeps the current link and refreshes the UI. The negative one opens
		// Wi-Fi settings without a refresh, leaving the next onResume to check again.
		builder.setPositiveButton("保留單機連線", noThanksOnClick);
		builder.setNegativeButton("前往變更WiFi", goToWifiSettingOnClick);
		builder.setCancelable(false);       //make dialog uncancelable
		changeWiFiApDialog = builder.create();
		changeWiFiApDialog.show();

		// Set after showing, so returning from Wi-Fi settings does not show the dialog again.
		isShownDialogForRobotAP = true;
	}

	private void closeWaitForConnectionDialog()
	{
		if(waitForConnectionDialog != null)
		{
			waitForConnectionDialog.dismiss();
			waitForConnectionDialog = null;
		}
	}

	DialogInterface.OnClickListener noThanksOnClick = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			changeWiFiApDialog.dismiss();
			updateUIOnResume();
		}
	};

	DialogInterface.OnClickListener goToWifiSettingOnClick = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			thisContext.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			changeWiFiApDialog.dismiss();
		}
	};

	/**
	 * True only when the current link is ROBOT_AP or FIRST_TIME, a non-empty router IP is stored
	 * (not NO_VALUE) and ROUTER is the expected type.
	 */
	private boolean isNeedChangeWifi()
	{
		JalvolixConnection.Type connectionType = JalvolixConnection.getInstance().getType();
		JalvolixLog.Debug("connectionType: " + connectionType.toString());
		JalvolixLog.Debug("ExpectedConnectionType: " + JalvolixConnection.ExpectedConnectionType.toString());
		if(connectionType == JalvolixConnection.Type.ROBOT_AP || connectionType == JalvolixConnection.Type.FIRST_TIME)
		{
			String routerIP = DataStorage.Get(DataStorage.ROUTER_IP);
			if(!routerIP.equals(DataStorage.NO_VALUE) && !routerIP.isEmpty() && JalvolixConnection.ExpectedConnectionType == JalvolixConnection.Type.ROUTER)
				return true;
		}

		return false;
	}

	private BroadcastReceiver broadcastReceiver_whenConnected = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			JalvolixLog.Info("broadcastReceiver_whenConnected starts.");
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// Changes on networks other than Wi-Fi are ignored.
			if(networkInfo.getType() != ConnectivityManager.TYPE_WIFI)
			{
				return;
			}

			if(networkInfo.getState() == NetworkInfo.State.CONNECTED)
			{
				String ssid = NetworkUtility.getCurrentSSID(thisContext);
				String robotSsid = DataStorage.Get(DataStorage.ROBOT_SSID);
				String routerSsid = DataStorage.Get(DataStorage.ROUTER_SSID);
				// Reacts only when the joined network is the stored robot or router SSID.
				if(!ssid.equals(robotSsid) && !ssid.equals(routerSsid))
					return;

				if(JalvolixConnection.getInstance(thisContext).getType() == JalvolixConnection.Type.NONE)
				{
					// Unregisters while the attempt runs so that repeated Wi-Fi broadcasts do not
					// start parallel attempts. The timer's onFinish registers it again.
					unregisterReceiver(this);
					createConnectionForResume();

					closeCountDownTimer();

					showDialogWhenLostConnection("正在與智小兔連線…");
					// About 9.5 seconds, with a toast showing the remaining whole seconds at each
					// tick.
					theCountDownTimer = new CountDownTimer(9500 , 1000)
					{
						@Override
						public void onTick(long millisUntilFinished)
						{
							long second = millisUntilFinished/1000;
							JalvolixLog.Info("JalvolixActivity.broadcastReceiver_whenConnected: " + second + "秒");
							Toast.makeText(thisContext,"連線中(" + second + ")…",Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFinish()
						{
							closeCountDownTimer();

							try
							{
								// The connection-created receiver cancels this timer when it
								// fires. Reaching here means no result arrived, so its
								// still-pending registration is dropped.
								unregisterReceiver(broadcastReceiver_connectionCreatedForResume);
							}
							catch(IllegalArgumentException ignored)
							{
							}

							updateUIOnResume();
							closeWaitForConnectionDialog();
							registerReceiver(broadcastReceiver_whenConnected,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)); // whenever wifi changed
						}
					};

					theCountDownTimer.start();
				}
			}
			else
			{
				// Any Wi-Fi state other than CONNECTED closes the current connection.
				JalvolixConnection.getInstance().closeConnection();
			}
		}
	};

	private void closeCountDownTimer()
	{
		if(theCountDownTimer != null)
		{
			theCountDownTimer.cancel();
			theCountDownTimer = null;
		}
	}
}
