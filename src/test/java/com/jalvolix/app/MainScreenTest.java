package com.jalvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalvolix.app.connection.JalvolixConnection;
import com.jalvolix.app.connection.JalvolixSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Robot;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/** Jobs 1 and 3 to 9 on the robot's access point, against the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Robot robot;

    @Before
    public void setUp() {
        robot = TestRobot.start();
        Phone.setUp();
    }

    @Test
    public void theFirstDirectLinkAddsADeviceAndLaterOnesOpenTheMainScreen() {
        // The first launch must end on the add-device screen with link type FIRST_TIME after the
        // robot got the handshake; once the link is closed, a second launch reaches the main
        // screen as ROBOT_AP with the single-point status label.
        Phone.launch();
        Phone.waitForScreen(AddDeviceActivity.class, 30000);
        assertEquals(JalvolixConnection.Type.FIRST_TIME, JalvolixConnection.getInstance().getType());
        assertTrue(robot.hasReceived("WIFI+MSG:01-00-0"));

        JalvolixConnection.getInstance().closeConnection();
        Phone.launch();
        MainActivity main = Phone.waitForScreen(MainActivity.class, 30000);
        assertEquals(JalvolixConnection.Type.ROBOT_AP, JalvolixConnection.getInstance().getType());
        assertEquals("狀態\ufe31(單點)", TestRobot.text(main, R.id.text_main_status));
    }

    @Test
    public void theMainScreenShowsTheRobotsValues() {
        // A side-brush count of 7200 is set before the screen opens, so its first read of the
        // robot must raise the side-brush notification.
        robot.sideBrushUsed = 7200;
        MainActivity main = TestRobot.openMain();
        assertEquals("閒置中", TestRobot.text(main, R.id.text_main_status_content));
        assertEquals("70%", TestRobot.text(main, R.id.text_main_battery_level_content));
        assertEquals("工作總時數：1天1時0分", TestRobot.text(main, R.id.text_main_total_clean_time));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.img_main_clock).getVisibility());
        assertTrue(TestRobot.notifications().contains("請更換側刷"));

        // A day switched on, a worn HEPA filter, a battery reply out of range, and the screen comes back to the front.
        robot.days[3] = "11030060";
        robot.sideBrushUsed = 0;
        // 5400 equals the HEPA screen's budget, so (5400 - 5400) / 5400 leaves 0% and the HEPA
        // notification must appear; a battery value of 11 must show ERROR instead of a percentage.
        robot.hepaUsed = 5400;
        robot.battery = 11;
        TestRobot.reshow(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_main_clock).getVisibility());
        assertEquals("ERROR", TestRobot.text(main, R.id.text_main_battery_level_content));
        assertTrue(TestRobot.notifications().contains("請更換HEPA濾網"));
    }

    @Test
    public void playStopAndDockDriveTheRobot() {
        MainActivity main = TestRobot.openMain();
        // The play/stop key toggles: the first press must send 13-01-1 and show the running
        // status, the second 13-01-0 and the idle status.
        main.findViewById(R.id.img_main_play_stop).performClick();
        Phone.waitFor(() -> robot.status == 2 && "執行中".equals(TestRobot.text(main, R.id.text_main_status_content)), 10000);
        assertTrue(robot.hasReceived("WIFI+MSG:13-01-1"));
        assertEquals("執行中", TestRobot.text(main, R.id.text_main_status_content));

        main.findViewById(R.id.img_main_play_stop).performClick();
        Phone.waitFor(() -> "閒置中".equals(TestRobot.text(main, R.id.text_main_status_content)), 10000);
        assertTrue(robot.hasReceived("WIFI+MSG:13-01-0"));

        main.findViewById(R.id.img_main_dock).performClick();
        Phone.waitFor(() -> "回家中".equals(TestRobot.text(main, R.id.text_main_status_content)), 10000);
        assertTrue(robot.hasReceived("WIFI+MSG:14-00-0"));
        robot.clearReceived();
        // A second dock press while already heading home must only show the wait toast;
        // clearReceived before it lets the test prove no second 14-00-0 was sent.
        main.findViewById(R.id.img_main_dock).performClick();
        Phone.idle(1000);
        assertEquals("正在回家路上，請稍後…", TestRobot.toast());
        assertFalse(robot.hasReceived("WIFI+MSG:14-00-0"));
    }

    @Test
    public void driveKeysSendPressAndReleaseUntilAnswered() {
        MainActivity main = TestRobot.openMain();
        int[] keys = {R.id.img_main_up, R.id.img_main_down, R.id.img_main_left, R.id.img_main_right};
        String[] codes = {"UP", "DOWN", "LEFT", "RIGHT"};
        for (int i = 0; i < keys.length; i++) {
            View key = main.findViewById(keys[i]);
            // Each key gets a down and an up touch at the same point: down must send the -P code
            // and up the -R code, e.g. UP gives WIFI+UP-P, then WIFI+UP-R.
            key.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
            String press = "WIFI+" + codes[i] + "-P";
            assertTrue(press, Phone.waitFor(() -> robot.hasReceived(press), 5000));
            key.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
            String release = "WIFI+" + codes[i] + "-R";
            assertTrue(release, Phone.waitFor(() -> robot.hasReceived(release), 5000));
        }
        // Once answered, no key code is resent.
        Phone.idle(1000);
        // The regex matches every WIFI+<key>-P or -R code; two counts taken one second apart must
        // be equal.
        long sent = robot.received().stream().filter(c -> c.matches("WIFI\\+\\w+-[PR]")).count();
        Phone.idle(1000);
        assertEquals(sent, robot.received().stream().filter(c -> c.matches("WIFI\\+\\w+-[PR]")).count());
    }

    @Test
    public void theModePopupSendsAndMarksTheMode() {
        MainActivity main = TestRobot.openMain();
        main.findViewById(R.id.img_main_mode).performClick();
        Phone.idle(1500);
        // The auto entry starts with the marked image; after turbo is tapped and 08-01-2 sent, the
        // robot's mode must be 2, turbo must take the marked image and auto the unmarked one.
        assertEquals(R.mipmap.btn_p_mode03_mode, TestRobot.image(main.modeLayout.findViewById(R.id.img_mode_auto)));
        main.modeLayout.findViewById(R.id.img_mode_turbo).performClick();
        assertTrue(Phone.waitFor(() -> robot.hasReceived("WIFI+MSG:08-01-2"), 5000));
        Phone.idle(2000);
        assertEquals(2, robot.mode);
        assertEquals(R.mipmap.btn_p_mode02_mode, TestRobot.image(main.modeLayout.findViewById(R.id.img_mode_turbo)));
        assertEquals(R.mipmap.btn_n_mode03_mode, TestRobot.image(main.modeLayout.findViewById(R.id.img_mode_auto)));
    }

    @Test
    public void theTimePopupSendsAndMarksTheDuration() {
        MainActivity main = TestRobot.openMain();
        // The robot starts at 30 minutes so the mark can be seen moving: tapping 60 must send
        // 10-01-2, set the robot to 60 and unmark the 30 entry.
        robot.minutes = 30;
        main.findViewById(R.id.img_main_time).performClick();
        Phone.idle(1500);
        main.durationLayout.findViewById(R.id.img_time_60).performClick();
        assertTrue(Phone.waitFor(() -> robot.hasReceived("WIFI+MSG:10-01-2"), 5000));
        Phone.idle(2000);
        assertEquals(60, robot.minutes);
        assertEquals(R.mipmap.btn_p_time02_time, TestRobot.image(main.durationLayout.findViewById(R.id.img_time_60)));
        assertEquals(R.mipmap.btn_n_time01_time, TestRobot.image(main.durationLayout.findViewById(R.id.img_time_30)));
    }

    @Test
    public void openingTheMainScreenSetsTheRobotsClock() {
        // The expected clock is the day of week (u, Monday = 1) and HHmm in GMT+8 with the space
        // removed, e.g. Tuesday 09:05 gives 20905; the times before and after opening are both
        // accepted in case the minute turns in between.
        SimpleDateFormat format = new SimpleDateFormat("u HHmm");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String before = format.format(Calendar.getInstance().getTime()).replace(" ", "");
        TestRobot.openMain();
        String after = format.format(Calendar.getInstance().getTime()).replace(" ", "");
        assertTrue(robot.clock, robot.clock.equals(before) || robot.clock.equals(after));
    }

    @Test
    public void backTwiceClosesTheLinkAndTheApp() {
        TestRobot.openMain();
        // The first back press only shows the press-again toast; after the second, the socket must
        // not be ready and the link type must be NONE.
        Phone.back();
        assertEquals("再按一次即退出程式", TestRobot.toast());
        Phone.sent();
        Phone.back();
        Phone.idle(1500);
        // The close command is sent without waiting, and the socket closed at once, so only the closed link is certain.
        assertFalse(JalvolixSocket.isReady());
        assertEquals(JalvolixConnection.Type.NONE, JalvolixConnection.getInstance().getType());
        // The app counts as closed when no screen is current, the current one is finishing, or it
        // is no longer the main screen.
        assertTrue(Phone.current() == null || Phone.current().isFinishing() || !(Phone.current() instanceof MainActivity));
    }

    @Test
    public void whileLoadingTheButtonsOnlyAskToWait() {
        // With a link recorded as made before, the launch opens the main screen while it is still
        // loading, so the progress bar is up. In that state a menu tap only toasts, and a play tap
        // neither leaves the screen nor sends 13-01-1.
        TestRobot.linkedBefore();
        Phone.launch();
        MainActivity main = Phone.waitForScreen(MainActivity.class, 30000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());
        main.findViewById(R.id.img_main_menu).performClick();
        assertEquals("資料更新中，請稍後…", TestRobot.toast());
        main.findViewById(R.id.img_main_play_stop).performClick();
        Phone.idle(100);
        assertTrue(Phone.current() instanceof MainActivity);
        assertFalse(robot.hasReceived("WIFI+MSG:13-01-1"));
    }
}
