/*
 * First screen of the Wi-Fi setup prompts: the title image closes it, the next image opens
 * WifiPrompt2Activity, and tapping the full-screen background reapplies immersive mode. Immersive
 * mode is also set once at the end of onCreate.
 */
package com.jalvolix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class WifiPrompt1Activity extends Activity {
    ImageView btnTitle;
    ImageView btnNext;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_wifi_prompt1);

        ImageView imv_wifiPrompt1Bg = findViewById (R.id.img_wifi_prompt1_bg);
        // Tapping the background hides bars the user swiped into view, since non-sticky immersive
        // flags do not hide them again on their own.
        imv_wifiPrompt1Bg.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                hideSystemUI ();
            }
        });

        //Title button
        btnTitle = findViewById (R.id.img_wifi_prompt1_menu_title);
        btnTitle.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                finish ();
            }
        });
        
        // "Next step" button
        btnNext = findViewById (R.id.img_wifi_prompt1_next);
        btnNext.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // This activity is not finished, so going back from the second prompt lands here
                // again.
                Intent intent = new Intent (WifiPrompt1Activity.this, WifiPrompt2Activity.class);
                startActivity (intent);
            }
        });

        hideSystemUI ();
    }

    /**
     * Same flags as WelcomeActivity; this class extends Activity directly, so it keeps its own
     * copy.
     */
    private void hideSystemUI ()
    {
        getWindow ().getDecorView ().setSystemUiVisibility
                (
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
    }
}
