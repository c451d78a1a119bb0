/*
 * Robolectric tests of linking through an MQTT broker while the phone is on mobile data. setUp
 * puts the robot on a router and on the broker and records that router setup in the app. It then
 * moves the phone to mobile data before any launch. launchOverBroker expects the main screen over
 * an MQTT link, and the tests check the commands the robot got through the broker and what the
 * screen shows.
 */
package com.jalvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalvolix.app.app_system.DataStorage;
import com.jalvolix.app.connection.JalvolixConnection;
import com.jalvolix.app.connection.MQTT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Robot;

/** The MQTT kind of job 2, and the main screen over the broker (mosquitto on 127.0.0.1:1883), against the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    private Robot robot;

    @Before
    public void setUp() {
        robot = TestRobot.start();
        Phone.setUp();
        Phone.serveMqtt();
        // Set up on the router before, and on the broker; the phone is now on mobile data.
        robot.routerSsid = "HomeWiFi";
        robot.routerPassword = "secret";
        robot.joinedRouter = true;
        robot.joinBroker("127.0.0.1", "1883");
        // Waits up to 10 s until the robot reports being on the broker, since the launches below
        // depend on it.
        assertTrue(Phone.waitFor(robot::isOnBroker, 10000));
        TestRobot.setUpOnRouterBefore(robot.routerSsid);
        Phone.mobileData();
    }

    /**
     * Clears what the robot received before launching, then waits up to 60 s for the main screen
     * over MQTT and its first refresh.
     */
    private MainActivity launchOverBroker() {
        robot.clearReceived();
        Phone.launch();
        MainActivity main = Phone.waitForScreen(MainActivity.class, 60000);
        assertEquals(JalvolixConnection.Type.MQTT, JalvolixConnection.getInstance().getType());
        TestRobot.refreshed(main);
        return main;
    }

    @Test
    public void awayFromBothWifisTheLaunchLinksThroughTheBroker() {
        MainActivity main = launchOverBroker();
        assertTrue(robot.receivedOnBroker().contains("WIFI+MSG:01-00-0"));
        // Over the broker the launch must send both the handshake and WIFI+GETIP, and the status
        // label must show the outside-network form.
        assertTrue(robot.receivedOnBroker().contains("WIFI+GETIP"));
        assertEquals("狀態\ufe31(外網)", TestRobot.text(main, R.id.text_main_status));
        assertEquals("閒置中", TestRobot.text(main, R.id.text_main_status_content));
        assertEquals("70%", TestRobot.text(main, R.id.text_main_battery_level_content));
    }

    @Test
    public void overTheBrokerCommandsAndNoticesWorkButDriveKeysDoNot() {
        MainActivity main = launchOverBroker();
        main.findViewById(R.id.img_main_play_stop).performClick();
        assertTrue(Phone.waitFor(() -> "執行中".equals(TestRobot.text(main, R.id.text_main_status_content)), 10000));
        assertTrue(robot.receivedOnBroker().contains("WIFI+MSG:13-01-1"));

        main.findViewById(R.id.img_main_mode).performClick();
        Phone.idle(2000);
        main.modeLayout.findViewById(R.id.img_mode_wall).performClick();
        // The progress bar must be up right after the wall-mode tap and gone within 7 s, after the
        // robot reaches mode 4.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());
        assertTrue(Phone.waitFor(() -> robot.mode == 4, 7000));
        assertTrue(Phone.waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE, 7000));
        assertEquals(R.mipmap.btn_p_mode04_mode, TestRobot.image(main.modeLayout.findViewById(R.id.img_mode_wall)));

        robot.notice(9);
        assertTrue(Phone.waitFor(() -> TestRobot.notifications().contains("已完成清掃"), 5000));

        View up = main.findViewById(R.id.img_main_up);
        up.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        Phone.idle(1000);
        // Drive keys are not sent over the broker: a held UP key must leave WIFI+UP-P unsent after
        // a second.
        assertFalse(robot.hasReceived("WIFI+UP-P"));
    }

    @Test
    public void aNewAddressFromGetIpIsStoredAndTheLinkTriedAgain() {
        robot.routerAddress = "127.0.0.2";
        Phone.launch();
        assertTrue(Phone.waitFor(() -> "127.0.0.2".equals(DataStorage.Get(DataStorage.ROUTER_IP)), 40000));
        assertEquals(1, robot.receivedOnBroker().stream().filter("WIFI+GETIP"::equals).count());
        // The first link is closed and a new run has started over.
        assertEquals(JalvolixConnection.Type.SETTING, JalvolixConnection.getInstance().getType());
        assertTrue(Phone.current() instanceof WelcomeActivity);
    }

    @Test
    public void withNoNetworkOrNoMqttIdTheLaunchAddsADevice() {
        // Each of three launches must end on add-device without the handshake reaching the broker:
        // no network, a stored MQTT id of NO_VALUE, and an id holding only the GETMQTT prefix and
        // broker address.
        Phone.offline();
        Phone.launch();
        Phone.waitForScreen(AddDeviceActivity.class, 30000);
        assertFalse(robot.receivedOnBroker().contains("WIFI+MSG:01-00-0"));

        Phone.mobileData();
        DataStorage.Put(DataStorage.MQTT_ID, DataStorage.NO_VALUE);
        Phone.launch();
        Phone.waitForScreen(AddDeviceActivity.class, 30000);
        assertFalse(robot.receivedOnBroker().contains("WIFI+MSG:01-00-0"));

        // A stored id that is only the GETMQTT prefix leaves no id either.
        DataStorage.Put(DataStorage.MQTT_ID, "+GETMQTT=" + MQTT.getAddress() + ",");
        Phone.launch();
        Phone.waitForScreen(AddDeviceActivity.class, 30000);
        assertFalse(robot.receivedOnBroker().contains("WIFI+MSG:01-00-0"));
    }
}
