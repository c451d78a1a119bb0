/*
 * Static logging facade whose level methods forward to the single instance. That instance passes
 * each message to Crashlytics.log with the matching Android priority and one fixed tag. Stage and
 * Parameter are INFO messages with a marker around or before the text, so they stand out in the
 * recorded log.
 */
package com.jalvolix.app.app_system;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JalvolixLog
{
	private static final JalvolixLog ourInstance = new JalvolixLog();
	
	private static String logBody = ""; 

	static JalvolixLog getInstance() { return ourInstance; }

	/**
	 * One tag for every message, so all app logs can be filtered together.
	 */
	private final String TAG = "<:JalvolixLog:>";

	private JalvolixLog()
	{

	}

	public static void Debug(String message)
	{
		getInstance().debug(message);
	}

	public static void Info(String message)
	{
		getInstance().info(message);
	}

	public static void Warn(String message)
	{
		getInstance().warn(message);
	}

	public static void Error(String message)
	{
		getInstance().error(message);
	}

	public static void Stage(String message)
	{
		// For example, Stage("scan") logs "[][][] scan [][][]" at INFO.
		getInstance().info("[][][] " + message + " [][][]");
	}

	public static void Parameter(String string)
	{
		// For example, Parameter("id=3") logs "-> id=3" at INFO.
		getInstance().info("-> " + string);
	}

	private void debug(String message)
	{
		Crashlytics.log(Log.DEBUG, TAG, message);
	}

	private void info(String message)
	{
		Crashlytics.log(Log.INFO, TAG, message);
	}

	private void warn(String message)
	{
		Crashlytics.log(Log.WARN, TAG, message);
	}

	private void error(String message)
	{
		Crashlytics.log(Log.ERROR, TAG, message);
	}


	private String getTime()
	{
	    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
		return sdf.format(new Date());
	}

	public static String logBody()
	{
		return logBody;
	}
}
