/*
 * Drives a remote cleaning device from a dashboard screen. Buttons send commands through the
 * connection singleton, and the UIHandler fields draw the replies that DataStorage holds;
 * setupUIHandlerToCommand binds each handler to its command before refreshDeviceStatus sends its
 * queries. Play/stop, dock, mode and duration each show a progress bar and start the shared
 * countDownTimer as a timeout, and either a matching reply handler or that timer's finish hides
 * the bar again. The direction pad works only over a direct socket without MQTT, and while a key
 * is held its press command is resent until the device replies, then the release command likewise.
 * Two handlers turn usage replies into remaining part life and post a notification when it reaches
 * zero.
 */
package com.jalvolix.app;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import com.jalvolix.app.Command.NextAction;
import com.jalvolix.app.Command.RegularWakeUp;
import com.jalvolix.app.Command.UIHandler;
import com.jalvolix.app.Command.JalvolixCommand;
import com.jalvolix.app.app_system.DataStorage;
import com.jalvolix.app.app_system.JalvolixActivity;
import com.jalvolix.app.app_system.JalvolixApplication;
import com.jalvolix.app.app_system.JalvolixLog;
import com.jalvolix.app.connection.NetworkUtility;
import com.jalvolix.app.connection.JalvolixConnection;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Main dashboard. It drives the device over JalvolixConnection and redraws from the replies that
 * DataStorage holds, through the UIHandler fields below.
 */
public class MainActivity extends JalvolixActivity {

    /**
     * Holds WAITING, CLEANING or HOME once a status reply or refresh sets it. Play/stop and dock
     * read it, so the lowercase "waiting" start value matches neither branch until then.
     */
    String mainActionStatus = "waiting";
    /**
     * Compared with equals, so case matters: only these exact uppercase values select a play/stop
     * or dock branch.
     */
    final String CLEANING = "CLEANING";
    final String WAITING = "WAITING";
    final String HOME = "HOME";

    /**
     * Marks a mode, duration or direction command in flight. initializeUIComponents looks it up by
     * the same view id as startProgressBar, so both names point to one view and a busy check on
     * either one sees the other's use.
     */
    ProgressBar workingProgressBar;
    View modeLayout;
    View durationLayout;
    /**
     * Kept so updateUIOnResume can dismiss a popup left open; each show call replaces the window
     * with a new one around the same inflated layout.
     */
    private PopupWindow modeWindow;
    private PopupWindow timeWindow;
    TextView statusLabel;

    ImageView btnMenu;
    ImageView btnUp;
    ImageView btnDown;
    ImageView btnLeft;
    ImageView btnRight;
    ImageView btnMode;
    ImageView btnTime;
    ImageView btnSchedule;
    ImageView btnPlayStop;
    ImageView btnDock;

    /**
     * Single shared timeout used by play/stop, dock, refreshDeviceStatus and the mode and duration
     * choices. Every caller runs closeCountdownTimer before assigning a new one, so at most one of
     * these timeouts is live, and a reply handler that cancels it ends whichever wait started it.
     */
    CountDownTimer countDownTimer = null;

    // 機器車迴轉時發送的指令：需重複發送PRESS與RELEASE的代碼
    final CountDownTimer countDownTimerUpPress = new CountDownTimer(100, 800) {
        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            // Each repeat timer finishes about 100 ms after it starts (the 800 ms tick interval is
            // longer than the run, so only onFinish matters), sends its command and restarts
            // itself. The loop stops only on cancel: from the command's NextAction when a reply
            // arrives, from the opposite touch event, or in onPause.
            JalvolixCommand.UP_PRESS.serialSend();
            this.start();
        }
    };

    /**
     * Release counterpart, started on ACTION_UP once the press repeater is stopped, so the release
     * command keeps being resent until its own reply cancels it.
     */
    final CountDownTimer countDownTimerUpRelease = new CountDownTimer(100, 800) {
        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            JalvolixCommand.UP_RELEASE.serialSend();
            this.start();
        }
    };

    /**
     * Same press and release repeat pattern for the down, left and right keys; each pair is driven
     * only by its own key's touch listener.
     */
    final CountDownTimer countDownTimerDownPress = new CountDownTimer(100, 800) {
        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            JalvolixCommand.DOWN_PRESS.serialSend();
            this.start();
        }
    };

    final CountDownTimer countDownTimerDownRelease = new CountDownTimer(100, 800) {
        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            JalvolixCommand.DOWN_RELEASE.serialSend();
            this.start();
        }
    };

    final CountDownTimer countDownTimerLeftPress = new CountDownTimer(100, 800) {
        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            JalvolixCommand.LEFT_PRESS.serialSend();
            this.start();
        }
    };

    final CountDownTimer countDownTimerLeftRelease = new CountDownTimer(100, 800) {
        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            JalvolixCommand.LEFT_RELEASE.serialSend();
            this.start();
        }
    };

    final CountDownTimer countDownTimerRightPress = new CountDownTimer(100, 800) {
        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            JalvolixCommand.RIGHT_PRESS.serialSend();
            this.start();
        }
    };

    final CountDownTimer countDownTimerRightRelease = new CountDownTimer(100, 800) {
        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            JalvolixCommand.RIGHT_RELEASE.serialSend();
            this.start();
        }
    };

    /**
     * Non-null only during the 5 s window after a first back press; onBackPressed reads null as a
     * first press.
     */
    CountDownTimer countDownTimerForExit = null;

    boolean isRefresh = true;

    public static String DeviceStatusData = "";
    public static String CleanModeData = "";
    public static String WorkingTimeData = "";
    public static String BatteryData = "";
    public static String TotalCleanHoursData = "";

    /**
     * Wires every control once and sets the device clock. Status queries are not sent from here
     * but from refreshDeviceStatus.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 初始化 UI 元件
        initializeUIComponents();

        // 創建通知渠道
        createNotificationChannel();

        // Sends the phone's clock to the device as soon as the screen is built; setupSystemTime
        // builds the parameter.
        setupSystemTime();

        // 隱藏系統 UI
        ImageView imgMainBg = findViewById(R.id.img_main_bg);
        // Tapping the background calls hideSystemUI again.
        imgMainBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSystemUI();
            }
        });

        // 狀態訊息區域：資料更新中時提示
        TextView tStatus = findViewById(R.id.text_main_status);
        tStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible startProgressBar means a refresh or command is still pending; most
                // controls below refuse input while it shows and raise this same please-wait
                // toast.
                if (startProgressBar != null && startProgressBar.getVisibility() == View.VISIBLE) {
                    Toast.makeText(MainActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 功能選單區域
        btnMenu = findViewById(R.id.img_main_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The menu has no connection check, only the busy check, so it opens with no link
                // at all.
                if (startProgressBar != null && startProgressBar.getVisibility() == View.VISIBLE) {
                    Toast.makeText(MainActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, MainMenuActivity.class);
                    startActivity(intent);
                }
            }
        });

        // 清潔模式按鈕
        btnMode = findViewById(R.id.img_main_mode);
        btnMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mode, time and schedule ignore taps without any feedback when no link of any
                // kind is up, before the busy check runs.
                if (!JalvolixConnection.getInstance().isAnyConnected()) return;

                if (startProgressBar != null && startProgressBar.getVisibility() == View.VISIBLE) {
                    Toast.makeText(MainActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT).show();

                } else {

                    // Dims the activity window to half opacity; the popup's dismiss listener
                    // restores it to 1.
                    setBackgroundAlpha(0.5f);
                    showModePopupwindow();
                }
            }
        });

        // 清潔時間按鈕
        btnTime = findViewById(R.id.img_main_time);
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!JalvolixConnection.getInstance().isAnyConnected()) return;

                if (startProgressBar != null && startProgressBar.getVisibility() == View.VISIBLE) {
                    Toast.makeText(MainActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT).show();

                } else {

                    setBackgroundAlpha(0.5f);
                    showTimePopupwindow();
                }
            }
        });

        // 排程設定按鈕
        btnSchedule = findViewById(R.id.img_main_schedule);
        btnSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!JalvolixConnection.getInstance().isAnyConnected()) return;

                if (startProgressBar != null && startProgressBar.getVisibility() == View.VISIBLE) {
                    Toast.makeText(MainActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT).show();

                } else {

                    Intent intent = new Intent();

                    intent.setClass(MainActivity.this, ScheduleActivity.class);
                    startActivity(intent);
                }
            }
        });

        // 開始/停止按鈕
        btnPlayStop = findViewById(R.id.img_main_play_stop);
        btnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike mode and time, play/stop has no connection check of its own, so with no
                // link it still goes through the branches below and shows the bar.
                if (startProgressBar != null && startProgressBar.getVisibility() == View.VISIBLE) {
                    Toast.makeText(MainActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT).show();
                    return;
                }

                // WAITING sends the start parameter "1". CLEANING or HOME sends "0" to stop. Any
                // other state sends nothing but still shows the progress bar.
                if (mainActionStatus.equals(WAITING)) {

                    JalvolixCommand.CLEAN_ACTION.setParameter("1").serialSend();


                } else if (mainActionStatus.equals(CLEANING)||mainActionStatus.equals(HOME)) {

                    JalvolixCommand.CLEAN_ACTION.setParameter("0").serialSend();
                }

                // The bar then blocks further taps until a status reply hides it
                // (deviceStatusHandler does so for the idle, running and returning states) or the
                // 6 s timer below runs out.
                if (startProgressBar != null)
                    startProgressBar.setVisibility(View.VISIBLE);

                // 6秒後徹底消失
                closeCountdownTimer();
                countDownTimer = new CountDownTimer(6000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) { }

                    @Override
                    public void onFinish() {
                        if (startProgressBar != null) {
                            startProgressBar.setVisibility(View.INVISIBLE);
                        }
                        closeCountdownTimer();
                    }
                };
                countDownTimer.start();
            }
        });

        // 基地台按鈕
        btnDock = findViewById(R.id.img_main_dock);
        btnDock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (startProgressBar != null && startProgressBar.getVisibility() == View.VISIBLE) {
                    Toast.makeText(MainActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Docking is sent only from WAITING or CLEANING. HOME, and the lowercase start
                // value before any status reply, fall to the on-the-way-home toast and return
                // without showing the bar or starting a timer.
                if (mainActionStatus.equals(WAITING) || mainActionStatus.equals(CLEANING)) {
                    JalvolixCommand.BACK_TO_STATION.serialSend();

                } else {
                    Toast.makeText(MainActivity.this, "正在回家路上，請稍後…", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same 6 s fallback as play/stop; a status reply of idle, running or returning
                // hides the bar sooner.
                if (startProgressBar != null)
                    startProgressBar.setVisibility(View.VISIBLE);

                // 6秒後徹底消失
                closeCountdownTimer();
                countDownTimer = new CountDownTimer(6000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) { }

                    @Override
                    public void onFinish() {
                        if (startProgressBar != null)
                            startProgressBar.setVisibility(View.INVISIBLE);
                        closeCountdownTimer();
                    }
                };
                countDownTimer.start();
            }
        });

        // 上下左右
        btnUp = findViewById(R.id.img_main_up);
        // The pad works only over a direct socket without an MQTT link: with MQTT up, or with no
        // socket, each touch is consumed and ignored, with no image change and no command.
        // Returning true keeps the listener receiving the rest of the gesture, including
        // ACTION_UP.
        btnUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // 檢查網路連接狀態
                if (JalvolixConnection.getInstance().isMQTTServerConnected()) return true;
                if (!JalvolixConnection.getInstance().isSocketConnected()) return true;

                // On press: stop any release repeater still running, send UP_PRESS with a one-shot
                // NextAction, and start the press repeater so the command keeps going out until
                // the device answers.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_up_dashboard, null);
                    btnUp.setImageDrawable(image);

                    // Runs on the press reply: it stops the repeater and clears itself from
                    // UP_PRESS, so a later send of the same command carries no stale callback.
                    NextAction action = new NextAction() {
                        public void go(String responseData) {

                            countDownTimerUpPress.cancel();
                            JalvolixCommand.UP_PRESS.setNextAction(null);
                        }
                    };
                    // Cancelling the release repeater first matters when the key is pressed again
                    // before the previous release was acknowledged; otherwise press and release
                    // would be resent side by side.
                    countDownTimerUpRelease.cancel();
                    JalvolixCommand.UP_PRESS.setNextAction(action).serialSend();
                    countDownTimerUpPress.start();
                    workingProgressBar.setVisibility(View.VISIBLE);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // On release the order mirrors the press: stop the press repeater, send
                    // UP_RELEASE with its own one-shot callback, and resend it until acknowledged.
                    Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_up_dashboard, null);
                    btnUp.setImageDrawable(image);

                    NextAction action = new NextAction() {
                        public void go(String responseData) {

                            countDownTimerUpRelease.cancel();
                            JalvolixCommand.UP_RELEASE.setNextAction(null);
                        }
                    };
                    countDownTimerUpPress.cancel();
                    JalvolixCommand.UP_RELEASE.setNextAction(action).serialSend();
                    countDownTimerUpRelease.start();
                    workingProgressBar.setVisibility(View.INVISIBLE);
                }

                // 開始/停止按鈕
                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_on_dashboard, null);
                // Every touch event that passes the connection gate, moves included, resets the
                // play/stop icon to its on image, whatever mainActionStatus holds.
                btnPlayStop.setImageDrawable(image);
                return true;
            }
        });

        btnDown = findViewById(R.id.img_main_down);
        // Same gate, press and release order and repeaters as the up key, using the DOWN commands
        // and timers.
        btnDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // 檢查網路連接狀態
                if (JalvolixConnection.getInstance().isMQTTServerConnected()) return true;
                if (!JalvolixConnection.getInstance().isSocketConnected()) return true;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_down_dashboard, null);
                    btnDown.setImageDrawable(image);

                    NextAction action = new NextAction() {
                        public void go(String responseData) {

                            countDownTimerDownPress.cancel();
                            JalvolixCommand.DOWN_PRESS.setNextAction(null);
                        }
                    };
                    countDownTimerDownRelease.cancel();
                    JalvolixCommand.DOWN_PRESS.setNextAction(action).serialSend();
                    countDownTimerDownPress.start();
                    workingProgressBar.setVisibility(View.VISIBLE);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_down_dashboard, null);
                    btnDown.setImageDrawable(image);

                    NextAction action = new NextAction() {
                        public void go(String responseData) {

                            countDownTimerDownRelease.cancel();
                            JalvolixCommand.DOWN_RELEASE.setNextAction(null);
                        }
                    };
                    countDownTimerDownPress.cancel();
                    JalvolixCommand.DOWN_RELEASE.setNextAction(action).serialSend();
                    countDownTimerDownRelease.start();
                    workingProgressBar.setVisibility(View.INVISIBLE);
                }

                // 開始/停止按鈕
                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_on_dashboard, null);
                btnPlayStop.setImageDrawable(image);

                return true;
            }
        });

        btnLeft = findViewById(R.id.img_main_left);
        // Same gate, press and release order and repeaters as the up key, using the LEFT commands
        // and timers.
        btnLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // 檢查網路連接狀態
                if (JalvolixConnection.getInstance().isMQTTServerConnected()) return true;
                if (!JalvolixConnection.getInstance().isSocketConnected()) return true;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_left_dashboard, null);
                    btnLeft.setImageDrawable(image);

                    NextAction action = new NextAction() {
                        public void go(String responseData) {

                            countDownTimerLeftPress.cancel();
                            JalvolixCommand.LEFT_PRESS.setNextAction(null);
                        }
                    };
                    countDownTimerLeftRelease.cancel();
                    JalvolixCommand.LEFT_PRESS.setNextAction(action).serialSend();
                    countDownTimerLeftPress.start();
                    workingProgressBar.setVisibility(View.VISIBLE);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_left_dashboard, null);
                    btnLeft.setImageDrawable(image);

                    NextAction action = new NextAction() {
                        public void go(String responseData) {

                            countDownTimerLeftRelease.cancel();
                            JalvolixCommand.LEFT_RELEASE.setNextAction(null);
                        }
                    };
                    countDownTimerLeftPress.cancel();
                    JalvolixCommand.LEFT_RELEASE.setNextAction(action).serialSend();
                    countDownTimerLeftRelease.start();
                    workingProgressBar.setVisibility(View.INVISIBLE);
                }

                // 開始/停止按鈕
                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_on_dashboard, null);
                btnPlayStop.setImageDrawable(image);
                return true;
            }
        });

        btnRight = findViewById(R.id.img_main_right);
        // Same gate, press and release order and repeaters as the up key, using the RIGHT commands
        // and timers.
        btnRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // 檢查網路連接狀態
                if (JalvolixConnection.getInstance().isMQTTServerConnected()) return true;
                if (!JalvolixConnection.getInstance().isSocketConnected()) return true;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_right_dashboard, null);
                    btnRight.setImageDrawable(image);

                    NextAction action = new NextAction() {
                        public void go(String responseData) {

                            countDownTimerRightPress.cancel();
                            JalvolixCommand.RIGHT_PRESS.setNextAction(null);
                        }
                    };
                    countDownTimerRightRelease.cancel();
                    JalvolixCommand.RIGHT_PRESS.setNextAction(action).serialSend();
                    countDownTimerRightPress.start();
                    workingProgressBar.setVisibility(View.VISIBLE);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_right_dashboard, null);
                    btnRight.setImageDrawable(image);

                    NextAction action = new NextAction() {
                        public void go(String responseData) {

                            countDownTimerRightRelease.cancel();
                            JalvolixCommand.RIGHT_RELEASE.setNextAction(null);
                        }
                    };
                    countDownTimerRightPress.cancel();
                    JalvolixCommand.RIGHT_RELEASE.setNextAction(action).serialSend();
                    countDownTimerRightRelease.start();
                    workingProgressBar.setVisibility(View.INVISIBLE);
                }

                // 開始/停止按鈕
                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_on_dashboard, null);
                btnPlayStop.setImageDrawable(image);

                return true;
            }
        });
    }

    /**
     * The start bar is made visible before super.onResume, so the controls reject taps until
     * something hides it: a status reply, the total-clean-time reply, or the refresh timer.
     */
    @Override
    protected void onResume() {

        showStartProgressBar();

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Stops all eight repeat timers so no press or release command keeps being resent while
        // the screen is not in front.
        countDownTimerUpPress.cancel();
        countDownTimerUpRelease.cancel();
        countDownTimerDownPress.cancel();
        countDownTimerDownRelease.cancel();
        countDownTimerLeftPress.cancel();
        countDownTimerLeftRelease.cancel();
        countDownTimerRightPress.cancel();
        countDownTimerRightRelease.cancel();
    }

    /**
     * Looks the bar up if needed, raises it above sibling views and shows it.
     */
    private void showStartProgressBar() {

        JalvolixLog.Info("showStartProgressBar() starts");

        if (startProgressBar == null) {
            startProgressBar = findViewById(R.id.progressBar);
        }

        startProgressBar.bringToFront();
        startProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the screen for the current connection in a fixed order: dismiss stale popups,
     * refresh lookups and the network label, set button images, then query the device.
     * refreshDeviceStatus must run after initializeUIComponents because it uses startProgressBar
     * without a null check.
     */
    @Override
    protected void updateUIOnResume() {

        RegularWakeUp.Resume();

        // Popups from before the pause are closed so they don't show stale selections; their
        // dismiss listeners also restore the window alpha.
        if (modeWindow != null) {
            modeWindow.dismiss();
        }

        if (timeWindow != null) {
            timeWindow.dismiss();
        }

        initializeUIComponents();

        // No wifi connection, buttons are disabled.
        disableButtonsWhenNoConnection();

        // Update device status and disable some buttons working...
        refreshDeviceStatus();
    }

    /**
     * Each view is looked up or inflated only while its field is null, so repeated calls reuse
     * them; the status label text is worked out again on every call.
     */
    private void initializeUIComponents() {

        if (startProgressBar == null) {
            startProgressBar = findViewById(R.id.progressBar);
            startProgressBar.bringToFront();
        }

        if(workingProgressBar == null) {
            workingProgressBar = findViewById(R.id.progressBar);
            workingProgressBar.bringToFront();
        }


        // The popup layouts are inflated once with no parent and reused by every popup shown
        // later, so the selection marks set by the handlers carry over between openings.
        if (modeLayout == null) {
            // 建立PopupWindow視窗畫面
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            modeLayout = inflater.inflate(R.layout.popupwindow_mode, null);
        }

        if(durationLayout == null) {
            // 建立PopupWindow視窗畫面
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            durationLayout = inflater.inflate(R.layout.popupwindow_time, null);
        }

        if(statusLabel == null) {
            statusLabel = findViewById(R.id.text_main_status);
        }

        // The label suffix names the link kind: a socket with the phone's SSID equal to the stored
        // router SSID gives the first, a socket on any other SSID the second, and no socket the
        // third, which also covers having no connection at all.
        if (JalvolixConnection.getInstance().isSocketConnected()) {

            if (NetworkUtility.getCurrentSSID(this).equals(DataStorage.Get(DataStorage.ROUTER_SSID))) {
                statusLabel.setText("狀態\ufe31(內網)");

            } else {
                statusLabel.setText("狀態\ufe31(單點)");
            }

        } else {
            statusLabel.setText("狀態\ufe31(外網)");
        }
    }

    /**
     * Sets images only; the listeners do the real gating. Play/stop and dock get grey images with
     * no link at all. The direction pad shows its normal images only in the same
     * socket-without-MQTT case its touch listeners accept, and the pressed images otherwise.
     */
    private void disableButtonsWhenNoConnection() {

        if (!JalvolixConnection.getInstance().isAnyConnected()) {

            Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_d_on_dashboard, null);
            btnPlayStop.setImageDrawable(image);

            image = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_btn_cancel_gray, null);
            btnDock.setImageDrawable(image);

        } else {

            Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_on_dashboard, null);
            btnPlayStop.setImageDrawable(image);

            image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_cancel, null);
            btnDock.setImageDrawable(image);
        }

        // 檢查網路連接狀態
        if (!JalvolixConnection.getInstance().isMQTTServerConnected() && JalvolixConnection.getInstance().isSocketConnected()) {

            Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_up_dashboard, null);
            btnUp.setImageDrawable(image);

            image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_down_dashboard, null);
            btnDown.setImageDrawable(image);

            image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_left_dashboard, null);
            btnLeft.setImageDrawable(image);

            image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_right_dashboard, null);
            btnRight.setImageDrawable(image);

        } else {

            Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_up_dashboard, null);
            btnUp.setImageDrawable(image);

            image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_down_dashboard, null);
            btnDown.setImageDrawable(image);

            image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_left_dashboard, null);
            btnLeft.setImageDrawable(image);

            image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_right_dashboard, null);
            btnRight.setImageDrawable(image);
        }
    }

    /**
     * With any link up it arms a 10.5 s fallback, binds the handlers, draws stored values, then
     * queues six queries, and the total-clean-time reply ends the wait early. With no link it only
     * hides the start bar, and stored values are not redrawn.
     */
    private void refreshDeviceStatus() {

        if (JalvolixConnection.getInstance().isAnyConnected()) {
            closeCountdownTimer();
            // Ticks only log the remaining whole seconds; onFinish is the fallback that hides the
            // bar if no reply has done so.
            countDownTimer = new CountDownTimer(10500, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    JalvolixLog.Debug("refreshDeviceStatus: " + millisUntilFinished/1000 + " 秒");
                }

                @Override
                public void onFinish() {
                    if (startProgressBar != null) {
                        startProgressBar.setVisibility(View.INVISIBLE);
                    }
                    closeCountdownTimer();
                }
            };
            countDownTimer.start();

            // Handlers are bound before any query goes out so every reply, the first included,
            // reaches its UIHandler.
            setupUIHandlerToCommand();

            // Set before any reply comes back, and before the stored status is drawn, so that it
            // is what the buttons act on until the device status reply gives the real state.
            mainActionStatus = WAITING;

            // 根據DataStorage的資料更新UI
            updateUIValue();

            // Shown after the stored values are drawn (a stored status hides it), so the controls
            // stay locked until the replies come back.
            startProgressBar.setVisibility(View.VISIBLE);

            // Attached to GET_TOTAL_CLEAN_TIME, so that reply is treated as the end of the
            // refresh: it cancels the 10.5 s timer and hides the start bar.
            NextAction action = new NextAction() {
                public void go(String responseData) {

                    closeCountdownTimer();
                    if (startProgressBar != null) {
                        startProgressBar.setVisibility(View.INVISIBLE);
                    }
                }
            };

            // Side brush and HEPA usage are queried on every refresh, so their handlers can post
            // the replacement notification again each time this runs with a worn part.
            JalvolixCommand.GET_SIDE_BRUSH.serialSend(800, 0);
            JalvolixCommand.GET_HEPA.serialSend(800, 0);

            JalvolixCommand.GET_DEVICE_STATUS.serialSend(800, 0);
            JalvolixCommand.GET_BATTERY_POWER.serialSend(800, 0);
            JalvolixCommand.GET_TOTAL_CLEAN_TIME.setNextAction(action).serialSend(800, 0);
            // The schedule is queried with parameter "0" and bound to scheduleClockHandler on the
            // command itself, which decides the clock icon from the stored reply.
            JalvolixCommand.GET_SCHEDULE.setParameter("0").setUIHandler(scheduleClockHandler).serialSend(800, 0);

        } else {
            // With no link nothing will arrive to hide the bar, so it is hidden right away.
            startProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancelling and nulling together keep the rule that a non-null countDownTimer is the one live
     * timeout; it does nothing when none is set.
     */
    private void closeCountdownTimer() {

        if (countDownTimer != null) {

            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    // 按下返回鍵兩次才退出
    @Override
    public void onBackPressed() {

        // First press: warn and open a 5 s window. A second press inside that window starts
        // WelcomeActivity with the CLOSE_APP extra set to true. Once the window lapses, onFinish
        // clears the field, so the next press starts over.
        if(countDownTimerForExit==null) {
            Toast.makeText(this, "再按一次即退出程式", Toast.LENGTH_SHORT).show();
            countDownTimerForExit = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    JalvolixLog.Debug("countDownTimerForExit: " + millisUntilFinished/1000);
                }

                @Override
                public void onFinish() {

                    countDownTimerForExit.cancel();
                    countDownTimerForExit = null;
                }
            }.start();
        } else {
            // 退出程式，交由WelcomeActivity一併中止
            if (countDownTimerForExit != null) {
                countDownTimerForExit.cancel();
                countDownTimerForExit = null;
            }
            Intent sendIntent = new Intent();
            Bundle data = new Bundle();
            data.putBoolean(WelcomeActivity.CLOSE_APP, true);
            sendIntent.putExtras(data);
            sendIntent.setClass(this, WelcomeActivity.class);
            startActivity(sendIntent);
        }
    }

    /**
     * Used at 0.5 while a popup is open and set back to 1 from each popup's dismiss listener.
     */
    public void setBackgroundAlpha(float bgAlpha) {

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * Shows a new focusable PopupWindow over the shared modeLayout, marks the mode already stored
     * in DataStorage, then asks the device for the current mode so cleanModeHandler can correct
     * the mark when the reply comes. The click listeners are attached again on each show,
     * replacing those from the last one.
     */
    private void showModePopupwindow() {

        // 建立PopupWindow視窗
        modeWindow = new PopupWindow(modeLayout);
        modeWindow.setFocusable(true); //讓POPWindow裡面的圖文獲得焦點
        modeWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        modeWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with outside-touchable lets a tap outside close the
        // popup, which runs the dismiss listener below.
        modeWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        modeWindow.setOutsideTouchable(true);
        modeWindow.showAtLocation(modeLayout, Gravity.CENTER, 0, 20);
        modeWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });

        // 取得按鈕
        ImageView im_mode_zig = modeLayout.findViewById(R.id.img_mode_zig);
        ImageView im_mode_turbo = modeLayout.findViewById(R.id.img_mode_turbo);
        ImageView im_mode_auto = modeLayout.findViewById(R.id.img_mode_auto);
        ImageView im_mode_wall = modeLayout.findViewById(R.id.img_mode_wall);
        ImageView im_mode_sprial = modeLayout.findViewById(R.id.img_mode_sprial);
        ImageView im_mode_cancel = modeLayout.findViewById(R.id.img_mode_cancel);

        // 依目前資料標示已選取的模式
        cleanModeHandler.updateUI(JalvolixCommand.GET_CLEAN_MODE.getResponseKey(), false);

        // 重新取得機器車狀態資料的指令
        JalvolixCommand.GET_CLEAN_MODE.serialSend(800, 0);

        // 之字形
        im_mode_zig.setOnClickListener(new View.OnClickListener() {
            // Buttons send codes "1" to "5" in the order zig, turbo, auto, wall, spiral;
            // cleanModeHandler marks the same order from "03-1" to "03-5", so the two lists must
            // change together.
            @Override
            public void onClick(View v) {
                cleanModeOnclick("1");
            }
        });

        // 渦輪形
        im_mode_turbo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanModeOnclick("2");
            }
        });

        // 自動形
        im_mode_auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanModeOnclick("3");
            }
        });

        // 靠牆形
        im_mode_wall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanModeOnclick("4");
            }
        });

        // 螺旋形
        im_mode_sprial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanModeOnclick("5");
            }
        });

        // 取消按鈕
        im_mode_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                modeWindow.dismiss();
            }
        });
    }

    /**
     * Refuses while workingProgressBar is visible, so only one change is in flight at a time. It
     * sends the set command with the reply it expects, asks for the mode again, and arms a timeout
     * that hides the bar if cleanModeHandler has not already done so.
     */
    private void cleanModeOnclick(String itemStr) {

        if(workingProgressBar != null && workingProgressBar.getVisibility() == View.VISIBLE){
            Toast.makeText(MainActivity.this, "指令進行中，請稍後", Toast.LENGTH_SHORT).show();
            return ;
        } else {
            if(workingProgressBar != null){
                workingProgressBar.setVisibility(View.VISIBLE);
            }
        }

        // The expected reply is the GET_CLEAN_MODE response key plus the code: choosing turbo
        // sends "2" and expects that key followed by "2".
        JalvolixCommand.SET_CLEAN_MODE.setParameter(itemStr).setExpectedResponse(JalvolixCommand.GET_CLEAN_MODE.getResponseKey()+itemStr).serialSend();
        // The follow-up get makes the device report the mode, which reaches cleanModeHandler
        // through the binding set in setupUIHandlerToCommand.
        JalvolixCommand.GET_CLEAN_MODE.serialSend(800, 0);

        // 若是 mqtt server連線，要過長一點
        int millisecondsToWait;
        // Wait length by link: 1500 ms on a socket (checked first, so it wins when both links are
        // up), 7000 ms with MQTT and no socket, otherwise 0, in which case the timer finishes at
        // once and the bar is hidden again straight away.
        if (JalvolixConnection.getInstance().isSocketConnected() && workingProgressBar != null) {
            millisecondsToWait = 1500;

        } else if (JalvolixConnection.getInstance().isMQTTServerConnected()) {
            millisecondsToWait = 7000;

        } else {
            millisecondsToWait = 0;
        }

        // 等待成功畫面出現，或逾時放棄
        closeCountdownTimer();
        countDownTimer = new CountDownTimer(millisecondsToWait, 1000) {

            @Override
            public void onTick(long msUntilFinished) {
                JalvolixLog.Info("cleanModeOnclick: " + msUntilFinished/1000 + "秒");
            }

            @Override
            public void onFinish() {

                // Reached only when no mode reply cancelled this timer first; the bar is hidden
                // here and the shared field released.
                workingProgressBar.setVisibility(View.INVISIBLE);

                countDownTimer.cancel();
                countDownTimer = null;
            }
        };

        countDownTimer.start();
    }

    /**
     * Resets all five mode buttons to their unselected images; cleanModeHandler calls it first, so
     * exactly one button, or none for an unrecognised reply, ends up marked.
     */
    private void removeSelectedMarkCleanMode() {

        Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_mode01_mode, null);
        ImageView im_mode_zig = modeLayout.findViewById(R.id.img_mode_zig);
        im_mode_zig.setImageDrawable(image);

        image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_mode02_mode, null);
        ImageView im_mode_turbo = modeLayout.findViewById(R.id.img_mode_turbo);
        im_mode_turbo.setImageDrawable(image);

        image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_mode03_mode, null);
        ImageView im_mode_auto = modeLayout.findViewById(R.id.img_mode_auto);
        im_mode_auto.setImageDrawable(image);

        image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_mode04_mode, null);
        ImageView im_mode_wall = modeLayout.findViewById(R.id.img_mode_wall);
        im_mode_wall.setImageDrawable(image);

        image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_mode05_mode, null);
        ImageView im_mode_sprial = modeLayout.findViewById(R.id.img_mode_sprial);
        im_mode_sprial.setImageDrawable(image);
    }

    /**
     * Same pattern as the mode popup for the duration layout: shown centred with no offset, marked
     * from stored data, then refreshed by asking the device.
     */
    private void showTimePopupwindow() {

        // 建立PopupWindow視窗
        timeWindow = new PopupWindow(durationLayout);
        timeWindow.setFocusable(true); //讓POPWindow裡面的圖文獲得焦點
        timeWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        timeWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        timeWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        timeWindow.setOutsideTouchable(true);
        timeWindow.showAtLocation(durationLayout, Gravity.CENTER, 0, 0);

        timeWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });

        // 取得按鈕
        ImageView im_time_30 = durationLayout.findViewById(R.id.img_time_30);
        ImageView im_time_60 = durationLayout.findViewById(R.id.img_time_60);
        ImageView im_time_90 = durationLayout.findViewById(R.id.img_time_90);
        ImageView im_time_120 = durationLayout.findViewById(R.id.img_time_120);
        ImageView im_time_150 = durationLayout.findViewById(R.id.img_time_150);
        ImageView im_time_cancel = durationLayout.findViewById(R.id.img_time_cancel);

        // 依目前資料標示已選取的清潔時間
        workingDurationHandler.updateUI(JalvolixCommand.GET_WORKING_DURATION.getResponseKey(), false);

        // 重新取得機器車狀態資料的指令
        JalvolixCommand.GET_WORKING_DURATION.serialSend(800, 0);

        // 30 分鐘
        im_time_30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each button sends its index "1" to "5" but passes its minutes as the expected
                // reply suffix, matching the minute form workingDurationHandler looks for:
                // choosing 60 sends "2" and expects the response key plus "60".
                workDurationOnclick("1", "30");
            }
        });

        // 60 分鐘
        im_time_60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                workDurationOnclick("2", "60");
            }
        });

        // 90 分鐘
        im_time_90.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                workDurationOnclick("3", "90");
            }
        });

        // 120 分鐘
        im_time_120.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                workDurationOnclick("4", "120");
            }
        });

        // 150 分鐘
        im_time_150.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                workDurationOnclick("5", "150");
            }
        });

        // 取消按鈕
        im_time_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                timeWindow.dismiss();
            }
        });
    }

    /**
     * Same guard, request and timeout flow as cleanModeOnclick, but the expected response is built
     * from hopedTime, the minutes, not from the index sent.
     */
    private void workDurationOnclick(String itemStr, String hopedTime) {

        if(workingProgressBar != null && workingProgressBar.getVisibility() == View.VISIBLE){
            Toast.makeText(MainActivity.this, "指令進行中，請稍後", Toast.LENGTH_SHORT).show();
            return ;
        } else {
            if(workingProgressBar != null){
                workingProgressBar.setVisibility(View.VISIBLE);
            }
        }

        JalvolixCommand.SET_WORKING_DURATION.setParameter(itemStr).setExpectedResponse(JalvolixCommand.GET_WORKING_DURATION.getResponseKey()+hopedTime).serialSend();
        JalvolixCommand.GET_WORKING_DURATION.serialSend(800, 0);

        // 若是 mqtt server連線，要過長一點
        int millisecondsToWait;
        // Same wait rule as cleanModeOnclick: 1500 ms on a socket, 7000 ms over MQTT, otherwise 0.
        if(JalvolixConnection.getInstance().isSocketConnected() && workingProgressBar != null){
            millisecondsToWait = 1500;

        } else if(JalvolixConnection.getInstance().isMQTTServerConnected()){
            millisecondsToWait = 7000;

        } else {
            millisecondsToWait = 0;
        }

        // 等待成功畫面出現，或逾時放棄
        closeCountdownTimer();
        countDownTimer = new CountDownTimer(millisecondsToWait, 1000) {

            @Override
            public void onFinish() {

                workingProgressBar.setVisibility(View.INVISIBLE);

                countDownTimer.cancel();
                countDownTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) { }
        };

        countDownTimer.start();
    }

    /**
     * Clears the marks on all five duration buttons before workingDurationHandler sets at most
     * one.
     */
    private void removeSelectedMarkWorkingDuration() {

        Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_time01_time, null);
        ImageView im_time_30 = durationLayout.findViewById(R.id.img_time_30);
        im_time_30.setImageDrawable(image);

        image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_time02_time, null);
        ImageView im_time_60 = durationLayout.findViewById(R.id.img_time_60);
        im_time_60.setImageDrawable(image);

        image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_time03_time, null);
        ImageView im_time_90 = durationLayout.findViewById(R.id.img_time_90);
        im_time_90.setImageDrawable(image);

        image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_time04_time, null);
        ImageView im_time_120 = durationLayout.findViewById(R.id.img_time_120);
        im_time_120.setImageDrawable(image);

        image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_time05_time, null);
        ImageView im_time_150 = durationLayout.findViewById(R.id.img_time_150);
        im_time_150.setImageDrawable(image);
    }

    /**
     * Redraws status, battery and total time from whatever DataStorage already holds, before the
     * new replies arrive.
     */
    private void updateUIValue() {

        deviceStatusHandler.updateUI(JalvolixCommand.GET_DEVICE_STATUS.getResponseKey(), false);

        batteryPowerHandler.updateUI(JalvolixCommand.GET_BATTERY_POWER.getResponseKey(), false);
        totalCleanTimeHandler.updateUI(JalvolixCommand.GET_TOTAL_CLEAN_TIME.getResponseKey(), false);
    }

    /**
     * Builds a five-character time parameter: weekday (Monday 1 to Sunday 7), then two-digit hour
     * and minute, all read in a fixed GMT+8 zone whatever the phone's zone. Example: Wednesday
     * 09:05 there gives DAY_OF_WEEK 4, minus 1 is 3, so "3" + "09" + "05" = "30905".
     */
    private void setupSystemTime() {
        // Set system time to firmware
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

        String week = String.format("%01d", mCalendar.get(Calendar.DAY_OF_WEEK) - 1);
        // Calendar counts Sunday as 1, so after subtracting 1 Sunday is 0; it is moved to 7 for a
        // Monday-first week.
        if(week.equals("0"))
            week = "7";

        String hour = String.format("%02d", mCalendar.get(Calendar.HOUR_OF_DAY));
        String minute = String.format("%02d", mCalendar.get(Calendar.MINUTE));
        JalvolixCommand.SET_SYSTEM_TIME.setParameter(week + hour + minute).serialSend();
    }

    // 定義 SocketData 與相對應要update的UI
    private void setupUIHandlerToCommand() {

        // Binds each command to the handler that redraws from its reply. The set and get forms of
        // mode and duration share a handler, so a reply to either updates the popup marks and ends
        // that popup's wait.
        JalvolixCommand.GET_SCHEDULE.setUIHandler(scheduleClockHandler);
        JalvolixCommand.GET_DEVICE_STATUS.setUIHandler(deviceStatusHandler);

        JalvolixCommand.SET_CLEAN_MODE.setUIHandler(cleanModeHandler);
        JalvolixCommand.GET_CLEAN_MODE.setUIHandler(cleanModeHandler);

        JalvolixCommand.SET_WORKING_DURATION.setUIHandler(workingDurationHandler);
        JalvolixCommand.GET_WORKING_DURATION.setUIHandler(workingDurationHandler);

        JalvolixCommand.GET_BATTERY_POWER.setUIHandler(batteryPowerHandler);
        JalvolixCommand.GET_TOTAL_CLEAN_TIME.setUIHandler(totalCleanTimeHandler);
        JalvolixCommand.GET_SIDE_BRUSH.setUIHandler(sideBrushHandler);
        JalvolixCommand.GET_HEPA.setUIHandler(hepaHandler);
    }

    // 排程 clock handler
    UIHandler scheduleClockHandler = new UIHandler() {

        // Key with suffix "0": the clock shows only when the second character after stripping the
        // prefix is "1", is hidden otherwise, and the method returns. Suffix "1": the clock is
        // hidden, then the shared tail below can show it again from that key's own data. Any other
        // key reaches only the tail, which can show the clock but never hides it.
        @Override
        public void updateUI(String dataKey, boolean isRefresh) {

            if(dataKey.equals(JalvolixCommand.GET_SCHEDULE.getResponseKey()+"0")) {

                ImageView clockView = findViewById(R.id.img_main_clock);
                if(clockView == null) return;

                String scheStatus = DataStorage.Get(dataKey);

                // NO_VALUE means nothing is stored yet; the clock is left as it is.
                if(scheStatus.equals(DataStorage.NO_VALUE)) return;

                // After the prefix is removed, index 1 holds the on flag: "WIFIMSG=01-31" becomes
                // "31", whose second character "1" shows the clock. A value shorter than two
                // characters after stripping makes substring throw.
                scheStatus = scheStatus.replace("WIFIMSG=01-" , "");

                // 排程狀態 1：開
                if(!scheStatus.substring(1,2).equals("1")) {
                    clockView.setVisibility(View.INVISIBLE);
                } else {
                    clockView.setVisibility(View.VISIBLE);
                }
                return;
            } else if(dataKey.equals(JalvolixCommand.GET_SCHEDULE.getResponseKey()+"1")) {

                ImageView clockView = findViewById(R.id.img_main_clock);
                if(clockView == null) return;

                clockView.setVisibility(View.INVISIBLE);
            }

            String scheStatus = DataStorage.Get(dataKey);

            if(scheStatus.equals(DataStorage.NO_VALUE)) return ;

            scheStatus = scheStatus.replace("WIFIMSG=01-" , "");

            // 排程狀態 1：開
            if(scheStatus.substring(1,2).equals("1")) {

                ImageView clockView = findViewById(R.id.img_main_clock);
                if(clockView == null) return;

                clockView.setVisibility(View.VISIBLE);
            }
        }
    };

    // 機器車狀態指令 updateUI handler
    UIHandler deviceStatusHandler = new UIHandler() {

        // Maps the stored status to a label, a play/stop image and mainActionStatus using contains
        // on "02-0" to "02-6", tested in that order. Codes 0, 4 and 6 give the on image and
        // WAITING; 2 and 3 give the off image with CLEANING or HOME, so the next play/stop press
        // sends the stop parameter.
        @Override
        public void updateUI(String dataKey, boolean isRefresh) {

            String deviceStatus = DataStorage.Get(dataKey);

            TextView tvStatusContent = findViewById(R.id.text_main_status_content);
            // Returns before touching anything when the status view is not in the current layout.
            if(tvStatusContent == null) return ;

            // Only codes 0, 2 and 3 also hide startProgressBar; codes 4 and 6 set WAITING but
            // leave the bar as it is, and 1, 5 and any other value change only the label.
            if(deviceStatus.contains("02-0")){
                tvStatusContent.setText("閒置中");

                // 開始/停止按鈕
                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_on_dashboard, null);
                btnPlayStop.setImageDrawable(image);
                mainActionStatus = WAITING;

                if(startProgressBar != null){
                    startProgressBar.setVisibility(View.INVISIBLE);
                }

            } else if(deviceStatus.contains("02-1")){
                tvStatusContent.setText("設定中");

            } else if(deviceStatus.contains("02-2")) {
                tvStatusContent.setText("執行中");

                // 開始/停止按鈕
                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_off_dashboard, null);
                btnPlayStop.setImageDrawable(image);
                mainActionStatus = CLEANING;

                if(startProgressBar != null){
                    startProgressBar.setVisibility(View.INVISIBLE);
                }

            } else if(deviceStatus.contains("02-3")) {
                tvStatusContent.setText("回家中");

                // 開始/停止按鈕
                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_off_dashboard, null);
                btnPlayStop.setImageDrawable(image);
                mainActionStatus = HOME;

                if(startProgressBar != null){
                    startProgressBar.setVisibility(View.INVISIBLE);
                }

            } else if(deviceStatus.contains("02-4")) {
                tvStatusContent.setText("充電中");

                // 開始/停止按鈕
                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_on_dashboard, null);
                btnPlayStop.setImageDrawable(image);
                mainActionStatus = WAITING;

            } else if(deviceStatus.contains("02-5")) {
                tvStatusContent.setText("睡覺中");

            } else if(deviceStatus.contains("02-6")) {
                tvStatusContent.setText("充電完成");

                // 開始/停止按鈕
                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_n_on_dashboard, null);
                btnPlayStop.setImageDrawable(image);
                mainActionStatus = WAITING;

            } else {
                tvStatusContent.setText("未知");
            }
        }
    };

    // 之字形、渦輪形、自動形、靠牆形、螺旋形
    UIHandler cleanModeHandler = new UIHandler() {

        // Used both to draw stored data and on replies. It needs modeLayout, so it does nothing
        // before initializeUIComponents has inflated it. With isRefresh false it also treats the
        // call as the reply ending a change: it cancels the shared countDownTimer, whichever wait
        // set it, and hides the working bar.
        @Override
        public void updateUI(String dataKey, boolean isRefresh) {

            if(modeLayout == null) return ;

            String workingModeStr = DataStorage.Get(dataKey);

            removeSelectedMarkCleanMode();

            // The first matching code in 1 to 5 order picks the mark.
            if(workingModeStr.contains("03-1")) {

                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_mode01_mode, null);
                ImageView im_mode_zig = modeLayout.findViewById(R.id.img_mode_zig);
                im_mode_zig.setImageDrawable(image);

            } else if(workingModeStr.contains("03-2")) {

                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_mode02_mode, null);
                ImageView im_mode_turbo = modeLayout.findViewById(R.id.img_mode_turbo);
                im_mode_turbo.setImageDrawable(image);

            } else if(workingModeStr.contains("03-3")) {

                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_mode03_mode, null);
                ImageView im_mode_auto = modeLayout.findViewById(R.id.img_mode_auto);
                im_mode_auto.setImageDrawable(image);

            } else if(workingModeStr.contains("03-4")) {

                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_mode04_mode, null);
                ImageView im_mode_wall = modeLayout.findViewById(R.id.img_mode_wall);
                im_mode_wall.setImageDrawable(image);

            } else if(workingModeStr.contains("03-5")) {

                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_mode05_mode, null);
                ImageView im_mode_sprial = modeLayout.findViewById(R.id.img_mode_sprial);
                im_mode_sprial.setImageDrawable(image);
            }

            if(isRefresh) {
                return;
            }

            // 已收到回應，停止等待
            if(countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            if(workingProgressBar != null && workingProgressBar.getVisibility() == View.VISIBLE) {
                workingProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    // 30、60、90、120、150 分鐘
    UIHandler workingDurationHandler = new UIHandler() {
        // Same flow as cleanModeHandler for the duration popup: reset the marks, mark the button
        // whose minutes appear as "04-30" to "04-150", and, when isRefresh is false, end the
        // pending wait. No minute pattern occurs inside another, so each value selects only one
        // button.
        @Override
        public void updateUI(String dataKey, boolean isRefresh) {

            if(modeLayout == null) return ;

            String workingModeStr = DataStorage.Get(dataKey);

            removeSelectedMarkWorkingDuration();

            if(workingModeStr.contains("04-30")) {
                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_time01_time, null);

                ImageView im_time_30 = durationLayout.findViewById(R.id.img_time_30);
                im_time_30.setImageDrawable(image);

            } else if(workingModeStr.contains("04-60")) {
                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_time02_time, null);

                ImageView im_time_60 = durationLayout.findViewById(R.id.img_time_60);
                im_time_60.setImageDrawable(image);

            } else if(workingModeStr.contains("04-90")) {
                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_time03_time, null);

                ImageView im_time_90 = durationLayout.findViewById(R.id.img_time_90);
                im_time_90.setImageDrawable(image);

            } else if(workingModeStr.contains("04-120")) {
                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_time04_time, null);

                ImageView im_time_120 = durationLayout.findViewById(R.id.img_time_120);
                im_time_120.setImageDrawable(image);

            } else if(workingModeStr.contains("04-150")) {
                Drawable image = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_p_time05_time, null);

                ImageView im_time_150 = durationLayout.findViewById(R.id.img_time_150);
                im_time_150.setImageDrawable(image);
            }

            if(isRefresh) {
                return;
            }

            // 已收到回應，停止等待
            if(countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            if(workingProgressBar != null && workingProgressBar.getVisibility() == View.VISIBLE) {
                workingProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    // 電池
    UIHandler batteryPowerHandler = new UIHandler() {

        // Exact string matches, so "WIFIMSG=05-1" is 10% and "WIFIMSG=05-10" is 100% without one
        // shadowing the other; step N shows N times 10%. A value containing NO_VALUE shows the
        // loading text, and anything else shows ERROR.
        @Override
        public void updateUI(String dataKey, boolean isRefresh) {

            String batteryPowerStr = DataStorage.Get(dataKey);
            TextView tvBatteryContent = findViewById(R.id.text_main_battery_level_content);
            if(tvBatteryContent == null) return ;

            if (batteryPowerStr.equals("WIFIMSG=05-0")) {
                tvBatteryContent.setText("0%");

            } else if (batteryPowerStr.equals("WIFIMSG=05-1")) {
                tvBatteryContent.setText("10%");

            } else if (batteryPowerStr.equals("WIFIMSG=05-2")) {
                tvBatteryContent.setText("20%");

            } else if (batteryPowerStr.equals("WIFIMSG=05-3")) {
                tvBatteryContent.setText("30%");

            } else if (batteryPowerStr.equals("WIFIMSG=05-4")) {
                tvBatteryContent.setText("40%");

            } else if (batteryPowerStr.equals("WIFIMSG=05-5")) {
                tvBatteryContent.setText("50%");

            } else if (batteryPowerStr.equals("WIFIMSG=05-6")) {
                tvBatteryContent.setText("60%");

            } else if (batteryPowerStr.equals("WIFIMSG=05-7")) {
                tvBatteryContent.setText("70%");

            } else if (batteryPowerStr.equals("WIFIMSG=05-8")) {
                tvBatteryContent.setText("80%");

            } else if (batteryPowerStr.equals("WIFIMSG=05-9")) {
                tvBatteryContent.setText("90%");

            } else if (batteryPowerStr.equals("WIFIMSG=05-10")) {
                tvBatteryContent.setText("100%");

            } else if (batteryPowerStr.contains(DataStorage.NO_VALUE)){
                tvBatteryContent.setText("讀取中…");

            } else {
                tvBatteryContent.setText("ERROR");
            }
        }
    };

    // 工作總時數（分鐘）換算為天、時、分
    UIHandler totalCleanTimeHandler = new UIHandler() {

        // The stored reply may hold several "+"-separated parts, and the first part containing
        // "WIFIMSG=12-" gives the total minutes. If none does, the total stays 0 and the label
        // reads 0 days, 0 hours, 0 minutes. A non-numeric remainder makes parseInt throw
        // NumberFormatException.
        @Override
        public void updateUI(String dataKey, boolean isRefresh) {

            String cleanMinutes = DataStorage.Get(dataKey);
            TextView tvTotalCleanTime = findViewById(R.id.text_main_total_clean_time);
            if (tvTotalCleanTime == null) return;

            int totalCleanTime = 0;

            String[] ary = cleanMinutes.split("\\+");

            for (String item : ary) {

                if (item.isEmpty()) continue;

                if (item.contains("WIFIMSG=12-")) {
                    cleanMinutes = item.replace("WIFIMSG=12-", "").trim();
                    totalCleanTime = Integer.parseInt(cleanMinutes);
                    break;
                }
            }

            // Example: 1565 minutes gives 26 hours and 5 minutes, shown as 1 day, 2 hours, 5
            // minutes.
            int hours = totalCleanTime / 60;
            int minutes = totalCleanTime % 60;

            tvTotalCleanTime.setText("工作總時數：" + hours / 24 + "天" + hours % 24 + "時" + minutes + "分");
        }
    };

    // 側刷剩餘壽命計算，公式=1-(當前使用時間/最大壽命)
    UIHandler sideBrushHandler = new UIHandler() {
        // Handles only replies containing "=13-"; the number after the prefix is usage, turned
        // into percent of life left. Nothing is drawn on screen, and the computed text is used
        // only to decide whether to notify. Example: 3600 gives (7200 - 3600) / 7200 × 100 = 50,
        // "50%", no notification.
        @Override
        public void updateUI(String dataKey, boolean isRefresh) {
            String info = DataStorage.Get(dataKey);
            if (info.contains("=13-")) {
                info = info.replace("WIFIMSG=13-","").trim();
                // 7200 is the side brush's full life in the same units as the reply. Casting to
                // int truncates toward zero, so any usage from 7129 up (past the full life too)
                // shows as "0%" or less and notifies. 7128 gives 1%.
                double SideBrush = 7200;
                double value = (SideBrush - Integer.parseInt(info)) / SideBrush * 100 ;
                String str = Integer.toString((int) value) + "%";
                if (str.equals("0%") || value < 0) {
                    sendNotification("", "請更換側刷");
                }
            }
        }
    };
    // HEPA濾網剩餘壽命計算，公式=1-(當前使用時間/最大壽命)
    UIHandler hepaHandler = new UIHandler() {
        // Same calculation for replies containing "=14-". Example: 2700 gives (5400 - 2700) / 5400
        // × 100 = 50, "50%", no notification; 5400 or more notifies.
        @Override
        public void updateUI(String dataKey, boolean isRefresh) {
            String info = DataStorage.Get(dataKey);
            if (info.contains("=14-")) {
                info = info.replace("WIFIMSG=14-","").trim();
                // 5400 is the HEPA full life. 1% is 54 units, so usage from 5347 up (past the full
                // life too) truncates to "0%" or less and notifies.
                double HEPA = 5400;
                double value = (HEPA - Integer.parseInt(info)) / HEPA * 100 ;
                String str = Integer.toString((int) value) + "%";
                if (str.equals("0%") || value < 0) {
                    sendNotification("", "請更換HEPA濾網");
                }
            }
        }
    };

    /**
     * One id names both the channel made in createNotificationChannel and the builder's channel in
     * sendNotification.
     */
    private final String CHANNEL_ID = "CHANNEL_ID";

    /**
     * Posts with the fixed id 100, so a later call replaces the earlier notification instead of
     * adding one; a brush and a HEPA warning from the same refresh leave only the last one shown.
     * Tapping it opens a fixed web address through an ACTION_VIEW intent.
     */
    private void sendNotification(String title, String message) {
        // 構造一個 PendingIntent，用戶點擊通知時開啟網頁
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-shop.example/shop"));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // 構造notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(JalvolixApplication.getContext(), CHANNEL_ID)
                .setSmallIcon(R.mipmap.img_jalvolix_logo)
                .setContentText(message)                                    // 設置通知內容
                .setContentIntent(pendingIntent)                            // 設置通知被點擊時啟動
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))    //顯示多行文字
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // 發送通知，參數1為通知的id
        NotificationManagerCompat.from(JalvolixApplication.getContext()).notify(100, mBuilder.build());
    }

    /**
     * Notification channels exist only from API 26 (O); on earlier versions this is skipped and
     * the builder's channel id has no effect.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "Test";
            String description ="description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            // 註冊通道，注意：通道只會註冊一次，即第一次執行才有效，後面更改channel的相關設置需要動態修改
            NotificationManager notificationManager = JalvolixApplication.getContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
