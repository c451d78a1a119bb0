/*
 * Connects the app to an MQTT broker through the Paho Android client, then relays command text to
 * a device and routes the device's replies. Callers first set the client ID with setIDAndTopic,
 * then call createMqttClient: the client connects, re-subscribes to "<id>/target", and reports
 * success or failure through a QuickCallBack. publish sends to "<id>/user". Each incoming message
 * is split into single responses, and each response is matched against known response keys. A
 * matched response goes to its JalvolixCommand handlers, or becomes a log line, a notification or
 * a resend of OPEN_CONNECTION. After each message is handled, a thread waiting on
 * MqttSender.lockObject is woken.
 */
package com.jalvolix.app.connection;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.jalvolix.app.Command.MqttSender;
import com.jalvolix.app.Command.JalvolixCommand;
import com.jalvolix.app.QuickCallBack;
import com.jalvolix.app.app_system.JalvolixApplication;
import com.jalvolix.app.app_system.JalvolixLog;
import com.jalvolix.app.app_system.JalvolixNotification;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MQTT {
    /**
     * Built eagerly when the class loads and reached only through getInstance, so every caller
     * shares one client, one set of topics and one callback object.
     */
    private static final MQTT ourInstance = new MQTT();
    public static Object lockObject = new Object();
    private static boolean isConnectedToServer = false;
    /**
     * With the value 1, getAddress takes the host from a system property; any other value selects
     * the public Eclipse broker.
     */
    private static int addressSelector = 1;                 // 哪一個地址
    public static String workingActivityClassName = "";
    public static Context workingContext = null;

    /**
     * Null before createMqttClient and after disconnectToServer; subscribe, publish and
     * isConnectedToServer test for null, but unSubscribe and unSubscribeAndThenSubscribe do not.
     */
    private MqttAndroidClient mqttClient;
    private MqttConnectOptions mqttOptions;
    private QuickCallBack  quickCallBack;
    private String mqttHost = "";                           // 伺服器端網址
    private String clientID = "";
    private String subscribeTopic = "";
    private String publishTopic = "";
    private ProgressBar progressBarStart = null;
    private ProgressBar progressBarWorking = null;
    MqttCallbackExtended mqttCallbackExtended;
    CountDownTimer countDownTimer = null;
    /**
     * Set just before an active disconnect and cleared in connectionLost.
     */
    private boolean isActiveDisconnected = false;           // 當使用者主動斷線的話把它設為true

    public static MQTT getInstance() {
        return ourInstance;
    }

    /**
     * The callback is built once here and attached to each client that createMqttClient makes, so
     * replies from any client take the same path.
     */
    private MQTT() {
        mqttCallbackExtended = new MqttCallbackExtended() {

            @Override
            public void connectComplete(boolean b, String s) {
                JalvolixLog.Stage("MQTT.createMqttClient.connectComplete starts");
            }

            // Automatic reconnect is off in the connect options, so a dropped connection stays
            // down here; it only clears the active-disconnect flag.
            @Override
            public void connectionLost(Throwable throwable) { // 連線中斷的處理
                JalvolixLog.Stage("MQTT.createMqttClient.connectionLost starts");
                if (isActiveDisconnected) {
                    isActiveDisconnected = false;
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                JalvolixLog.Info("MQTT receives: " + topic + " " + mqttMessage.toString());
                // Trimming strips surrounding whitespace and line endings, so a trailing newline
                // does not reach the key matching.
                String messageText = mqttMessage.toString().trim();
                // 收訊息+通知執行緒主動查詢
                processResponse(messageText);
                // The monitor must be held to call notify, or Java throws
                // IllegalMonitorStateException; notify wakes one waiting thread, which can then
                // read the state processResponse just set.
                synchronized (MqttSender.lockObject) {
                    MqttSender.lockObject.notify();
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                String message = "";
                // getMessage can throw; the log line below then shows an empty message.
                try {
                    message = iMqttDeliveryToken.getMessage().toString();
                } catch (MqttException e) {
                    e.printStackTrace();
                    JalvolixLog.Error(e.getCause() + " " + e.getMessage() + " " + e.toString());
                }
                JalvolixLog.Info("MQTT deliveryComplete: " + message);
            }
        };
    }

    /**
     * The result is "host,port"; createMqttClient splits it on the comma, so a host that contains
     * a comma would break that split.
     */
    public static String getAddress() {
        String address = "mqtt.broker.example,1883";
        if (addressSelector == 1)
            address = System.getProperty("jalvolix.mqtt.host", "mqtt.broker.example") + ",1883";
        else
            address = "iot.eclipse.org,1883";
        return address;
    }

    /**
     * Must run before createMqttClient, because the client ID and both topics are read there and
     * in subscribe and publish. For example, "abc" gives the subscribe topic "abc/target" and the
     * publish topic "abc/user".
     */
    public void setIDAndTopic(String clientID) {
        this.clientID = clientID;
        this.subscribeTopic = clientID + "/target";
        this.publishTopic = clientID + "/user";
        JalvolixLog.Info("MQTT " + "clientID: " + this.clientID);
        JalvolixLog.Info("MQTT " + "subscribeTopic: " + this.subscribeTopic);
        JalvolixLog.Info("MQTT " + "publishTopic: " + this.publishTopic);
    }

    public void createMqttClient(QuickCallBack quickCallBack) {
        try {
            String mqttDomain = getAddress().split(",")[0];
            String mqttPort = getAddress().split(",")[1];
            mqttHost = "tcp://" + mqttDomain + ":" + mqttPort;
            JalvolixLog.Info("mqttHost = " + mqttHost);

            mqttClient = getMqttClient(JalvolixApplication.getContext(), mqttHost, clientID, quickCallBack);
            // The callback is attached only after getMqttClient returns, because connect runs
            // asynchronously; messages that arrive later reach mqttCallbackExtended.
            mqttClient.setCallback(mqttCallbackExtended); // 告訴mqttClient有callback物件來處理

        } catch (Exception e) {
            e.printStackTrace();
            JalvolixLog.Error("MQTT createMqttClient gets MqttException: " + e.toString());
        }
    }

    /**
     * Starts the connection at once and returns the client before the connection is made. The
     * outcome arrives later on the token: on success, the callback runs through
     * unSubscribeAndThenSubscribe and subscribe; on failure, it receives false. If connect throws,
     * the exception is only printed, and the callback is never called.
     */
    public MqttAndroidClient getMqttClient(Context context, String brokerURL, String clientId, QuickCallBack quickCallBack) {
        final MqttAndroidClient mqttAndroidClient = new MqttAndroidClient(context, brokerURL, clientId);

        try {
            IMqttToken token = mqttAndroidClient.connect(getMqttConnectionOption());

            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    JalvolixLog.Stage("MQTT.getMqttClient.OnSucess starts");
                    // The buffer settings are applied only once a connection exists, so publishes
                    // made while the link is down are held and sent after it returns.
                    mqttAndroidClient.setBufferOpts(getDisconnectedBufferOptions()); // 在沒有連接上MQTT的時候先把想要送出的訊息暫存起來
                    try {
                        // Works through the mqttClient field, not the local client, so it relies
                        // on createMqttClient having stored the client before this callback runs.
                        unSubscribeAndThenSubscribe(quickCallBack);
                    } catch (MqttException ex) {
                        quickCallBack.doThis(false);
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable exception) {
                    JalvolixLog.Stage("MQTT.getMqttClient.onFailure starts: " + exception.toString());
                    // Tells the caller first; the progress bar and the toast are UI feedback only.
                    quickCallBack.doThis(false);
                    if (progressBarStart != null)
                        progressBarStart.setVisibility(View.INVISIBLE);
                    Toast.makeText(JalvolixApplication.getContext(), "連線失敗: ", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
        return mqttAndroidClient;
    }

    /**
     * A clean session means the broker keeps no subscriptions between connections, so the
     * subscription must be made again on each connect. The connect attempt times out after 10
     * seconds, and the keep-alive interval is 20 seconds.
     */
    @NonNull
    private MqttConnectOptions getMqttConnectionOption() {
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setCleanSession(true);
        mqttConnectOptions.setAutomaticReconnect(false);
        mqttConnectOptions.setConnectionTimeout(10);
        mqttConnectOptions.setKeepAliveInterval(20);
        mqttConnectOptions.setUserName("MQTT_USERNAME");
        mqttConnectOptions.setPassword("MQTT_PASSWORD".toCharArray());
        return mqttConnectOptions;
    }

    /**
     * Holds up to 100 messages in memory only, so they are lost if the process dies. When the
     * buffer is full, the oldest message is dropped to make room for a new one.
     */
    @NonNull
    private DisconnectedBufferOptions getDisconnectedBufferOptions() {
        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
        disconnectedBufferOptions.setBufferEnabled(true);
        disconnectedBufferOptions.setBufferSize(100);
        disconnectedBufferOptions.setPersistBuffer(false);
        disconnectedBufferOptions.setDeleteOldestMessages(true);
        return disconnectedBufferOptions;
    }


//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void subscribe(QuickCallBack quickCallBack) {
        JalvolixLog.Stage("MQTT.subscribe starts");
        // With no client, it returns without calling the callback, so a caller waiting on it hears
        // nothing.
        if (mqttClient == null) return;

        try {
            // QoS 1 asks the broker to deliver each message at least once, so the device's replies
            // can arrive more than once.
            mqttClient.subscribe(subscribeTopic, 1).setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    JalvolixLog.Stage("MQTT.subscribe.onSuccess starts");
                    quickCallBack.doThis(true);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    JalvolixLog.Stage("MQTT.subscribe.onFailure starts");
                    quickCallBack.doThis(false);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
            JalvolixLog.Error("MQTT subscribe gets MqttException: " + e.toString());
        }
    }

    /**
     * Fire-and-forget: both results are only logged, and the caller does not wait for the broker
     * to confirm.
     */
    public void unSubscribe() throws MqttException {
        JalvolixLog.Stage("MQTT.unSubscribe starts");
        // 取消訂閱
        mqttClient.unsubscribe(subscribeTopic).setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                JalvolixLog.Stage("MQTT.unSubscribe.onSuccess starts");
            }
            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                JalvolixLog.Stage("MQTT.unSubscribe.onSuccess starts");
            }
        });
    }

    /**
     * Whether the unsubscribe succeeds or fails, subscribe runs next, so the callback hears
     * exactly one true or false from the subscribe result.
     */
    public void unSubscribeAndThenSubscribe(QuickCallBack quickCallBack) throws MqttException {
        JalvolixLog.Stage("MQTT.unSubscribeAndThenSubscribe starts");
        // 先取消訂閱, 不論成功與否都重新訂閱
        mqttClient.unsubscribe(subscribeTopic).setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                JalvolixLog.Stage("MQTT.unSubscribeAndThenSubscribe.onSucess starts");
                subscribe(quickCallBack);
            }
            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                JalvolixLog.Stage("MQTT.unSubscribeAndThenSubscribe.onFailure starts");
                subscribe(quickCallBack);
            }
        });
    }

    /**
     * true means only that the client accepted the message without throwing. Actual delivery shows
     * up later in deliveryComplete, or the message waits in the disconnected buffer.
     */
    public boolean publish(String msg) {
        int qos = 1;
        if (mqttClient == null) return false;
        try {
            // Trimmed before sending; getBytes uses the platform default charset.
            MqttMessage message = new MqttMessage(msg.trim().getBytes());
            message.setQos(qos);
            mqttClient.publish(publishTopic, message);
            JalvolixLog.Info("MQTT publish is done: " + msg);
            return true;
        } catch (MqttException e) {
            e.printStackTrace();
            JalvolixLog.Error("MQTT publish gets MqttException: " + e.toString());
            return false;
        }
    }

    public void disconnectToServer() {
        if (mqttClient == null) return;

        // The client's service binding and receiver go with it, once it has heard its disconnect.
        final MqttAndroidClient client = mqttClient;
        // A client that is not connected has nothing to send or unsubscribe, so it is released at
        // once and the field cleared.
        if (!mqttClient.isConnected()) {
            client.unregisterResources();
            mqttClient = null;
            return;
        }
        try {
            // The close command goes out first, while the client is still connected and
            // subscribed.
            JalvolixCommand.CLOSE_CONNECTION.serialSend();

            unSubscribe();
            this.isActiveDisconnected = true;
            // The callbacks use the captured local client, because mqttClient is set to null
            // straight after this call returns, before either callback runs.
            mqttClient.disconnect().setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    JalvolixLog.Info("MQTT.disconnectToServer successes");
                    client.unregisterResources();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    JalvolixLog.Info("MQTT.disconnectToServer fails");
                    client.unregisterResources();
                }
            });
            // If unSubscribe or disconnect throws first, this line is skipped and mqttClient keeps
            // the old client.
            mqttClient = null;
        } catch (MqttException e) {
            e.printStackTrace();
            JalvolixLog.Error("MQTT.disconnectToServer gets MqttException: " + e.toString());
        }
    }


    /**
     * Branches are tested in order with contains, so the first key found inside a response wins.
     * The order of the else-if chain therefore decides the result whenever one key is a substring
     * of another.
     */
    private void processResponse(String responses) {
        // 一次可能收到多筆回應, 以'+'分隔
        String[] split = responses.split("\\+");
        // For example, "WIFIMSG=OK+WIFIMSG=99-9" yields two responses, each handled in turn; a
        // leading "+" gives an empty first element, which the check below skips.
        for (int i = 0; i < split.length; i++) {
            if (!split[i].isEmpty()) {
                String response = split[i];
                if (response.contains(JalvolixCommand.OPEN_CONNECTION.getResponseKey())) {
                    publishProgress(JalvolixCommand.OPEN_CONNECTION, response);
                } else if (response.contains("WIFIMSG=OK")) {
                    // An OK is routed to OPEN_CONNECTION only while that command is marked as
                    // sent, and the mark is cleared here, so only the first OK after a send is
                    // passed on.
                    if (JalvolixCommand.OPEN_CONNECTION.getIsSent()) {
                        publishProgress(JalvolixCommand.OPEN_CONNECTION, response);
                        JalvolixCommand.OPEN_CONNECTION.setIsSent(false);
                    }
                } else if (response.contains("WIFIMSG=ERROR")) {
                    publishProgress("Error", "收到 ERROR");
                } else if (response.contains("WIFIMSG=INVALID")) {
                    publishProgress("Error", "收到 INVALID");
                } else if (response.contains("WIFIMSG=KEY-PRESS") || response.contains("WIFIMSG=KEY-RELEASE")) {
                    // Key press and release events are dropped; the WAKEUP branch below also does
                    // nothing, but it still stops the chain.
                    continue; // 沒有要處理
                } else if (response.contains(JalvolixCommand.WAKEUP.getResponseKey())) {
                    // 沒有要處理
                } else if (response.contains(JalvolixCommand.GET_SCHEDULE.getResponseKey())) {
                    publishProgress(JalvolixCommand.GET_SCHEDULE, response);
                } else if (response.contains(JalvolixCommand.GET_DEVICE_STATUS.getResponseKey())) {
                    publishProgress(JalvolixCommand.GET_DEVICE_STATUS, response);
                } else if (response.contains(JalvolixCommand.GET_CLEAN_MODE.getResponseKey())) {
                    publishProgress(JalvolixCommand.GET_CLEAN_MODE, response);
                } else if (response.contains(JalvolixCommand.GET_WORKING_DURATION.getResponseKey())) {
                    publishProgress(JalvolixCommand.GET_WORKING_DURATION, response);
                } else if (response.contains(JalvolixCommand.GET_BATTERY_POWER.getResponseKey())) {
                    publishProgress(JalvolixCommand.GET_BATTERY_POWER, response);
                } else if (response.contains(JalvolixCommand.GET_SW_VERSION.getResponseKey())) {
                    publishProgress(JalvolixCommand.GET_SW_VERSION, response);
                } else if (response.contains(JalvolixCommand.GET_VOICE_CONTROLE.getResponseKey())) {
                    publishProgress(JalvolixCommand.GET_VOICE_CONTROLE, response);
                } else if (response.contains(JalvolixCommand.GET_HEIGH.getResponseKey())) {
                    publishProgress(JalvolixCommand.GET_HEIGH, response);
                } else if (response.contains("WIFIMSG=09-") || response.contains("WIFIMSG=10-") || response.contains("WIFIMSG=11-")) {
                    // These three prefixes are checked before GET_TOTAL_CLEAN_TIME and the later
                    // keys, so a response that matches one of them is dropped even if it also
                    // holds a later key.
                    continue; // 沒有要處理
                } else if (response.contains(JalvolixCommand.GET_TOTAL_CLEAN_TIME.getResponseKey())) {
                    publishProgress(JalvolixCommand.GET_TOTAL_CLEAN_TIME, response);
                } else if (response.contains(JalvolixCommand.GET_SIDE_BRUSH.getResponseKey())) {
                    publishProgress(JalvolixCommand.GET_SIDE_BRUSH, response);
                } else if (response.contains(JalvolixCommand.GET_HEPA.getResponseKey())) {
                    publishProgress(JalvolixCommand.GET_HEPA, response);
                } else if (response.contains(JalvolixCommand.GET_SLEEPWIFI.getResponseKey())) {
                    publishProgress(JalvolixCommand.GET_SLEEPWIFI, response);
                } else if (response.contains(JalvolixCommand.SET_ROUTER_SSID.getResponseKey())) {
                    publishProgress(JalvolixCommand.SET_ROUTER_SSID, response);
                } else if (response.contains("APPWD")) {
                    // A response containing "APPWD" is dropped here, even if it also contains the
                    // SET_AP_PWD response key checked next.
                    continue; // 沒有要處理
                } else if (response.contains(JalvolixCommand.SET_AP_PWD.getResponseKey())) {
                    publishProgress(JalvolixCommand.SET_AP_PWD, response);
                } else if (response.contains(JalvolixCommand.GET_IP.getResponseKey())) {
                    publishProgress(JalvolixCommand.GET_IP, response);
                } else if (response.contains(JalvolixCommand.SET_MQTT.getResponseKey())) {
                    publishProgress(JalvolixCommand.SET_MQTT, response);
                } else if (response.contains(JalvolixCommand.GET_MQTT.getResponseKey())) {
                    publishProgress(JalvolixCommand.GET_MQTT, response);
                }
                // "99-10" 必須在 "99-1" 之前判斷
                else if (response.contains("99-10")) { // Charging Done
                    sendNotification("狀態通知", "已完成充電");
                    publishProgress("狀態通知", "已完成充電");

                } else if (response.contains("99-1")) { // Need My Dust Bin
                    sendNotification("錯誤通知", "請幫我安裝好集塵盒");
                    publishProgress("錯誤通知", "請幫我安裝好集塵盒");
                } else if (response.contains("99-2")) { // Put Back
                    sendNotification("錯誤通知", "請把我放在地面");
                    publishProgress("錯誤通知", "請把我放在地面");
                } else if (response.contains("99-3")) { // Lift
                    sendNotification("錯誤通知", "請協助我脫困");
                    publishProgress("錯誤通知", "請協助我脫困");
                } else if (response.contains("99-4")) { // Suction Motor Failure
                    sendNotification("錯誤通知", "請聯繫範例客服檢測風機");
                    publishProgress("錯誤通知", "請聯繫範例客服檢測風機");
                } else if (response.contains("99-5")) { // Side Brush
                    sendNotification("錯誤通知", "請幫我移除中掃或邊刷上的異物");
                    publishProgress("錯誤通知", "請幫我移除中掃或邊刷上的異物");
                } else if (response.contains("99-6")) { // Drive Wheel
                    sendNotification("錯誤通知", "請幫我移除輪子上的異物");
                    publishProgress("錯誤通知", "請幫我移除輪子上的異物");
                } else if (response.contains("99-7")) { // Place on Flat Surface
                    sendNotification("錯誤通知", "請把我放回平地");
                    publishProgress("錯誤通知", "請把我放回平地");
                } else if (response.contains("99-8")) { // Flashing Eye
                    sendNotification("錯誤通知", "請幫我擦拭吸塵口內的灰塵感應眼");
                    publishProgress("錯誤通知", "請幫我擦拭吸塵口內的灰塵感應眼");
                } else if (response.contains("99-9")) { // Task Complete
                    sendNotification("狀態通知", "已完成清掃");
                    publishProgress("狀態通知", "已完成清掃");
                } else {
                    // A response that matches no key is logged as UNKNOWN, which in turn makes
                    // publishProgress resend OPEN_CONNECTION.
                    publishProgress("Error", "收到 UNKNOWN: " + response);
                }
            }
        }
    }

    /**
     * args[0] is either a category String or a JalvolixCommand, and args[1] is always the response
     * text. Any other type in args[0] causes a ClassCastException in the else branch.
     */
    private void publishProgress(Object... args) {
        if (args[0] instanceof String) { // 指令是一般字串的時候
            String commandClass = (String) args[0];
            String response = (String) args[1];
            // The three checks below look inside the message text; processResponse builds its
            // Error messages from "收到 ERROR", "收到 INVALID" and "收到 UNKNOWN", so each of them
            // resends OPEN_CONNECTION.
            if (commandClass.equals("Error")) {
                JalvolixLog.Error(response); //  直接印出來，方便Error Logger來觀察
                if (response.contains("ERROR")) { // 收到錯誤回應時重新送出開啟連線指令
                    JalvolixCommand.OPEN_CONNECTION.serialSend();
                } else if (response.contains("UNKNOWN")) {
                    JalvolixCommand.OPEN_CONNECTION.serialSend();
                } else if (response.contains("INVALID")) {
                    JalvolixCommand.OPEN_CONNECTION.serialSend();
                }
            } else if (commandClass.equals("Info")) {
                JalvolixLog.Info(response); // 直接印出來，方便Info Logger來觀察
            } else if (commandClass.equals("Null")) {
                JalvolixLog.Error(response); //  直接印出來，方便Error Logger來觀察
            } else if (commandClass.equals("狀態通知") || commandClass.equals("錯誤通知")) {
                JalvolixLog.Info(commandClass + ": " + response);
            } else {
                JalvolixLog.Error(commandClass + ": " + response);
            }
        } else { // 指令是Command的時候
            // 取出傳過來的回應資料
            JalvolixCommand activeCommand = (JalvolixCommand) args[0];
            // doNextAction runs before processResponse. The command's own follow-up step therefore
            // sees the reply before any UI handler that is set, and each step runs only when its
            // handler is set.
            String response = (String) args[1];
            JalvolixLog.Info("==> " + activeCommand.toString());
            // 不為Null就執行操作
            if (!activeCommand.isNextActionNull())
                activeCommand.doNextAction(response);
            // 不為Null就執行操作
            if (!activeCommand.isUIHandlerNull())
                activeCommand.processResponse(response);
        }
    }

    /**
     * Posts a system notification for device status and error codes; processResponse pairs it with
     * a log entry through publishProgress.
     */
    private void sendNotification(String title, String contentText) {
        JalvolixNotification.getInstance().sendNotification(title, contentText);
    }

    /**
     * Reports the live state of the current client, and false once disconnectToServer has cleared
     * it.
     */
    public boolean isConnectedToServer() {
        if (mqttClient == null) return false;
        return mqttClient.isConnected();
    }

    public void setProgressBar(ProgressBar progressBarStart, ProgressBar progressBarWorking) {
    }
}
