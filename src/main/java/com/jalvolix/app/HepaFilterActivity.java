/*
 * Shows the robot's HEPA filter wear and lets the user reset it, using one UIHandler as the screen
 * handler for both the GET_HEPA and RESET_HEPA commands. The handler takes a key and looks it up
 * in DataStorage. With no link it greys the reset button. With a usage reply it draws the
 * percentage left. Otherwise it sends a fresh GET_HEPA query. onCreate binds the handler to both
 * commands before anything is sent, then either greys the button or draws the stored value and
 * queries the robot.
 */
package com.jalvolix.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.jalvolix.app.Command.UIHandler;
import com.jalvolix.app.Command.JalvolixCommand;
import com.jalvolix.app.app_system.DataStorage;
import com.jalvolix.app.app_system.JalvolixActivity;
import com.jalvolix.app.connection.JalvolixConnection;

/**
 * Shows remaining HEPA filter life as a percentage of a 5400-second budget and lets the user reset
 * it.
 */
public class HepaFilterActivity extends JalvolixActivity {

    ImageView btnTitle;
    ImageView btnReset;
    /**
     * Set only by a reset click made while the socket is linked, and cleared when the handler
     * shows the reset toast, so a zero count that was not asked for stays silent.
     */
    private boolean isResetClicked = false;

    /**
     * Receives a key rather than the reply text, so it always shows whatever reply is currently
     * stored under that key.
     */
    UIHandler hepaHandler = new UIHandler() {
        @Override
        public void updateUI(String customizedResponse, boolean forceUpdate) {

            String response = DataStorage.Get(customizedResponse);

            // The link check runs before the reply is read, so with no link the stored value is
            // never drawn and only the button is greyed.
            if (!JalvolixConnection.getInstance(HepaFilterActivity.this).isAnyConnected()){

                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_btn_cancel_gray, null);
                btnReset.setImageDrawable(drawable);

            } else if (response.contains("=14-")){


                // The reply must be "WIFIMSG=14-<seconds>"; a non-numeric remainder throws
                // NumberFormatException here.
                int useSeconds = Integer.parseInt( response.replace("WIFIMSG=14-", "").trim() );

                TextView use_percentage = findViewById(R.id.text_hepa_filter_use_content);
                if (use_percentage == null) return;

                // Percentage left = (5400 - used) / 5400 * 100, truncated; e.g. 1350 s used gives
                // 75%. Usage above 5400 gives a negative value.
                String percentageLeftText = Integer.toString( (int) ( ( (double) ( 5400 - useSeconds ) / 5400) * 100 ) ) + "%" ;
                use_percentage.setText(percentageLeftText);

                // The toast needs both a zero count and a pending reset: a count of 0 read when
                // the screen opens stays silent, while the same count after a click shows the
                // toast once and clears the flag.
                if(useSeconds == 0 && isResetClicked){

                    Toast.makeText(HepaFilterActivity.this, "HEPA濾網使用率已重置！", Toast.LENGTH_SHORT).show();
                    isResetClicked = false;
                }
            }else{

                // Any stored value without the usage marker triggers a new query, whose answer
                // returns to this handler through the setUIHandler binding in onCreate.
                JalvolixCommand.GET_HEPA.serialSend();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onClickListener to hide system UI (bottom bar)
        setContentView(R.layout.activity_hepa_filter);

        ImageView imageBG = findViewById(R.id.img_setting_hepa_bg);
        imageBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSystemUI();
            }
        });

        // Both commands are bound before the first send below, so the first reply already has this
        // handler to update the screen.
        JalvolixCommand.RESET_HEPA.setUIHandler(hepaHandler);
        JalvolixCommand.GET_HEPA.setUIHandler(hepaHandler);

        // go back to last page
        btnTitle = findViewById(R.id.img_hepa_filter_title);
        btnTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // reset
        btnReset = findViewById(R.id.img_hepa_filter_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset expects the HEPA filter reply with a count of 0, then queries again after
                // the 800 ms argument to refresh the percentage.
                JalvolixCommand.RESET_HEPA.setExpectedResponse( JalvolixCommand.GET_HEPA.getResponseKey() + "0" ).serialSend();
                JalvolixCommand.GET_HEPA.serialSend(800,0);

                // Only a socket link arms the toast, so a reset sent over another link type still
                // refreshes the percentage but shows no toast.
                if(JalvolixConnection.getInstance(HepaFilterActivity.this).isSocketConnected()){

                    isResetClicked = true;

                }


            }
        });

        if (!JalvolixConnection.getInstance(this).isAnyConnected()){

            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_btn_cancel_gray, null);
            btnReset.setImageDrawable(drawable);

        }else{

            // The stored reply is drawn at once, before the fresh query's answer arrives. If
            // nothing usable is stored, the handler sends its own query as well as the one on the
            // next line.
            hepaHandler.updateUI( JalvolixCommand.GET_HEPA.getResponseKey(), false);
            JalvolixCommand.GET_HEPA.serialSend();
        }
    }


}
