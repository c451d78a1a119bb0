package com.jalvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.jalvolix.app.app_system.DataStorage;
import com.jalvolix.app.connection.JalvolixConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Robot;

/** Jobs 11 (schedule), 12 (settings) and 13 (supplies), opened from the main screen, against the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    private Robot robot;

    @Before
    public void setUp() {
        robot = TestRobot.start();
        Phone.setUp();
    }

    /**
     * Reads a colour resource from the app, so text and background colours can be compared as
     * ints.
     */
    private static int color(int id) {
        return Phone.app().getResources().getColor(id);
    }

    @Test
    public void theScheduleLoadsTogglesAndPicksTimes() {
        // Schedule row N follows days[N]: row 2 must show the time set in days[2] in the accent
        // colour, while row 1, left at its default, shows 09:00 in grey.
        robot.days[2] = "11030060";
        robot.days[4] = "11200060";
        MainActivity main = TestRobot.openMain();
        main.findViewById(R.id.img_main_schedule).performClick();
        ScheduleActivity schedule = Phone.waitForScreen(ScheduleActivity.class, 2000);
        // Tapping the title before the data arrives must only toast the wait message; the test
        // then waits for 06-01-7 on the robot and idles a second for the replies.
        schedule.findViewById(R.id.img_schedule_menu_title).performClick();
        assertEquals("資料更新中，請稍後…", TestRobot.toast());
        Phone.waitFor(() -> robot.hasReceived("WIFI+MSG:06-01-7"), 10000);
        Phone.idle(1000);

        assertEquals("09:00", TestRobot.text(schedule, R.id.text_schedule_item1_content));
        assertEquals(color(R.color.colorGray4), ((TextView) schedule.findViewById(R.id.text_schedule_item1_content)).getCurrentTextColor());
        assertEquals("10:30", TestRobot.text(schedule, R.id.text_schedule_item2_content));
        assertEquals(color(R.color.colorAccent2), ((TextView) schedule.findViewById(R.id.text_schedule_item2_content)).getCurrentTextColor());

        // A tap switches the day on (and the other way round).
        schedule.findViewById(R.id.img_schedule_menu_item1).performClick();
        // Only a prefix of the robot's entry is checked: the first character flips and the time
        // digits that follow stay as the row showed them.
        assertTrue(Phone.waitFor(() -> robot.days[1].startsWith("10900"), 5000));
        Phone.idle(500);
        assertEquals(color(R.color.colorAccent2), ((TextView) schedule.findViewById(R.id.text_schedule_item1_content)).getCurrentTextColor());
        schedule.findViewById(R.id.img_schedule_menu_item2).performClick();
        assertTrue(Phone.waitFor(() -> robot.days[2].startsWith("01030"), 5000));

        // The arrow's picker sets a time and switches the day on.
        schedule.findViewById(R.id.img_schedule_arrow3).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting 7:05 and pressing OK must store 0705 after the on flag in days[3] and show 07:05
        // in row 3.
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.waitFor(() -> robot.days[3].startsWith("10705"), 5000));
        Phone.idle(500);
        assertEquals("07:05", TestRobot.text(schedule, R.id.text_schedule_item3_content));

        // Cancelling the picker switches the day off.
        schedule.findViewById(R.id.img_schedule_arrow4).performClick();
        // Day 4's picker is cancelled rather than confirmed, which must switch that day off while
        // the rest of its prefix stays the same.
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(Phone.waitFor(() -> robot.days[4].startsWith("01200"), 5000));
    }

    @Test
    public void theSettingsSwitchesShowAndToggleTheRobotsValues() {
        // voice = 1 must show switch 1 on while switches 0 and 2 stay off.
        robot.voice = 1;
        MainActivity main = TestRobot.openMain();
        main.findViewById(R.id.img_main_menu).performClick();
        Phone.waitForScreen(MainMenuActivity.class, 2000).findViewById(R.id.img_main_menu_item1).performClick();
        SettingMenuActivity settings = Phone.waitForScreen(SettingMenuActivity.class, 2000);
        // The settings screen queries the robot with 20-00-0; the 800 ms idle lets its reply
        // redraw the switches before they are read.
        Phone.waitFor(() -> robot.hasReceived("WIFI+MSG:20-00-0"), 10000);
        Phone.idle(800);
        assertEquals(R.mipmap.btn_off_menu, TestRobot.image(settings.findViewById(R.id.img_setting_menu_switch0)));
        assertEquals(R.mipmap.btn_on_menu, TestRobot.image(settings.findViewById(R.id.img_setting_menu_switch1)));
        assertEquals(R.mipmap.btn_off_menu, TestRobot.image(settings.findViewById(R.id.img_setting_menu_switch2)));

        // Items 0, 2 and 3 toggle sleepWifi, voice and highBed, so switch images 0, 1 and 2 must
        // all flip.
        settings.findViewById(R.id.img_setting_menu_item0).performClick();
        settings.findViewById(R.id.img_setting_menu_item2).performClick();
        settings.findViewById(R.id.img_setting_menu_item3).performClick();
        assertTrue(Phone.waitFor(() -> robot.sleepWifi == 1 && robot.voice == 0 && robot.highBed == 1, 5000));
        Phone.idle(500);
        assertEquals(R.mipmap.btn_on_menu, TestRobot.image(settings.findViewById(R.id.img_setting_menu_switch0)));
        assertEquals(R.mipmap.btn_off_menu, TestRobot.image(settings.findViewById(R.id.img_setting_menu_switch1)));
        assertEquals(R.mipmap.btn_on_menu, TestRobot.image(settings.findViewById(R.id.img_setting_menu_switch2)));

        // Restore must clear the stored robot SSID to NO_VALUE and send 16-00-0; item 1 then leads
        // to the add-device screen.
        settings.findViewById(R.id.button_setting_menu_restore).performClick();
        assertEquals("資料已重置！", TestRobot.toast());
        assertEquals(DataStorage.NO_VALUE, DataStorage.Get(DataStorage.ROBOT_SSID));
        assertTrue(Phone.waitFor(() -> robot.hasReceived("WIFI+MSG:16-00-0"), 5000));

        settings.findViewById(R.id.img_setting_menu_item1).performClick();
        Phone.waitForScreen(AddDeviceActivity.class, 2000);
    }

    @Test
    public void withNoLinkTheSettingsShowOffAndRestoreIsGreyed() {
        // The robot is stopped before the screen opens, so its voice value of 1 never arrives:
        // switch 1 must stay off, the link type must be NONE and a restore tap must send nothing.
        robot.stop();
        robot.voice = 1;
        SettingMenuActivity settings = Phone.open(SettingMenuActivity.class);
        Phone.idle(3000);
        assertEquals(JalvolixConnection.Type.NONE, JalvolixConnection.getInstance().getType());
        assertEquals(R.mipmap.btn_off_menu, TestRobot.image(settings.findViewById(R.id.img_setting_menu_switch1)));
        // The greyed restore button is detected through the colour of its ColorDrawable
        // background.
        assertEquals(color(R.color.colorGrayLite), ((ColorDrawable) settings.findViewById(R.id.button_setting_menu_restore).getBackground()).getColor());
        settings.findViewById(R.id.button_setting_menu_restore).performClick();
        Phone.idle(500);
        assertTrue(robot.received().isEmpty());
    }

    @Test
    public void theSuppliesScreensShowAndResetWearAndOpenTheShop() {
        MainActivity main = TestRobot.openMain();
        main.findViewById(R.id.img_main_menu).performClick();
        Phone.waitForScreen(MainMenuActivity.class, 2000).findViewById(R.id.img_main_menu_item2).performClick();
        SuppliesMenuActivity supplies = Phone.waitForScreen(SuppliesMenuActivity.class, 2000);

        supplies.findViewById(R.id.img_supplies_menu_item2).performClick();
        SideBrushActivity brush = Phone.waitForScreen(SideBrushActivity.class, 2000);
        // Both wear screens must start at 75%; with truncation, 75% on the HEPA screen means a
        // count from 1297 to 1350 of 5400 seconds.
        assertTrue(Phone.waitFor(() -> "75%".equals(TestRobot.text(brush, R.id.text_side_brush_use_content)), 5000));
        brush.findViewById(R.id.img_side_brush_reset).performClick();
        // A reset must show its toast, set the robot's count to 0 and redraw 100%.
        assertTrue(Phone.waitFor(() -> "側刷使用率已重置！".equals(TestRobot.toast()), 5000));
        assertEquals(0, robot.sideBrushUsed);
        assertEquals("100%", TestRobot.text(brush, R.id.text_side_brush_use_content));
        brush.findViewById(R.id.img_side_brush_title).performClick();

        Phone.waitForScreen(SuppliesMenuActivity.class, 2000).findViewById(R.id.img_supplies_menu_item1).performClick();
        HepaFilterActivity hepa = Phone.waitForScreen(HepaFilterActivity.class, 2000);
        assertTrue(Phone.waitFor(() -> "75%".equals(TestRobot.text(hepa, R.id.text_hepa_filter_use_content)), 5000));
        hepa.findViewById(R.id.img_hepa_filter_reset).performClick();
        assertTrue(Phone.waitFor(() -> "HEPA濾網使用率已重置！".equals(TestRobot.toast()), 5000));
        assertEquals(0, robot.hepaUsed);
        assertEquals("100%", TestRobot.text(hepa, R.id.text_hepa_filter_use_content));
        hepa.findViewById(R.id.img_hepa_filter_title).performClick();

        Phone.waitForScreen(SuppliesMenuActivity.class, 2000).findViewById(R.id.img_supplies_menu_item3).performClick();
        Phone.idle(100);
        // The last intent sent outside the app must be a VIEW intent carrying the shop address.
        Intent shop = Phone.outside.get(Phone.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://www.store.example/shop", shop.getDataString());
    }
}
