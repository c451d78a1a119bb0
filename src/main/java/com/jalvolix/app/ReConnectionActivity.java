/*
 * Holds the user on a waiting screen while a new connection is started, and lets them go on to
 * MainActivity only once JalvolixSocket reports ready. onCreate disables the button, registers a
 * one-shot receiver and asks JalvolixConnection to start a connection tagged with this activity's
 * local class name. It then runs a 10.5 s CountDownTimer whose ticks and final callback poll
 * JalvolixSocket.isReady() to enable the button and set the result text. The button cancels the
 * timer before opening MainActivity, and onDestroy cancels it and unregisters the receiver.
 */
package com.jalvolix.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvolix.app.app_system.JalvolixLog;
import com.jalvolix.app.connection.JalvolixConnection;
import com.jalvolix.app.connection.JalvolixSocket;

public class ReConnectionActivity extends Activity {

    /**
     * Null while no countdown runs; closeCountdownTimer cancels it and sets it back to null, so
     * calling it more than once does no harm.
     */
    CountDownTimer countDownTimer = null;

    @Override
    public void onBackPressed() { ; }   // back button does nothing on this activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_broken);
        final Button button = findViewById(R.id.button);
        // Enabled only by the timer once JalvolixSocket.isReady() is true, so the user cannot leave
        // before a connection exists.
        button.setEnabled(false);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel first so no later tick or finish touches this screen's views; this
                // activity is not finished, so it stays under MainActivity.
                closeCountdownTimer();
                goToMainActivity();
            }
        });

        final TextView textView = findViewById(R.id.textView2);
        final ProgressBar progressBar = findViewById(R.id.progressBar);

        // search connection
        createConnection();


        // Count down 10.5 sec, then show the connection result
        countDownTimer = new CountDownTimer(10500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Integer division: a tick with 9500 ms left gives 9 and can enable the button
                // early, while a tick with 3500 ms left gives 3 and leaves the decision to
                // onFinish.
                if( millisUntilFinished/1000 > 3 && JalvolixSocket.isReady() ) {
                    button.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void onFinish() {

                // On failure the button stays disabled and back does nothing, so the user remains
                // on this screen with the failure text.
                if( JalvolixSocket.isReady() ) {
                    button.setEnabled(true);
                    textView.setText("找到智小兔！");
                }
                else {
                    textView.setText("連絡不上智小兔！");
                }

                progressBar.setVisibility(View.INVISIBLE);
            } // end onFinished
        };

        countDownTimer.start();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        closeCountdownTimer();
        try { unregisterReceiver(broadcastReceiver_connectionBuilder); } catch (IllegalArgumentException e) { e.printStackTrace(); JalvolixLog.Warn(e.toString()); }
    }


    private void createConnection()
    {
        JalvolixLog.Info( String.format("%s.%s starts", getLocalClassName(), "createConnection") );

        // register receiver
        registerReceiver(broadcastReceiver_connectionBuilder, new IntentFilter(getLocalClassName()));
        // The receiver's filter action and the tag given to startConnection are the same string,
        // the local class name, so only intents with that action reach the receiver.
        JalvolixConnection.getInstance(this).startConnection(getLocalClassName());
    }


    BroadcastReceiver broadcastReceiver_connectionBuilder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One-shot: unregisters on the first broadcast, which is why onDestroy must tolerate a
            // second unregister.
            unregisterReceiver(this);
            /* NOTHING TO DO, SO FAR */
        }
    };


    private void goToMainActivity() {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }


    private void closeCountdownTimer()
    {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
