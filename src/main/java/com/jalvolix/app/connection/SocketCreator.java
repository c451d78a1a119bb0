/*
 * Opens the shared socket on a background thread and passes the socket, or null on failure, to the
 * callback.
 */
package com.jalvolix.app.connection;

import android.os.AsyncTask;

import com.jalvolix.app.QuickCallBack;
import com.jalvolix.app.app_system.JalvolixLog;

import java.net.Socket;

public class SocketCreator extends AsyncTask<Object, Void, Void> {
    private QuickCallBack quickCallBack;

    public SocketCreator(QuickCallBack quickCallBack) {
        this.quickCallBack = quickCallBack;
    }

    @Override
    protected synchronized Void doInBackground(Object... b) {
        Thread.currentThread().setName("SocketCreator");
        JalvolixLog.Info("SocketCreator starts.");

        // Expects b[0] to be a host String and b[1] an Integer port.
        Socket s = JalvolixSocket.openSocket((String)b[0], (Integer)b[1]);
        // The callback runs on this background thread, not the UI thread.
        this.quickCallBack.doThis(s);
        return null;
    }
}
