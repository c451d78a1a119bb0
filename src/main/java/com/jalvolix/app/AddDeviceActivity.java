package com.jalvolix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Add-device screen, opened when no robot is found, on the first direct link, from the settings
 * menu or after a failed setup; its button starts the Wi-Fi setup wizard.
 */
public class AddDeviceActivity extends Activity {
    Button btnAddDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        btnAddDevice = findViewById(R.id.button_add_device);
        btnAddDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wizard is started on top and this screen is not finished, so this screen
                // stays on the stack beneath it.
                startActivity(new Intent(AddDeviceActivity.this, WifiPrompt1Activity.class));
            }
        });
    }
}
