/*
 * Drives the app's first screens through Phone with no robot running: each test starts from
 * Phone.setUp's granted permissions, location on and the robot's Wi-Fi, changes one of these,
 * launches, clicks a dialog or menu button, and waits for the screen the app should reach. Dialogs
 * are read from Robolectric's latest AlertDialog, and intents for other apps from Phone.outside.
 */
package com.jalvolix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Job 1 without a robot (and its permission and location dialogs), and the menus' navigation (jobs 10 and 13). */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Before
    public void setUp() {
        // Runs before each test, so the permissions, location state and stored data that one test
        // changes are reset for the next.
        Phone.setUp();
    }

    @Test
    public void withNoRobotTheLaunchEndsOnAddDeviceWhoseButtonStartsTheWizard() {
        Phone.launch();
        // The long wait covers however long the launch takes to leave WelcomeActivity and reach
        // AddDeviceActivity when no robot answers.
        AddDeviceActivity addDevice = Phone.waitForScreen(AddDeviceActivity.class, 30000);
        addDevice.findViewById(R.id.button_add_device).performClick();
        Phone.waitForScreen(WifiPrompt1Activity.class, 2000);
    }

    @Test
    public void withPermissionsRefusedTheRationaleDialogCanEnterAnyway() {
        // Every permission is refused, and only coarse location is set to show a rationale; the
        // test expects this to bring up the dialog whose negative button enters the app anyway.
        shadowOf(Phone.app()).denyPermissions(Phone.PERMISSIONS);
        shadowOf(Phone.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        Phone.launch();
        Phone.idle(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("直接進入程式", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.waitForScreen(AddDeviceActivity.class, 2000);

        // Refused for good ("don't ask again"): no rationale, and the request is refused at once.
        shadowOf(Phone.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        WelcomeActivity welcome = Phone.launch();
        Phone.idle(200);
        int[] refused = new int[Phone.PERMISSIONS.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Every entry is marked refused, matching the permissions array's length, and the result
        // goes straight to the WelcomeActivity from the second launch.
        welcome.onRequestPermissionsResult(100, Phone.PERMISSIONS, refused);
        Phone.waitForScreen(AddDeviceActivity.class, 2000);
    }

    @Test
    public void withLocationOffTheDialogOffersItsSettingsOrEntersAnyway() {
        Phone.locationOn(false);
        Phone.launch();
        Phone.idle(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Phone.app().getString(R.string.turn_on_location_service), String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        // Phone.setUp cleared outside, so index 0 is the first intent for another app in this
        // test: the location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Phone.outside.get(0).getAction());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.waitForScreen(AddDeviceActivity.class, 2000);
    }

    @Test
    public void theMenusOpenTheirScreens() {
        // Opened directly, as a startActivity would, without a launch; each click's target screen
        // is awaited before the next click.
        Phone.open(MainMenuActivity.class).findViewById(R.id.img_main_menu_item1).performClick();
        Phone.waitForScreen(SettingMenuActivity.class, 2000).findViewById(R.id.img_setting_menu_title).performClick();
        Phone.waitForScreen(MainMenuActivity.class, 2000).findViewById(R.id.img_main_menu_item2).performClick();
        SuppliesMenuActivity supplies = Phone.waitForScreen(SuppliesMenuActivity.class, 2000);
        supplies.findViewById(R.id.img_supplies_menu_item1).performClick();
        Phone.waitForScreen(HepaFilterActivity.class, 2000).findViewById(R.id.img_hepa_filter_title).performClick();
        Phone.waitForScreen(SuppliesMenuActivity.class, 2000).findViewById(R.id.img_supplies_menu_item2).performClick();
        Phone.waitForScreen(SideBrushActivity.class, 2000);
    }
}
