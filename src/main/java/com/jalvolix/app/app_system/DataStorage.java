/*
 * Stores device responses and app settings as strings in one private preferences file, with static
 * wrappers that forward to the single instance. A response payload is keyed by the text before its
 * only dash, dash included. Schedule payloads also add the first character after the dash to their
 * key. get falls back to built defaults when a schedule or working-duration key is missing. One
 * editor is reused for every write, and each write is applied at once.
 */
package com.jalvolix.app.app_system;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvolix.app.Command.JalvolixCommand;

/**
 * Singleton over one private SharedPreferences file, built eagerly, so JalvolixApplication.onCreate
 * must have run before first use.
 */
public class DataStorage
{
	private static final DataStorage theInstance = new DataStorage();

	private final String DATA_STORAGE = "DATA_STORAGE";
	private SharedPreferences sharedPreferences;
	/**
	 * Shared by every write. apply() updates the in-memory preferences immediately and writes the
	 * file in the background.
	 */
	private SharedPreferences.Editor editor;

	static DataStorage getInstance()
	{
		return theInstance;
	}

	private DataStorage()
	{
		sharedPreferences = JalvolixApplication.getContext().getSharedPreferences(DATA_STORAGE,Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}

	public static void Put(String payload)
	{
		getInstance().put(payload);
	}

	public static String Get(String command)
	{
		return getInstance().get(command);
	}

	public static void Put(String key, String value) { getInstance().put(key, value); }

	public static void Clear()
	{
		getInstance().clear();
	}


	////////// Non-Static ////////////////
	//=================================================================
	public void put(String payload)
	{
		// Payloads containing WIFIMSG=OK are dropped without a log entry.
		if(payload.contains("WIFIMSG=OK"))
			return;

		String[] splitString = payload.split("-");
		// Exactly one dash is required. "A-1" splits into two parts and is kept, while "A1" or
		// "A-1-2" give one or three parts and are logged and dropped.
		if(splitString.length != 2)
		{
			JalvolixLog.Error("DataStorage.put() has incorrect input: " + payload);
			return;
		}
		// The dash stays part of the key so stored keys match the response keys from JalvolixCommand.
		String key = splitString[0] + "-";
		if(key.equals(JalvolixCommand.GET_SCHEDULE.getResponseKey()))
		{
			// The first character after the dash picks a separate slot, so a schedule payload
			// whose second part starts with "3" is stored under the schedule key plus "3". The
			// stored value is still the whole payload.
			String date = splitString[1].substring(0, 1);
			key += date;
		}
		editor.putString(key, payload).apply();
	}

	public String get(String key)
	{
		String result = sharedPreferences.getString(key, NO_VALUE);
		// A missing key yields NO_VALUE. The defaults below are the key followed by a value, the
		// same shape as a payload stored by put(payload), which begins with its own key.
		if(result.equals(NO_VALUE))
		{
			JalvolixLog.Warn("DataStorage.get() found NO_VALUE with key: " + key);
			// fall back to a default value when nothing is stored
			if(key.contains(JalvolixCommand.GET_SCHEDULE.getResponseKey()))
				result = key + "00000000";
			else if(key.contains(JalvolixCommand.GET_WORKING_DURATION.getResponseKey()))
				result = key + "030";
		}
		return result;
	}

	public void put(String key, String payload)
	{
		// Stores the value as given, without the dash parsing of put(payload).
		editor.putString(key, payload).apply();
	}

	public void clear()
	{
		editor.clear().apply();
	}

	//==================================================
	public static final String DIRECT_FIRST_TIME = "DIRECT_FIRST_TIME";
	public static final String MQTT_ID = "MQTT_ID";
	public static final String ROUTER_SSID = "ROUTER_SSID";
	public static final String ROUTER_IP = "ROUTER_IP";
	public static final String ROBOT_SSID ="ROBOT_SSID";
	public static final String ROBOT_VERSION = "ROBOT_VERSION";

	public static final String NO_VALUE = "NO_VALUE";
}
