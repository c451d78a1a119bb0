/*
 * Sends one named command off the UI thread, trying JalvolixSocket first and MQTT only when the
 * socket write returns false. Callers build it with delays in milliseconds, may chain
 * setOnPostExecuteAction, then execute it with the command name and the command text.
 * doInBackground sleeps the pre-delay, sends, sleeps the post-delay and returns a status string.
 * Progress comes back to the UI thread as level/message pairs for JalvolixLog, and the returned
 * string goes to the NextAction.
 */
package com.jalvolix.app.Command;

import android.os.AsyncTask;

import com.jalvolix.app.app_system.JalvolixLog;
import com.jalvolix.app.connection.MQTT;
import com.jalvolix.app.connection.JalvolixSocket;

public class CommandSender extends AsyncTask<String, String, String> {
    private int preDelay = 0;
    private int postDelay = 0;
    private NextAction onPostExecuteAction = null;
    /**
     * A delay of 0 or less skips that sleep entirely.
     */
    public CommandSender(int preDelayMs, int postDelayMs) {
        preDelay = preDelayMs;
        postDelay = postDelayMs;
    }

    /**
     * Returns this so the action can be set in the same expression that creates the task, before
     * execute is called.
     */
    public CommandSender setOnPostExecuteAction(NextAction action) {
        onPostExecuteAction = action;
        return this;
    }

    @Override
    protected String doInBackground(String... strings) {
        // Callers must pass at least two strings: index 0 is the name used for the thread, the
        // logs and the OPEN_CONNECTION check, and index 1 is what is actually sent.
        String commandName = strings[0];
        String command = strings[1];
        Thread.currentThread().setName(commandName);
        publishProgress("Info", "CommandSender starts with command: " + commandName + " (" + command + ")");
        String str;
        if(preDelay > 0) {
            try {
                publishProgress("Info","CommandSender.doInBackground with " + commandName + " has pre-delay for " + preDelay + " ms.");
                Thread.sleep(preDelay);
            } catch (InterruptedException e) {
                // An interrupted pre-delay is only logged; the command is still sent.
                e.printStackTrace();
                publishProgress("Error","CommandSender.doInBackground with " + commandName + " has InterruptedException: " + e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                publishProgress("Error","CommandSender.doInBackground with " + commandName + " has Exception: " + e.toString());
            }
        }
        if (JalvolixSocket.write(command)) {
            // mark OPEN_CONNECTION as sent
            if(commandName.equals(JalvolixCommand.OPEN_CONNECTION.toString()))
            {
                JalvolixCommand.OPEN_CONNECTION.setIsSent(true);
            }
            str = "--> " + commandName + " is sent";
            // A successful send resets the RegularWakeUp counter to 1, so its next periodic wakeup
            // waits a full cycle again.
            RegularWakeUp.updateCounter(0);
        } else {
            if (MQTT.getInstance().publish(command))
            {
                // mark OPEN_CONNECTION as sent
                if(commandName.equals(JalvolixCommand.OPEN_CONNECTION.toString()))
                {
                    JalvolixCommand.OPEN_CONNECTION.setIsSent(true);
                }
                str = "--> " + commandName + " is sent";
                RegularWakeUp.updateCounter(0);
            } else {
                // Failure returns at once, with no post-delay and no progress log, and the
                // NextAction receives the string ending in "fails.".
                str = commandName + " fails.";
                return str;
            }
        }
        if(postDelay > 0) {
            try {
                publishProgress("Info","CommandSender.doInBackground with " + commandName + " has post-delay for " + postDelay + " ms.");
                Thread.sleep(postDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
                publishProgress("Error","CommandSender.doInBackground with " + commandName + " has InterruptedException: " + e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                publishProgress("Error","CommandSender.doInBackground with " + commandName + " has Exception: " + e.toString());
            }
        }
        publishProgress("Info",str);
        return str;
    }

    @Override
    protected void onPostExecute(String s) {
        if(null == onPostExecuteAction) {
            return;
        }
        // Runs on the UI thread with the string from doInBackground, either the sent message or
        // the fails message.
        onPostExecuteAction.go(s);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        String level = values[0];
        String msg = values[1];
        // Levels other than Info, Warn and Error are dropped without logging.
        if(level.equals("Info")) {
            JalvolixLog.Info(msg);
        } else if(level.equals("Warn")){
            JalvolixLog.Warn(msg);
        } else if(level.equals("Error")){
            JalvolixLog.Error(msg);
        }
    }
}
