/*
 * Second Wi-Fi prompt screen. onCreate wires the background tap to immersive mode and the title
 * image to back navigation, and updateUIOnResume, the JalvolixActivity hook overridden here, sets
 * up the lower button from the current connection type. With FIRST_TIME or ROBOT_AP the button
 * shows the next label and opens WifiSettingStartActivity; with any other type it shows a back
 * label and calls onBackPressed.
 */
package com.jalvolix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvolix.app.app_system.JalvolixActivity;
import com.jalvolix.app.connection.NetworkUtility;
import com.jalvolix.app.connection.JalvolixConnection;

public class WifiPrompt2Activity extends JalvolixActivity
{
    private static final int MY_ACCESS_FINE_LOCATION = 100;
    ImageView btnPrevious;
    ImageView btnTitle;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_wifi_prompt2);

        ImageView imv_wifiPrompt2Bg = findViewById (R.id.img_wifi_prompt2_bg);
        imv_wifiPrompt2Bg.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                hideSystemUI ();
            }
        });

        btnTitle = findViewById (R.id.img_wifi_prompt2_menu_title);
        btnTitle.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                onBackPressed ();
            }
        });
    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
    }

    @Override
    protected void updateUIOnResume ()
    {
        // The listener is replaced on each call rather than set once in onCreate, so a connection
        // type that changed while the screen was away is reflected on return. This override does
        // not call super.
        JalvolixConnection.Type connectionType = JalvolixConnection.getInstance ().getType ();

        NetworkUtility.getCurrentSSID(WifiPrompt2Activity.this);

        //回上一頁的按鈕
        btnPrevious = findViewById (R.id.img_wifi_prompt2_previous);

        TextView tv = findViewById(R.id.text_wifi_prompt2_previous);

        if ((connectionType == JalvolixConnection.Type.FIRST_TIME) || (connectionType == JalvolixConnection.Type.ROBOT_AP))
        {
            tv.setText(getResources().getString(R.string.app_next));

            btnPrevious.setOnClickListener (new View.OnClickListener ()
            {
                @Override
                public void onClick (View v)
                {
                    Intent intent = new Intent (WifiPrompt2Activity.this, WifiSettingStartActivity.class);
                    startActivity (intent);
                }
            });
        }
        else
        {
            // Literal label rather than a string resource, unlike the next label in the branch
            // above.
            tv.setText("回上一步");

            btnPrevious.setOnClickListener (new View.OnClickListener ()
            {
                @Override
                public void onClick (View v)
                {
                    onBackPressed ();
                }
            });
        }
    }

}
