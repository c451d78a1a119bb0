/*
 * Shows and edits a seven-day schedule, where each row holds an on/off flag and a start time,
 * using GET_SCHEDULE to read it and SET_SCHEDULE to change it. On resume, each day is first drawn
 * from the reply already in DataStorage, then seven fresh requests are queued. Replies pass
 * through uiHandlerSchedule, which removes the reply prefix and hands the rest to the day setters.
 * Each setter parses the day, flag, hour and minute, colours its row and installs that row's
 * handlers. Tapping a row flips its flag; its arrow opens a time picker. The spinner's visibility
 * is a shared busy flag: while it shows, every row and title tap is refused with a toast.
 */
package com.jalvolix.app;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalvolix.app.Command.NextAction;
import com.jalvolix.app.Command.UIHandler;
import com.jalvolix.app.Command.JalvolixCommand;
import com.jalvolix.app.app_system.DataStorage;
import com.jalvolix.app.app_system.JalvolixActivity;
import com.jalvolix.app.app_system.JalvolixLog;
import com.jalvolix.app.connection.JalvolixConnection;

public class ScheduleActivity extends JalvolixActivity {
    /**
     * Besides showing progress, this view's visibility is the busy lock that every click handler
     * checks before acting. It is hidden by the day-7 reply, by the fallback timer, or at once
     * when no connection exists.
     */
    ProgressBar progressBar = null;

    ImageView btnTitle;

    /**
     * Row views for days 1 to 7, matching the day digit at the start of each reply. Each set is
     * looked up inside its day setter, so a row's fields stay null until that day's reply has been
     * drawn once.
     */
    ImageView btnItem1, btnItem2, btnItem3, btnItem4, btnItem5, btnItem6, btnItem7;
    TextView textItem1, textItem2, textItem3, textItem4, textItem5, textItem6, textItem7;
    TextView textDay1, textDay2, textDay3, textDay4, textDay5, textDay6, textDay7;
    ImageView btnItemArrow1, btnItemArrow2, btnItemArrow3, btnItemArrow4, btnItemArrow5, btnItemArrow6, btnItemArrow7;
    int itemIndex = 1;
    boolean isChanged = false;
    boolean isRefresh = true;
    /**
     * The fallback timer is shared by updateUIOnResume and the day-7 NextAction. Whichever hides
     * the spinner first cancels it and, in the NextAction case, clears it to null.
     */
    CountDownTimer countDownTimer = null;

    @Override
    protected void onResume() {
        // Brings the window back to full opacity, since the arrow handlers dim it to 0.5 while a
        // time picker is open.
        setBackgroundAlpha(1f);
        // updateUIOnResume uses progressBar without a null check, so it is resolved here before
        // super.onResume() runs.
        if (progressBar == null) {
            progressBar = findViewById(R.id.progressBar);
            progressBar.bringToFront();
        }
        super.onResume();
    }

    @Override
    protected void updateUIOnResume() {
        // The refresh runs only while some connection is up. With none, the spinner is just
        // hidden, which leaves the rows showing whatever they last showed.
        if (JalvolixConnection.getInstance().isAnyConnected()) {
            progressBar.setVisibility(View.VISIBLE);
            // This callback is attached only to the day-7 request, the last one queued. Its reply
            // is taken to mean the whole refresh has finished.
            NextAction nextAction = new NextAction() {
                @Override
                public void go(String response) {
                    // Only a reply that contains the day-7 marker clears the spinner. Any other
                    // response passed here leaves the spinner, and so the lock, in place until the
                    // timer ends.
                    if (response.contains("=01-7")) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                            // Cancelling and clearing the timer stops its onFinish from running
                            // later, and the next resume then sees no timer left to cancel.
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }
                        }
                    }
                }
            };

            // Draws all seven rows from the stored replies before any request goes out, so the
            // screen shows the last known schedule at once. Each call parses the stored text, so
            // each stored reply must have at least six characters once the prefix is removed, or
            // substring throws.
            uiHandlerSchedule.updateUI(JalvolixCommand.GET_SCHEDULE.getResponseKey() + "1", false);
            uiHandlerSchedule.updateUI(JalvolixCommand.GET_SCHEDULE.getResponseKey() + "2", false);
            uiHandlerSchedule.updateUI(JalvolixCommand.GET_SCHEDULE.getResponseKey() + "3", false);
            uiHandlerSchedule.updateUI(JalvolixCommand.GET_SCHEDULE.getResponseKey() + "4", false);
            uiHandlerSchedule.updateUI(JalvolixCommand.GET_SCHEDULE.getResponseKey() + "5", false);
            uiHandlerSchedule.updateUI(JalvolixCommand.GET_SCHEDULE.getResponseKey() + "6", false);
            uiHandlerSchedule.updateUI(JalvolixCommand.GET_SCHEDULE.getResponseKey() + "7", false);

            // Days 1 to 7 are queued one after another on the same command object, with a fresh
            // parameter set before each send. Day 1 uses the plain serialSend and the other six
            // pass 800, 0.
            JalvolixCommand.GET_SCHEDULE.setParameter("1").setUIHandler(uiHandlerSchedule).serialSend();
            JalvolixCommand.GET_SCHEDULE.setParameter("2").setUIHandler(uiHandlerSchedule).serialSend(800, 0);
            JalvolixCommand.GET_SCHEDULE.setParameter("3").setUIHandler(uiHandlerSchedule).serialSend(800, 0);
            JalvolixCommand.GET_SCHEDULE.setParameter("4").setUIHandler(uiHandlerSchedule).serialSend(800, 0);
            JalvolixCommand.GET_SCHEDULE.setParameter("5").setUIHandler(uiHandlerSchedule).serialSend(800, 0);
            JalvolixCommand.GET_SCHEDULE.setParameter("6").setUIHandler(uiHandlerSchedule).serialSend(800, 0);
            // Only this last request carries nextAction, so the spinner normally clears once the
            // day-7 reply comes back.
            JalvolixCommand.GET_SCHEDULE.setParameter("7").setUIHandler(uiHandlerSchedule).setNextAction(nextAction).serialSend(800, 0);

            // This is the fallback if the day-7 reply never arrives: after 20500 ms the spinner is
            // hidden anyway so the screen does not stay locked. Ticks come every 1000 ms and only
            // write a log line. A fallback left from an earlier resume is cancelled first.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new CountDownTimer(20500, 1000) {
                public void onTick(long milliSecondCount) {
                    // The remaining time is logged in whole seconds by integer division. For
                    // example, 19499 ms gives 19, and 999 ms gives 0.
                    JalvolixLog.Debug("CountDownTimer: " + milliSecondCount / 1000 + " 秒");
                }

                public void onFinish() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            };
            countDownTimer.start();
            isRefresh = false;
        } else {
            // With no connection there are no replies to wait for, so the lock is released at
            // once.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        // 表面
        ImageView img_bg = findViewById(R.id.img_schedule_bg);
        // Tapping the background hides the system bars again.
        img_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSystemUI();
            }
        });

        // title
        btnTitle = findViewById(R.id.img_schedule_menu_title);
        btnTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving is refused while a refresh or a SET request is pending. The toast text
                // means "Data updating, please wait…".
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                // Closes this screen and returns to the caller.
                finish();
            }
        });


        // 轉圈
        progressBar = findViewById(R.id.progressBar);
        progressBar.bringToFront();
        // The spinner starts out visible, so every tap is locked until updateUIOnResume or a reply
        // releases it.
        progressBar.setVisibility(View.VISIBLE);

        // With no connection the lock is released here, because updateUIOnResume will not start a
        // refresh either.
        if (!JalvolixConnection.getInstance().isAnyConnected()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Changes the opacity of the whole window through its layout attributes. A value of 0.5 dims
     * it behind a picker and 1 restores it.
     */
    public void setBackgroundAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Called both for the cached redraw in updateUIOnResume and as the handler for every GET and
     * SET request on this screen. It always reads the reply from DataStorage by key rather than
     * from an argument, and it ignores isCancel.
     */
    UIHandler uiHandlerSchedule = new UIHandler() {
        @Override
        public void updateUI(String key, boolean isCancel) {
            // Removes the reply prefix and leaves the fields in this order: day digit, on/off
            // digit, two hour digits, two minute digits, then duration. For example,
            // "WIFIMSG=01-110730015" becomes "110730015".
            final String response = DataStorage.Get(key).replace("WIFIMSG=01-", "");

            // 星期一~星期日，ON/OFF，時，分，工作時間
            if (key.equals(JalvolixCommand.GET_SCHEDULE.getResponseKey() + "1")) {//週一
                setMonday(response);
            } else if (key.equals(JalvolixCommand.GET_SCHEDULE.getResponseKey() + "2")) {//週二
                setTuesday(response);
            } else if (key.equals(JalvolixCommand.GET_SCHEDULE.getResponseKey() + "3")) {//週三
                setWednesday(response);
            } else if (key.equals(JalvolixCommand.GET_SCHEDULE.getResponseKey() + "4")) {//週四
                setThursday(response);
            } else if (key.equals(JalvolixCommand.GET_SCHEDULE.getResponseKey() + "5")) {//週五
                setFriday(response);
            } else if (key.equals(JalvolixCommand.GET_SCHEDULE.getResponseKey() + "6")) {//週六
                setSaturday(response);
            } else if (key.equals(JalvolixCommand.GET_SCHEDULE.getResponseKey() + "7")) {//週日
                setSunday(response);
            }
        }
    };

    /**
     * Builds, but does not show, a time picker for one day. Choosing a time turns that day on at
     * the new time, and cancelling turns the day off at its old time. Both paths end with
     * SET_SCHEDULE sent through the handler passed in.
     */
    private TimePickerDialog buildTimerPicker(final String dayInt, final String currenthour, final String currentMinute, final UIHandler uiHandler) {
        // The starting hour and minute are parsed from the two-digit strings shown in the row, so
        // both must be numeric or parseInt throws. The final false selects a 12-hour clock face.
        TimePickerDialog timerPicker = new TimePickerDialog(ScheduleActivity.this,
                new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        setBackgroundAlpha(1f);
                        // Pads to two digits so the parameter keeps its fixed field positions; for
                        // example, 8 becomes "08".
                        String _hour = String.format("%02d", hourOfDay);
                        String _minute = String.format("%02d", minute);
                        String _duration = getWorkDuration();

                        // Choosing a time always sends the "on" flag. For example, day "3" at 8:05
                        // with duration "015" gives "3" + "1" + "08" + "05" + "015" = "310805015".
                        String parameter = dayInt + "1" + _hour + _minute + _duration;

                        // Passes the GET_SCHEDULE response key followed by the exact parameter
                        // sent as the expected response. Replies then come back to the same
                        // handler that draws the rows.
                        JalvolixCommand.SET_SCHEDULE.setParameter(parameter)
                                .setUIHandler(uiHandler)
                                .setExpectedResponse(JalvolixCommand.GET_SCHEDULE.getResponseKey() + parameter)
                                .serialSend();
                    }
                }, Integer.parseInt(currenthour), Integer.parseInt(currentMinute), false);

        // Dismissing the picker without choosing a time still sends a command, and it is not a
        // no-op.
        timerPicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                setBackgroundAlpha(1f);

                String _duration = getWorkDuration();

                // Cancelling sends the "off" flag with the time that was shown before. For
                // example, day "2" showing 07:30 gives "2" + "0" + "07" + "30" + duration.
                String parameter = dayInt + "0" + currenthour + currentMinute + _duration;

                JalvolixCommand.SET_SCHEDULE.setParameter(parameter)
                        .setUIHandler(uiHandler)
                        .setExpectedResponse(JalvolixCommand.GET_SCHEDULE.getResponseKey() + parameter)
                        .serialSend();
            }
        });
        return timerPicker;
    }

    /**
     * Draws the Monday row, but first checks the day digit in the reply itself. A reply for
     * another day is sent to that day's setter, so the reply's own day decides which row changes,
     * even when the key said day 1.
     */
    private void setMonday(String response) {
        // 星期一~星期日，ON/OFF，時，分，工作時間
        final String day = response.substring(0, 1);
        // Forwarding cannot loop, because the receiving setter matches its own digit and stops
        // there. A first character outside 1 to 7 goes to no setter and draws nothing.
        if (day.equals("2")) {//週二
            setTuesday(response);
        } else if (day.equals("3")) {//週三
            setWednesday(response);
        } else if (day.equals("4")) {//週四
            setThursday(response);
        } else if (day.equals("5")) {//週五
            setFriday(response);
        } else if (day.equals("6")) {//週六
            setSaturday(response);
        } else if (day.equals("7")) {//週日
            setSunday(response);
        }
        // This return is also reached after forwarding, so this method never also draws its own
        // row with another day's data.
        if (!day.equals("1")) return;

        // Fixed positions, traced on "110730015": status "1", hour "07", minute "30", duration
        // "015". Any reply shorter than six characters throws here.
        final String status = response.substring(1, 2);
        final String hour = response.substring(2, 4);
        final String minute = response.substring(4, 6);
        final String duration = response.substring(6, response.length());

        // The views are looked up again on every reply, which also fills the row fields used by
        // the click handlers below.
        textItem1 = findViewById(R.id.text_schedule_item1_content);
        textDay1 = findViewById(R.id.text_schedule_item1);
        btnItem1 = findViewById(R.id.img_schedule_menu_item1);

        textItem1.setText(hour + ":" + minute);
        // Flag "0" (off) greys both the time and the day label. Any other flag shows the time in
        // the accent colour and the day label in a darker grey.
        if (status.equals("0")) {
            textItem1.setTextColor(getResources().getColor(R.color.colorGray4));
            textDay1.setTextColor(getResources().getColor(R.color.colorGray4));
        } else {
            textItem1.setTextColor(getResources().getColor(R.color.colorAccent2));
            textDay1.setTextColor(getResources().getColor(R.color.colorGray2));
        }
        // A new listener replaces the old one on every reply, so the captured status and day
        // always belong to the most recently drawn reply.
        btnItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The busy lock: while the spinner is visible, the tap only shows the please-wait
                // toast.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                // The time is read back from the row text ("07:30" gives "07" and "30"), not from
                // the reply, so the text must stay in HH:MM form.
                final String _hour = textItem1.getText().toString().substring(0, 2);
                final String _minute = textItem1.getText().toString().substring(3, 5);
                String _duration = getWorkDuration();

                String parameter = "";
                // Flips the flag drawn in the row and keeps the same time. For example, with
                // status "0" and 07:30 on day 1, the parameter is "1107300" plus the duration.
                if (status.equals("0")) {
                    parameter = day + "1" + _hour + _minute + _duration;
                } else {
                    parameter = day + "0" + _hour + _minute + _duration;
                }

                // The new flag is drawn only when a reply comes back through uiHandlerSchedule.
                // Tapping does not recolour the row directly.
                JalvolixCommand.SET_SCHEDULE.setParameter(parameter)
                        .setUIHandler(uiHandlerSchedule)
                        .setExpectedResponse(JalvolixCommand.GET_SCHEDULE.getResponseKey() + parameter)
                        .serialSend();
            }
        });

        btnItemArrow1 = findViewById(R.id.img_schedule_arrow1);
        // The arrow opens a time picker that starts at the time now shown in the row.
        btnItemArrow1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // The window is dimmed while the picker is open. The picker's set and cancel paths
                // both restore it, and so does onResume.
                setBackgroundAlpha(0.5f);
                final String _hour = textItem1.getText().toString().substring(0, 2);
                final String _minute = textItem1.getText().toString().substring(3, 5);

                // The day is passed as the literal "1" to match this row, not the captured day
                // digit. The two agree because this code runs only when the digit is "1".
                TimePickerDialog timerPicker = buildTimerPicker("1", _hour, _minute, uiHandlerSchedule);
                timerPicker.show();
            }
        });
    }

    /**
     * Does the same job as setMonday for day digit "2" and the second row's views, including
     * forwarding replies that belong to other days.
     */
    private void setTuesday(String response) {
        final String day = response.substring(0, 1);
        if (day.equals("1")) {//週一
            setMonday(response);
        } else if (day.equals("3")) {//週三
            setWednesday(response);
        } else if (day.equals("4")) {//週四
            setThursday(response);
        } else if (day.equals("5")) {//週五
            setFriday(response);
        } else if (day.equals("6")) {//週六
            setSaturday(response);
        } else if (day.equals("7")) {//週日
            setSunday(response);
        }
        // Replies for days other than 2 stop here, after being forwarded above.
        if (!day.equals("2")) return;

        final String status = response.substring(1, 2);
        final String hour = response.substring(2, 4);
        final String minute = response.substring(4, 6);
        final String duration = response.substring(6, response.length());

        textItem2 = findViewById(R.id.text_schedule_item2_content);
        textDay2 = findViewById(R.id.text_schedule_item2);
        btnItem2 = findViewById(R.id.img_schedule_menu_item2);

        textItem2.setText(hour + ":" + minute);
        if (status.equals("0")) {
            textItem2.setTextColor(getResources().getColor(R.color.colorGray4));
            textDay2.setTextColor(getResources().getColor(R.color.colorGray4));
        } else {
            textItem2.setTextColor(getResources().getColor(R.color.colorAccent2));
            textDay2.setTextColor(getResources().getColor(R.color.colorGray2));
        }
        // Flips Tuesday between on and off at its shown time, using the status of the reply last
        // drawn.
        btnItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                final String _hour = textItem2.getText().toString().substring(0, 2);
                final String _minute = textItem2.getText().toString().substring(3, 5);
                String _duration = getWorkDuration();

                String parameter = "";
                if (status.equals("0")) {
                    parameter = day + "1" + _hour + _minute + _duration;
                } else {
                    parameter = day + "0" + _hour + _minute + _duration;
                }

                JalvolixCommand.SET_SCHEDULE.setParameter(parameter)
                        .setUIHandler(uiHandlerSchedule)
                        .setExpectedResponse(JalvolixCommand.GET_SCHEDULE.getResponseKey() + parameter)
                        .serialSend();
            }
        });

        btnItemArrow2 = findViewById(R.id.img_schedule_arrow2);
        // Opens the Tuesday picker, which is blocked while the spinner shows. Choosing a time
        // turns Tuesday on, and cancelling turns it off.
        btnItemArrow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                setBackgroundAlpha(0.5f);
                final String _hour = textItem2.getText().toString().substring(0, 2);
                final String _minute = textItem2.getText().toString().substring(3, 5);

                TimePickerDialog timerPicker = buildTimerPicker("2", _hour, _minute, uiHandlerSchedule);
                timerPicker.show();
            }
        });
    }

    /**
     * Mirrors the other day setters for digit "3" and the third row. The forwarding table leaves
     * out only its own digit.
     */
    private void setWednesday(String response) {
        final String day = response.substring(0, 1);
        if (day.equals("1")) {//週一
            setMonday(response);
        } else if (day.equals("2")) {//週二
            setTuesday(response);
        } else if (day.equals("4")) {//週四
            setThursday(response);
        } else if (day.equals("5")) {//週五
            setFriday(response);
        } else if (day.equals("6")) {//週六
            setSaturday(response);
        } else if (day.equals("7")) {//週日
            setSunday(response);
        }
        if (!day.equals("3")) return;

        final String status = response.substring(1, 2);
        final String hour = response.substring(2, 4);
        final String minute = response.substring(4, 6);
        final String duration = response.substring(6, response.length());

        textItem3 = findViewById(R.id.text_schedule_item3_content);
        textDay3 = findViewById(R.id.text_schedule_item3);
        btnItem3 = findViewById(R.id.img_schedule_menu_item3);

        textItem3.setText(hour + ":" + minute);
        if (status.equals("0")) {
            textItem3.setTextColor(getResources().getColor(R.color.colorGray4));
            textDay3.setTextColor(getResources().getColor(R.color.colorGray4));
        } else {
            textItem3.setTextColor(getResources().getColor(R.color.colorAccent2));
            textDay3.setTextColor(getResources().getColor(R.color.colorGray2));
        }
        // Sends "3" plus the flipped flag, the shown HH and MM, and the stored duration.
        btnItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                final String _hour = textItem3.getText().toString().substring(0, 2);
                final String _minute = textItem3.getText().toString().substring(3, 5);
                String _duration = getWorkDuration();

                String parameter = "";
                if (status.equals("0")) {
                    parameter = day + "1" + _hour + _minute + _duration;
                } else {
                    parameter = day + "0" + _hour + _minute + _duration;
                }

                JalvolixCommand.SET_SCHEDULE.setParameter(parameter)
                        .setUIHandler(uiHandlerSchedule)
                        .setExpectedResponse(JalvolixCommand.GET_SCHEDULE.getResponseKey() + parameter)
                        .serialSend();
            }
        });

        btnItemArrow3 = findViewById(R.id.img_schedule_arrow3);
        // Starts the picker at Wednesday's shown time. Parsing fails if that text does not begin
        // with two numeric hour digits.
        btnItemArrow3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                setBackgroundAlpha(0.5f);
                final String _hour = textItem3.getText().toString().substring(0, 2);
                final String _minute = textItem3.getText().toString().substring(3, 5);

                TimePickerDialog timerPicker = buildTimerPicker("3", _hour, _minute, uiHandlerSchedule);
                timerPicker.show();
            }
        });
    }

    /**
     * Thursday's version, for digit "4" and the fourth row. Only a reply whose first character is
     * "4" gets past the return below.
     */
    private void setThursday(String response) {
        final String day = response.substring(0, 1);
        if (day.equals("1")) {//週一
            setMonday(response);
        } else if (day.equals("2")) {//週二
            setTuesday(response);
        } else if (day.equals("3")) {//週三
            setWednesday(response);
        } else if (day.equals("5")) {//週五
            setFriday(response);
        } else if (day.equals("6")) {//週六
            setSaturday(response);
        } else if (day.equals("7")) {//週日
            setSunday(response);
        }
        if (!day.equals("4")) return;

        final String status = response.substring(1, 2);
        final String hour = response.substring(2, 4);
        final String minute = response.substring(4, 6);
        final String duration = response.substring(6, response.length());

        textItem4 = findViewById(R.id.text_schedule_item4_content);
        textDay4 = findViewById(R.id.text_schedule_item4);
        btnItem4 = findViewById(R.id.img_schedule_menu_item4);

        textItem4.setText(hour + ":" + minute);
        if (status.equals("0")) {
            textItem4.setTextColor(getResources().getColor(R.color.colorGray4));
            textDay4.setTextColor(getResources().getColor(R.color.colorGray4));
        } else {
            textItem4.setTextColor(getResources().getColor(R.color.colorAccent2));
            textDay4.setTextColor(getResources().getColor(R.color.colorGray2));
        }

        // Taps are ignored while busy. Otherwise this toggles Thursday using the status captured
        // when this listener was installed.
        btnItem4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                final String _hour = textItem4.getText().toString().substring(0, 2);
                final String _minute = textItem4.getText().toString().substring(3, 5);
                String _duration = getWorkDuration();

                String parameter = "";
                if (status.equals("0")) {
                    parameter = day + "1" + _hour + _minute + _duration;
                } else {
                    parameter = day + "0" + _hour + _minute + _duration;
                }

                JalvolixCommand.SET_SCHEDULE.setParameter(parameter)
                        .setUIHandler(uiHandlerSchedule)
                        .setExpectedResponse(JalvolixCommand.GET_SCHEDULE.getResponseKey() + parameter)
                        .serialSend();
            }
        });

        btnItemArrow4 = findViewById(R.id.img_schedule_arrow4);
        // Dims the window and opens the Thursday picker with day "4".
        btnItemArrow4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                setBackgroundAlpha(0.5f);
                final String _hour = textItem4.getText().toString().substring(0, 2);
                final String _minute = textItem4.getText().toString().substring(3, 5);

                TimePickerDialog timerPicker = buildTimerPicker("4", _hour, _minute, uiHandlerSchedule);
                timerPicker.show();
            }
        });
    }

    /**
     * Friday's version, for digit "5" and the fifth row. It forwards every other valid digit
     * before the guard.
     */
    private void setFriday(String response) {
        final String day = response.substring(0, 1);
        if (day.equals("1")) {//週一
            setMonday(response);
        } else if (day.equals("2")) {//週二
            setTuesday(response);
        } else if (day.equals("3")) {//週三
            setWednesday(response);
        } else if (day.equals("4")) {//週四
            setThursday(response);
        } else if (day.equals("6")) {//週六
            setSaturday(response);
        } else if (day.equals("7")) {//週日
            setSunday(response);
        }
        if (!day.equals("5")) return;

        final String status = response.substring(1, 2);
        final String hour = response.substring(2, 4);
        final String minute = response.substring(4, 6);
        final String duration = response.substring(6, response.length());

        textItem5 = findViewById(R.id.text_schedule_item5_content);
        textDay5 = findViewById(R.id.text_schedule_item5);
        btnItem5 = findViewById(R.id.img_schedule_menu_item5);

        textItem5.setText(hour + ":" + minute);
        if (status.equals("0")) {
            textItem5.setTextColor(getResources().getColor(R.color.colorGray4));
            textDay5.setTextColor(getResources().getColor(R.color.colorGray4));
        } else {
            textItem5.setTextColor(getResources().getColor(R.color.colorAccent2));
            textDay5.setTextColor(getResources().getColor(R.color.colorGray2));
        }

        // The toggle for Friday: flag "0" drawn here becomes "1" in the command, and any other
        // flag becomes "0".
        btnItem5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                final String _hour = textItem5.getText().toString().substring(0, 2);
                final String _minute = textItem5.getText().toString().substring(3, 5);
                String _duration = getWorkDuration();

                String parameter = "";
                if (status.equals("0")) {
                    parameter = day + "1" + _hour + _minute + _duration;
                } else {
                    parameter = day + "0" + _hour + _minute + _duration;
                }

                JalvolixCommand.SET_SCHEDULE.setParameter(parameter)
                        .setUIHandler(uiHandlerSchedule)
                        .setExpectedResponse(JalvolixCommand.GET_SCHEDULE.getResponseKey() + parameter)
                        .serialSend();
            }
        });

        btnItemArrow5 = findViewById(R.id.img_schedule_arrow5);
        // Friday's picker; choosing a time sends flag "1", and cancelling sends flag "0" with the
        // old time.
        btnItemArrow5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                setBackgroundAlpha(0.5f);
                final String _hour = textItem5.getText().toString().substring(0, 2);
                final String _minute = textItem5.getText().toString().substring(3, 5);

                TimePickerDialog timerPicker = buildTimerPicker("5", _hour, _minute, uiHandlerSchedule);
                timerPicker.show();
            }
        });
    }

    /**
     * Saturday's version, for digit "6" and the sixth row.
     */
    private void setSaturday(String response) {
        final String day = response.substring(0, 1);
        if (day.equals("1")) {//週一
            setMonday(response);
        } else if (day.equals("2")) {//週二
            setTuesday(response);
        } else if (day.equals("3")) {//週三
            setWednesday(response);
        } else if (day.equals("4")) {//週四
            setThursday(response);
        } else if (day.equals("5")) {//週五
            setFriday(response);
        } else if (day.equals("7")) {//週日
            setSunday(response);
        }
        if (!day.equals("6")) return;

        final String status = response.substring(1, 2);
        final String hour = response.substring(2, 4);
        final String minute = response.substring(4, 6);
        final String duration = response.substring(6, response.length());

        textItem6 = findViewById(R.id.text_schedule_item6_content);
        textDay6 = findViewById(R.id.text_schedule_item6);
        btnItem6 = findViewById(R.id.img_schedule_menu_item6);

        textItem6.setText(hour + ":" + minute);
        if (status.equals("0")) {
            textItem6.setTextColor(getResources().getColor(R.color.colorGray4));
            textDay6.setTextColor(getResources().getColor(R.color.colorGray4));
        } else {
            textItem6.setTextColor(getResources().getColor(R.color.colorAccent2));
            textDay6.setTextColor(getResources().getColor(R.color.colorGray2));
        }
        // The toggle for Saturday, read from the sixth row's HH:MM text.
        btnItem6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                final String _hour = textItem6.getText().toString().substring(0, 2);
                final String _minute = textItem6.getText().toString().substring(3, 5);
                String _duration = getWorkDuration();

                String parameter = "";
                if (status.equals("0")) {
                    parameter = day + "1" + _hour + _minute + _duration;
                } else {
                    parameter = day + "0" + _hour + _minute + _duration;
                }

                JalvolixCommand.SET_SCHEDULE.setParameter(parameter)
                        .setUIHandler(uiHandlerSchedule)
                        .setExpectedResponse(JalvolixCommand.GET_SCHEDULE.getResponseKey() + parameter)
                        .serialSend();
            }
        });

        btnItemArrow6 = findViewById(R.id.img_schedule_arrow6);
        // Opens the Saturday picker with day "6", starting from the shown time.
        btnItemArrow6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                setBackgroundAlpha(0.5f);
                final String _hour = textItem6.getText().toString().substring(0, 2);
                final String _minute = textItem6.getText().toString().substring(3, 5);

                TimePickerDialog timerPicker = buildTimerPicker("6", _hour, _minute, uiHandlerSchedule);
                timerPicker.show();
            }
        });
    }

    /**
     * Sunday's version, for digit "7" and the seventh row. It receives both cached redraws and the
     * day-7 refresh reply.
     */
    private void setSunday(String response) {
        final String day = response.substring(0, 1);
        if (day.equals("1")) {//週一
            setMonday(response);
        } else if (day.equals("2")) {//週二
            setTuesday(response);
        } else if (day.equals("3")) {//週三
            setWednesday(response);
        } else if (day.equals("4")) {//週四
            setThursday(response);
        } else if (day.equals("5")) {//週五
            setFriday(response);
        } else if (day.equals("6")) {//週六
            setSaturday(response);
        }
        // Only a reply starting with "7" draws the Sunday row. The spinner itself is cleared by
        // the NextAction, not here.
        if (!day.equals("7")) return;

        final String status = response.substring(1, 2);
        final String hour = response.substring(2, 4);
        final String minute = response.substring(4, 6);
        final String duration = response.substring(6, response.length());

        textItem7 = findViewById(R.id.text_schedule_item7_content);
        textDay7 = findViewById(R.id.text_schedule_item7);
        btnItem7 = findViewById(R.id.img_schedule_menu_item7);

        textItem7.setText(hour + ":" + minute);
        if (status.equals("0")) {
            textItem7.setTextColor(getResources().getColor(R.color.colorGray4));
            textDay7.setTextColor(getResources().getColor(R.color.colorGray4));
        } else {
            textItem7.setTextColor(getResources().getColor(R.color.colorAccent2));
            textDay7.setTextColor(getResources().getColor(R.color.colorGray2));
        }
        // The toggle for Sunday; the new state appears only after the SET reply is drawn.
        btnItem7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                final String _hour = textItem7.getText().toString().substring(0, 2);
                final String _minute = textItem7.getText().toString().substring(3, 5);
                String _duration = getWorkDuration();

                String parameter = "";
                if (status.equals("0")) {
                    parameter = day + "1" + _hour + _minute + _duration;
                } else {
                    parameter = day + "0" + _hour + _minute + _duration;
                }

                JalvolixCommand.SET_SCHEDULE.setParameter(parameter)
                        .setUIHandler(uiHandlerSchedule)
                        .setExpectedResponse(JalvolixCommand.GET_SCHEDULE.getResponseKey() + parameter)
                        .serialSend();
            }
        });

        btnItemArrow7 = findViewById(R.id.img_schedule_arrow7);
        // Opens the Sunday picker with day "7", dimming the window until it is set or cancelled.
        btnItemArrow7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(ScheduleActivity.this, "資料更新中，請稍後…", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                setBackgroundAlpha(0.5f);
                final String _hour = textItem7.getText().toString().substring(0, 2);
                final String _minute = textItem7.getText().toString().substring(3, 5);

                TimePickerDialog timerPicker = buildTimerPicker("7", _hour, _minute, uiHandlerSchedule);
                timerPicker.show();
            }
        });
    }

    /**
     * Returns the working-duration field appended to every SET_SCHEDULE parameter, taken from the
     * stored GET_WORKING_DURATION reply. This screen never requests it, so it depends on whatever
     * value is already in storage.
     */
    private String getWorkDuration() {
        //目前工作時間
        String duration_key = JalvolixCommand.GET_WORKING_DURATION.getResponseKey();
        // Removes the response key from the stored reply, leaving just the value.
        String duration_result = DataStorage.Get(duration_key).replace(duration_key, "");
        // A two-character value gets a leading zero so the field has three characters; for
        // example, "15" becomes "015". Values of any other length are returned as they are.
        if(duration_result.length() == 2) {
            duration_result = "0" + duration_result;
        }
        return duration_result;
    }
}
