/*
 * Defines each robot command as an enum constant that pairs the text sent over the socket with the
 * key that marks its reply, and holds per-command state for sending and for handling replies. Enum
 * constants are single shared instances, so every setter changes state that all code using that
 * command sees until it is set again. A caller chains setParameter, setNextAction, setUIHandler or
 * setOnPostExecuteAction, then calls serialSend or poolSend, which hand the enum name and the
 * command-plus-parameter text to CommandSender. ResponseReceiver routes replies back by calling
 * doNextAction and then processResponse, which stores the reply in DataStorage and notifies the
 * UIHandler.
 */
package com.jalvolix.app.Command;

import android.os.AsyncTask;

import com.jalvolix.app.app_system.DataStorage;
import com.jalvolix.app.app_system.JalvolixLog;
import com.jalvolix.app.connection.JalvolixConnection;


public enum JalvolixCommand {
    /**
     * First argument is the command text and second is the response key; an empty key makes every
     * reply pass the contains check, since any string contains "". Some keys are shared, e.g.
     * SET_SCHEDULE and GET_SCHEDULE both use "WIFIMSG=01-".
     */
    OPEN_CONNECTION("WIFI+MSG:01-00-0","WIFIMSG=START"),
    CLOSE_CONNECTION("WIFI+MSG:02-00-0",""),
    WAKEUP("WIFI+MSG:03-00-0","WIFIMSG=WAKEUP"),
    /**
     * Text ending in '-' or ':' is completed by setParameter, e.g. SET_CLEAN_MODE after
     * setParameter("2") sends "WIFI+MSG:08-01-2".
     */
    SET_SYSTEM_TIME("WIFI+MSG:04-05-",""),
    SET_SCHEDULE("WIFI+MSG:05-09-","WIFIMSG=01-"),
    GET_SCHEDULE("WIFI+MSG:06-01-","WIFIMSG=01-"),
    GET_DEVICE_STATUS("WIFI+MSG:07-00-0","WIFIMSG=02-"),
    SET_CLEAN_MODE("WIFI+MSG:08-01-","WIFIMSG=03-"),
    GET_CLEAN_MODE("WIFI+MSG:09-00-0","WIFIMSG=03-"),
    SET_WORKING_DURATION("WIFI+MSG:10-01-","WIFIMSG=04-"),
    GET_WORKING_DURATION("WIFI+MSG:11-00-0","WIFIMSG=04-"),
    GET_BATTERY_POWER("WIFI+MSG:12-00-0","WIFIMSG=05-"),
    CLEAN_ACTION("WIFI+MSG:13-01-",""),
    BACK_TO_STATION("WIFI+MSG:14-00-0",""),
    GET_SW_VERSION("WIFI+MSG:15-00-0","WIFIMSG=06-"),
    RESTORE_SETTING("WIFI+MSG:16-00-0",""),
    SET_VOICE_CONTROLE("WIFI+MSG:17-01-","WIFIMSG=07-"),
    GET_VOICE_CONTROLE("WIFI+MSG:18-00-0","WIFIMSG=07-"),
    SET_HEIGH("WIFI+MSG:19-01-","WIFIMSG=08-"),
    GET_HEIGH("WIFI+MSG:20-00-0","WIFIMSG=08-"),
    GET_TOTAL_CLEAN_TIME("WIFI+MSG:24-00-0","WIFIMSG=12-"),
    GET_SIDE_BRUSH("WIFI+MSG:25-00-0","WIFIMSG=13-"),
    GET_HEPA("WIFI+MSG:26-00-0","WIFIMSG=14-"),
    RESET_BRUSH("WIFI+MSG:27-00-0","WIFIMSG=13-"),
    RESET_HEPA("WIFI+MSG:28-00-0","WIFIMSG=14-"),
    SET_SLEEPWIFI("WIFI+MSG:29-01-","WIFIMSG=15-"),
    GET_SLEEPWIFI("WIFI+MSG:30-00-0","WIFIMSG=15-"),
    UP_PRESS("WIFI+UP-P","WIFIMSG=KEY-PRESS"),
    UP_RELEASE("WIFI+UP-R","WIFIMSG=KEY-RELEASE"),
    DOWN_PRESS("WIFI+DOWN-P","WIFIMSG=KEY-PRESS"),
    DOWN_RELEASE("WIFI+DOWN-R","WIFIMSG=KEY-RELEASE"),
    LEFT_PRESS("WIFI+LEFT-P","WIFIMSG=KEY-PRESS"),
    LEFT_RELEASE("WIFI+LEFT-R","WIFIMSG=KEY-RELEASE"),
    RIGHT_PRESS("WIFI+RIGHT-P","WIFIMSG=KEY-PRESS"),
    RIGHT_RELEASE("WIFI+RIGHT-R","WIFIMSG=KEY-RELEASE"),
    SET_ROUTER_SSID_PWD("WIFI+SETAP:","SETAP"),
    SET_ROUTER_SSID("WIFI+APSSID:","APSSID"),
    SET_AP_PWD("WIFI+APPWD:","SETAP"),
    GET_IP("WIFI+GETIP","GETIP"),
    SET_MQTT("WIFI+SETMQTT:","SETMQTT"),
    GET_MQTT("WIFI+GETMQTT","GETMQTT");


    private String command = "";
    private String responseKey = "";
    /**
     * Read only by defaultUIHandler, which stores it when non-empty.
     */
    private String expectedResponse = "";
    /**
     * Kept across sends until replaced, because the constant is shared, so a later send without
     * setParameter reuses the last value.
     */
    private String commandData = "";
    /**
     * Cleared by doNextAction once a reply containing "WIFIMSG=OK" arrives; callers must check
     * isNextActionNull before doNextAction.
     */
    private NextAction nextAction;
    private NextAction onPostExecuteAction = null;
    private UIHandler uiHandler;
    /**
     * ResponseReceiver forwards a bare "WIFIMSG=OK" only to OPEN_CONNECTION and only while this
     * flag is true on it, then resets it.
     */
    private boolean isSent = false;
    private String status = "";

    /**
     * Takes exactly two strings: command text, then response key.
     */
    JalvolixCommand(String... args){
        command = args[0];
        responseKey = args[1];
        // Instance field initializers run before the constructor body regardless of where they are
        // declared, so defaultUIHandler is already non-null here.
        uiHandler = defaultUIHandler;
        isSent = false;
    }

    public String getCommand(){
        return this.command;
    }

    public JalvolixCommand setParameter(String param){
        this.commandData = param;
        return this;
    }

    /**
     * Does nothing without a connection; otherwise stores the raw text in DataStorage before the
     * key check, so a mismatched reply is still stored, only logged, and reaches no UI handler.
     */
    public JalvolixCommand setExpectedResponse(String res){
        if (!JalvolixConnection.getInstance().isAnyConnected()){
            JalvolixLog.Warn("JalvolixCommand.setExpectedResponse is stopped because no connection. ");
            return this;
        }
        DataStorage.Put(res);
        if (!res.contains(responseKey)){
            JalvolixLog.Error("JalvolixCommand sets WRONG expected response.");
            return this;
        }
        if (uiHandler != null){
            if (res.contains(GET_SCHEDULE.getResponseKey())){
                // Schedule replies keep 12 characters, i.e. the 11-character key "WIFIMSG=01-"
                // plus one more; a matching string shorter than 12 characters would make substring
                // throw.
                String msg = res.substring(0, 12);
                uiHandler.updateUI(msg, true);
            }
            else
                uiHandler.updateUI(responseKey, true);
        }
        return this;
    }

    public JalvolixCommand setUIHandler (UIHandler uiHandler){
        this.uiHandler = uiHandler;
        return this;
    }

    public JalvolixCommand setNextAction(NextAction nextAction){
        this.nextAction = nextAction;
        return this;
    }

    public JalvolixCommand setOnPostExecuteAction(NextAction nextAction){
        this.onPostExecuteAction = nextAction;
        return this;
    }

    /**
     * Same storing and UI update as setExpectedResponse but with isSending false and no connection
     * check.
     */
    public void processResponse(String res){
        DataStorage.Put(res);
        if (!res.contains(responseKey)){
            JalvolixLog.Error("JalvolixCommand processes WRONG response.");
        }
        else{

            if (uiHandler != null){
                if (res.contains(GET_SCHEDULE.getResponseKey())){
                    String msg = res.substring(0, 12);
                    uiHandler.updateUI(msg, false);
                }
                else
                    uiHandler.updateUI(responseKey, false);
            }
        }
    }

    /**
     * Runs the next action for every reply, but keeps it only until an "OK" reply; nextAction must
     * be non-null here.
     */
    public void doNextAction(String msg){
        nextAction.go(msg);
        if (msg.contains("WIFIMSG=OK"))
            nextAction = null;

    }


    public String getResponseKey(){
        return this.responseKey;

    }

    public void serialSend(){
        serialSend(0, 0);
    }
    /**
     * SERIAL_EXECUTOR runs tasks one at a time in submission order across the app; the task gets
     * the enum name and the full command text.
     */
    public void serialSend(int loopingInterval, int maxRunningTime){
        String cmd = command + commandData;
        new CommandSender(loopingInterval, maxRunningTime).
                setOnPostExecuteAction(onPostExecuteAction).
                executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, this.toString(), cmd);
    }
    public void poolSend(){
        poolSend(0, 0);
    }
    /**
     * THREAD_POOL_EXECUTOR lets this send run alongside other tasks instead of queuing behind
     * them.
     */
    public void poolSend(int loopingInterval, int maxRunningTime){
        String cmd = command + commandData;
        new CommandSender(loopingInterval, maxRunningTime).
                setOnPostExecuteAction(onPostExecuteAction).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.toString(), cmd);
    }

    public boolean isNextActionNull(){
        return nextAction == null;
    }

    public boolean isUIHandlerNull(){
        return uiHandler == null;
    }

    public boolean getIsSent(){
        return isSent;
    }

    public void setIsSent(boolean isSent) {
        this.isSent = isSent;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Default handler, set in the constructor, ignores its arguments.
     */
    private UIHandler defaultUIHandler = new UIHandler() {
        @Override
        public void updateUI(String msg, boolean isSending) {
            if (!expectedResponse.isEmpty()){
                DataStorage.Put(expectedResponse);
            }
        }
    };


}
