/*
 * Runs a background loop until cancelled that sends a WAKEUP command about every 20 ticks while
 * the socket is ready and wakeups are not paused. The static counter is the shared tick count: the
 * loop adds 1 per pass, and a successful CommandSender send resets it to 1 through
 * updateCounter(0). With a callback set, each pass also reports steps 0 to 3 to it on the UI
 * thread.
 */
package com.jalvolix.app.Command;

import android.os.AsyncTask;

import com.jalvolix.app.app_system.JalvolixLog;
import com.jalvolix.app.connection.JalvolixSocket;

import java.io.BufferedWriter;

public class RegularWakeUp extends AsyncTask<Void, String, Void> {
    private BufferedWriter bw =null;
    private static volatile int counter;
    private static RunningCircleCallBack<Integer> mCallBack;
    public static void setCallBack(RunningCircleCallBack<Integer> callBack) {
        mCallBack = callBack;
    }
    /**
     * 1 adds one, -1 subtracts one, and 0 resets to 1; any other value changes nothing.
     */
    public static synchronized void updateCounter(int incOrClear) {
        if(incOrClear == 1) {
            counter++;
        } else if(incOrClear == -1) {
            counter--;
        } else if(incOrClear == 0) {
            counter = 1;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        Thread.currentThread().setName("RegularWakeUp");
        while (!isCancelled()){
            try {
                // counter starts at 0, so the first pass already checks; after a reset to 1 it
                // takes 19 more passes to reach 20 again. If paused at 20, counter moves on to 21
                // and the next try comes at 40.
                if (counter % 20 == 0 && JalvolixSocket.isReady()) {
                    if (!isPause()) {
                        publishProgress("RegularWakeUp sends wakeup.");
                        JalvolixCommand.WAKEUP.serialSend(800, 0);
                    }
                } else if (counter % 20 == 0) {
                    // When the socket is not ready, the count restarts at 1 instead of running on
                    // to 40.
                    updateCounter(0);
                }
                // with a callback set, report progress steps 0..3 every 200 ms
                if(mCallBack == null){
                    Thread.sleep(1000);
                } else {
                    for(int i=0; i<4; i++) {
                        publishProgress(String.valueOf(i), String.valueOf(i));
                        Thread.sleep(200);
                    }
                }
                updateCounter(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // One value is a log line; two values carry a step number for the callback.
        if(values.length == 1) {
            JalvolixLog.Info(values[0]);
        } else if(values.length == 2) {
            mCallBack.onProgressUpdate(Integer.parseInt(values[0]));
        }
    }

    private static volatile boolean pauseFlag = false;
    public static synchronized void Pause(){
        pauseFlag = true;
    }
    /**
     * Resuming sends a WAKEUP at once if the socket is ready, rather than waiting for the next
     * multiple of 20.
     */
    public static synchronized void Resume(){
        pauseFlag = false;
        if(JalvolixSocket.isReady()) {
            JalvolixCommand.WAKEUP.serialSend();
        }
    }
    public synchronized boolean isPause(){
        return pauseFlag;
    }
}
