package com.jalvolix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jalvolix.app.app_system.JalvolixActivity;

/**
 * Menu opened by the main screen's menu button, linking to the settings and supplies menus.
 */
public class MainMenuActivity extends JalvolixActivity {

    ImageView btnTitle;     // go back to previous page
    ImageView btnItem1;     // settings
    ImageView btnItem2;     // supplies

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        // onClickListener to hide system UI (bottom bar)
        ImageView imageBG = findViewById(R.id.img_main_menu_bg);
        imageBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap on the background calls hideSystemUI again, since the bars can come
                // back after being hidden.
                hideSystemUI();
            }
        });

        // go back to last page
        btnTitle = findViewById(R.id.img_main_menu_title);
        btnTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns to the main screen, which opened this menu.
                finish();
            }
        });

        // settings
        btnItem1 = findViewById(R.id.img_main_menu_item1);
        btnItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This menu is not finished here, so it stays beneath the settings and supplies
                // menus and their title buttons return to it.
                startActivity(new Intent(MainMenuActivity.this, SettingMenuActivity.class));
            }
        });

        // supplies
        btnItem2 = findViewById(R.id.img_main_menu_item2);
        btnItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainMenuActivity.this, SuppliesMenuActivity.class));
            }
        });
    }
}
