package com.jalvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;

import com.jalvolix.app.connection.JalvolixConnection;
import com.jalvolix.app.connection.JalvolixSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Robot;

/** Jobs 14 (robot notices) and 16 (link lost), against the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Expected notification texts for notice codes 1 to 10, in order: code n maps to index n - 1,
     * so code 9 expects the ninth text.
     */
    private static final String[] NOTICES = {"請幫我安裝好集塵盒", "請把我放在地面", "請協助我脫困", "請聯繫智寶客服檢測風機",
            "請幫我移除中掃或邊刷上的異物", "請幫我移除輪子上的異物", "請把我放回平地", "請幫我擦拭吸塵口內的灰塵感應眼", "已完成清掃", "已完成充電"};
    private Robot robot;

    @Before
    public void setUp() {
        robot = TestRobot.start();
        Phone.setUp();
    }

    /**
     * Returns null when no alert has been shown or the latest one is no longer showing, so a
     * waitFor on a dialog text keeps failing while no dialog is up.
     */
    private static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(Shadows.shadowOf(dialog).getMessage());
    }

    @Test
    public void eachRobotNoticeBecomesANotification() {
        TestRobot.openMain();
        // Each notice is awaited before the next is sent, so a failure names the text of the one
        // code that produced no notification.
        for (int n = 1; n <= 10; n++) {
            robot.notice(n);
            String expected = NOTICES[n - 1];
            assertTrue(expected, Phone.waitFor(() -> TestRobot.notifications().contains(expected), 5000));
        }
        // Each has its heading, and a tap opens the main screen.
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first entry in the shadow's list is checked for heading and tap target.
        Notification last = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("狀態通知", String.valueOf(last.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(Shadows.shadowOf(last.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(last.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aLostLinkIsLookedForAgain() {
        MainActivity main = TestRobot.openMain();
        // Stopping the robot must first bring up the search-again dialog, then the not-found
        // dialog, and end with link type NONE.
        robot.stop();
        assertTrue(Phone.waitFor(() -> "重新尋找智小兔…".equals(dialog()), 10000));
        assertTrue(Phone.waitFor(() -> "找不到智小兔…".equals(dialog()), 10000));
        assertEquals(JalvolixConnection.Type.NONE, JalvolixConnection.getInstance().getType());

        // Back on its Wi-Fi, the robot is linked again.
        TestRobot.start();
        // The test restarts the robot, then sends a Wi-Fi-connected broadcast; the link must
        // return as ROBOT_AP within 15 s before the screen is refreshed.
        Phone.broadcastWifiConnected();
        assertTrue(Phone.waitFor(() -> JalvolixConnection.getInstance().getType() == JalvolixConnection.Type.ROBOT_AP, 15000));
        TestRobot.refreshed(main);

        // The robot vanishes and answers again while the app looks for it.
        Phone.idle(2500);
        // This time the robot returns while the search-again dialog is still up, so the search
        // must end in the success dialog with ROBOT_AP rather than in not-found.
        robot.stop();
        assertTrue(Phone.waitFor(() -> "重新尋找智小兔…".equals(dialog()), 10000));
        TestRobot.start();
        assertTrue(Phone.waitFor(() -> "連線智小兔成功".equals(dialog()), 15000));
        assertEquals(JalvolixConnection.Type.ROBOT_AP, JalvolixConnection.getInstance().getType());
    }

    @Test
    public void aLinkTheRobotClosesIsOpenedAgain() {
        TestRobot.openMain();
        robot.clearReceived();
        // closeConnections drops the link from the robot's side; a fresh WIFI+MSG:01-00-0 on the
        // robot shows the app reopened it without any user step.
        robot.closeConnections();
        assertTrue(Phone.waitFor(() -> robot.hasReceived("WIFI+MSG:01-00-0"), 10000));
        assertEquals(JalvolixConnection.Type.ROBOT_AP, JalvolixConnection.getInstance().getType());

        // A link opened by host name is opened again too.
        JalvolixConnection.getInstance().closeConnection();
        // After closeConnection, a socket opened by host name and port must be reopenable through
        // reopenSocket; it is closed again at the end.
        assertNotNull(JalvolixSocket.openSocket("localhost", Robot.PORT));
        assertTrue(JalvolixSocket.reopenSocket());
        JalvolixSocket.closeSocket();
    }

    @Test
    public void aLinkFoundAgainOnlyAfterTheReconnectionWaitIsStillWatched() throws InterruptedException {
        TestRobot.openMain();
        Phone.idle(2500);
        // The robot vanishes (the app's reopen fails at once), and comes back slow to answer.
        robot.stop();
        Thread.sleep(1000);
        TestRobot.start();
        // Adding the handshake to unanswered keeps the robot from replying to it, so the wait
        // below needs two handshakes before the link is expected back as ROBOT_AP.
        robot.unanswered.add("WIFI+MSG:01-00-0");
        assertTrue(Phone.waitFor(() -> "重新尋找智小兔…".equals(dialog()), 10000));
        assertTrue(Phone.waitFor(() -> robot.received().stream().filter("WIFI+MSG:01-00-0"::equals).count() == 2, 20000));
        Phone.idle(2500);
        assertEquals(JalvolixConnection.Type.ROBOT_AP, JalvolixConnection.getInstance().getType());

        // The next loss is noticed as well.
        robot.stop();
        assertTrue(Phone.waitFor(() -> "重新尋找智小兔…".equals(dialog()), 10000));
    }

    @Test
    public void theReconnectionScreenEnablesItsButtonOnceTheRobotAnswers() {
        ReConnectionActivity screen = Phone.open(ReConnectionActivity.class);
        Button button = screen.findViewById(R.id.button);
        // The button starts disabled and must be enabled within 8 s of the robot answering; after
        // an 11 s idle the status text must read the found message.
        assertFalse(button.isEnabled());
        assertTrue(Phone.waitFor(button::isEnabled, 8000));
        Phone.idle(11000);
        assertEquals("找到智小兔！", TestRobot.text(screen, R.id.textView2));
        button.performClick();
        Phone.waitForScreen(MainActivity.class, 2000);

        // With the link closed and the robot stopped, a second copy of the screen must end on the
        // unreachable text with its button still disabled.
        JalvolixConnection.getInstance().closeConnection();
        robot.stop();
        ReConnectionActivity again = Phone.open(ReConnectionActivity.class);
        Phone.idle(11000);
        assertEquals("連絡不上智小兔！", TestRobot.text(again, R.id.textView2));
        assertFalse(((Button) again.findViewById(R.id.button)).isEnabled());

        // Sent to the background before the robot answers, and back: it still finds the robot.
        TestRobot.start();
        ReConnectionActivity third = Phone.open(ReConnectionActivity.class);
        Phone.home();
        Phone.returnToApp();
        assertTrue(Phone.waitFor(((Button) third.findViewById(R.id.button))::isEnabled, 8000));
    }
}
