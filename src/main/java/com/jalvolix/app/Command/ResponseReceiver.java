/*
 * Runs the app's receive loop for robot replies: the background thread reads socket lines, splits
 * each on '+', and matches every fragment by substring against command response keys and status
 * codes in a fixed order. Matches are published as progress, so command callbacks, UI handlers and
 * logging run on the UI thread in onProgressUpdate, while status codes also raise system
 * notifications. Error-tagged progress whose text holds ERROR, UNKNOWN or INVALID makes the UI
 * thread resend OPEN_CONNECTION. After a failed read the socket is reopened and OPEN_CONNECTION
 * resent; if that fails, the connection is closed and a broadcast tells the working activity.
 */
package com.jalvolix.app.Command;

import android.content.Intent;
import android.os.AsyncTask;

import com.jalvolix.app.app_system.DataStorage;
import com.jalvolix.app.app_system.JalvolixActivity;
import com.jalvolix.app.app_system.JalvolixApplication;
import com.jalvolix.app.app_system.JalvolixLog;
import com.jalvolix.app.app_system.JalvolixNotification;
import com.jalvolix.app.connection.JalvolixConnection;
import com.jalvolix.app.connection.JalvolixSocket;

import java.io.IOException;

/**
 * Background task that reads lines from JalvolixSocket, splits them into messages and hands each one
 * to onProgressUpdate, which runs on the UI thread. It reopens the socket after a read failure
 * until setNotRetriable is called or a reopen fails.
 */
public class ResponseReceiver extends AsyncTask<String ,Object,String>{
    private final String NEXT_ACTION = "next_action";
    /**
     * Volatile because setNotRetriable is called from another thread while the worker loop reads
     * this flag.
     */
    private volatile boolean isRetriable = true;
    /**
     * Called once with null on the worker thread at the start of doInBackground.
     */
    private NextAction nextAction = null;
    /**
     * Prefix of the broadcast action sent when the connection cannot be restored. Receivers listen
     * for "<class name>_" + JalvolixActivity.CONNECTION_BROKEN.
     */
    public static String workingActivityClassName = "";

    public void setNextAction(NextAction nextAction) {
        this.nextAction = nextAction;
    }

    @Override
    protected String doInBackground(String... params) {
        Thread.currentThread().setName("ResponseReceiver");
        JalvolixLog.Info("ResponseReceiver starts.");
        // Runs before the reader check, so it runs even when the task then exits at once.
        if (nextAction != null)
            nextAction.go(null);
        if(!JalvolixSocket.isBufferedReaderReady())
        {
            JalvolixLog.Debug("ResponseReceiver.bufferedReader is null");
            // Returning here skips the loop, so no reopen or broadcast happens.
            return null;
        }
        try {
            // A one-second pause before the first read; an interrupt is only printed and reading
            // still starts.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        while(isRetriable){
            try {

                // keep reading until a message cannot be handled or the read fails
                String response;
                // A non-null line always goes to dealWithReceivedMessage, which returns true for
                // it; a null read (end of stream: the robot closed its side) returns false, so
                // this inner loop ends there or through an exception, and the socket is reopened.
                do {
                    response = JalvolixSocket.read();
                } while (dealWithReceivedMessage(response));
                JalvolixLog.Error("! dealWithReceivedMessage(response): " + response);
            }catch (IOException e){
                e.printStackTrace();
                if(isRetriable) {
                    publishProgress("Error", "ResponseReceiver gets IOException: " + e.toString());
                }
                else
                    publishProgress("Info", "ResponseReceiver is stopped: " + e.toString());
            }catch (Exception e) {
                e.printStackTrace();
                publishProgress("Error", "ResponseReceiver gets Exception: " + e.toString());
            }

            // setNotRetriable does not break a blocking read, but once that read returns or
            // throws, this check skips the reopen and the loop ends.
            if(isRetriable) {
                if (JalvolixSocket.reopenSocket()){
                    // Successful reopen: resend OPEN_CONNECTION through the serial executor with a
                    // 1000 interval, then the outer loop resumes reading.
                    JalvolixCommand.OPEN_CONNECTION.serialSend(1000, 0);

                }else{
                    String info = "ResponseReceiver will terminate, and tries to re-connect.";
                    publishProgress("Info", info);
                    JalvolixConnection.getInstance().closeSocket();
                    // With an empty workingActivityClassName the action is just "_" plus
                    // CONNECTION_BROKEN, so a receiver must register the same composed name.
                    Intent intent = new Intent(workingActivityClassName + "_" + JalvolixActivity.CONNECTION_BROKEN);
                    JalvolixApplication.getContext().sendBroadcast(intent);
                    publishProgress("Info", "ResponseReceiver tries to re-connect done.");
                    // Ends the outer loop, so this task finishes and a new ResponseReceiver is
                    // needed to receive again.
                    isRetriable = false;
                }
            }

        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Object... param) {
        // Progress items come in two shapes: (String tag, String message) for logging, or
        // (JalvolixCommand, String message) to dispatch a response to that command.
        if (param[0] instanceof String) {
            String tag = (String) param[0];
            String msg = (String) param[1];
            if (tag.equals("Error")) {
                JalvolixLog.Error(msg);

                // Checks are case-sensitive on the message text; "收到 ERROR", "收到 INVALID" and the
                // unknown-fragment message all match and trigger a resend, while exception texts
                // trigger one only if they contain these words.
                if(msg.contains("ERROR")){
                    JalvolixCommand.OPEN_CONNECTION.serialSend();
                }else if (msg.contains("UNKNOWN")){
                    JalvolixCommand.OPEN_CONNECTION.serialSend();
                }else if (msg.contains("INVALID")){
                    JalvolixCommand.OPEN_CONNECTION.serialSend();
                }
            }
            else if (tag.equals("Info")) {
                JalvolixLog.Info(msg);
            }
            else if (tag.equals("Null")) {
                JalvolixLog.Error(msg);
            }
            else if (tag.equals("錯誤通知") || tag.equals("狀態通知")) {
                JalvolixLog.Info(tag + ": " + msg);
            }
            else {
                JalvolixLog.Error(tag + " " + msg);
            }
        }
        else {
            // The next action runs before processResponse, and doNextAction may clear it when the
            // reply holds "WIFIMSG=OK".
            JalvolixCommand command = (JalvolixCommand) param[0];
            String msg = (String) param[1];
            JalvolixLog.Info("==> " + command.toString());
            if (!command.isNextActionNull())
                command.doNextAction(msg);
            if (!command.isUIHandlerNull())
                command.processResponse(msg);
        }

    }


    /**
     * Only stops future reopen attempts; it does not close the socket.
     */
    public void setNotRetriable() {
        isRetriable = false;
    }

    private void sendNotification(String title, String message){
        JalvolixNotification.getInstance().sendNotification(title, message);
    }

    /**
     * Returns false only for a null line; otherwise every fragment is handled and true is
     * returned, so one line may publish many progress items.
     */
    private boolean dealWithReceivedMessage(String response){
        if (response == null){
            publishProgress("Null","ResponseReceiver get a null response, and then will terminate.");
            return false;
        }
        else{
            publishProgress("Info", "ResponseReceiver gets: " + response);
            // A line such as "+WIFIMSG=02-xx+WIFIMSG=05-yy" splits into "", "WIFIMSG=02-xx" and
            // "WIFIMSG=05-yy"; the empty first part is skipped.
            String[] ms = response.split("\\+");
            for (int i = 0; i < ms.length; i ++) {
                if (ms[i].isEmpty()) continue;
                // Writing back into the array makes the cleaned fragment the one matched and
                // published below.
                ms[i] = ms[i].replace("\r", "");
                // First match wins, so order matters; OPEN_CONNECTION's "WIFIMSG=START" is tested
                // before anything else.
                if (ms[i].contains(JalvolixCommand.OPEN_CONNECTION.getResponseKey())) {
                    publishProgress(JalvolixCommand.OPEN_CONNECTION, ms[i]);
                }
                else if (ms[i].contains("WIFIMSG=OK")){
                    // A bare OK is dropped unless OPEN_CONNECTION is marked sent; resetting the
                    // flag means only the first OK after it reaches that command.
                    if(JalvolixCommand.OPEN_CONNECTION.getIsSent()) {
                        publishProgress(JalvolixCommand.OPEN_CONNECTION, ms[i]);
                        JalvolixCommand.OPEN_CONNECTION.setIsSent(false);
                    }
                }
                else if (ms[i].contains("WIFIMSG=ERROR")){
                    publishProgress("Error", "收到 ERROR");
                }
                else if (ms[i].contains("WIFIMSG=INVALID")){
                    publishProgress("Error", "收到 INVALID");
                }
                else if (ms[i].contains("WIFIMSG=KEY-PRESS")){
                    // The reply does not say which key was pressed, so all four press commands
                    // receive it and each decides through its own next action or handler.
                    publishProgress(JalvolixCommand.UP_PRESS, ms[i]);
                    publishProgress(JalvolixCommand.DOWN_PRESS, ms[i]);
                    publishProgress(JalvolixCommand.LEFT_PRESS, ms[i]);
                    publishProgress(JalvolixCommand.RIGHT_PRESS, ms[i]);
                }
                else if (ms[i].contains("WIFIMSG=KEY-RELEASE")){
                    publishProgress(JalvolixCommand.UP_RELEASE, ms[i]);
                    publishProgress(JalvolixCommand.DOWN_RELEASE, ms[i]);
                    publishProgress(JalvolixCommand.LEFT_RELEASE, ms[i]);
                    publishProgress(JalvolixCommand.RIGHT_RELEASE, ms[i]);
                }
                else if (ms[i].contains(JalvolixCommand.WAKEUP.getResponseKey())){
                    // wake-up responses are ignored
                }
                else if (ms[i].contains(JalvolixCommand.GET_SCHEDULE.getResponseKey())){
                    // "WIFIMSG=01-" is also SET_SCHEDULE's key, but replies always go to the
                    // GET_SCHEDULE constant; likewise side-brush and HEPA replies go to the GET_
                    // constants, not RESET_BRUSH or RESET_HEPA.
                    publishProgress(JalvolixCommand.GET_SCHEDULE, ms[i]);
                }else if (ms[i].contains(JalvolixCommand.GET_DEVICE_STATUS.getResponseKey())){
                    publishProgress(JalvolixCommand.GET_DEVICE_STATUS, ms[i]);
                }else if (ms[i].contains(JalvolixCommand.GET_CLEAN_MODE.getResponseKey())){
                    publishProgress(JalvolixCommand.GET_CLEAN_MODE, ms[i]);
                }else if (ms[i].contains(JalvolixCommand.GET_WORKING_DURATION.getResponseKey())){
                    publishProgress(JalvolixCommand.GET_WORKING_DURATION, ms[i]);
                }else if (ms[i].contains(JalvolixCommand.GET_BATTERY_POWER.getResponseKey())){
                    publishProgress(JalvolixCommand.GET_BATTERY_POWER, ms[i]);
                }else if (ms[i].contains(JalvolixCommand.GET_SW_VERSION.getResponseKey())){
                    publishProgress(JalvolixCommand.GET_SW_VERSION, ms[i]);
                    // Stores the version as the fragment with its "WIFIMSG=06-" prefix removed,
                    // e.g. "WIFIMSG=06-V2" stores "V2".
                    DataStorage.Put(DataStorage.ROBOT_VERSION, ms[i].replace("WIFIMSG=06-", ""));
                }else if (ms[i].contains(JalvolixCommand.GET_VOICE_CONTROLE.getResponseKey())){
                    publishProgress(JalvolixCommand.GET_VOICE_CONTROLE, ms[i]);
                }else if (ms[i].contains(JalvolixCommand.GET_HEIGH.getResponseKey())){
                    publishProgress(JalvolixCommand.GET_HEIGH, ms[i]);
                }else if (ms[i].contains("WIFIMSG=09-")){
                    // ignored
                }else if (ms[i].contains("WIFIMSG=10-")){
                    // ignored
                }else if (ms[i].contains("WIFIMSG=11-")){
                    // ignored
                }else if (ms[i].contains(JalvolixCommand.GET_TOTAL_CLEAN_TIME.getResponseKey())){
                    publishProgress(JalvolixCommand.GET_TOTAL_CLEAN_TIME, ms[i]);
                }else if (ms[i].contains(JalvolixCommand.GET_SIDE_BRUSH.getResponseKey())){
                    publishProgress(JalvolixCommand.GET_SIDE_BRUSH, ms[i]);
                }else if (ms[i].contains(JalvolixCommand.GET_HEPA.getResponseKey())){
                    publishProgress(JalvolixCommand.GET_HEPA, ms[i]);
                }else if (ms[i].contains(JalvolixCommand.GET_SLEEPWIFI.getResponseKey())){
                    publishProgress(JalvolixCommand.GET_SLEEPWIFI, ms[i]);
                }
                else if (ms[i].contains(JalvolixCommand.SET_ROUTER_SSID.getResponseKey())){
                    // Tested before the "APPWD" and "SETAP" branches; a fragment holding "APSSID"
                    // goes only to SET_ROUTER_SSID.
                    publishProgress(JalvolixCommand.SET_ROUTER_SSID, ms[i]);
                }
                else if (ms[i].contains("APPWD")){
                    // An "APPWD" fragment only records a status on SET_AP_PWD and is not
                    // dispatched, so a reply containing both "APPWD" and "SETAP" never reaches the
                    // branch below.
                    JalvolixCommand.SET_AP_PWD.setStatus("APPWD");
                }
                else if (ms[i].contains(JalvolixCommand.SET_AP_PWD.getResponseKey())){
                    // SET_ROUTER_SSID_PWD shares the "SETAP" key but never gets these replies;
                    // they all go to SET_AP_PWD.
                    publishProgress(JalvolixCommand.SET_AP_PWD, ms[i]);
                }
                else if (ms[i].contains(JalvolixCommand.GET_IP.getResponseKey())){
                    publishProgress(JalvolixCommand.GET_IP, ms[i]);
                }
                else if (ms[i].contains(JalvolixCommand.SET_MQTT.getResponseKey())){
                    publishProgress(JalvolixCommand.SET_MQTT, ms[i]);
                }
                else if (ms[i].contains(JalvolixCommand.GET_MQTT.getResponseKey())){
                    publishProgress(JalvolixCommand.GET_MQTT, ms[i]);
                }
                else if (ms[i].contains("99-10")){
                    // Each status code both raises a system notification and logs through
                    // onProgressUpdate with the title as tag.
                    sendNotification("狀態通知", "已完成充電");
                    publishProgress("狀態通知", "已完成充電");
                }
                else if (ms[i].contains("99-1")){
                    sendNotification("錯誤通知", "請幫我安裝好集塵盒");
                    publishProgress("錯誤通知", "請幫我安裝好集塵盒");
                }
                else if (ms[i].contains("99-2")){
                    sendNotification("錯誤通知", "請把我放在地面");
                    publishProgress("錯誤通知", "請把我放在地面");
                }else if (ms[i].contains("99-3")){
                    sendNotification("錯誤通知", "請協助我脫困");
                    publishProgress("錯誤通知", "請協助我脫困");
                }
                else if (ms[i].contains("99-4")){
                    sendNotification("錯誤通知", "請聯繫智寶客服檢測風機");
                    publishProgress("錯誤通知", "請聯繫智寶客服檢測風機");
                }
                else if (ms[i].contains("99-5")){
                    sendNotification("錯誤通知", "請幫我移除中掃或邊刷上的異物");
                    publishProgress("錯誤通知", "請幫我移除中掃或邊刷上的異物");
                }
                else if (ms[i].contains("99-6")){
                    sendNotification("錯誤通知", "請幫我移除輪子上的異物");
                    publishProgress("錯誤通知", "請幫我移除輪子上的異物");
                }
                else if (ms[i].contains("99-7")){
                    sendNotification("錯誤通知", "請把我放回平地");
                    publishProgress("錯誤通知", "請把我放回平地");
                }
                else if (ms[i].contains("99-8")){
                    sendNotification("錯誤通知", "請幫我擦拭吸塵口內的灰塵感應眼");
                    publishProgress("錯誤通知", "請幫我擦拭吸塵口內的灰塵感應眼");
                }
                else if (ms[i].contains("99-9")){
                    sendNotification("狀態通知", "已完成清掃");
                    publishProgress("狀態通知", "已完成清掃");
                }
                else{
                    // Anything unmatched is tagged Error with "UNKNOWN" in the text, which makes
                    // onProgressUpdate resend OPEN_CONNECTION.
                    publishProgress("Error", "收到 UNKNOWN: " + ms[i]);
                }
            }
        }
        return true;
    }
}
