/*
 * Runs the phone side of moving a device from its own access point onto a home router. In onResume
 * it checks that the phone is on an SSID with the device prefix, then sends the router SSID, the
 * password and GET_IP commands, stores the returned router data, switches the phone to the router,
 * reconnects, and sets and reads back the MQTT address before opening WifiSettingEndActivity. Each
 * step arms a CountDownTimer in the one shared countDownTimer field, so close_count_down_timer
 * runs before each new timer is built. Command replies arrive through NextAction callbacks that
 * return early once onPause sets the static isStopped flag, and a hard failure calls
 * DataStorage.Clear() and returns to AddDeviceActivity.
 */
package com.jalvolix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.jalvolix.app.Command.NextAction;
import com.jalvolix.app.Command.RegularWakeUp;
import com.jalvolix.app.Command.RunningCircleCallBack;
import com.jalvolix.app.Command.JalvolixCommand;
import com.jalvolix.app.app_system.DataStorage;
import com.jalvolix.app.app_system.JalvolixActivity;
import com.jalvolix.app.app_system.JalvolixLog;
import com.jalvolix.app.connection.MQTT;
import com.jalvolix.app.connection.NetworkUtility;
import com.jalvolix.app.connection.JalvolixConnection;

public class WifiSettingProcessActivity extends Activity
{
  /**
   * Title image that acts as a back button through backOnClick.
   */
  ImageView btnTitle;

  /**
   * Filled in onCreate from the launching Intent's "SSID" and "Password" extras, both defaulting
   * to an empty string; an empty targetSSID sends the user back to AddDeviceActivity in onResume.
   */
  String targetSSID = "";
  String password = "";
  /**
   * Holds the notice dialog that is shown once the phone has joined targetSSID.
   */
  Dialog switchWifiDialog = null;
  /**
   * The only live step timer. Every step replaces it, and onPause cancels it so no timeout resends
   * or changes screens while the activity is paused.
   */
  CountDownTimer countDownTimer = null;
  /**
   * Title taps behave like the system back key.
   */
  private View.OnClickListener backOnClick = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      onBackPressed();
    }
  };
  /**
   * Shared retry counter for the SSID, password and GET_IP timeouts. It starts at -1 (and is set
   * back to -1 on each resume), so the first SSID timeout makes it 0 and allows three resends (0, 1,
   * 2) before giving up; the later steps reset it to 0 and so allow only two resends.
   */
  private int setAPPWDRetry = -1;

  /**
   * Static, so it is shared by every instance of this activity. It is set false in onResume only
   * after the SSID checks pass and true in onPause, and each NextAction in this activity checks it
   * first.
   */
  private static boolean isStopped;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wifi_setting_process);

    // Tapping the background re-applies the immersive flags, because plain
    // SYSTEM_UI_FLAG_IMMERSIVE (not STICKY) lets the bars stay visible after the user swipes them
    // in.
    final ImageView imgBg = findViewById(R.id.img_wifi_setting_process_bg);
    imgBg.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        hideSystemUI();
      }
    });

    // Keeps the screen on for the whole setup, whose steps chain 10.5 s, 2.5 s, 8.5 s and further
    // timer waits plus resends.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Gives RegularWakeUp the callback that cycles the four circle images by progress value.
    RegularWakeUp.setCallBack(runningCircleCallBack);

    btnTitle = findViewById(R.id.img_wifi_setting_process_menu_title);
    btnTitle.setOnClickListener(backOnClick);

    // getExtras() is used without a null check, so this activity must be started with an Intent
    // that carries extras; a missing key falls back to an empty string.
    Bundle bundle = getIntent().getExtras();
    targetSSID = bundle.getString("SSID", "");
    password = bundle.getString("Password", "");
  }

  protected void onResume()
  {
    super.onResume();

    JalvolixLog.Stage("WifiSettingProcessActivity.onResume");

    hideSystemUI();

    // The phone must still be joined to the device's own access point, recognised by the
    // DEFAULT_SSID_PREFIX substring. Otherwise a hint is shown and the user is sent back to
    // AddDeviceActivity before any command goes out.
    String currentSSID = NetworkUtility.getCurrentSSID(this);
    if (!currentSSID.contains(JalvolixConnection.DEFAULT_SSID_PREFIX))
    {
      Toast.makeText(this, "請依說明設定WiFi", Toast.LENGTH_SHORT).show();

      startActivity(new Intent(getApplicationContext(),
          AddDeviceActivity.class)); // 回設定頁面準備新增下一台機器

      return;
    }

    // Without a router SSID there is nothing to send, so setup also returns to AddDeviceActivity.
    if (targetSSID.isEmpty())
    {
      startActivity(new Intent(getApplicationContext(),
          AddDeviceActivity.class)); // 回設定頁面準備新增下一台機器

      return;
    }
    else
    {
      // Storage is reset and the device AP name recorded before the version query, so the router
      // SSID, IP and MQTT ID stored later belong to this run.
      DataStorage.Clear();
      DataStorage.Put(DataStorage.ROBOT_SSID, currentSSID);

      // SW Version in robot. For version check later.
      JalvolixCommand.GET_SW_VERSION.serialSend();
    }

    // Cleared only here, after both early returns, so if the checks fail, late replies from a
    // paused earlier run stay ignored.
    isStopped = false;

    // No regular wake up here.
    RegularWakeUp.Pause();

    // Wake up straightaway.
    JalvolixCommand.WAKEUP.serialSend(800, 0);

    // Resets the JalvolixActivity flag at the start of each run.
    JalvolixActivity.isShownDialogForRobotAP = false;

    // Start WiFi Setting
    setAPPWDRetry = -1;
    // Starts the chain. Step01 leads to call_set_ap_pwd, then normally to call_get_ip, and from
    // there to saveRouterDataAndSwitchToRouter, changeWifi and the MQTT steps; each step is
    // started from the previous one's reply or timer.
    step01_setRouterSSID();
  }

  protected void onPause()
  {
    super.onPause();

    JalvolixLog.Stage("onPause");

    // Set before the cleanup so that any NextAction arriving from now on is ignored.
    isStopped = true;

    // Either receiver may not be registered at this point. unregisterReceiver then throws
    // IllegalArgumentException, which is ignored.
    try
    {
      unregisterReceiver(broadcastReceiver_afterChangeWifi);
    }
    catch (IllegalArgumentException ex)
    {
    }

    try
    {
      unregisterReceiver(broadcastReceiver_afterStartConnection);
    }
    catch (IllegalArgumentException ex)
    {
    }

    // Dropping the timer stops pending resends. onResume later restarts the whole chain from
    // step01 with the counter back at -1.
    if (countDownTimer != null)
    {
      JalvolixLog.Debug("onPause() cancel countDownTimer");
      countDownTimer.cancel();
      countDownTimer = null;
    }
  }

  int retryCount = 0;

  /*
   * 10 秒 TIMEOUT 機制: 每次送 SETRTSSID 後, 10 秒沒收到回應, 再送一次 SETRTSSID, 直到成功 or 第 3次仍失敗, 如第 3次失敗則
   * UI 顯示設定失敗, 並回上一頁
   */
  private void step01_setRouterSSID()
  {
    JalvolixLog.Stage("step01_setRouterSSID starts.");

    close_count_down_timer();

    // Every 10 seconds to call
    final int totalMilliSec = 10500;
    // The 500 ms beyond ten seconds makes the first tick compute 10500 / 1000 = 10, so the toasts
    // count from 10 instead of 9.
    countDownTimer = new CountDownTimer(totalMilliSec, 1000) {
      @Override
      public void onTick(long millisUntilFinished)
      {
        long sec = millisUntilFinished / 1000;

        JalvolixLog.Debug("step01_setRouterSSID countDownTimer: " + sec
                        + " 秒");

        showToast("設定 WiFi SSID (" + sec + ")…");
      }

      @Override
      public void onFinish()
      {
        JalvolixLog.Info("step01_setRouterSSID.countDownTimer.onFinish starts.");

        // self cancel because we only call once every 10 seconds
        close_count_down_timer();

        setAPPWDRetry++;

        if (setAPPWDRetry <= 2)
        {
          showToast("設置 Wifi SSID 失敗, 重試第" + setAPPWDRetry + "次");

          // Waits 2 s on the thread running this timer callback before re-arming and resending.
          sleep(2 * 1000);

          // Re-entering step01 replaces this timer with a fresh 10.5 s one and sends
          // SET_ROUTER_SSID again.
          step01_setRouterSSID();
        }
        else
        {
          // Retry = 3, 放棄，報錯，退出setting
          showToast("設置 Wifi SSID 失敗");

          back_to_add_activity();
        }
      }
    }; // countDownTimer end

    countDownTimer.start();

    // Next step
    NextAction nextActionOfAPSSID = new NextAction() {

      public void go(String value)
      {
        if (isStopped)
          return;

        JalvolixLog.Stage("nextActionOfAPSSID starts with value: " + value);

        // Any reply, good or bad, stops the SSID timeout so it cannot resend after the flow has
        // moved on.
        close_count_down_timer();

        // The reply must echo the SSID. For example, for targetSSID HomeNet the text must contain
        // APSSID=HomeNet; anything else abandons setup with no retry.
        String keyWord = "APSSID=" + targetSSID;

        if (value.contains(keyWord))
        {
          setAPPWDRetry = 0;
          call_set_ap_pwd();
        }
        else
        {
          JalvolixLog.Error("nextActionOfAPSSID gets error response");

          back_to_add_activity();
        }
      }
    };

    // Attach next action
    JalvolixCommand.SET_ROUTER_SSID.setParameter(targetSSID).setNextAction(
        nextActionOfAPSSID).serialSend(1000, 0);
  }

  /**
   * Handles the SET_AP_PWD reply. The text after the response key and "=" is treated as the router
   * address, so a usable address here skips call_get_ip entirely.
   */
  NextAction nextActionOfSETAPPWD = new NextAction() {
    public void go(String value)
    {
      if (isStopped)
        return;

      // Any reply ends the password timeout and resets the shared counter, so a later GET_IP
      // timeout counts from 0.
      setAPPWDRetry = 0;
      close_count_down_timer();

      JalvolixLog.Info("nextActionOfSETAPPWD starts with value: " + value);

      String keyWord = JalvolixCommand.SET_AP_PWD.getResponseKey() + "=";
      JalvolixLog.Info("nextActionOfSETAPPWD keyWord: " + keyWord);

      if (value.contains(keyWord))
      {
        // Remove keyword
        value = value.replace(keyWord, "");
        JalvolixLog.Debug("nextActionOfSETAPPWD gets modified value: "
                        + value);

        // Check if the value equals "0.0.0.0"
        if (value.contains("0.0.0.0"))
        {
          retryCount++;

          int sleepMilliSec = retryCount * 1000;
          JalvolixLog.Info("WifiSettingProcessActivity.nextActionOfSETAPPWD sleep for "
                          + sleepMilliSec);

          showToast("主機回應0.0.0.0, 重試第" + retryCount + "次");

          sleep(sleepMilliSec);

          // Retry GET_IP
          call_get_ip();
        }
        else
        {
          // Last one, close connection:
          JalvolixLog.Info("WifiSettingProcessActivity.nextActionOfSETAPPWD is going to close connection.");
          // The device link is closed before saving because the phone is about to leave the device
          // access point for the router.
          JalvolixConnection.getInstance().closeConnection();

          // Removes carriage returns so that the stored ROUTER_IP holds only the address text.
          value = value.replace("\r", "");
          saveRouterDataAndSwitchToRouter(value);
        }
      }
      else
      {
        JalvolixLog.Error("nextActionOfSETAPPWD gets error response");

        showToast("設置 Wifi Password 失敗，回應錯誤");

        back_to_add_activity();
      }
    }
  };

  /*
   * 10 秒 TIMEOUT 機制: 呼叫 SETWRPWD 後, 10 秒沒收到回應, 再送一次, 直到成功或第 3次失敗, 如第 3次失敗UI顯示設定失敗,
   * 並回上一頁。
   */
  private void call_set_ap_pwd()
  {
    JalvolixLog.Stage("call_set_ap_pwd starts.");

    // Clearing the status lets the timeout tell whether APPWD was set since this send.
    JalvolixCommand.SET_AP_PWD.setStatus("");

    close_count_down_timer();

    // Every 10 seconds to call
    final int totalMilliSec = 10500;

    countDownTimer = new CountDownTimer(totalMilliSec, 1000) {
      @Override
      public void onTick(long millisUntilFinished)
      {
        long sec = millisUntilFinished / 1000;

        JalvolixLog.Debug("call_set_ap_pwd countDownTimer: " + sec
                        + " 秒");

        showToast("正在設定 WiFi Password (" + sec + ")…");
      }

      @Override
      public void onFinish()
      {
        JalvolixLog.Stage("call_set_ap_pwd.countDownTimer.onFinish starts.");

        // self cancel because we only call once every 10 seconds
        close_count_down_timer();

        // 如第3次失敗則UI顯示設定失敗, 並回上一頁
        setAPPWDRetry++;

        if (setAPPWDRetry <= 2)
        {
          showToast("設置 Wifi Password 失敗, 重試第" + setAPPWDRetry
                      + "次");

          sleep(1000);

          // If the status reads APPWD even though no reply reached nextActionOfSETAPPWD, the
          // password is taken as accepted. The flow moves to GET_IP with a fresh counter instead
          // of resending.
          if (JalvolixCommand.SET_AP_PWD.getStatus().equals("APPWD"))
          {
            setAPPWDRetry = 0;
            call_get_ip();
            JalvolixCommand.SET_AP_PWD.setStatus("");
          }
          else{
            call_set_ap_pwd();
          }
        }
        else
        {
          // Retry > 2, 放棄，報錯，退出setting
          showToast("設置 Wifi Password 失敗");

          back_to_add_activity();
        }
      }

    }; // countDownTimer end

    countDownTimer.start();

    // A WAKEUP goes out before each password send, including resends.
    JalvolixCommand.WAKEUP.serialSend();

    // Go to next Action
    JalvolixCommand.SET_AP_PWD.setParameter(password).setNextAction(
        nextActionOfSETAPPWD).serialSend(1000, 0);
  }

  private void call_get_ip()
  {
    JalvolixLog.Stage("call_get_ip starts.");

    // setAPPWDRetry is not reset here: its own timeout calls this again and counts on.
    NextAction nextActionGETIP = new NextAction() {
      @Override
      public void go(String value)
      {
        if (isStopped)
          return;

        JalvolixLog.Info("nextActionGETIP starts with value: " + value);

        setAPPWDRetry = 0;

        // Check the response key
        String keyWord = JalvolixCommand.GET_IP.getResponseKey() + "=";

        if (value.contains(keyWord))
        {
          value = value.replace(keyWord, "");
          JalvolixLog.Debug("nextActionOfSETAPPWD gets modified value: " + value);

          // This is an exact match, unlike the contains() check on the SET_AP_PWD path; the key
          // and its "=" are gone, and the receivers drop "\r".
          if (value.equals("0.0.0.0"))
          {
            if (retryCount <= 3)
            {
              retryCount++;

              int sleepMilliSec = retryCount * 1000;
              JalvolixLog.Info("WifiSettingProcessActivity.nextActionOfSETAPPWD sleep for "
                              + sleepMilliSec);

              showToast("主機回應0.0.0.0, 重試第" + retryCount + "次");

              sleep(sleepMilliSec);

              // Retry call_get_ip
              call_get_ip();
            }
            else
            {
              // Reset only on this give-up path, so the next run starts counting from zero.
              retryCount = 0;

              // IP = 0.0.0.0, fail, back to AddDeviceActivity
              showToast("設定失敗，請檢查後再試一次");

              JalvolixLog.Error("nextActionOfSETAPPWD gets 0.0.0.0 over 3 times");

              back_to_add_activity();
            }
          }
          else
          {
            // Last one, close connection:
            JalvolixLog.Info("WifiSettingProcessActivity.nextActionOfSETAPPWD is going to close connection.");
            JalvolixConnection.getInstance().closeConnection();

            // IP != 0.0.0.0, save SSID and IP to local via DataStorage
            value = value.replace("\r", "");
            saveRouterDataAndSwitchToRouter(value);
          }
        }
        else
        {
          JalvolixLog.Error("nextActionGETIP gets error response");

          showToast("設置Wifi Password失敗，回應錯誤");

          back_to_add_activity();
        }
      }
    };

    close_count_down_timer();

    // Every 10 seconds to call
    final int totalMilliSec = 10500;

    countDownTimer = new CountDownTimer(totalMilliSec, 1000) {
      @Override
      public void onTick(long millisUntilFinished)
      {
        long sec = millisUntilFinished / 1000;

        JalvolixLog.Debug("GET_IP countDownTimer: " + sec + " 秒");

        showToast("詢問 WiFi SSID (" + sec + ")…");
      }

      @Override
      public void onFinish()
      {
        JalvolixLog.Stage("call_get_ip.countDownTimer.onFinish starts.");

        // self cancel because we only call once every 10 seconds
        close_count_down_timer();

        // 如第3次失敗則UI顯示設定失敗, 並回上一頁
        setAPPWDRetry++;

        // Unlike the SSID and password steps, a GET_IP timeout resends without a pause.
        if (setAPPWDRetry <= 2)
        {
          showToast("設置Wifi Password失敗, 重試第" + setAPPWDRetry
                      + "次");

          call_get_ip();
        }
        else
        {
          // Retry > 2, 放棄，報錯，退出setting
          showToast("設置Wifi Password失敗");

          back_to_add_activity();
        }
      }
    }; // countDownTimer end

    countDownTimer.start();

    // call now
    JalvolixCommand.GET_IP.setNextAction(nextActionGETIP).serialSend(500, 0);
  }

  private void saveRouterDataAndSwitchToRouter(String routerIP)
  {
    JalvolixLog.Stage("saveRouterDataAndSwitchToRouter starts.");

    // routerIP is the reply text after the response key with carriage returns removed. It is
    // stored as given, with no format check.
    DataStorage.Put(DataStorage.ROUTER_SSID, targetSSID);
    DataStorage.Put(DataStorage.ROUTER_IP, routerIP);

    close_count_down_timer();

    // With 2.5 s and 1 s ticks, this logs about 2 and 1 before onFinish calls changeWifi; no toast
    // is shown during this wait.
    final int totalMilliSec = 2500;

    // Some wait for finishing SETWRPWD
    countDownTimer = new CountDownTimer(totalMilliSec, 1000) {
      @Override
      public void onTick(long millisUntilFinished)
      {
        long sec = millisUntilFinished / 1000;

        JalvolixLog.Info("saveRouterDataAndSwitchToRouter.countDownTimer: "
                        + sec + "秒");
      }

      @Override
      public void onFinish()
      {
        JalvolixLog.Stage("saveRouterDataAndSwitchToRouter.countDownTimer.onFinish start");

        close_count_down_timer();

        changeWifi();
      }
    }; // countDownTimer end

    countDownTimer.start();
  }

  /**
   * Counts missed router switches in changeWifi and timeouts in call_bind_wifi, each with its own
   * limit. Reset whenever the phone is seen on targetSSID.
   */
  int changeWifiRetry = 0;

  private void changeWifi()
  {
    // The connectivity receiver is registered before the WiFi request so that a fast join still
    // reaches it.
    JalvolixLog.Stage("changeWifi starts.");

    // WiFi switch

    // Register listener
    registerReceiver(broadcastReceiver_afterChangeWifi, new IntentFilter(
        ConnectivityManager.CONNECTIVITY_ACTION));

    // Switch to Router WiFi
    close_count_down_timer();

    final int totalMilliSec = 8500;

    countDownTimer = new CountDownTimer(totalMilliSec, 1000) {
      @Override
      public void onTick(long millisUntilFinished)
      {
        long sec = millisUntilFinished / 1000;

        JalvolixLog.Info("changeWifi CountDownTimer: " + sec + " 秒");

        showToast("正在切換 WiFi(" + sec + ")…");
      }

      @Override
      public void onFinish()
      {
        JalvolixLog.Stage("changeWifi.countDownTimer.onFinish starts.");

        // self cancel
        close_count_down_timer();

        changeWifiRetry++;

        String currentSSID = NetworkUtility.getCurrentSSID(WifiSettingProcessActivity.this);

        // This is an exact SSID match, while the bind and MQTT steps use contains(). On a match,
        // no new timer is armed and the next step is left to broadcastReceiver_afterChangeWifi.
        if (currentSSID.equals(targetSSID))
        {
          changeWifiRetry = 0;

          // Wait for broadcastReceiver_afterChangeWifi() is going to run
        } // if ( currentSSID.equals(targetSSID) )
        else
        {
          // From 0, the first miss makes the counter 1 and switches again. The second miss makes
          // it 2 and starts the connection anyway, leaving broadcastReceiver_afterStartConnection
          // to choose between MQTT and the end screen.
          if (changeWifiRetry < 2)
          {
            changeWifi();
          }
          else
          {
            // Start the connection anyway and let broadcastReceiver_afterStartConnection run
            registerReceiver(broadcastReceiver_afterStartConnection,
                new IntentFilter(broadcast_id));

            JalvolixConnection.getInstance().startConnection(broadcast_id);
          }
        }
      }
    }; // countDownTimer end

    countDownTimer.start();

    // Connect to the router WiFi
    NetworkUtility.connectWithoutPasswordToWifi(WifiSettingProcessActivity.this, targetSSID);
  }

  /**
   * Binds to targetSSID through NetworkUtility. In the callback it starts the device connection if
   * the phone's SSID contains targetSSID, and otherwise gives up. Each 15.5 s timeout increments
   * changeWifiRetry and binds again.
   */
  private void call_bind_wifi()
  {
    JalvolixLog.Stage("call_bind_wifi starts.");

    QuickCallBack bindWifiCallBack = new QuickCallBack() {
      @Override
      public void doThis(Object... objects)
      {
        JalvolixLog.Debug("bindWifiCallback starts.");

        close_count_down_timer();

        String currentSSID = NetworkUtility.getCurrentSSID(WifiSettingProcessActivity.this);

        if (currentSSID.contains(targetSSID))
        {
          // Register listener
          registerReceiver(broadcastReceiver_afterStartConnection,
              new IntentFilter(broadcast_id));

          // Start connection
          JalvolixConnection.getInstance().startConnection(broadcast_id);

        }
        else
        {
          showToast("綁定網路失敗");

          back_to_add_activity();
        }

      }/* doThis */
    };

    // Try to bind the router WiFi
    close_count_down_timer();

    final int totalMilliSec = 15500;

    countDownTimer = new CountDownTimer(totalMilliSec, 1000) {
      @Override
      public void onTick(long millisUntilFinished)
      {
        long sec = millisUntilFinished / 1000;

        JalvolixLog.Info("call_bind_wifi CountDownTimer: " + sec + " 秒");
      }

      @Override
      public void onFinish()
      {
        JalvolixLog.Stage("call_bind_wifi.countDownTimer.onFinish starts.");

        // self cancel
        close_count_down_timer();

        changeWifiRetry++;

        // From 0, timeouts 1 to 3 each rebind, and the fourth returns to AddDeviceActivity.
        if (changeWifiRetry <= 3)
        {
          showToast("綁定網路失敗, 重試第" + changeWifiRetry + "次");

          call_bind_wifi();
        }
        else
        {
          showToast("綁定網路失敗，請再試一次");

          back_to_add_activity();
        }
      }
    }; // countDownTimer end

    countDownTimer.start();

    NetworkUtility.bindToNetwork(this, targetSSID, bindWifiCallBack);
    JalvolixLog.Info("NetworkUtility.bindToNetwork() is called.");
  }

  boolean isGETMQTT = false;

  /**
   * Sends GET_MQTT. If the reply contains GETMQTT=, the third comma-separated field becomes the
   * MQTT ID used to create the client; otherwise setup ends.
   */
  private void checkAndThenSetMQTT()
  {
    JalvolixLog.Stage("checkAndThenSetMQTT starts.");

    // Check if any MQTT ID is registered first.
    NextAction nextActionGETMQTT00 = new NextAction() {
      @Override
      public void go(String value)
      {
        if (isStopped)
          return;

        JalvolixLog.Info("nextActionGETMQTT00 starts with value: " + value);

        boolean isMQTTSet = value.contains("GETMQTT=");

        // The split needs at least three fields. For example, GETMQTT=a,b,c yields the ID c.
        if (isMQTTSet)
        {
          // MQTT ID did exist. Get MQTT ID in the robot
          String mqttID = value.split(",")[2];
          createMQTT(mqttID);
        }
        else
        {
          // MQTT ID did not exist. Go to end activity
          go_to_setting_end_activity();
        }

      }
    };

    // Send GETMQTT
    JalvolixCommand.GET_MQTT.setNextAction(nextActionGETMQTT00).serialSend(2000, 0);
  }

  private void createMQTT(String mqttID)
  {
    JalvolixLog.Stage("createMQTT starts.");

    // The ID sets the client ID and topic before the client is created.
    MQTT.getInstance().setIDAndTopic(mqttID);

    QuickCallBack createMqttCallBack = new QuickCallBack() {
      @Override
      public void doThis(Object... objects)
      {
        JalvolixLog.Stage("createMQTT.quickCallBack starts.");

        // objects[0] must be a Boolean. Both outcomes send some address to the device, so setup
        // moves on even when the cloud connect failed.
        boolean isSuccess = (Boolean) objects[0];

        if (isSuccess)
        {
          // Set MQTT address to robot
          setMQTT(MQTT.getAddress());
        }
        else
        {
          // cloud cannot be connected, use fake address
          setMQTT("0.0.0.0,1883");
        }

        // Close MQTT anyway
        JalvolixConnection.getInstance().closeMQTT();
      }
    };

    MQTT.getInstance().createMqttClient(createMqttCallBack);
  }

  private void setMQTT(String address)
  {
    // Sends SET_MQTT with the address and arms a 10.5 s timer. When the timer ends, the command is
    // sent again only if the phone is still on targetSSID and the socket is connected.
    JalvolixLog.Stage("setMQTT starts.");

    // Set MQTT to robot

    // Go to next Action
    NextAction nextActionSETMQTT = new NextAction() {
      @Override
      public void go(String value)
      {
        if (isStopped)
          return;

        JalvolixLog.Info("nextActionSETMQTT starts with value: " + value);

        // On success, the return is like: SETMQTT=<address>
        String expect = "SETMQTT=" + address;

        if (value.contains(expect) && !value.contains("ERROR"))
        {
          getMQTT();
        }
        else
        {
          // Do not retry
          go_to_setting_end_activity();
        }
      }
    };

    // First call
    JalvolixCommand.SET_MQTT.setParameter(address).setNextAction(
        nextActionSETMQTT).serialSend();

    close_count_down_timer();

    // Every 10 seconds to call
    final int totalMilliSec = 10500;
    countDownTimer = new CountDownTimer(totalMilliSec, 1000) {
      @Override
      public void onTick(long millisUntilFinished)
      {
        long sec = millisUntilFinished / 1000;

        JalvolixLog.Debug("setMQTT countDownTimer: " + sec + " 秒");
      }

      @Override
      public void onFinish()
      {
        JalvolixLog.Stage("setMQTT.countDownTimer.onFinish starts");

        if (NetworkUtility.getCurrentSSID(WifiSettingProcessActivity.this).contains(
            targetSSID)
            && JalvolixConnection.getInstance().isSocketConnected())
        {
          setMQTT(address);
        }

        JalvolixLog.Debug("setMQTT countDownTimer self cancel");

        countDownTimer.cancel();
        countDownTimer = null;
      }
    };

    countDownTimer.start();
  }

  private void getMQTT()
  {
    JalvolixLog.Stage("getMQTT starts.");

    // Go to next Action
    NextAction nextActionGETMQTT = new NextAction() {
      @Override
      public void go(String value)
      {
        if (isStopped)
          return;

        JalvolixLog.Info("nextActionGETMQTT starts with value: " + value);

        {
          // The match uses MQTT.getAddress(), which is what broadcastReceiver_afterStartConnection
          // passes to setMQTT. The end screen opens whether or not it matches.
          String expect = "GETMQTT=" + MQTT.getAddress();
          if (value.contains(expect))
          {
            close_count_down_timer();

            // Keep parsing, get the GETMQTT address

            String newAddress = value.replace(expect + ",", "");
            // Stores whatever follows "GETMQTT=<address>,"; for example, a reply ending in ,xyz
            // stores xyz as MQTT_ID.
            DataStorage.Put(DataStorage.MQTT_ID, newAddress);
          }

          // Go to end activity
          go_to_setting_end_activity();
        }
      }
    };

    // First call
    JalvolixCommand.GET_MQTT.setNextAction(nextActionGETMQTT).serialSend();
  }

  /**
   * Cycles four images by progress mod 4: 0 shows img_wizard_09, 1 shows _10, 2 shows _11 and 3
   * shows _12, so progress 6 shows img_wizard_11. A negative progress gives a negative remainder
   * in Java and matches no branch.
   */
  RunningCircleCallBack<Integer> runningCircleCallBack = new RunningCircleCallBack<Integer>() {
    @Override
    public void onProgressUpdate(Integer progress)
    {
      ImageView imgCircle = findViewById(R.id.img_wifi_setting_process_pic);

      if (progress % 4 == 0)
      {
        Drawable drawable_09 = ResourcesCompat.getDrawable(getResources(),
            R.mipmap.img_wizard_09, null);

        imgCircle.setImageDrawable(drawable_09);
      }
      else if (1 == progress % 4)
      {
        Drawable drawable_10 = ResourcesCompat.getDrawable(getResources(),
            R.mipmap.img_wizard_10, null);
        imgCircle.setImageDrawable(drawable_10);
      }
      else if (2 == progress % 4)
      {
        Drawable drawable_11 = ResourcesCompat.getDrawable(getResources(),
            R.mipmap.img_wizard_11, null);
        imgCircle.setImageDrawable(drawable_11);
      }
      else if (3 == progress % 4)
      {
        Drawable drawable_12 = ResourcesCompat.getDrawable(getResources(),
            R.mipmap.img_wizard_12, null);

        imgCircle.setImageDrawable(drawable_12);
      }
    }
  };

  /**
   * The button's default dismissal closes the dialog; nothing else happens.
   */
  DialogInterface.OnClickListener positiveButtonOnClick = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which)
    {
    }
  };

  /**
   * Not cancelable, so only the button dismisses it. Shown once the phone is confirmed on
   * targetSSID.
   */
  private void showDialogToInformTheWiFiChanges()
  {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

    alertDialogBuilder.setMessage("已切換WiFi至" + "「" + targetSSID + "」");
    alertDialogBuilder.setPositiveButton("知道了", positiveButtonOnClick);

    alertDialogBuilder.setCancelable(false);

    switchWifiDialog = alertDialogBuilder.create();
    switchWifiDialog.show();
  }

  /**
   * Blocks the calling thread; callers here run it from timer and reply callbacks. An interruption
   * is logged and swallowed, and the caller continues straight away.
   */
  private void sleep(int sleepMilliSec)
  {
    try
    {
      Thread.sleep(sleepMilliSec);
    } catch (InterruptedException ex)
    {
      ex.printStackTrace();
      JalvolixLog.Error("WifiSettingProcessActivity.sleep get InterruptedException: "
                      + ex.toString());
    } catch (Exception ex)
    {
      ex.printStackTrace();
      JalvolixLog.Error("WifiSettingProcessActivity.sleep get Exception: "
                      + ex.toString());
    }
  }

  /**
   * Does nothing when no timer exists. Nulling the field after cancel lets later checks here and
   * in onPause see that there is none.
   */
  private void close_count_down_timer()
  {
    JalvolixLog.Debug("close_count_down_timer is called.");

    if (countDownTimer != null)
    {
      countDownTimer.cancel();
      countDownTimer = null;
    }
  }

  /**
   * Calls DataStorage.Clear(), as onResume does at the start of a run, before opening
   * AddDeviceActivity. This activity is not finished here.
   */
  private void back_to_add_activity()
  {
    JalvolixLog.Stage("back_to_add_activity starts");

    closeToast();

    DataStorage.Clear();

    startActivity(new Intent(getApplicationContext(), AddDeviceActivity.class));
  }

  /**
   * Sets JalvolixConnection.ExpectedConnectionType to ROUTER before opening
   * WifiSettingEndActivity, on the success path and on each MQTT fallback.
   */
  private void go_to_setting_end_activity()
  {
    JalvolixLog.Stage("go_to_setting_end_activity starts");

    JalvolixConnection.ExpectedConnectionType = JalvolixConnection.Type.ROUTER;

    closeToast();

    startActivity(new Intent(getApplicationContext(),
        WifiSettingEndActivity.class));
  }

  private Toast toast = null;

  /**
   * Each new message cancels the previous one, so countdown toasts replace each other instead of
   * queueing.
   */
  private void showToast(String message)
  {
    closeToast();

    toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
    toast.show();
  }

  private void closeToast()
  {
    if (toast != null)
    {
      toast.cancel();
      toast = null;
    }
  }

  /**
   * Passed to startConnection and used as the filter action for
   * broadcastReceiver_afterStartConnection.
   */
  private final String broadcast_id = "reconnectionafterchangingwifi";
  /**
   * Waits for the phone to join targetSSID after changeWifi. On a match it stops the switch timer,
   * shows the notice, unregisters itself and starts the device connection.
   */
  private BroadcastReceiver broadcastReceiver_afterChangeWifi = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      JalvolixLog.Stage("broadcastReceiver_afterChangeWifi starts.");

      // CONNECTIVITY_ACTION carries a NetworkInfo under EXTRA_NETWORK_INFO; it is used without a
      // null check.
      NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

      if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
      {
        if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
        {
          String currentSSID = NetworkUtility.getCurrentSSID(WifiSettingProcessActivity.this);

          JalvolixLog.Debug("currentSSID: " + currentSSID + " targetSSID: " + targetSSID);

          // Exact match. A CONNECTED event for another network, such as the device AP, returns
          // early and leaves the receiver registered for the next event.
          if (!currentSSID.equals(targetSSID))
          {
            return;
          }

          // The phone is connected to the router

          close_count_down_timer();

          changeWifiRetry = 0;

          showDialogToInformTheWiFiChanges();

          // Unregister self.
          try
          {
            // Unregistering itself keeps later connectivity changes from restarting the
            // connection; the later unregister in onPause then throws and is ignored.
            unregisterReceiver(this);
            JalvolixLog.Debug("broadcastReceiver_afterChangeWifi is unregistered.");
          } catch (IllegalArgumentException ex)
          {
            ex.printStackTrace();
          }

          // Register another BroadcastReceiver to set MQTT after reconnecting
          registerReceiver(broadcastReceiver_afterStartConnection,
              new IntentFilter(broadcast_id));

          JalvolixConnection.getInstance().startConnection(broadcast_id);
        }
      }
    }
  };

  /**
   * Runs on the broadcast_id action. With any link up it sends the MQTT address to the device;
   * otherwise it goes straight to the end screen without MQTT.
   */
  BroadcastReceiver broadcastReceiver_afterStartConnection = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      JalvolixLog.Stage("broadcastReceiver_afterStartConnection starts.");

      if (JalvolixConnection.getInstance().isAnyConnected())
      {
        close_count_down_timer();

        // Set MQTT
        setMQTT(MQTT.getAddress());
      }
      else
      {
        go_to_setting_end_activity();
      }
    }
  };

  /**
   * Called from onResume and from background taps.
   */
  protected void hideSystemUI()
  {
    // Enables regular immersive mode.
    // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
    // Or for "sticky immersive," replace it with
    // SYSTEM_UI_FLAG_IMMERSIVE_STICKY.
    View decorView = getWindow().getDecorView();

    int systemUIFlag = View.SYSTEM_UI_FLAG_IMMERSIVE
        // Set the content to appear under the system bars so that the
        // content doesn't resize when the system bars hide and show.
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // Hide navigation bar
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // Hide status bar
        | View.SYSTEM_UI_FLAG_FULLSCREEN;

    decorView.setSystemUiVisibility(systemUIFlag);

  }
}
