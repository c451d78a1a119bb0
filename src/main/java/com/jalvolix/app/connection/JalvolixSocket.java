/*
 * Holds one TCP connection for the whole process in static fields, along with a buffered reader
 * and writer over its streams. openSocket replaces any earlier connection and its streams,
 * closeSocket tears them down, and reopenSocket reconnects to the same remote address and port.
 * write, read and readLine all use the shared streams, so openSocket must succeed before any of
 * them. isReady checks that the socket and both streams are in place.
 */
package com.jalvolix.app.connection;

import com.jalvolix.app.BufferedReaderPlus;
import com.jalvolix.app.app_system.JalvolixLog;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class JalvolixSocket {
    private static Socket sharedSocket = null;
    private static BufferedReaderPlus bufferedReader = null;
    private static BufferedWriter bufferedWriter = null;

    public static Socket openSocket(String ip, int port) {
        JalvolixLog.Debug("Socket IP: " + ip);
        JalvolixLog.Debug("remotePort: " + port);

        ip = ip.replace("/", "");

        JalvolixLog.Debug("Socket IP: " + ip);
        try {
            // The earlier connection is closed and dropped before the new one is made, so the
            // class holds at most one socket.
            if (sharedSocket != null) {
                if (sharedSocket.isConnected() && !sharedSocket.isClosed()) {
                    sharedSocket.close();
                }
                sharedSocket = null;
            }

            // This constructor resolves the host and connects, blocking the calling thread until
            // it connects or throws.
            sharedSocket = new Socket(ip, port) ;
            if (sharedSocket.isConnected()) {
                JalvolixLog.Info("JalvolixSocket creates the socket: " + ip);
                // The old reader and writer are closed and replaced, so reads and writes go to the
                // new socket's streams.
                if (bufferedReader != null) {
                    bufferedReader.close();
                    bufferedReader = null;
                }
                bufferedReader = new BufferedReaderPlus(new InputStreamReader(sharedSocket.getInputStream()));

                if (bufferedWriter != null) {
                    bufferedWriter.close();
                    bufferedWriter = null;
                }
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(sharedSocket.getOutputStream()));
            }
        }  catch (UnknownHostException e) {
            e.printStackTrace();
            JalvolixLog.Debug("socket ip: " + ip);
            JalvolixLog.Warn("JalvolixSocket gets UnknownHostException: " + e.toString());
            // Every failure path nulls the socket, so callers get null as the return value.
            sharedSocket = null;
        } catch (IOException e) {
            e.printStackTrace();
            JalvolixLog.Warn("JalvolixSocket gets Exception: " + e.toString());
            sharedSocket = null;
        } catch (Exception e) {
            e.printStackTrace();
            JalvolixLog.Warn("JalvolixSocket gets Exception: " + e.toString());
            sharedSocket = null;
        }
        return sharedSocket;
    }

    /**
     * Closes the writer, then the reader, then the socket. Exceptions from closing are printed and
     * swallowed, so all three fields are cleared regardless.
     */
    public static void closeSocket() {
        if (bufferedWriter != null) {
            try {
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferedWriter = null;
        }
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferedReader = null;
        }
        if (sharedSocket != null) {
            if (sharedSocket.isConnected() && !sharedSocket.isClosed()) {
                try {
                    sharedSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    JalvolixLog.Error("JalvolixSocket.closeSocket gets Exception: " + e.toString());
                }
            }
            sharedSocket = null;
        }
    }

    /**
     * Returns false at once when there is no socket to reconnect to. Otherwise it reports whether
     * openSocket produced a connected socket.
     */
    public static boolean reopenSocket() {
        if (sharedSocket == null) {
            return false;
        }

        // Address and port are read before closeSocket, because closeSocket nulls sharedSocket.
        String socketIP = sharedSocket.getInetAddress().getHostAddress();
        socketIP = socketIP.replace("/","");
        int socketPort = sharedSocket.getPort();

        closeSocket();
        openSocket(socketIP, socketPort);

        return (sharedSocket != null && sharedSocket.isConnected()) ? true: false;
    }

    public static boolean isReady() {
        if (sharedSocket == null ||
                !sharedSocket.isConnected() ||
                sharedSocket.isClosed() ||
                !isBufferedReaderReady() ||
                !isBufferedWriterReady())
        {
            return false;
        }
        return true;
    }

    public static boolean isBufferedWriterReady() {
        return bufferedWriter != null;
    }

    /**
     * Writes msg as given, with no line terminator added, and flushes so the data is sent now
     * rather than kept in the buffer. Any exception is logged and returned as false.
     */
    public static boolean write(String msg) {
        if (!isBufferedWriterReady()) {
            return false;
        }

        try {
            bufferedWriter.write(msg);
            bufferedWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            JalvolixLog.Error("JalvolixSocket.write gets IOException: " + e.toString());
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            JalvolixLog.Error("JalvolixSocket.write gets Exception: " + e.toString());
            return false;
        }

        return true;
    }

    public static boolean isBufferedReaderReady() {
        return bufferedReader != null;
    }

    /**
     * Blocks until a full line arrives. It needs a successful openSocket first, since
     * bufferedReader is null before that.
     */
    public static String readLine() throws IOException {
        return bufferedReader.readLine();
    }

    public static String read() throws IOException {
        // Returns at most 100 characters per call, so longer data needs repeated calls. A count of
        // zero or less is logged and returns null.
        final char[] cbuf = new char[100];
        int length = bufferedReader.read(cbuf);
        if (length > 0) {
            return new String(cbuf, 0, length);
        }

        JalvolixLog.Error("length<=0: " + length);
        return null;
    }
}
