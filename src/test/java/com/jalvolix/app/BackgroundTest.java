package com.jalvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvolix.app.connection.JalvolixConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Robot;

/**
 * Job 17: the whole app going to the background. Alone in its class (its own JVM), since the
 * process lifecycle that androidx keeps starts once a process.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void goingToTheBackgroundClosesTheLinkAndResumingWakesTheRobot() {
        Robot robot = TestRobot.start();
        Phone.setUp();
        TestRobot.openMain();
        assertTrue(robot.hasReceived("WIFI+MSG:03-00-0"));
        // Clearing the log here means the later check only sees commands sent after the main
        // screen opened.
        robot.clearReceived();
        Phone.sent();
        Phone.home();
        // The 2000 ms idle gives the app time to handle the move to the background before the
        // checks.
        Phone.idle(2000);
        assertTrue(robot.hasReceived("WIFI+MSG:02-00-0"));
        assertEquals(JalvolixConnection.Type.NONE, JalvolixConnection.getInstance().getType());
    }
}
