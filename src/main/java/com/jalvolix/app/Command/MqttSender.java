/*
 * Publishes one command over MQTT, then blocks its background thread on the shared lockObject for
 * up to one second waiting for a notify. It then logs whether isTimeout was set by then, sleeps
 * postDelay and returns the command. lockObject and isTimeout are public and static, so every
 * running instance shares them.
 */
package com.jalvolix.app.Command;

import android.os.AsyncTask;
import android.util.Log;

import com.jalvolix.app.app_system.JalvolixLog;
import com.jalvolix.app.connection.MQTT;

public class MqttSender extends AsyncTask<String, String, String> {
    public static final Object lockObject = new Object();
    public static boolean isTimeout = false;

    private int preDelay = 0;
    private int postDelay = 0;

    @Override
    protected String doInBackground(String... strings) {
        String command = strings[0];
        // Cleared before publishing so that a flag left over from an earlier command is not read
        // as this command's timeout.
        isTimeout = false;

        try {
            synchronized(lockObject){
                // Published while holding the lock, so a reply's notify cannot come before the wait.
                MQTT.getInstance().publish(command);
                // wait releases lockObject while waiting and ends on a notify or after 1000 ms,
                // whichever comes first.
                lockObject.wait(1000L);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d("<KPRW>", "MqttSender Exception: "+e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("<KPRW>", "MqttSender Exception: "+e.toString());
        }

        if (isTimeout) {
            JalvolixLog.Info("MqttSender detects timeout");
        } else {
            JalvolixLog.Info("MqttSender finds response before timeout");
        }

        try {
            Log.d("<KPRW>", "MqttSender: " + command + " post-delay: " + postDelay + "ms");
            // Runs whether or not the wait timed out.
            Thread.sleep(postDelay);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d("<KPRW>", "MqttSender InterruptedException: "+e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("<KPRW>", "MqttSender Exception: "+e.toString());
        }

        return command;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.d("<KPRW>", "MqttSender completes task: " + s);
    }
}
