package com.jalvolix.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalvolix.app.app_system.DataStorage;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.Robot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/** The robot stand-in, started in-process on 127.0.0.1:88, and what the tests read off the screens. */
final class TestRobot {
    private static Robot robot;

    private TestRobot() {
    }

    /** The stand-in, listening, in its out-of-the-box state. */
    static Robot start() {
        try {
            if (robot == null) robot = new Robot();
            robot.reset();
            robot.start();
            return robot;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A phone that has linked directly to this robot before. */
    static void linkedBefore() {
        DataStorage.Put(DataStorage.ROBOT_SSID, Phone.ROBOT_SSID);
        DataStorage.Put(DataStorage.DIRECT_FIRST_TIME, DataStorage.DIRECT_FIRST_TIME);
    }

    /** A phone that has set this robot up on the router, and on the broker, before. */
    static void setUpOnRouterBefore(String routerSsid) {
        linkedBefore();
        DataStorage.Put(DataStorage.ROUTER_SSID, routerSsid);
        DataStorage.Put(DataStorage.ROUTER_IP, "127.0.0.1");
        // Needs start() first; before that the robot is null.
        DataStorage.Put(DataStorage.MQTT_ID, robot.mqttId);
    }

    /** A phone that has linked to this robot before: the launch ends on the main screen, loaded. */
    static MainActivity openMain() {
        linkedBefore();
        // Cleared so refreshed sees only the requests this launch makes.
        robot.clearReceived();
        Phone.launch();
        MainActivity main = Phone.waitForScreen(MainActivity.class, 40000);
        refreshed(main);
        return main;
    }

    /** Waits until the main screen has asked for all its values (the clock icon's schedule last) and shows them. */
    static void refreshed(MainActivity main) {
        // This request is the last the main screen makes, so once it arrives and the progress bar
        // is gone, every value has been asked for.
        if (!Phone.waitFor(() -> robot.hasReceived("WIFI+MSG:06-01-0")
                && main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE, 30000)) {
            throw new AssertionError("the main screen is still loading");
        }
        // Gives the last replies time to reach the views.
        Phone.idle(500);
    }

    /** The main screen comes back to the front (another screen opened over it is closed), and refreshes. */
    static void reshow(MainActivity main) {
        robot.clearReceived();
        // Opening the menu stops the main screen. Finishing it lets followScreens bring the main
        // screen back and resume it, and that resume refreshes it.
        Phone.open(MainMenuActivity.class).finish();
        refreshed(main);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the notifications the app shows. */
    static List<String> notifications() {
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            // A notification with no text shows up as "null".
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** The mipmap an image view shows. */
    static int image(View view) {
        return Shadows.shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId();
    }
}
