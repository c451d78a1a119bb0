/*
 * Final Wi-Fi setup screen: tapping the complete image opens MainActivity, and each
 * updateUIOnResume runs the base behaviour and then sends two device commands.
 */
package com.jalvolix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jalvolix.app.Command.JalvolixCommand;
import com.jalvolix.app.app_system.JalvolixActivity;
import com.jalvolix.app.app_system.JalvolixLog;

public class WifiSettingEndActivity extends JalvolixActivity
{
    ImageView completeImageView;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_wifi_setting_end);

        JalvolixLog.Stage ("WifiSettingEndActivity.onCreate");

        ImageView imv_wifiSettingEndBg = findViewById (R.id.img_wifi_setting_end_bg);
        imv_wifiSettingEndBg.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                hideSystemUI ();
            }
        });

        completeImageView = findViewById (R.id.img_wifi_setting_end_complete);
        completeImageView.setOnClickListener (completeOnClick);
    }

    View.OnClickListener completeOnClick = new View.OnClickListener ()
    {
        @Override
        public void onClick (View v)
        {
            // Starts MainActivity without extras, unlike WelcomeActivity, which passes
            // previous_activity.
            Intent intent = new Intent (getApplicationContext (), MainActivity.class);
            startActivity (intent);
        }
    };

    @Override
    protected void updateUIOnResume ()
    {
        // Base behaviour runs first; then OPEN_CONNECTION is sent with the arguments 500 and 0,
        // and SET_SLEEPWIFI with parameter "1" and the arguments 800 and 0, on every resume.
        super.updateUIOnResume ();
        JalvolixCommand.OPEN_CONNECTION.serialSend (500, 0);
        JalvolixCommand.SET_SLEEPWIFI.setParameter ("1").serialSend (800, 0);
    }
}
