/*
 * Shows the settings menu and keeps three on/off switch images in step with the device: WiFi
 * sleep, voice control and height. Each switch has one UIHandler registered on both its SET and
 * GET commands. The handler reads the reply stored in DataStorage under the given key and shows
 * the on or off image, and it shows off while nothing is connected. Tapping an item reads the
 * current image, sends the opposite value through the SET command and names the matching GET reply
 * as the expected response. updateUIOnResume repaints from stored replies and then requests fresh
 * ones, and the restore button clears DataStorage and reads all three settings again.
 */
package com.jalvolix.app;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.jalvolix.app.Command.UIHandler;
import com.jalvolix.app.Command.JalvolixCommand;
import com.jalvolix.app.app_system.DataStorage;
import com.jalvolix.app.app_system.JalvolixActivity;
import com.jalvolix.app.connection.JalvolixConnection;

public class SettingMenuActivity extends JalvolixActivity {

    ImageView btnTitle;     // go back to previous page
    ImageView btnItem0;     // WiFi sleep
    ImageView btnItem1;     // add device
    ImageView btnItem2;     // voice control
    ImageView btnItem3;     // robot height
    ImageView btnItem4;     // about
    Button btnRestore;      // restore to factory setting

    ImageView btnItemSwitch0; // item switch 0
    ImageView btnItemSwitch1; // item switch 1
    ImageView btnItemSwitch2; // item switch 2

    boolean isVoiceInteractiveChanged = false;  // whether user changed the voice control setting
    boolean isBedLimitChanged = false;          // whether user changed the height setting

    // handle UI on response
    UIHandler sleepWiFiHandler = new UIHandler() {
        @Override
        public void updateUI(String customizedResponse, boolean forceUpdate) {

            // The argument is a command's response key, and the reply stored under it decides the
            // image; while nothing is connected the switch shows off whatever was stored.
            String response = DataStorage.Get(customizedResponse);



            // item switch 0 : WiFi sleep switch
            ImageView switch0 = findViewById(R.id.img_setting_menu_switch0);

            if(!JalvolixConnection.getInstance().isAnyConnected()){
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_off_menu, null);
                switch0.setImageDrawable(drawable);

            }else if (response.contains("=15-")){

                //First-check if button isn't null:
                if(switch0 == null)
                    return;
                //Next-find the correct drawable resource:
                Drawable newImage = null;
                // Strip the prefix and compare the rest: "WIFIMSG=15-1" leaves "1" and shows on,
                // while "WIFIMSG=15-0" or any other remainder, even "1" with a trailing space,
                // shows off.
                if(response.replace("WIFIMSG=15-", "").equals( "1")) {
                    newImage = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_on_menu, null);

                }else {
                    newImage =  ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_off_menu, null);

                }
                //Finally, attempt to change the background image on the button.
                if(newImage == null)
                    return;
                switch0.setImageDrawable(newImage);


            }
        }
    };

    /**
     * Same pattern as the WiFi sleep handler, keyed on "=07-" and painting the voice control
     * switch.
     */
    UIHandler voiceControlHandler = new UIHandler() {
        @Override
        public void updateUI(String customizedResponse, boolean forceUpdate) {

            String response = DataStorage.Get(customizedResponse);
            // item switch 1 : voice control switch
            ImageView switch1 = findViewById(R.id.img_setting_menu_switch1);

            if(!JalvolixConnection.getInstance().isAnyConnected()){

                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_off_menu, null);
                switch1.setImageDrawable(drawable);
            } else if (response.contains("=07-")){

                //First-check if button isn't null:
                if(switch1 == null)
                    return;
                //Next-find the correct drawable resource:
                Drawable newImage = null;
                // "WIFIMSG=07-1" leaves "1" and shows on; any other remainder shows off.
                if(response.replace("WIFIMSG=07-", "").equals( "1")) {
                    newImage = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_on_menu, null);

                }else {
                    newImage =   ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_off_menu, null);

                }
                //Finally, attempt to change the background image on the button.
                if(newImage == null)
                    return;
                switch1.setImageDrawable(newImage);

            }
        }
    };

    /**
     * Height handler keyed on "=08-". As in the other two handlers, a stored reply repaints the
     * switch only while connected.
     */
    UIHandler heightHandler = new UIHandler() {
        @Override
        public void updateUI(String customizedResponse, boolean forceUpdate) {

            String response = DataStorage.Get(customizedResponse);

            ImageView switch2 = findViewById(R.id.img_setting_menu_switch2);

            if(!JalvolixConnection.getInstance().isAnyConnected()){

                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_off_menu, null);
                switch2.setImageDrawable(drawable);
            } else if (response.contains("=08-")) {
                //First-check if button isn't null:
                if(switch2 == null)
                    return;
                //Next-find the correct drawable resource:
                Drawable newImage = null;
                // "WIFIMSG=08-1" leaves "1" and shows on; any other remainder shows off.
                if(response.replace("WIFIMSG=08-", "").equals( "1")) {
                    newImage = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_on_menu, null);

                }else {
                    newImage = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_off_menu, null);

                }
                //Finally, attempt to change the background image on the button.
                if(newImage == null)
                    return;
                switch2.setImageDrawable(newImage);

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_menu);


        // onClickListener to hide system UI (bottom bar)

        ImageView imageBG = findViewById(R.id.img_setting_menu_bg);
        imageBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSystemUI();
            }
        });

        // register UIHandler to commands
        JalvolixCommand.SET_SLEEPWIFI.setUIHandler(sleepWiFiHandler);
        // SET and GET of each setting share one handler, so the reply to a change and the reply to
        // a read repaint the same switch.
        JalvolixCommand.GET_SLEEPWIFI.setUIHandler(sleepWiFiHandler);

        JalvolixCommand.SET_VOICE_CONTROLE.setUIHandler(voiceControlHandler);
        JalvolixCommand.GET_VOICE_CONTROLE.setUIHandler(voiceControlHandler);

        JalvolixCommand.SET_HEIGH.setUIHandler(heightHandler);
        JalvolixCommand.GET_HEIGH.setUIHandler(heightHandler);

        // go back to last page
        btnTitle = findViewById(R.id.img_setting_menu_title);
        btnTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });



        // go add device activity
        btnItem1 = findViewById(R.id.img_setting_menu_item1);
        btnItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingMenuActivity.this, AddDeviceActivity.class);

                Bundle bundle = new Bundle();
                // AddDeviceActivity receives the caller's name under the key "previous_activity".
                bundle.putString("previous_activity", "SettingMenuActivity");
                intent.putExtras(bundle);

                SettingMenuActivity.this.startActivity(intent);
            }
        });






        /* Item Swiches */

        // WiFi sleep
        btnItemSwitch0 = findViewById(R.id.img_setting_menu_switch0);
        btnItem0 = findViewById(R.id.img_setting_menu_item0);
        btnItem0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Taps do nothing while disconnected, which matches the handlers showing off in
                // that state.
                if(!JalvolixConnection.getInstance().isAnyConnected()){
                    return;
                }
                ImageView btn = findViewById(R.id.img_setting_menu_switch0);
                Drawable compareDrawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_on_menu, null);
                // The current state is read from the image itself. Comparing Bitmap references
                // matches when both drawables were loaded from btn_on_menu, because drawables from
                // one resource share its Bitmap. Both casts require BitmapDrawable images. A
                // switch showing on sends "0", and any other image sends "1".
                if (((BitmapDrawable)btn.getDrawable()).getBitmap() == ((BitmapDrawable)compareDrawable).getBitmap()){
                    // The new value is appended to GET_SLEEPWIFI's response key to form the
                    // expected reply, which ties the change to the same reply key that the read
                    // command and the handler use.
                    JalvolixCommand.SET_SLEEPWIFI
                            .setParameter("0")
                            .setExpectedResponse(JalvolixCommand.GET_SLEEPWIFI.getResponseKey() +"0")
                            .serialSend();
                }
                else {
                    JalvolixCommand.SET_SLEEPWIFI
                            .setParameter("1")
                            .setExpectedResponse(JalvolixCommand.GET_SLEEPWIFI.getResponseKey() + "1")
                            .serialSend();
                }

            }
        });

        // Voice Control
        btnItemSwitch1 = findViewById(R.id.img_setting_menu_switch1);
        btnItem2 = findViewById(R.id.img_setting_menu_item2);
        btnItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!JalvolixConnection.getInstance().isAnyConnected()){
                    return;
                }
                ImageView btn = findViewById(R.id.img_setting_menu_switch1);
                Drawable compareDrawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_on_menu, null);
                // Same image test as WiFi sleep; the voice control switch flips between "1" and
                // "0", with GET_VOICE_CONTROLE's key plus that value as the expected reply.
                if ( ((BitmapDrawable)btn.getDrawable()).getBitmap() == ((BitmapDrawable)compareDrawable).getBitmap()) {
                    JalvolixCommand.SET_VOICE_CONTROLE
                            .setParameter("0")
                            .setExpectedResponse(JalvolixCommand.GET_VOICE_CONTROLE.getResponseKey() + "0")
                            .serialSend();
                }
                else {
                    JalvolixCommand.SET_VOICE_CONTROLE
                            .setParameter("1")
                            .setExpectedResponse(JalvolixCommand.GET_VOICE_CONTROLE.getResponseKey() + "1")
                            .serialSend();

                }

            }
        });

        // High Bed
        btnItemSwitch2 = findViewById(R.id.img_setting_menu_switch2);
        btnItem3 = findViewById(R.id.img_setting_menu_item3);
        btnItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!JalvolixConnection.getInstance().isAnyConnected()){
                    return;
                }
                ImageView btn = findViewById(R.id.img_setting_menu_switch2);
                Drawable compareDrawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.btn_on_menu, null);
                // Same image test again, for the height switch, with GET_HEIGH's key plus the new
                // value as the expected reply.
                if ( ((BitmapDrawable)btn.getDrawable()).getBitmap() == ((BitmapDrawable)compareDrawable).getBitmap()) {
                    JalvolixCommand.SET_HEIGH
                            .setParameter("0")
                            .setExpectedResponse(JalvolixCommand.GET_HEIGH.getResponseKey() +"0")
                            .serialSend();

                }
                else {
                    JalvolixCommand.SET_HEIGH
                            .setParameter("1")
                            .setExpectedResponse(JalvolixCommand.GET_HEIGH.getResponseKey() + "1")
                            .serialSend();
                }

            }
        });

        // About
        btnItem4 = findViewById(R.id.img_setting_menu_item4);
        btnItem4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Restore
        btnRestore = findViewById(R.id.button_setting_menu_restore);
        // Grayed at creation when disconnected; updateUIOnResume later sets gray or accent from
        // the connection state at that time.
        if (!JalvolixConnection.getInstance().isAnyConnected()){
            btnRestore.setBackgroundColor(getResources().getColor(R.color.colorGrayLite));
        }
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!JalvolixConnection.getInstance().isAnyConnected()){
                    return;
                }

                // send restore command
                JalvolixCommand.RESTORE_SETTING.serialSend();
                Toast.makeText(SettingMenuActivity.this, "資料已重置！", Toast.LENGTH_SHORT).show();
                DataStorage.Clear();

                // update UI
                JalvolixCommand.SET_SLEEPWIFI.setParameter( "1").serialSend( 1000,0);
                JalvolixCommand.GET_SLEEPWIFI.serialSend(1000,0);
                JalvolixCommand.GET_VOICE_CONTROLE.serialSend(1000,0);
                JalvolixCommand.GET_HEIGH.serialSend(1000,0);

            }
        });

    }


    @Override
    protected void onResume(){

        super.onResume();

    }

    @Override
    protected void updateUIOnResume(){

        // Restore shows the accent colour only while connected, and its click handler also returns
        // early when disconnected.
        if (!JalvolixConnection.getInstance().isAnyConnected()){
            btnRestore.setBackgroundColor(getResources().getColor(R.color.colorGrayLite));
        }else{
            btnRestore.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        }


        // Each switch is first painted from its stored reply, then its GET is sent so that a fresh
        // reply repaints it through the registered handler; the later two reads use the
        // two-argument form with 800 and 0.
        sleepWiFiHandler.updateUI( JalvolixCommand.GET_SLEEPWIFI.getResponseKey(), false );
        JalvolixCommand.GET_SLEEPWIFI.serialSend();

        voiceControlHandler.updateUI( JalvolixCommand.GET_VOICE_CONTROLE.getResponseKey(), false );
        JalvolixCommand.GET_VOICE_CONTROLE.serialSend(800,0);

        heightHandler.updateUI(JalvolixCommand.GET_HEIGH.getResponseKey(), false );
        JalvolixCommand.GET_HEIGH.serialSend(800,0);


    }

}
