package com.jalvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalvolix.app.app_system.DataStorage;
import com.jalvolix.app.connection.JalvolixConnection;
import com.jalvolix.app.connection.NetworkUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Robot;

/** Job 15 (add a device, the Wi-Fi setup wizard), the router kind of job 2, and job 18, against the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    private static final String ROUTER_SSID = "HomeWiFi";
    private Robot robot;

    @Before
    public void setUp() {
        robot = TestRobot.start();
        Phone.setUp();
        Phone.scanFinds("Neighbour", ROUTER_SSID);
    }

    /** A first launch on the robot's access point, through the prompts, to the Wi-Fi choice. */
    private WifiSettingStartActivity toWifiChoice() {
        Phone.launch();
        // The launch has to find the phone on the robot's access point before the add-device
        // screen appears, so this wait is the longest in the helper.
        Phone.waitForScreen(AddDeviceActivity.class, 30000).findViewById(R.id.button_add_device).performClick();
        Phone.waitForScreen(WifiPrompt1Activity.class, 2000).findViewById(R.id.img_wifi_prompt1_next).performClick();
        WifiPrompt2Activity prompt2 = Phone.waitForScreen(WifiPrompt2Activity.class, 2000);
        Phone.idle(300);
        // On the robot's own Wi-Fi, the second prompt's left button is labelled as a forward step
        // ("next step"), and clicking it goes on to the Wi-Fi choice rather than back.
        assertEquals("下一步", TestRobot.text(prompt2, R.id.text_wifi_prompt2_previous));
        prompt2.findViewById(R.id.img_wifi_prompt2_previous).performClick();
        WifiSettingStartActivity start = Phone.waitForScreen(WifiSettingStartActivity.class, 2000);
        Phone.idle(300);
        // The scan results are broadcast only after the choice screen is up, so that it receives
        // them and fills its spinner; the idle lets that update land.
        Phone.broadcastScanResults();
        Phone.idle(300);
        return start;
    }

    private static void choose(WifiSettingStartActivity start, String ssid, String password) {
        Spinner spinner = start.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // When no entry matches, the selection is left as it was, so Next then acts on
            // whatever the spinner already held.
            if (ssid.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        Phone.idle(100);
        ((EditText) start.findViewById(R.id.text_wifi_setting_start_password)).setText(password);
        start.findViewById(R.id.img_wifi_setting_start_next).performClick();
    }

    @Test
    public void offTheRobotsWifiTheSecondPromptGoesBack() {
        robot.stop();
        Phone.joinWifi("Neighbour");
        Phone.open(WifiPrompt1Activity.class).findViewById(R.id.img_wifi_prompt1_next).performClick();
        WifiPrompt2Activity prompt2 = Phone.waitForScreen(WifiPrompt2Activity.class, 2000);
        Phone.idle(2000);
        // Off the robot's Wi-Fi, the same button reads "back to previous step" and returns to the
        // first prompt.
        assertEquals("回上一步", TestRobot.text(prompt2, R.id.text_wifi_prompt2_previous));
        prompt2.findViewById(R.id.img_wifi_prompt2_previous).performClick();
        Phone.waitForScreen(WifiPrompt1Activity.class, 2000);
    }

    @Test
    public void theWifiChoiceListsTheScanAndChecksThePassword() {
        WifiSettingStartActivity start = toWifiChoice();
        Spinner spinner = start.findViewById(R.id.spinner);
        // Two entries, one for each network in the scan set up in setUp, with the router's at
        // position 1.
        assertEquals(2, spinner.getCount());
        assertEquals(ROUTER_SSID, spinner.getItemAtPosition(1));
        assertEquals(View.INVISIBLE, start.findViewById(R.id.wifi_not_enabled_textView).getVisibility());

        // An empty password is refused with a toast, and the wizard stays on the choice screen.
        choose(start, ROUTER_SSID, "");
        assertEquals("請輸入密碼", TestRobot.toast());
        assertTrue(Phone.current() instanceof WifiSettingStartActivity);

        // Rescanning clears the choice: until the new scan is done, Next asks for one.
        Phone.scanFinds();
        start.findViewById(R.id.rescan_button).performClick();
        Phone.idle(300);
        ((EditText) start.findViewById(R.id.text_wifi_setting_start_password)).setText("secret");
        start.findViewById(R.id.img_wifi_setting_start_next).performClick();
        Phone.idle(300);
        assertEquals(start.getString(R.string.select_wifi), TestRobot.toast());
        assertTrue(Phone.current() instanceof WifiSettingStartActivity);

        // Skip leaves the wizard without sending anything to the robot and goes straight to the
        // end screen.
        start.findViewById(R.id.button_wifi_setting_skip).performClick();
        Phone.waitForScreen(WifiSettingEndActivity.class, 2000);

        // With Wi-Fi and location off, the screen says so.
        Phone.wifiManager().setWifiEnabled(false);
        Phone.locationOn(false);
        WifiSettingStartActivity again = Phone.open(WifiSettingStartActivity.class);
        Phone.idle(300);
        assertEquals(View.VISIBLE, again.findViewById(R.id.wifi_not_enabled_textView).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.location_not_enabled_textView).getVisibility());
    }

    @Test
    public void theWizardMovesTheRobotToTheRouter() {
        // The robot answers the router SSID and password with the address it will have on the
        // router, and the app then points it at a broker. Afterwards that address and the robot's
        // MQTT id are in storage, and the connection type is ROUTER.
        choose(toWifiChoice(), ROUTER_SSID, "secret");
        WifiSettingProcessActivity process = Phone.waitForScreen(WifiSettingProcessActivity.class, 2000);
        assertEquals(ROUTER_SSID, process.getIntent().getStringExtra("SSID"));
        assertEquals("secret", process.getIntent().getStringExtra("Password"));

        WifiSettingEndActivity end = Phone.waitForScreen(WifiSettingEndActivity.class, 60000);
        assertEquals(ROUTER_SSID, robot.routerSsid);
        assertEquals("secret", robot.routerPassword);
        assertEquals(ROUTER_SSID, DataStorage.Get(DataStorage.ROUTER_SSID));
        assertEquals("127.0.0.1", DataStorage.Get(DataStorage.ROUTER_IP));
        assertEquals(robot.mqttId, DataStorage.Get(DataStorage.MQTT_ID));
        assertEquals("127.0.0.1", robot.mqttHost);
        assertEquals(JalvolixConnection.Type.ROUTER, JalvolixConnection.getInstance().getType());

        end.findViewById(R.id.img_wifi_setting_end_complete).performClick();
        MainActivity main = Phone.waitForScreen(MainActivity.class, 5000);
        Phone.idle(500);
        // With the phone linked through the router, the main screen's status reads as the
        // local-network state.
        assertEquals("狀態\ufe31(內網)", TestRobot.text(main, R.id.text_main_status));
    }

    @Test
    public void aRobotWithNoAddressOnTheRouterSendsTheWizardBack() {
        // It answers 0.0.0.0: asked again with growing waits, four times in all, then given up.
        robot.routerAddress = "0.0.0.0";
        choose(toWifiChoice(), ROUTER_SSID, "secret");
        Phone.waitForScreen(AddDeviceActivity.class, 60000);
        assertEquals(4, robot.received().stream().filter("WIFI+GETIP"::equals).count());
        assertEquals(DataStorage.NO_VALUE, DataStorage.Get(DataStorage.ROUTER_IP));

        // It never answers: asked three times, each after a timeout, then given up.
        setUp();
        robot.routerAddress = "0.0.0.0";
        // The robot records each command before checking this list, and each entry swallows one
        // WIFI+GETIP. Five entries cover the app's three tries, so all three go unanswered and all
        // three are still counted.
        for (int i = 0; i < 5; i++) robot.unanswered.add("WIFI+GETIP");
        choose(toWifiChoice(), ROUTER_SSID, "secret");
        Phone.waitForScreen(AddDeviceActivity.class, 60000);
        assertEquals(3, robot.received().stream().filter("WIFI+GETIP"::equals).count());
    }

    @Test
    public void aRouterNetworkThePhoneRefusesIsGivenUp() throws InterruptedException {
        // Every addNetwork call on the shadow Wi-Fi manager now fails, so joining the router's
        // network cannot succeed.
        Shadows.shadowOf(Phone.wifiManager()).setAddNetworkFailure();
        Thread connecting = new Thread(() -> NetworkUtility.connectWithoutPasswordToWifi(Phone.app(), ROUTER_SSID));
        // A daemon thread, so that a connect that never returns cannot keep the test JVM alive
        // after the join times out.
        connecting.setDaemon(true);
        connecting.start();
        connecting.join(5000);
        // The connect call must give up within five seconds once the network is refused, not keep
        // retrying.
        assertFalse(connecting.isAlive());
    }

    @Test
    public void aRobotThatRefusesTheSsidSendsTheWizardBack() {
        // The robot echoes a different SSID from the one it was sent. The wizard treats that as a
        // refusal and goes back without storing the robot's SSID.
        robot.apSsidAnswer = "Other";
        choose(toWifiChoice(), ROUTER_SSID, "secret");
        Phone.waitForScreen(AddDeviceActivity.class, 20000);
        assertEquals(DataStorage.NO_VALUE, DataStorage.Get(DataStorage.ROBOT_SSID));
    }

    @Test
    public void onTheRoutersWifiTheLaunchLinksThroughTheRouterAndBackOnTheRobotsTheAppAdvisesIt() {
        // Stores the router setup a previous wizard run would leave, so the launch can link
        // through the router straight away.
        TestRobot.setUpOnRouterBefore(ROUTER_SSID);
        Phone.joinWifi(ROUTER_SSID);
        Phone.launch();
        MainActivity main = Phone.waitForScreen(MainActivity.class, 30000);
        assertEquals(JalvolixConnection.Type.ROUTER, JalvolixConnection.getInstance().getType());
        TestRobot.refreshed(main);

        // The app goes to the background, the phone joins the robot's own Wi-Fi, and the user comes back.
        JalvolixConnection.getInstance().closeConnection();
        Phone.home();
        Phone.joinWifi(Phone.ROBOT_SSID);
        // Clears the command log so that only what the app sends after coming back is recorded.
        robot.clearReceived();
        Phone.returnToApp();
        // Polls for up to twenty seconds for the advice dialog, which appears once the app notices
        // it is on the robot's own Wi-Fi.
        assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
        AlertDialog advice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(Shadows.shadowOf(advice).getMessage()).contains("WiFi(" + ROUTER_SSID + ")"));
        // The app has already switched to the robot's access point before the user answers the
        // dialog.
        assertEquals(JalvolixConnection.Type.ROBOT_AP, JalvolixConnection.getInstance().getType());
        advice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestRobot.refreshed(main);
        // After the dialog is confirmed, the status shows the direct, single-point link.
        assertEquals("狀態\ufe31(單點)", TestRobot.text(main, R.id.text_main_status));
    }
}
