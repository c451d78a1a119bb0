/*
 * Lets the user pick a Wi-Fi network from a scan and enter its password, then passes both to
 * WifiSettingProcessActivity, or skips to WifiSettingEndActivity. Each scan starts in scanWifi,
 * which shows a placeholder hint in the spinner, disables Rescan and registers wifiScanReceiver.
 * The receiver fills ssidArray from the scan results, installs the real list and the selection
 * listener, enables Next and Skip and unregisters itself. updateUIOnResume starts a scan and shows
 * warnings when Wi-Fi is off or, from API 28, GPS is off.
 */
package com.jalvolix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvolix.app.app_system.JalvolixActivity;

import java.util.List;

public class WifiSettingStartActivity extends JalvolixActivity {
    /**
     * Empty means nothing is chosen; nextOnClick refuses to go on while it is empty.
     */
    String selectedWifiSsid = ""; // 選取的 SSID
    String password = "";        // 密碼
    EditText passwordEditText = null;
    ImageView nextImageView = null;
    Button skipButton = null;
    ProgressBar scaningProgressBar = null;
    Button rescanButton = null;
    Spinner spinner;
    /**
     * Filled only by scanSuccess or scanFailure, in scan result order, with duplicates and empty
     * SSIDs kept.
     */
    String[] ssidArray = null;
    String currentSsid = ""; // 目前連接的Wifi

    List<ScanResult> results;
    ImageView btnTitle;
    ImageView btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setting_start);

        // Background setting
        findViewById(R.id.img_wifi_setting_start_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSystemUI();
            }
        });
        btnTitle = findViewById(R.id.img_wifi_setting_start_menu_title);
        btnTitle.setOnClickListener(backOnClick);
        nextImageView = findViewById(R.id.img_wifi_setting_start_next);
        nextImageView.setOnClickListener(nextOnClick);
        // Next, Skip and Rescan stay disabled until the first scan's broadcast arrives in
        // wifiScanReceiver.
        nextImageView.setEnabled(false);
        skipButton = findViewById(R.id.button_wifi_setting_skip);
        skipButton.setOnClickListener(skipOnClick);
        skipButton.setEnabled(false);

        spinner = findViewById(R.id.spinner);

        passwordEditText = findViewById(R.id.text_wifi_setting_start_password);

        scaningProgressBar = findViewById(R.id.scaning_progressBar);
        scaningProgressBar.setVisibility(View.VISIBLE);

        rescanButton = findViewById(R.id.rescan_button);
        rescanButton.setEnabled(false);
        rescanButton.setOnClickListener(rescanOnClick);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void updateUIOnResume(){
        // Scanning on every resume also registers again the receiver that onPause removed.
        scanWifi();
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        TextView mTextView = findViewById(R.id.wifi_not_enabled_textView);
        // Shown only while Wi-Fi is disabled; the scan above has already been requested either
        // way.
        if (mWifiManager.isWifiEnabled() == false) {
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mTextView.setVisibility(View.INVISIBLE);
        }

        //check if GPS enabled
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        TextView locTextView = findViewById(R.id.location_not_enabled_textView);
        // Hidden by default so that the location warning never shows below API 28.
        locTextView.setVisibility(View.GONE);
        // only check GPS enable status if API level >= 28 (PIE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (gpsEnabled == false) {
                locTextView.setVisibility(View.VISIBLE);
            } else {
                locTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Throws IllegalArgumentException when the receiver has already unregistered itself
            // after a result; that is ignored here, and the progress bar is left as the receiver
            // set it.
            unregisterReceiver(wifiScanReceiver);
            scaningProgressBar.setVisibility(View.INVISIBLE);
        } catch (IllegalArgumentException e) {

        }
    }

    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            WifiManager wmgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The updated flag only decides whether a failure toast is shown; both paths rebuild
            // ssidArray from whatever results the manager holds.
            boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            if (success) {
                scanSuccess(wmgr);
            } else {
                scanFailure(wmgr);
            }
            // ssidArray has always been set by the call above before it reaches the adapter.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(WifiSettingStartActivity.this,
                    android.R.layout.simple_spinner_dropdown_item, ssidArray);
            spinner.setAdapter(adapter);
            // The listener is put back only now, after the real list has replaced the hint.
            spinner.setOnItemSelectedListener(spinnerSelectedListener);

            // Next stays enabled from here on, even if the list is empty; nextOnClick then refuses
            // an empty selectedWifiSsid.
            nextImageView.setEnabled(true);
            skipButton.setEnabled(true);

            // unregister receiver
            try {
                // The receiver handles one broadcast per scan; scanWifi registers it again for the
                // next one.
                unregisterReceiver(wifiScanReceiver);
                rescanButton.setEnabled(true);
                scaningProgressBar.setVisibility(View.INVISIBLE);
                Log.d("<KPRW>", "WifiSettingStartActivity.wifiScanReceiver: unregisterReceiver done");
            } catch (IllegalArgumentException e) {

            }
        }
    };

    private void scanSuccess(WifiManager wmgr) {
        // Each ScanResult adds its own SSID, so two access points with one name give two entries,
        // and a hidden network gives an empty string that nextOnClick rejects.
        List<ScanResult> results = wmgr.getScanResults();
        ssidArray = new String[results.size()];
        for (int n = 0; n < results.size(); n++) {
            ssidArray[n] = results.get(n).SSID;
        }
    }

    /**
     * Builds the list the same way as scanSuccess, plus a short toast; the results may come from
     * an earlier scan.
     */
    private void scanFailure(WifiManager wmgr) {
        Toast.makeText(this, "掃描WiFi失敗", Toast.LENGTH_SHORT).show();
        List<ScanResult> results = wmgr.getScanResults();
        ssidArray = new String[results.size()];
        for (int n = 0; n < results.size(); n++) {
            ssidArray[n] = results.get(n).SSID;
        }
    }

    DialogInterface.OnClickListener dialogOnClickNo = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Leaves for MainActivity without finishing this activity.
            goToMainActivity();
        }
    };

    private void goToMainActivity() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, MainActivity.class);
        startActivity(intent);
    }

    private void goToNextActivity(String sSsid, String sPassword) {
        Bundle bundle = new Bundle();
        // The keys SSID and Password carry the choice in the intent extras.
        bundle.putString("SSID", sSsid);
        bundle.putString("Password", sPassword);

        Intent intent = new Intent(this, WifiSettingProcessActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private AdapterView.OnItemSelectedListener spinnerSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Stores the shown text; scanWifi takes this listener off while its placeholder hint is
            // the adapter, so the hint is never stored as the SSID.
            selectedWifiSsid = parent.getSelectedItem().toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private View.OnClickListener nextOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            password = passwordEditText.getText().toString();
            // An empty password or SSID is refused; there is no length check here.
            if (password.isEmpty()) {
                Toast.makeText(WifiSettingStartActivity.this, "請輸入密碼", Toast.LENGTH_SHORT).show();
            } else if (selectedWifiSsid.isEmpty()) {
                Toast.makeText(WifiSettingStartActivity.this, R.string.select_wifi, Toast.LENGTH_SHORT).show();
            } else {
                goToNextActivity(selectedWifiSsid, password);
            }
        }
    };

    private View.OnClickListener skipOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Skip goes straight to the end screen without passing an SSID or password.
            Intent intent = new Intent(WifiSettingStartActivity.this, WifiSettingEndActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener backOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    private View.OnClickListener rescanOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            scanWifi();
        }
    };

    private void scanWifi() {
        // start scan and register receiver
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A false return means the scan request was refused: the old results are loaded into
        // ssidArray, but the receiver is still registered and the spinner shows the hint until a
        // broadcast arrives.
        boolean success = wifiManager.startScan();
        if (!success) {
            scanFailure(wifiManager);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiScanReceiver, filter);

        // blank spinner; nothing is chosen until the scan's list is in
        String[] selectHint = {getResources().getString(R.string.select_wifi)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, selectHint);

        spinner.setOnItemSelectedListener(null);
        selectedWifiSsid = "";
        spinner.setAdapter(adapter);

        // Rescan stays off until wifiScanReceiver has handled the result and unregistered itself.
        rescanButton.setEnabled(false);
        scaningProgressBar.setVisibility(View.VISIBLE);
        Log.d("<KPRW>", "WifiSettingStartActivity.scanWifi: registerReceiver(wifiScanReceiver)");
    }
}
