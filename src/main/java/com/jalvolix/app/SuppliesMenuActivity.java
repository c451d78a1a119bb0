/*
 * Supplies menu whose items lead elsewhere. The title finishes back to the caller, two items open
 * HepaFilterActivity and SideBrushActivity on top of this menu, and the last hands a shop web page
 * to whichever app handles ACTION_VIEW. Tapping the background calls hideSystemUI from
 * JalvolixActivity.
 */
package com.jalvolix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jalvolix.app.app_system.JalvolixActivity;

public class SuppliesMenuActivity extends JalvolixActivity {

    ImageView btnTitle;     // go back to previous page
    ImageView btnItem1;     // hepa filter
    ImageView btnItem2;     // side brush
    ImageView btnItem3;     // go shopping

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supplies_menu);

        // onClickListener to hide system UI (bottom bar)
        ImageView imageBG = findViewById(R.id.img_supplies_menu_bg);
        imageBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSystemUI();
            }
        });

        // go back to last page
        btnTitle = findViewById(R.id.img_supplies_menu_title);
        btnTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns to whichever activity started this menu.
                finish();
            }
        });

        // check hepa filter
        btnItem1 = findViewById(R.id.img_supplies_menu_item1);
        btnItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This menu is not finished, so closing the detail screen comes back here; the
                // side brush item below works the same way.
                Intent intent = new Intent(SuppliesMenuActivity.this, HepaFilterActivity.class);
                SuppliesMenuActivity.this.startActivity(intent);
            }
        });

        // check side brush
        btnItem2 = findViewById(R.id.img_supplies_menu_item2);
        btnItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(SuppliesMenuActivity.this, SideBrushActivity.class);
                SuppliesMenuActivity.this.startActivity(intent);
            }
        });

        // visit shopping web
        btnItem3 = findViewById(R.id.img_supplies_menu_item3);
        btnItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ACTION_VIEW with a web URI lets the system pick an app such as a browser;
                // startActivity throws ActivityNotFoundException if no app can handle it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.store.example/shop"));
                SuppliesMenuActivity.this.startActivity(intent);
            }
        });

    }

}
