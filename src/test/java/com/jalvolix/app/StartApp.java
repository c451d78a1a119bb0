package com.jalvolix.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.jalvolix.app.connection.JalvolixConnection;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches the app under Robolectric as Android's launcher does, with the
 * phone's part from Phone, and prints each screen it reaches. With the robot stand-in running, a
 * first launch links directly for the first time and ends on AddDeviceActivity; the app then goes
 * to the background and is launched again, and ends on MainActivity, whose values it prints.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 when the run passed and 1 when it failed, so a script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // Set before setUp, so every screen is printed, including the first.
        Phone.onScreen = name -> System.out.println("screen: " + name);
        Phone.setUp();
        System.out.println("launch");
        Phone.launch();
        Activity end = settle();
        // Only a first launch that ends on AddDeviceActivity with a link up goes on to the second
        // launch.
        if (end instanceof AddDeviceActivity && JalvolixConnection.getInstance().isAnyConnected()) {
            System.out.println("first direct link (" + JalvolixConnection.getInstance().getType() + "); to the background, and launch again");
            Phone.home();
            // Stays in the background for 1.5 s before the second launch.
            Phone.idle(1500);
            Phone.launch();
            end = settle();
        }
        if (end instanceof MainActivity) {
            Activity main = end;
            // The main screen asks for its values one after another; the total cleaning time comes last.
            Phone.waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE
                    && !((TextView) main.findViewById(R.id.text_main_total_clean_time)).getText().toString().endsWith("0天0時0分"), 20000);
            for (int id : new int[] {R.id.text_main_status, R.id.text_main_status_content,
                    R.id.text_main_battery_level_content, R.id.text_main_total_clean_time}) {
                System.out.println("  " + ((TextView) main.findViewById(id)).getText());
            }
        }
    }

    /** Waits until the launch has left WelcomeActivity. */
    private static Activity settle() {
        // The wait's result is ignored; after 60 s this returns whatever is in front, which may
        // still be WelcomeActivity.
        Phone.waitFor(() -> !(Phone.current() instanceof WelcomeActivity), 60000);
        // Lets the screen that was reached finish starting before it is read.
        Phone.idle(500);
        return Phone.current();
    }
}
