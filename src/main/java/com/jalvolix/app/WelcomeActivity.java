/*
 * Entry screen that decides where the app starts. Each resume reapplies immersive mode, shows the
 * version and spinner, then walks a chain: checkPermission requests or explains seven permissions,
 * checkLocationServiceIsOn requires the GPS provider, a two-second timer calls createConnection,
 * and the connection broadcast picks AddDeviceActivity or MainActivity from the connection type.
 * The negative button of either dialog leaves the chain and opens AddDeviceActivity. onPause
 * cancels the timer and unregisters the receiver, and every onResume starts the chain again from
 * the permission check.
 */
package com.jalvolix.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.jalvolix.app.Command.JalvolixCommand;
import com.jalvolix.app.app_system.DataStorage;
import com.jalvolix.app.app_system.JalvolixApplication;
import com.jalvolix.app.app_system.JalvolixLog;
import com.jalvolix.app.connection.JalvolixConnection;

import io.fabric.sdk.android.Fabric;

public class WelcomeActivity extends Activity
{

	/**
	 * Boolean extra key; when the starting Intent carries it as true, onCreate closes the
	 * connection and calls finishAffinity to end every activity in the task.
	 */
	public static final String CLOSE_APP = "CLOSE_APP";

	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
	 * carry any other code.
	 */
	private final int PERMISSION_REQUEST_CODE_01 = 100;

	AlertDialog.Builder alertBuilderForExplanationOfPermissionRequest = null;
	AlertDialog.Builder alertBuilderForLocation = null;
	/**
	 * Kept so onResume can dismiss a location prompt still open after a visit to the settings
	 * screen, and so the settings button can dismiss it.
	 */
	AlertDialog         locationAlertDialog     = null;
	/**
	 * Held only so onPause can cancel a pending two-second wait; without that, createConnection
	 * could run after the activity has left the foreground.
	 */
	CountDownTimer      connectionCountDownTimer = null;

	/**
	 * Registered in createConnection for the action named by getLocalClassName, the same string
	 * handed to startConnection. NONE or FIRST_TIME leads to device setup, ROBOT_AP, ROUTER or
	 * MQTT to the main screen, and any other type to neither, which leaves the spinner showing.
	 */
	BroadcastReceiver broadcastReceiver_connectionBuilder = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			JalvolixConnection.Type type = JalvolixConnection.getInstance (WelcomeActivity.this).getType ();

			if (type == JalvolixConnection.Type.NONE)
			{
				goToAddDeviceActivity ();
			}
			else if  (type == JalvolixConnection.Type.FIRST_TIME)
			{
				goToAddDeviceActivity ();
			}
			else if (type == JalvolixConnection.Type.ROBOT_AP || type == JalvolixConnection.Type.ROUTER
			         || type == JalvolixConnection.Type.MQTT)
			{
				goToMainActivity ();
			}

			// Unregisters itself after one result so a later broadcast cannot navigate a second
			// time; onPause then gets IllegalArgumentException from its own unregister and
			// swallows it.
			unregisterReceiver (this);
		}
	};

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		setContentView (R.layout.activity_welcome);

		JalvolixLog.Stage ("WelcomeActivity.onCreate()");

		Fabric.with (this, new Crashlytics ());

		// Close the app when started with the CLOSE_APP extra
		Bundle bundle = this.getIntent ().getExtras ();
		if (bundle != null && bundle.getBoolean (CLOSE_APP, false))
		{
			JalvolixConnection.getInstance ().closeConnection ();
			finishAffinity ();
		}
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged (hasFocus);
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();

		hideSystemUI ();

		// A location prompt shown before the user went to settings may still be open; it is
		// dismissed here because the permission check below shows a fresh one if the GPS provider
		// is still off.
		if (locationAlertDialog != null)
		{
			locationAlertDialog.dismiss ();
		}
		showVersionName ();
		showProgressBar ();

		// Reset on every resume, before the permission check starts a new connection attempt.
		JalvolixConnection.ExpectedConnectionType = JalvolixConnection.Type.NONE;

		checkPermission ();

		String appVersion   = "1.0.0";
		String robotVersion;
		String strRobotSSID = DataStorage.Get (DataStorage.ROBOT_SSID);
		String strRouterSSID = DataStorage.Get (DataStorage.ROUTER_SSID);
		String strRouterIP = DataStorage.Get (DataStorage.ROUTER_IP);
		String strMQTTID = DataStorage.Get (DataStorage.MQTT_ID);

		try
		{
			appVersion = this.getPackageManager ().getPackageInfo (this.getPackageName (), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace ();
		}

		// Example: a stored value of 3 is logged as "V 3.0"; the NO_VALUE marker is logged
		// unchanged.
		robotVersion = DataStorage.Get (DataStorage.ROBOT_VERSION);

		if (!robotVersion.equals (DataStorage.NO_VALUE))
		{
			robotVersion = ("V " + robotVersion + ".0");
		}

		JalvolixLog.Info ("appVersion: " + appVersion);
		JalvolixLog.Info ("robotVersion: " + robotVersion);
		JalvolixLog.Info ("robotSSID: " + strRobotSSID);
		JalvolixLog.Info ("routerSSID: " + strRouterSSID);
		JalvolixLog.Info ("routerIP: " + strRouterIP);
		JalvolixLog.Info ("mqttID: " + strMQTTID);
	}


	/**
	 * Falls back to the literal default when the package lookup fails, then writes the version
	 * into the layout's version text view.
	 */
	private void showVersionName ()
	{
		String appVersion = "1.0.0";

		try
		{
			appVersion = this.getPackageManager ().getPackageInfo (this.getPackageName (), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace ();
		}

		TextView tv   = findViewById (R.id.textView_versionName);
		tv.setText (appVersion);

		Crashlytics.setUserEmail(appVersion);
	}

	@Override
	protected void onPause ()
	{
		super.onPause ();

		// onResume checks again and starts a new wait.
		if (connectionCountDownTimer != null)
		{
			connectionCountDownTimer.cancel ();
			connectionCountDownTimer = null;
		}

		try
		{
			JalvolixLog.Info ("unregisterReceiver(broadcastReceiver_connectionBuilder)");
			// Throws IllegalArgumentException when the receiver is not registered, as when the
			// chain never reached createConnection or the receiver already unregistered itself;
			// the empty catch absorbs that.
			unregisterReceiver (broadcastReceiver_connectionBuilder);
		}
		catch (IllegalArgumentException e)
		{
		}
	}


	@Override
	protected void onStop ()
	{
		super.onStop ();
	}


	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		// The first branch needs all seven results granted before moving on to the location check;
		// a denial for which the system offers a rationale shows the explanation dialog again,
		// whose confirm button requests once more.
		if (requestCode == PERMISSION_REQUEST_CODE_01)
		{
			if( grantResults.length > 0
			    && grantResults[0] == PackageManager.PERMISSION_GRANTED
			    && grantResults[1] == PackageManager.PERMISSION_GRANTED
			    && grantResults[2] == PackageManager.PERMISSION_GRANTED
			    && grantResults[3] == PackageManager.PERMISSION_GRANTED
			    && grantResults[4] == PackageManager.PERMISSION_GRANTED
			    && grantResults[5] == PackageManager.PERMISSION_GRANTED
			    && grantResults[6] == PackageManager.PERMISSION_GRANTED )
			{
				checkLocationServiceIsOn ();
			}
			else if (isShouldShowRequestPermissionRationale ())
			{
				showDialogForExplanationOfPermissionRequest();
			}
			else
			{
				// No rationale to show ("don't ask again"): a new request would be refused at once,
				// so the app is entered as the dialog's "直接進入程式" does.
				goToAddDeviceActivity ();
			}
		}
	}

	/**
	 * True when any one of the seven permissions is missing, so a single denial sends
	 * checkPermission down the request path.
	 */
	private boolean isPermissionNotAllowed ()
	{
		return (ContextCompat.checkSelfPermission (this, Manifest.permission.INTERNET)                 != PackageManager.PERMISSION_GRANTED   ||
		        ContextCompat.checkSelfPermission (this, Manifest.permission.WAKE_LOCK)                != PackageManager.PERMISSION_GRANTED   ||
		        ContextCompat.checkSelfPermission (this, Manifest.permission.ACCESS_NETWORK_STATE)     != PackageManager.PERMISSION_GRANTED   ||
		        ContextCompat.checkSelfPermission (this, Manifest.permission.CHANGE_NETWORK_STATE)     != PackageManager.PERMISSION_GRANTED   ||
		        ContextCompat.checkSelfPermission (this, Manifest.permission.ACCESS_WIFI_STATE)        != PackageManager.PERMISSION_GRANTED   ||
		        ContextCompat.checkSelfPermission (this, Manifest.permission.CHANGE_WIFI_STATE)        != PackageManager.PERMISSION_GRANTED   ||
				ContextCompat.checkSelfPermission (this, Manifest.permission.ACCESS_COARSE_LOCATION)   != PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * True when the system suggests a rationale for at least one of the seven permissions.
	 */
	private boolean isShouldShowRequestPermissionRationale ()
	{
		return (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.INTERNET) ||
				ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WAKE_LOCK) ||
				ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.ACCESS_NETWORK_STATE) ||
				ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.CHANGE_NETWORK_STATE) ||
				ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.ACCESS_WIFI_STATE) ||
				ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.CHANGE_WIFI_STATE) ||
				ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.ACCESS_COARSE_LOCATION));
	}

	private void requestPermission ()
	{
		// The order here matches the indices checked in onRequestPermissionsResult, where the
		// answer arrives asynchronously with PERMISSION_REQUEST_CODE_01.
		String[] PERMISSIONS = {
				Manifest.permission.INTERNET,
				Manifest.permission.WAKE_LOCK,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.CHANGE_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.CHANGE_WIFI_STATE,
				Manifest.permission.ACCESS_COARSE_LOCATION
		};

		ActivityCompat.requestPermissions (this, PERMISSIONS, PERMISSION_REQUEST_CODE_01);

	}

	/**
	 * First link of the chain: an explanation dialog when a rationale is due, a direct request
	 * otherwise, and the location check once everything is granted.
	 */
	private void checkPermission ()
	{
		if ( isPermissionNotAllowed() )
		{
			if ( isShouldShowRequestPermissionRationale() )
			{
				showDialogForExplanationOfPermissionRequest();
			}
			else
			{
				requestPermission();
			}
		}
		else
		{
			checkLocationServiceIsOn ();
		}
	}


	private void checkLocationServiceIsOn()
	{
		LocationManager lm = (LocationManager) getSystemService (Context.LOCATION_SERVICE);
		boolean gps_enabled = false;

		try
		{
			// Only the GPS provider counts; an exception from isProviderEnabled is logged and
			// treated as off, which shows the location prompt.
			gps_enabled = lm.isProviderEnabled (LocationManager.GPS_PROVIDER);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			JalvolixLog.Warn (e.toString ());
		}

		if(!gps_enabled)
		{
			// location service is off
			showDialogForTurnOnLocationService();
		}
		else
		{
			// Calls onFinish once after 2000 ms; the 1000 ms ticks do nothing.
			connectionCountDownTimer = new CountDownTimer (2000, 1000)
			{
				public void onTick (long millisUntilFinished)
				{
				}
				public void onFinish ()
				{

					createConnection();
				}
			}.start ();
		}
	}


	/**
	 * The receiver is registered before startConnection, so a result broadcast straight away is
	 * not missed.
	 */
	private void createConnection ()
	{
		JalvolixLog.Info (String.format ("%s.%s starts", getLocalClassName (), "createConnection"));

		//On create connection finish
		registerReceiver (broadcastReceiver_connectionBuilder, new IntentFilter (getLocalClassName ()));
		JalvolixConnection.getInstance (WelcomeActivity.this).startConnection (getLocalClassName ());
	}

	private void showDialogForExplanationOfPermissionRequest()
	{
		alertBuilderForExplanationOfPermissionRequest = new AlertDialog.Builder(this);
		alertBuilderForExplanationOfPermissionRequest.setTitle (getResources ().getString (R.string.title_of_explanation_of_permission_request));
		alertBuilderForExplanationOfPermissionRequest.setMessage (getResources ().getString (R.string.explanation_of_permission_request));
		alertBuilderForExplanationOfPermissionRequest.setPositiveButton (getResources ().getString (R.string.got_it), dialogOnClickOk);
		// Not cancelable, so the user must either confirm, which requests the permissions again,
		// or press the negative button, which opens AddDeviceActivity.
		alertBuilderForExplanationOfPermissionRequest.setCancelable (false);
		alertBuilderForExplanationOfPermissionRequest.setNegativeButton ("直接進入程式", dialogOnClickNo);
		alertBuilderForExplanationOfPermissionRequest.show();
	}


	private void showDialogForTurnOnLocationService()
	{
		alertBuilderForLocation = new AlertDialog.Builder(this);
		alertBuilderForLocation.setMessage (getResources ().getString (R.string.turn_on_location_service));
		alertBuilderForLocation.setPositiveButton (getResources ().getString (R.string.go_to_setting), dialogOnClickGoToSetting);
		alertBuilderForLocation.setNegativeButton (getResources ().getString (R.string.enter_app), dialogOnClickNo);
		alertBuilderForLocation.setCancelable (false);
		// Built with create() so the dialog object is kept in locationAlertDialog for later
		// dismissal; after Settings opens, the next onResume checks the provider state anew.
		locationAlertDialog = alertBuilderForLocation.create ();
		locationAlertDialog.show ();
	}


	/**
	 * Shared negative action of both dialogs: skips permissions, location and connection and opens
	 * device setup.
	 */
	DialogInterface.OnClickListener dialogOnClickNo = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			goToAddDeviceActivity ();
		}
	};


	DialogInterface.OnClickListener dialogOnClickGoToSetting = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			startActivity (new Intent (Settings.ACTION_LOCATION_SOURCE_SETTINGS));

			if (locationAlertDialog != null)
			{
				locationAlertDialog.dismiss ();
			}
		}
	};

	DialogInterface.OnClickListener dialogOnClickOk = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick (DialogInterface dialog, int which)
		{
			requestPermission ();
		}
	};


	private void showProgressBar()
	{
		ProgressBar mProgressBar = findViewById (R.id.progressBar);
		mProgressBar.setVisibility (View.VISIBLE);
	}

	private void hideProgressBar()
	{
		ProgressBar mProgressBar = findViewById (R.id.progressBar);
		mProgressBar.setVisibility (View.GONE);
	}

	/**
	 * Unlike goToAddDeviceActivity, MainActivity opens only after a 1000 ms timer; this timer is
	 * not stored in a field, so onPause does not cancel it.
	 */
	private void goToMainActivity ()
	{
		JalvolixCommand.GET_SW_VERSION.serialSend (800, 0);


		//go to main activity

		JalvolixApplication.SetupLifecycleListener ();

		new CountDownTimer (1000, 500)
		{
			public void onTick (long millisUntilFinished)
			{

			}

			public void onFinish ()
			{
				Intent intent = new Intent (getApplicationContext (), MainActivity.class);
				Bundle bundle = new Bundle ();
				bundle.putString ("previous_activity", "WelcomeActivity");
				intent.putExtras (bundle);

				startActivity (intent);
				overridePendingTransition (0, 0);
			}
		}.start ();

	}

	/**
	 * Opens device setup at once with previous_activity set, sending GET_SW_VERSION without
	 * arguments and registering the lifecycle listener after the start. It is reached from the
	 * receiver, either dialog and a refused permission result.
	 */
	private void goToAddDeviceActivity ()
	{
		JalvolixCommand.GET_SW_VERSION.serialSend ();

		Intent intent = new Intent (getApplicationContext (), AddDeviceActivity.class);
		Bundle bundle = new Bundle ();
		bundle.putString ("previous_activity", "WelcomeActivity");
		intent.putExtras (bundle);
		startActivity (intent);
		overridePendingTransition (0, 0);

		JalvolixApplication.SetupLifecycleListener ();
	}


	/**
	 * Throws on every call, ending the process with an uncaught exception for the crash reporter
	 * started in onCreate.
	 */
	public void forceCrash (View view)
	{
		throw new RuntimeException ("This is a crash");
	}



	/**
	 * Non-sticky immersive flags: a swipe brings the bars back and they stay until the flags are
	 * set again, here on the next onResume.
	 */
	private void hideSystemUI ()
	{
		getWindow ().getDecorView ().setSystemUiVisibility
				(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
								| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
								| View.SYSTEM_UI_FLAG_IMMERSIVE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				);
	}


}
