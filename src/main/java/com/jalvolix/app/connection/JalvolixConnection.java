/*
 * Connects the app to a robot through a fallback chain: a socket on the robot's own access point,
 * then a socket through the saved router, then an MQTT server. Progress is kept in the singleton's
 * status and type fields. Each stage that must wait registers a one-shot broadcast receiver
 * filtered on a status name, and the matching broadcast re-enters startConnection, which runs the
 * next branch. Count-down timers bound every wait and force a failure status when they expire;
 * reply and task callbacks cancel them. Success and failure both end with a broadcast of the
 * caller's ID, and a context from getInstance(Context) is needed throughout.
 */
package com.jalvolix.app.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.CountDownTimer;

import com.crashlytics.android.Crashlytics;
import com.jalvolix.app.Command.NextAction;
import com.jalvolix.app.Command.RegularWakeUp;
import com.jalvolix.app.Command.ResponseReceiver;
import com.jalvolix.app.Command.JalvolixCommand;
import com.jalvolix.app.QuickCallBack;
import com.jalvolix.app.app_system.DataStorage;
import com.jalvolix.app.app_system.JalvolixLog;

public class JalvolixConnection {
    /**
     * Which link is open. FIRST_TIME and ROBOT_AP are sockets on the robot access point, ROUTER is
     * a socket through the router, and MQTT is the server link. startConnection sets SETTING while
     * a chain is under way, so isAnyConnected is already true before any link exists.
     */
    public enum Type{
        NONE,
        SETTING,
        FIRST_TIME,
        ROBOT_AP,
        ROUTER,
        MQTT
    }
    /**
     * Set only by the first successful connection while it is still NONE: FIRST_TIME and ROBOT_AP
     * map to ROBOT_AP, and ROUTER maps to ROUTER. An MQTT success leaves it NONE, and nothing in
     * this class resets it.
     */
    public static Type ExpectedConnectionType = JalvolixConnection.Type.NONE;
    /**
     * 狀態轉移圖,全程會使用廣播了
     * NONE => TRY_ROBOT_FAILURE                                   --- tryRobotAP , 當前 SSID 不是 robot SSID
     * NONE => WAIT_FOR_BIND_TO_WIFI                               --- tryRobotAP , 當前 SSID 是 robot SSID
     *
     * WAIT_FOR_BIND_TO_WIFI => WAIT_FOR_ROBOT_SOCKET_CREATION     --- tryRobotAP stage2 , 建立 socket
     * WAIT_FOR_ROBOT_SOCKET_CREATION => TRY_ROBOT_SUCCESS         --- tryRobotAP stage3 , socket isReady
     * WAIT_FOR_ROBOT_SOCKET_CREATION => TRY_ROBOT_FAILURE         --- tryRobotAP stage3 , socket not isReady
     *
     * TRY_ROBOT_FAILURE => TRY_ROUTER_FAILURE                     --- tryRouter stage1 , current SSID is not equal savedSSID
     * TRY_ROBOT_FAILURE => WAIT_FOR_ROUTER_SOCKET_CREATION        --- tryRouter stage1 , current SSID is equal savedSSID
     * WAIT_FOR_ROUTER_SOCKET_CREATION => TRY_ROUTER_SUCCESS       --- tryRouter stage2 , socket isReady
     * WAIT_FOR_ROUTER_SOCKET_CREATION => TRY_ROUTER_FAILURE       --- tryRouter stage2 , socket not isReady
     *
     * TRY_ROUTER_FAILURE => WAIT_FOR_MQTT_CREATION                --- tryMQTT stage1 , bind to MQTT server
     * WAIT_FOR_MQTT_CREATION => TRY_MQTT_SUCCESS                  --- tryMQTT stage2 , get GETIP=MY_ADDRESS
     * WAIT_FOR_MQTT_CREATION => TRY_MQTT_FAILURE                  --- tryMQTT stage2 , not
     */
    private static final JalvolixConnection ourInstance = new JalvolixConnection();
    /**
     * Stores the context on the shared instance. Every broadcast, receiver registration and
     * network query uses it, so this overload must run before startConnection. A later call
     * replaces the context even for a chain already running.
     */
    public static JalvolixConnection getInstance(Context context) {
        ourInstance.workingContext = context;
        return ourInstance;
    }
    /**
     * Returns the same instance without touching the stored context, which stays null if the other
     * overload was never called.
     */
    public static JalvolixConnection getInstance() {
        return ourInstance;
    }
    public enum Status{
        NONE,//所有狀態結束完畢
        WAIT_FOR_BIND_TO_WIFI,//等待綁定 wifi 網路
        WAIT_FOR_ROBOT_SOCKET_CREATION,//等待使用 ROBOT WIFI SSID 來連接 SOCKET
        WAIT_FOR_ROUTER_SOCKET_CREATION,//等待使用 常駐 WIFI SSID 來連接 SOCKET
        WAIT_FOR_MQTT_CREATION,//等待使用 MQTT 來連接

        TRY_ROBOT_SUCCESS,//可以連接到 ROBOT AP，可以開始傳送指令了
        TRY_ROBOT_FAILURE,//沒有連接到 ROBOT AP

        TRY_ROUTER_SUCCESS,//可以連接到 ROUTER AP，可以開始傳送指令了
        TRY_ROUTER_FAILURE,//沒有連接到 ROUTER AP，就直接試試 MQTT

        TRY_MQTT_SUCCESS,//可以利用 MQTT 對機器人發送指令了
        TRY_MQTT_FAILURE,//沒有連接到 MQTT 伺服器，無法操控機器人
    }
    public static final String RESULT = "result";
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    /**
     * startConnection holds this monitor while waiting for the response receiver, and
     * lockObject_wait and lockObject_notify both synchronize on it.
     */
    public static Object lockObject = new Object();//讓其他程式來等待我的連線結束
    private JalvolixConnection(){ status = Status.NONE; type = Type.NONE; }
    private Status status = Status.NONE;
    private Type type = Type.NONE;
    public Type getType(){ return type; }
    public Context workingContext = null;
    public static final String DEFAULT_SSID_PREFIX = "Tubbot_";//機器人的SSID前綴字，可用來辨識是不是機器人
    public static final String DEFAULT_IP = System.getProperty("jalvolix.robot.ip", "192.168.4.1");//預設的IP，可由設定 jalvolix.robot.ip 改變
    public static final int DEFAULT_PORT = 88;//預設的port
    /**
     * Only one timer is referenced at a time. Each stage calls close_counter_down_timer before
     * creating its own, and reply handlers cancel it so the timeout path does not also run.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Set only when a fresh chain starts from NONE/NONE, and broadcast at the end of both success
     * and failure. A listener must call isAnyConnected or getType to learn which outcome it got.
     */
    private String broadcastID = "";
    /**
     * Background task started on the thread pool for an open socket. It is replaced whenever a new
     * one starts and flagged not to retry when the connection closes.
     */
    private ResponseReceiver responseReceiver = null;

    /**
     * Entry and re-entry point of the state machine; each call runs whichever branches match the
     * current status, checked top to bottom. A stage that ends at once, for example tryRobotAP
     * setting TRY_ROBOT_FAILURE because the SSID lacks the prefix, falls straight into the next
     * check within the same call. Stages that must wait leave a WAIT_FOR_* status, and a later
     * broadcast calls this again with the stored broadcastID.
     */
    public void startConnection(String broadcastID) {
        JalvolixLog.Stage("startConnection");
        JalvolixLog.Parameter(broadcastID);

        // Status NONE with a type set means a previous chain already succeeded, so nothing is done
        // and no broadcast is sent.
        if (status == Status.NONE && type != Type.NONE) {
            JalvolixLog.Info("status == Status.NONE && type != Type.NONE, return");
            return;
        }
        // Fresh start: tears down any earlier socket or MQTT link and records the caller's ID.
        // Type SETTING marks the chain as running, and the status stays NONE, so tryRobotAP starts
        // at its first pass just below.
        if (status == Status.NONE && type == Type.NONE ) {
            JalvolixLog.Info("startConnection starts with Status.NONE, forceToCloseConnection");
            forceToCloseConnection();
            this.broadcastID = broadcastID;
            type = Type.SETTING;
        }
        /**
         * 各階段的等待以 status 記錄，
         * 等待結束後由 broadcast 回到這裡繼續下一個階段
         * */
        // NONE/WAIT_FOR_BIND_TO_WIFI/WAIT_FOR_ROBOT_SOCKET_CREATION
        if (status == Status.NONE || status == Status.WAIT_FOR_BIND_TO_WIFI || status == Status.WAIT_FOR_ROBOT_SOCKET_CREATION) {
            tryRobotAP();
        }
        // TRY_ROBOT_FAILURE/WAIT_FOR_ROUTER_SOCKET_CREATION
        if (status == Status.TRY_ROBOT_FAILURE || status == Status.WAIT_FOR_ROUTER_SOCKET_CREATION) {
            // Runs in the same call when tryRobotAP has just decided on failure, without waiting
            // for a broadcast.
            tryRouter();
        }
        // TRY_ROUTER_FAILURE/WAIT_FOR_MQTT_CREATION
        if (status == Status.TRY_ROUTER_FAILURE || status == Status.WAIT_FOR_MQTT_CREATION) {
            // Likewise follows an immediate router failure. If tryMQTT itself ends in
            // TRY_MQTT_FAILURE, the failure branch at the bottom of this method handles it.
            tryMQTT();
        }
        // TRY_ROBOT_SUCCESS/TRY_ROUTER_SUCCESS , 送出 OPEN_CONNECTION，逾時會再送一次
        if (status == Status.TRY_ROBOT_SUCCESS || status == Status.TRY_ROUTER_SUCCESS) {
            // Blocks the calling thread for up to 3000 ms until the response receiver reports it
            // has started, so the OPEN_CONNECTION reply is not missed; after the timeout it
            // proceeds anyway. The lock is held from the start on, so the report cannot come
            // before the wait.
            synchronized (lockObject) {
                // Type is a socket type on both success statuses, so the receiver starts. If it
                // did not start, only an error would be logged and the wait would run its full
                // 3000 ms.
                start_response_receiver(new NextAction() {
                    @Override
                    public void go(String value) {
                        lockObject_notify("start_response_receiver");
                    }
                });
                // wait releases lockObject while it waits, which lets the receiver's notify run on
                // its own thread even though this thread entered the synchronized block first.
                lockObject_wait(3000, "startConnection");
            }

            // Handles the reply to OPEN_CONNECTION; cancelling the timer first stops the resend
            // and failure path below. A robot access point success finishes at once, while a
            // router success may first program the robot's MQTT address.
            NextAction nextActionForOPENCONNECTION = new NextAction() {
                @Override
                public void go(String value) {
                    close_counter_down_timer();
                    if (status == Status.TRY_ROBOT_SUCCESS) {
                        last_step_of_successful_connection();
                    } else if (status == Status.TRY_ROUTER_SUCCESS) {
                        // A stored MQTT_ID containing "JALVOLIX/Tubbot/" counts as already
                        // configured, so the SET_MQTT/GET_MQTT round trip is skipped.
                        if (DataStorage.Get(DataStorage.MQTT_ID).contains("JALVOLIX/Tubbot/")) {
                            last_step_of_successful_connection();
                        } else {
                            // Every path in set_mqtt and get_mqtt, including their timeouts, ends
                            // in last_step_of_successful_connection unless status has left
                            // TRY_ROUTER_SUCCESS.
                            set_mqtt(MQTT.getAddress());
                        }
                    }
                }
            };
            JalvolixCommand.OPEN_CONNECTION.setNextAction(nextActionForOPENCONNECTION).serialSend(0, 0);//發送指令，不是同步的

            close_counter_down_timer();
            // Two windows of 8500 ms each. If no reply cancels this timer, OPEN_CONNECTION is sent
            // once more with the same handler. If the second window also passes, the connection is
            // closed and the failure broadcast goes out, about 17 s after the first send.
            countDownTimer = new CountDownTimer(8500, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    JalvolixLog.Info("startConnection: " + (millisUntilFinished/1000) + "秒");
                }

                @Override
                public void onFinish() {
                    close_counter_down_timer();
                    JalvolixLog.Stage("Second time of OPEN_CONNECTION");
                    JalvolixCommand.OPEN_CONNECTION.setNextAction(nextActionForOPENCONNECTION).serialSend(0, 0);
                    countDownTimer = new CountDownTimer(8500, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            JalvolixLog.Info("startConnection: " + (millisUntilFinished/1000) + "秒");
                        }

                        @Override
                        public void onFinish() {
                            close_counter_down_timer();
                            closeConnection();
                            // The closeConnection inside this call finds type already NONE, so
                            // CLOSE_CONNECTION is not sent a second time.
                            last_step_of_failed_connection();
                        }
                    };
                    countDownTimer.start();
                }
            };
            countDownTimer.start();
        }
        // TRY_MQTT_SUCCESS
        if (status == Status.TRY_MQTT_SUCCESS) { //這裡不需要等待
            // No OPEN_CONNECTION step is needed here, because tryMQTT already exchanged
            // OPEN_CONNECTION and GET_IP before setting this status.
            last_step_of_successful_connection();
        }
        // TRY_ROBOT_FAILURE/TRY_MQTT_FAILURE
        if (status == Status.TRY_ROBOT_FAILURE || status == Status.TRY_MQTT_FAILURE) {
            last_step_of_failed_connection();
        }
    }
    /**
     * Marks the chain finished by setting status NONE while keeping type, which is exactly what
     * startConnection's first check treats as already connected. The MQTT client is disconnected
     * unless MQTT is the link in use. Periodic wake-ups then start and the caller's ID is
     * broadcast.
     */
    private void last_step_of_successful_connection(){
        if (ExpectedConnectionType == Type.NONE) {
            if (type == Type.FIRST_TIME || type == Type.ROBOT_AP) {
                ExpectedConnectionType = Type.ROBOT_AP;
            } else if ( type == Type.ROUTER) {
                ExpectedConnectionType = Type.ROUTER;
            }
        }
        status = Status.NONE;
        JalvolixLog.Info("last_step_of_successful_connection, Status.NONE");
        // closeMQTT leaves a socket type untouched, so for socket links only the MQTT client is
        // shut.
        if (type != Type.MQTT) {
            closeMQTT();
        }
        start_regular_wakeup();
        send_broadcast(workingContext, broadcastID);
    }
    /**
     * closeConnection resets status and type to NONE before the broadcast, so the listener sees
     * isAnyConnected as false.
     */
    private void last_step_of_failed_connection() {
        closeConnection();
        JalvolixLog.Info("last_step_of_failed_connection, Status.NONE, Type.NONE");
        JalvolixLog.Info("workingContext: " + workingContext);
        JalvolixLog.Info("broadcastID: " + broadcastID);
        send_broadcast(workingContext, broadcastID);
    }
    /**
     * Cancels any earlier receiver so only one runs, and starts a new one only when a socket type
     * is set. startConnection passes a nextAction that notifies lockObject once the receiver
     * reports it has started.
     */
    private void start_response_receiver(NextAction nextAction) {
        if (responseReceiver != null) {
            responseReceiver.cancel(true);
            responseReceiver = null;
        }
        if (isSocketConnected()) {
            responseReceiver = new ResponseReceiver();
            responseReceiver.setNextAction(nextAction);
            responseReceiver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            JalvolixLog.Error("JalvolixConnection.start_response_receiver fails");
        }
    }
    RegularWakeUp regularWakeUp = null;
    /**
     * Creates the wake-up task only once and reuses it afterwards. If closeSocket or
     * forceToCloseConnection paused it through RegularWakeUp.Pause, it is resumed here.
     */
    private void start_regular_wakeup() {
        if (regularWakeUp == null) {
            regularWakeUp = new RegularWakeUp();
            regularWakeUp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (regularWakeUp.isPause())
            regularWakeUp.Resume();
    }
    /**
     * Cancels and drops the task so the next success builds a fresh one.
     */
    private void closeRegularWakeup() {
        if (regularWakeUp == null) return;
        regularWakeUp.cancel(true);
        regularWakeUp = null;
    }
    /**
     * Tears down in a fixed order: stop receiver retries, send CLOSE_CONNECTION while any type is
     * set (SETTING included), stop wake-ups, close MQTT and the socket, call
     * NetworkUtility.unbindToNetwork, then reset status and type to NONE.
     */
    public void closeConnection() {
        JalvolixLog.Info("JalvolixConnection.closeConnection starts.");
        stopAutoConnectionRetry();
        if (isAnyConnected()) {
            // Sent before the socket and MQTT are closed, since after those calls no link is left
            // to carry it.
            JalvolixCommand.CLOSE_CONNECTION.serialSend();//送完這個什麼都不管
        }
        closeRegularWakeup();
        closeMQTT();
        closeSocket();
        NetworkUtility.unbindToNetwork(workingContext,"", null);
        status = Status.NONE;
        type = Type.NONE;
        JalvolixLog.Info("Status.NONE, Type.NONE");
    }
    /**
     * Only flags the current receiver as not retriable; it is not cancelled here.
     */
    private void stopAutoConnectionRetry() {
        if (responseReceiver == null) return;
        responseReceiver.setNotRetriable();
    }
    /**
     * Resets type only for socket types, leaving MQTT or SETTING in place, so it can be called
     * whatever link is open. The socket itself is closed in every case.
     */
    public void closeSocket() {
        RegularWakeUp.Pause();
        if (type == Type.FIRST_TIME || type == Type.ROBOT_AP || type == Type.ROUTER) {
            type = Type.NONE;
            JalvolixLog.Info("closeSocket, Type.NONE");
        }
        JalvolixSocket.closeSocket();
    }
    /**
     * Mirrors closeSocket: type is reset only if it is MQTT, while the server disconnect is always
     * requested.
     */
    public void closeMQTT() {
        if (type == Type.MQTT) {
            type = Type.NONE;
            JalvolixLog.Info("closeMQTT, Type.NONE");
        }
        MQTT.getInstance().disconnectToServer();
    }
    /**
     * Unlike closeConnection, this sends no CLOSE_CONNECTION, only pauses the wake-up task, skips
     * the network unbinding and leaves status unchanged. A SETTING type survives it, since neither
     * close method resets that value.
     */
    public void forceToCloseConnection() {
        stopAutoConnectionRetry();
        RegularWakeUp.Pause();
        closeSocket();
        closeMQTT();
    }
    /**
     * True while a link is open, and also while a chain is running, because type is SETTING then.
     */
    public boolean isAnyConnected() {
        return type != Type.NONE;
    }
    public boolean isSocketConnected() {
        return (type == Type.FIRST_TIME || type == Type.ROBOT_AP || type == Type.ROUTER);
    }
    public boolean isMQTTServerConnected(){
        return type == Type.MQTT;
    }

    /**
     * One receiver object serves every stage. Each stage registers it with a filter on a status
     * name, and it unregisters itself on the first broadcast it gets. It then re-enters
     * startConnection, which reads status to choose the next step.
     */
    private BroadcastReceiver broadcastReceiver_reStartToWork = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(this); //終於找到一個機會可以用這種方式unregister Receiver
            startConnection(broadcastID);
        }
    };
    /**
     * Three passes, one per status, separated by broadcasts. The first checks and records the
     * SSID, the second starts the socket under a 15.5 s limit, and the third reads the socket
     * result and picks the connection type.
     */
    private void tryRobotAP() {
        //NONE => TRY_ROBOT_FAILURE, NONE => WAIT_FOR_BIND_TO_WIFI
        if( status == Status.NONE) {
            String currentSSID = NetworkUtility.getCurrentSSID(workingContext);
            JalvolixLog.Info(String.format("current SSID: %s", currentSSID));
            // A robot network is recognised only by the SSID prefix; for example, Tubbot_A1 passes
            // and HomeNet fails. A failure here lets the same startConnection call go on to the
            // router.
            if (!currentSSID.contains(DEFAULT_SSID_PREFIX)) {
                status = Status.TRY_ROBOT_FAILURE;
                JalvolixLog.Info("Status.TRY_ROBOT_FAILURE");
                return;
            }
            // Records the robot SSID as the user identifier in crash reports.
            Crashlytics.setUserIdentifier(currentSSID);
            //savedSSID
            String savedRobotSSID = DataStorage.Get(DataStorage.ROBOT_SSID);
            JalvolixLog.Info("savedRobotSSID: " + savedRobotSSID);
            // With no stored robot SSID, the current one is simply stored. A different stored SSID
            // triggers DataStorage.Clear before the new one is written.
            if (savedRobotSSID.equals(DataStorage.NO_VALUE)){
                DataStorage.Put(DataStorage.ROBOT_SSID, currentSSID);
                //當前SSID與之前儲存的SSID不同時，清除所有儲存的資料
            } else if (!savedRobotSSID.equals(currentSSID)) {
                DataStorage.Clear();//這裡是真正的清除
                DataStorage.Put(DataStorage.ROBOT_SSID, currentSSID);
            }

            //NONE => WAIT_FOR_BIND_TO_WIFI
            status = Status.WAIT_FOR_BIND_TO_WIFI;
            JalvolixLog.Info("Status.WAIT_FOR_BIND_TO_WIFI");
            //透過廣播返回本身去等待
            workingContext.registerReceiver(broadcastReceiver_reStartToWork, new IntentFilter(status.toString()));
            send_broadcast(workingContext, status.toString());

        } else //WAIT_FOR_BIND_TO_WIFI => WAIT_FOR_ROBOT_SOCKET_CREATION
        if (status == Status.WAIT_FOR_BIND_TO_WIFI) {

            // Status changes before the timer and socket task start, so their callbacks see
            // WAIT_FOR_ROBOT_SOCKET_CREATION.
            status = Status.WAIT_FOR_ROBOT_SOCKET_CREATION;
            JalvolixLog.Info("Status.WAIT_FOR_ROBOT_SOCKET_CREATION");

            close_counter_down_timer();
            // 15500 ms limit. If no socket callback has cancelled the timer, the socket task is
            // cancelled and the waiting status becomes the matching failure. The receiver is then
            // re-armed on that failure's name, so the next startConnection runs the router step.
            countDownTimer = new CountDownTimer(15500,1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    JalvolixLog.Debug(String.format("%s: %d", "WAIT_FOR_ROBOT_SOCKET_CREATION", millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {

                    close_counter_down_timer();
                    if (socketCreator != null) {
                        socketCreator.cancel(true);
                        socketCreator = null;
                    }
                    if (status == Status.WAIT_FOR_ROBOT_SOCKET_CREATION) {
                        // WAIT_FOR_ROBOT_SOCKET_CREATION => TRY_ROBOT_FAILURE
                        status = Status.TRY_ROBOT_FAILURE;
                        JalvolixLog.Info("Status.TRY_ROBOT_FAILURE");
                    } else if (status == Status.WAIT_FOR_ROUTER_SOCKET_CREATION) {
                        //TRY_ROUTER_FAILURE, socket error, give up router, try MQTT
                        status = Status.TRY_ROUTER_FAILURE;
                        JalvolixLog.Info("Status.TRY_ROUTER_FAILURE");
                    }

                    workingContext.registerReceiver(broadcastReceiver_reStartToWork, new IntentFilter(status.toString()));
                    send_broadcast(workingContext, status.toString());
                } };
            countDownTimer.start();

            // statusString is captured as WAIT_FOR_ROBOT_SOCKET_CREATION. Every broadcast from
            // createSocket uses that name, even after status has turned into a failure.
            createSocket(DEFAULT_IP, DEFAULT_PORT, status.toString());
        } else //WAIT_FOR_ROBOT_SOCKET_CREATION => TRY_ROBOT_SUCCESS/TRY_ROBOT_FAILURE
        if (status == Status.WAIT_FOR_ROBOT_SOCKET_CREATION) {

            // The third pass reads the socket state directly, whichever callback triggered the
            // re-entry.
            if (JalvolixSocket.isReady()){
                status = Status.TRY_ROBOT_SUCCESS;

                //第一次連入，還是一般 ROBOT_AP
                JalvolixLog.Info("Status.TRY_ROBOT_SUCCESS");
                // The first success ever, with no DIRECT_FIRST_TIME marker, is FIRST_TIME. The
                // marker is stored at once, so later successes are ROBOT_AP.
                if (DataStorage.Get(DataStorage.DIRECT_FIRST_TIME).equals(DataStorage.NO_VALUE)) {
                    type = Type.FIRST_TIME;
                    JalvolixLog.Info("Type.FIRST_TIME");
                    DataStorage.Put(DataStorage.DIRECT_FIRST_TIME, "DIRECT_FIRST_TIME");
                } else {
                    type = Type.ROBOT_AP;
                    JalvolixLog.Info("Type.ROBOT_SSID");
                }

            } else {

                //啊～無論是任何狀態之下，都是失敗～ TRY_ROUTER_FAILURE/TRY_ROBOT_FAILURE
                status = Status.TRY_ROBOT_FAILURE;
                // Type is reset and the socket closed so the router attempt starts from nothing.
                // tryRouter then picks up this failure in the same startConnection call.
                type = Type.NONE;
                JalvolixSocket.closeSocket();

                JalvolixLog.Info("Status.TRY_ROBOT_FAILURE, Type.NONE");

            }

        }

    }
    /**
     * Closes any old socket, then asks NetworkUtility to bind to the current SSID. The bind
     * callback arms the re-entry receiver and starts SocketCreator with ip and port. When that
     * task ends, its callback marks a failure if the socket is not ready, broadcasts statusString
     * and cancels the stage timer.
     */
    private void createSocket(String ip, int port, String statusString) {
        JalvolixLog.Info(String.format("Socket IP: %s", ip));
        JalvolixSocket.closeSocket();
        QuickCallBack callback_socketCreator  = new QuickCallBack() { @Override public void doThis(Object... args) {
            // Only a failure changes status here. On success status stays
            // WAIT_FOR_*_SOCKET_CREATION, and the next pass checks isReady itself.
            if (!JalvolixSocket.isReady()){
                if (status == Status.WAIT_FOR_ROBOT_SOCKET_CREATION) {
                    status = Status.TRY_ROBOT_FAILURE;
                    JalvolixLog.Info("Status.TRY_ROBOT_FAILURE");
                } else if (status == Status.WAIT_FOR_ROUTER_SOCKET_CREATION) {
                    //TRY_ROUTER_FAILURE, socket error, give up router, try MQTT
                    status = Status.TRY_ROUTER_FAILURE;
                    JalvolixLog.Info("Status.TRY_ROUTER_FAILURE");
                }

            }

            workingContext.registerReceiver(broadcastReceiver_reStartToWork, new IntentFilter(statusString));
            send_broadcast(workingContext, statusString);

            // Clearing the reference lets a later bind callback start a new task. Cancelling the
            // timer stops the timeout path from broadcasting a second time.
            socketCreator = null;
            close_counter_down_timer();
        } };
        QuickCallBack bindWifiCallback = new QuickCallBack() { @Override public void doThis(Object... args) {
            JalvolixLog.Debug("bindWifiCallback starts.");
            workingContext.registerReceiver(broadcastReceiver_reStartToWork, new IntentFilter(statusString));
            // The null check keeps a repeated bind callback from starting a second socket task
            // while one is running.
            if (socketCreator == null) {
                socketCreator = new SocketCreator(callback_socketCreator);
                socketCreator.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ip, port);
            }
        }};
        String currentSSID = NetworkUtility.getCurrentSSID(workingContext);
        // With an empty SSID, no bind is attempted and the wait ends in failure at once, using the
        // same broadcast as the socket callback.
        if (!currentSSID.isEmpty())
            NetworkUtility.bindToNetwork(workingContext, currentSSID, bindWifiCallback);
        else {
            if (status == Status.WAIT_FOR_ROBOT_SOCKET_CREATION) {
                status = Status.TRY_ROBOT_FAILURE;
                JalvolixLog.Info("Status.TRY_ROBOT_FAILURE");
            } else if (status == Status.WAIT_FOR_ROUTER_SOCKET_CREATION) {
                //TRY_ROUTER_FAILURE, socket error, give up router, try MQTT
                status = Status.TRY_ROUTER_FAILURE;
                JalvolixLog.Info("Status.TRY_ROUTER_FAILURE");
            }
            workingContext.registerReceiver(broadcastReceiver_reStartToWork, new IntentFilter(statusString));
            send_broadcast(workingContext, statusString);
        }
    }
    /**
     * Android throws IllegalArgumentException when the receiver is not registered; it is ignored
     * so this can be called at any stage.
     */
    public void unregisterReceiver_reStartToWork(Context context) {
        try {
            context.unregisterReceiver(broadcastReceiver_reStartToWork);
        } catch (IllegalArgumentException ex) {/*尚未註冊時忽略*/ }
    }

    /**
     * The socket task in flight, shared by createSocket and the timeouts that cancel it; null when
     * none is running.
     */
    private SocketCreator socketCreator = null;

    /**
     * Two passes, like the robot path, but with the stored router IP and a 5.5 s limit. The router
     * is tried only when the current SSID equals the stored ROUTER_SSID. Otherwise it fails at
     * once and the same call moves on to MQTT.
     */
    private void tryRouter(){
        //TRY_ROBOT_FAILURE => WAIT_FOR_ROUTER_SOCKET_CREATION
        if (status == Status.TRY_ROBOT_FAILURE) {

            String currentSSID = NetworkUtility.getCurrentSSID(workingContext);
            JalvolixLog.Info(String.format("current SSID: %s", currentSSID));
            if( !currentSSID.equals(DataStorage.Get(DataStorage.ROUTER_SSID))) {
                status = Status.TRY_ROUTER_FAILURE;
                JalvolixLog.Info("Status.TRY_ROUTER_FAILURE");
                return;
            }
            // The MQTT path writes ROUTER_IP from a GETIP reply.
            String IP = DataStorage.Get(DataStorage.ROUTER_IP);

            status = Status.WAIT_FOR_ROUTER_SOCKET_CREATION;
            JalvolixLog.Info("Status.WAIT_FOR_ROUTER_SOCKET_CREATION");

            close_counter_down_timer();
            // The expiry path mirrors the robot timer but fires after 5500 ms instead of 15500 ms.
            countDownTimer = new CountDownTimer(5500, 1000) {
                @Override
                public void onFinish() {
                    close_counter_down_timer();
                    if (socketCreator != null) {
                        socketCreator.cancel(true);
                        socketCreator = null;
                    }
                    if (status == Status.WAIT_FOR_ROBOT_SOCKET_CREATION) {
                        status = Status.TRY_ROBOT_FAILURE;
                        JalvolixLog.Info("Status.TRY_ROBOT_FAILURE");
                    } else if (status == Status.WAIT_FOR_ROUTER_SOCKET_CREATION) {
                        //TRY_ROUTER_FAILURE, socket error, give up router, try MQTT
                        status = Status.TRY_ROUTER_FAILURE;
                        JalvolixLog.Info("Status.TRY_ROUTER_FAILURE");
                    }

                    workingContext.registerReceiver(broadcastReceiver_reStartToWork, new IntentFilter(status.toString()));
                    send_broadcast(workingContext, status.toString());

                }

                @Override
                public void onTick(long millisUntilFinished) { }
            };
            countDownTimer.start();

            createSocket(IP, DEFAULT_PORT, status.toString());

        } else if(status == Status.WAIT_FOR_ROUTER_SOCKET_CREATION) {
            // On success, the same startConnection call goes on to the OPEN_CONNECTION step.
            if (JalvolixSocket.isReady()){
                status = Status.TRY_ROUTER_SUCCESS;
                type = Type.ROUTER;
                JalvolixLog.Info("Status.TRY_ROUTER_SUCCESS, Type.ROUTER");
            } else {
                //啊～無論是任何狀態之下，都是失敗～ TRY_ROUTER_FAILURE/TRY_ROBOT_FAILURE
                status = Status.TRY_ROUTER_FAILURE;
                type = Type.NONE;
                JalvolixSocket.closeSocket();
                JalvolixLog.Info("Status.TRY_ROUTER_FAILURE, Type.NONE");
            }

        }
    }

    /**
     * Sends SET_MQTT with the server address and expects the echo SETMQTT=<address> without ERROR.
     * For example, a reply of SETMQTT=addr leads to get_mqtt, while SETMQTT=addr ERROR finishes
     * the connection at once. A 10500 ms timer also finishes it if no reply comes.
     */
    private void set_mqtt(final String MQTT_ADDRESS) {
        NextAction nextActionSETMQTT = new NextAction() {
            @Override
            public void go(String value) {//接收裡面

                JalvolixLog.Info("nextActionSETMQTT gets the value: " + value);

                close_counter_down_timer();
                // A reply arriving after the chain has moved on, for example after closeConnection
                // set NONE, is ignored.
                if (status != Status.TRY_ROUTER_SUCCESS) {
                    return;
                }

                if (value.contains("SETMQTT=" + MQTT.getAddress()) && !value.contains("ERROR")) {
                    get_mqtt();
                } else {
                    last_step_of_successful_connection();
                }


            } };
        JalvolixCommand.SET_MQTT.setParameter(MQTT_ADDRESS).setNextAction(nextActionSETMQTT).serialSend();//發送指令

        close_counter_down_timer();
        countDownTimer = new CountDownTimer(10500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                JalvolixLog.Debug("setMQTT countDownTimer: " + (millisUntilFinished/1000) + " 秒");
            }
            @Override
            public void onFinish() {
                close_counter_down_timer();
                last_step_of_successful_connection();
            }
        };
        countDownTimer.start();

    }
    /**
     * Asks the robot for its MQTT ID and stores it for later use by tryMQTT. The connection
     * finishes whether or not the reply matches, or after 10500 ms.
     */
    private void get_mqtt() {

        NextAction nextActionGETMQTT = new NextAction() {
            @Override
            public void go(String value) {//接收裡面

                JalvolixLog.Info("nextActionGETMQTT gets the value: " + value);
                close_counter_down_timer();
                if (status != Status.TRY_ROUTER_SUCCESS) {
                    return;
                }
                if (value.contains("GETMQTT=" + MQTT.getAddress())) {
                    // Stores the part after the address and comma, e.g.
                    // "GETMQTT=addr,JALVOLIX/Tubbot/x" becomes "JALVOLIX/Tubbot/x".
                    DataStorage.Put(DataStorage.MQTT_ID, value.replace("GETMQTT=" + MQTT.getAddress() + ",", ""));
                }
                last_step_of_successful_connection();
            }
        };
        JalvolixCommand.GET_MQTT.setNextAction(nextActionGETMQTT).serialSend();//發送指令

        close_counter_down_timer();
        countDownTimer = new CountDownTimer(10500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                JalvolixLog.Debug("GET_MQTT countDownTimer: " + (millisUntilFinished/1000) + " 秒");
            }
            @Override
            public void onFinish() {
                close_counter_down_timer();
                last_step_of_successful_connection();
            }
        };
        countDownTimer.start();

    }

    /**
     * Needs a network and a stored MQTT_ID; it connects the MQTT client and waits for the client
     * callback's broadcast. The next pass sends OPEN_CONNECTION over MQTT under a 10.5 s limit,
     * then GET_IP under a 6.5 s limit. A reported router IP that differs from the stored one is
     * saved and the whole chain restarts, so the router socket can be tried with it.
     */
    private void tryMQTT(){
        //TRY_ROUTER_FAILURE => WAIT_FOR_MQTT_CREATION
        if (status == Status.TRY_ROUTER_FAILURE) {

            if(!NetworkUtility.isConnectToNetwork(workingContext)) {
                status = Status.TRY_MQTT_FAILURE;
                JalvolixLog.Info("Status.TRY_MQTT_FAILURE");
                return;
            }
            String mqttID = DataStorage.Get(DataStorage.MQTT_ID);
            if (mqttID.equals(DataStorage.NO_VALUE)) {
                status = Status.TRY_MQTT_FAILURE;
                JalvolixLog.Info("Status.TRY_MQTT_FAILURE");
                return;
            }

            // Strips a leading +GETMQTT=<address>, prefix if the stored ID carries one; for
            // example, +GETMQTT=addr,ID becomes ID.
            mqttID = mqttID.replace("+GETMQTT=" + MQTT.getAddress() + ",", "");
            // An empty ID leaves no topic to use either.
            if (mqttID.isEmpty()) {
                status = Status.TRY_MQTT_FAILURE;
                JalvolixLog.Info("Status.TRY_MQTT_FAILURE");
                return;
            }

            status = Status.WAIT_FOR_MQTT_CREATION;
            JalvolixLog.Info("Status.WAIT_FOR_MQTT_CREATION");
            createMQTT(mqttID, status.toString());


        } else if (status == Status.WAIT_FOR_MQTT_CREATION) {

            // Reached when the client callback left status at WAIT_FOR_MQTT_CREATION. A false flag
            // would have set TRY_MQTT_FAILURE, sending startConnection to its failure branch
            // instead.
            if (MQTT.getInstance().isConnectedToServer()) {
                NextAction nextActionForOPENCONNECTION = new NextAction() {
                    @Override
                    public void go(String value) {//接收裡面

                        JalvolixLog.Info("JalvolixCommand.OPEN_CONNECTION OK");
                        close_counter_down_timer();
                        // Replies arriving after a timeout or a close are dropped.
                        if (status != Status.WAIT_FOR_MQTT_CREATION) {
                            return;
                        }
                        NextAction nextActionForGetIP = new NextAction() {
                            @Override
                            public void go(String value) {

                                JalvolixLog.Info("nextActionForGetIP gets value: " + value);
                                close_counter_down_timer();

                                if(status != Status.WAIT_FOR_MQTT_CREATION)
                                    return;

                                if(value.contains("GETIP=")){

                                    String IP = value.replace("GETIP=","");
                                    JalvolixLog.Info("nextActionGETIP gets modified value: " + IP);
                                    String savedIP = DataStorage.Get(DataStorage.ROUTER_IP);
                                    // If the stored IP is A and the reply is GETIP=B, B is saved
                                    // and the chain restarts from NONE/NONE, so tryRouter can use
                                    // B when the phone is on the router SSID. The same IP, or a
                                    // reply without GETIP=, counts as MQTT success.
                                    if(!savedIP.equals(IP)){
                                        DataStorage.Put(DataStorage.ROUTER_IP, IP);

                                        status = Status.NONE;
                                        type = Type.NONE;
                                        JalvolixLog.Info("Status.NONE, Type.NONE");
                                        //再來一次
                                        startConnection(broadcastID);
                                        return;
                                    }

                                }

                                // startConnection then takes its TRY_MQTT_SUCCESS branch and
                                // finishes.
                                status = Status.TRY_MQTT_SUCCESS;
                                type = Type.MQTT;
                                JalvolixLog.Info("Status.TRY_MQTT_SUCCESS, Type.MQTT");
                                startConnection(broadcastID);

                            } };

                        JalvolixCommand.GET_IP.setNextAction(nextActionForGetIP).serialSend();//發送指令，不是同步的

                        // No close call is needed before this, because the OPEN_CONNECTION handler
                        // already cancelled and cleared the previous timer.
                        countDownTimer = new CountDownTimer(6500,1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                JalvolixLog.Info("JalvolixCommand.GET_IP: " + (millisUntilFinished/1000) + " 秒");
                            }

                            @Override
                            public void onFinish() {
                                close_counter_down_timer();
                                MQTT.getInstance().disconnectToServer();
                                // With status at TRY_MQTT_FAILURE, startConnection takes its
                                // failure branch and broadcasts with everything closed.
                                status = Status.TRY_MQTT_FAILURE;
                                JalvolixLog.Info("Status.TRY_MQTT_FAILURE");
                                startConnection(broadcastID);
                            }
                        };
                        countDownTimer.start();

                        //wait for GET_IP


                    } };

                JalvolixCommand.OPEN_CONNECTION.setNextAction(nextActionForOPENCONNECTION).serialSend();//發送指令，不是同步的

                close_counter_down_timer();
                countDownTimer = new CountDownTimer(10500,1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        JalvolixLog.Info("JalvolixCommand.OPEN_CONNECTION: " + (millisUntilFinished/1000) + " 秒");
                    }

                    @Override
                    public void onFinish() {
                        close_counter_down_timer();
                        MQTT.getInstance().disconnectToServer();
                        status = Status.TRY_MQTT_FAILURE;
                        JalvolixLog.Info("Status.TRY_MQTT_FAILURE");
                        startConnection(broadcastID);
                    }
                };
                countDownTimer.start();

                //wait for OPEN_CONNECTION

            } else {
                status = Status.TRY_MQTT_FAILURE;
                JalvolixLog.Info("Status.TRY_MQTT_FAILURE");
            }

        }


    }
    /**
     * Sets the ID and topic first, then arms the receiver on statusString before starting the
     * client, so a fast callback is not missed. The callback's first argument is a boolean success
     * flag; on false, status becomes TRY_MQTT_FAILURE before the broadcast.
     */
    private void createMQTT(String mqttID, String statusString) {
        MQTT.getInstance().setIDAndTopic(mqttID);

        QuickCallBack callbackMQTT = new QuickCallBack() {
            @Override
            public void doThis(Object... args) {
                if (!(boolean) args[0]) {
                    status = Status.TRY_MQTT_FAILURE;
                    JalvolixLog.Info("Status.TRY_MQTT_FAILURE");
                }
                workingContext.sendBroadcast(new Intent(statusString));

            }
        };
        workingContext.registerReceiver(broadcastReceiver_reStartToWork, new IntentFilter(statusString));
        MQTT.getInstance().createMqttClient(callbackMQTT);
    }

    /**
     * A value of 0 waits with no limit until a notify; any other value waits at most that many
     * milliseconds. Interruptions and other exceptions are logged and the method returns as if
     * woken, so callers cannot tell a timeout from a notify.
     */
    public static void lockObject_wait(int millisecond, String callerName) {
        synchronized (lockObject) {
            try {
                JalvolixLog.Info("JalvolixConnection." + callerName + ".lockObject_wait is going to wait");
                if (millisecond == 0)
                    lockObject.wait();
                else
                    lockObject.wait(millisecond);
            } catch (InterruptedException e) {
                e.printStackTrace();
                JalvolixLog.Error("JalvolixConnection." + callerName + ".lockObject_wait get InterruptedException: " + e.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                JalvolixLog.Error("JalvolixConnection.lockObject_wait get Exception: " + ex.toString());
            }
        }
    }
    /**
     * notify wakes one waiting thread, and a notify sent when no thread waits is lost.
     */
    private void lockObject_notify(String callerName) {
        synchronized (lockObject) {
            lockObject.notify();
            JalvolixLog.Info("JalvolixConnection." + callerName + ".lockObject_notify has sent notify.");
        }
    }

    /**
     * Does nothing when no timer is set, so every stage can call it before creating a new timer.
     */
    private void close_counter_down_timer() {
        if (countDownTimer == null) return;
        countDownTimer.cancel();
        countDownTimer = null;
    }
    /**
     * The intent carries only an action, which here is a status name or the caller's broadcastID.
     */
    private void send_broadcast(Context context, String string) {
        context.sendBroadcast(new Intent(string));
    }
    private void sleep(int millisecond) {
        try {
            Thread.sleep(millisecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
            JalvolixLog.Error("JalvolixConnection.sleep get InterruptedException: " + e.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            JalvolixLog.Error("JalvolixConnection.sleep get Exception: " + ex.toString());
        }
    }

}
