/*
 * Shows how much side-brush life is left and lets the user reset its usage counter on the device.
 * brushHandler is registered on both RESET_BRUSH and GET_SIDE_BRUSH. It reads the stored reply,
 * turns the used seconds into a percentage left out of 7200 seconds and, after a reset click,
 * shows a toast once the count reads zero. onCreate paints from the stored reply and requests a
 * fresh one when connected, or grays the reset icon otherwise.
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

public class SideBrushActivity extends JalvolixActivity {

    ImageView btnTitle;
    ImageView btnReset;
    TextView textUsePercentage;
    /**
     * Set by a reset click while the socket is connected and cleared when the toast shows, so one
     * reset gives at most one toast.
     */
    private boolean isResetClicked = false;

    UIHandler brushHandler = new UIHandler() {
        @Override
        public void updateUI(String customizedResponse, boolean forceUpdate) {

            String response = DataStorage.Get(customizedResponse);

            if (!JalvolixConnection.getInstance(SideBrushActivity.this).isAnyConnected()){

                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_btn_cancel_gray, null);
                btnReset.setImageDrawable(drawable);

            } else if (response.contains("=13-")){


                // For "WIFIMSG=13-1800" the remainder parses to 1800; a remainder that is not a
                // number throws NumberFormatException.
                int useSeconds = Integer.parseInt( response.replace("WIFIMSG=13-", "").trim() );

                TextView use_percentage = findViewById(R.id.text_side_brush_use_content);
                if (use_percentage == null) return;

                // Truncated percentage left: (7200 - 1800) / 7200 * 100 gives "75%", 0 gives
                // "100%", and a count above 7200 gives a negative value, e.g. 9000 gives "-25%".
                String percentageLeftText = Integer.toString( (int) ( ( (double) ( 7200 - useSeconds ) / 7200) * 100 ) ) + "%" ;
                use_percentage.setText(percentageLeftText);

                if(useSeconds == 0 && isResetClicked){

                    Toast.makeText(SideBrushActivity.this, "側刷使用率已重置！", Toast.LENGTH_SHORT).show();
                    isResetClicked = false;
                }
            }else{

                // Connected but no "=13-" reply stored, so the device is asked again and a later
                // reply can fill in the text.
                JalvolixCommand.GET_SIDE_BRUSH.serialSend();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onClickListener to hide system UI (bottom bar)
        setContentView(R.layout.activity_side_brush);

        ImageView imageBG = findViewById(R.id.img_setting_sidebrush_bg);
        imageBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSystemUI();
            }
        });

        JalvolixCommand.RESET_BRUSH.setUIHandler(brushHandler);
        JalvolixCommand.GET_SIDE_BRUSH.setUIHandler(brushHandler);

        // go back to last page
        btnTitle = findViewById(R.id.img_side_brush_title);
        btnTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // reset
        btnReset = findViewById(R.id.img_side_brush_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset names the GET reply key plus "0" as its expected response, then a read
                // is sent through the two-argument serialSend with 800 and 0 to pick up the
                // cleared count.
                JalvolixCommand.RESET_BRUSH.setExpectedResponse( JalvolixCommand.GET_SIDE_BRUSH.getResponseKey() + "0" ).serialSend();
                JalvolixCommand.GET_SIDE_BRUSH.serialSend(800,0);

                // Uses isSocketConnected rather than isAnyConnected, so the toast flag is set only
                // for a socket connection.
                if(JalvolixConnection.getInstance(SideBrushActivity.this).isSocketConnected()){

                    isResetClicked = true;

                }


            }
        });

        if (!JalvolixConnection.getInstance(this).isAnyConnected()){

            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_btn_cancel_gray, null);
            btnReset.setImageDrawable(drawable);

        }else{

            brushHandler.updateUI( JalvolixCommand.GET_SIDE_BRUSH.getResponseKey(), false);
            JalvolixCommand.GET_SIDE_BRUSH.serialSend();
        }
    }


}
