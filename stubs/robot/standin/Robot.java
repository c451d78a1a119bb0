package standin;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the robot vacuum, a device that can't run here. It speaks ../shared/robot-protocol.md:
 * a TCP server on 127.0.0.1 port 88 (the robot's own access point, or its address on the router)
 * that answers each command from the state it keeps, and, once told a broker with
 * WIFI+SETMQTT:, the same protocol over MQTT (commands on "<id>/user", replies on "<id>/target").
 * Tests start it in-process; main() starts it for a run and takes "notice N", "drop", "away",
 * "back" and "quit" on standard input.
 */
public class Robot {
    public static final int PORT = 88;

    private final int port;
    private volatile ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> receivedOnBroker = new CopyOnWriteArrayList<>();
    /** Commands it misses: each entry leaves one such command unanswered. */
    public final List<String> unanswered = new CopyOnWriteArrayList<>();

    // The robot's state.
    public volatile int status;         // 0 idle, 1 setting, 2 cleaning, 3 going home, 4 charging, 5 sleeping, 6 charged
    public volatile int mode;           // clean mode 1-5
    public volatile int minutes;        // work duration
    public volatile int battery;        // tenths, 0-10
    public volatile int totalMinutes;   // total cleaning time
    public volatile int sideBrushUsed;
    public volatile int hepaUsed;
    public volatile int voice;
    public volatile int highBed;
    public volatile int sleepWifi;
    public final String[] days = new String[8];   // day 1-7: "<s><HH><mm><dur>"
    public volatile String clock = "";
    public volatile String version = "3";
    // Wi-Fi and broker settings it is sent.
    public volatile String routerSsid = "";
    public volatile String routerPassword = "";
    /** Its address on the router once it has joined; until then it answers 0.0.0.0. */
    public volatile String routerAddress = "127.0.0.1";
    public volatile boolean joinedRouter;
    /** When set, WIFI+APSSID: is answered with this SSID instead of the one sent. */
    public volatile String apSsidAnswer;
    public volatile String mqttHost = "";
    public volatile String mqttPort = "";
    public volatile String mqttId = "JALVOLIX/Tubbot/0001";
    private MqttClient mqtt;
    private final ExecutorService publisher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "robot-publish");
        t.setDaemon(true);
        return t;
    });

    public Robot() {
        this(PORT);
    }

    public Robot(int port) {
        this.port = port;
        reset();
    }

    /** Back to the state of a robot out of the box. */
    public synchronized void reset() {
        status = 0;
        mode = 3;
        minutes = 60;
        battery = 7;
        totalMinutes = 1500;
        sideBrushUsed = 1800;
        hepaUsed = 1350;
        voice = 1;
        highBed = 0;
        sleepWifi = 0;
        for (int d = 1; d <= 7; d++) {
            days[d] = "00900060";
        }
        routerAddress = "127.0.0.1";
        apSsidAnswer = null;
        unanswered.clear();
        clearReceived();
    }

    public List<String> received() {
        return new ArrayList<>(received);
    }

    public boolean hasReceived(String command) {
        return received.contains(command);
    }

    /** The commands that came over the broker. */
    public List<String> receivedOnBroker() {
        return new ArrayList<>(receivedOnBroker);
    }

    public void clearReceived() {
        received.clear();
        receivedOnBroker.clear();
    }

    /** Starts listening; the app's link can be made again. */
    public synchronized void start() throws IOException {
        if (server != null) return;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        server = s;
        Thread t = new Thread(() -> accept(s), "robot-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Leaves the network: stops listening and resets its connections. */
    public synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
        dropConnections();
    }

    /** Resets every connection (RST, as a robot that vanishes), but keeps listening. */
    public void dropConnections() {
        for (Socket c : clients) {
            try {
                c.setSoLinger(true, 0);
                c.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
    }

    /** Closes every connection from its side (FIN, as a robot whose server restarts), but keeps listening. */
    public void closeConnections() {
        for (Socket c : clients) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
    }

    /** Sends a notice (WIFIMSG=99-n) by itself, on every connection and on the broker. */
    public void notice(int n) {
        String msg = "WIFIMSG=99-" + n;
        for (Socket c : clients) {
            send(c, msg);
        }
        publish(msg);
    }

    private void accept(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket c = s.accept();
                clients.add(c);
                Thread t = new Thread(() -> serve(c), "robot-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket c) {
        byte[] buf = new byte[1024];
        try {
            InputStream in = c.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                for (String command : split(new String(buf, 0, n, StandardCharsets.UTF_8))) {
                    String reply = answer(command);
                    if (reply != null) send(c, reply);
                }
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(c);
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The app writes one command a write, with no line end; writes that arrive together are split here. */
    static List<String> split(String data) {
        List<String> commands = new ArrayList<>();
        for (String part : data.split("(?=WIFI\\+)")) {
            String command = part.trim();
            if (!command.isEmpty()) commands.add(command);
        }
        return commands;
    }

    private void send(Socket c, String reply) {
        try {
            OutputStream out = c.getOutputStream();
            synchronized (c) {
                out.write(("+" + reply + "\r").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    /** The reply to one command, or null where the robot answers nothing. */
    public synchronized String answer(String command) {
        received.add(command);
        if (unanswered.remove(command)) return null;
        if (command.startsWith("WIFI+MSG:") && command.length() >= 15) {
            String code = command.substring(9, 11);
            String p = command.substring(15);
            switch (code) {
                case "01": return "WIFIMSG=START";
                case "02": return null;
                case "03": return "WIFIMSG=WAKEUP";
                case "04": clock = p; return null;
                case "05":
                    if (p.length() != 9) return "WIFIMSG=INVALID";
                    days[p.charAt(0) - '0'] = p.substring(1);
                    return "WIFIMSG=01-" + p;
                case "06":
                    if (p.equals("0")) return "WIFIMSG=01-0" + (anyDayOn() ? "1" : "0") + "0000000";
                    return "WIFIMSG=01-" + p + days[Integer.parseInt(p)];
                case "07": return "WIFIMSG=02-" + status;
                case "08": mode = Integer.parseInt(p); return "WIFIMSG=03-" + mode;
                case "09": return "WIFIMSG=03-" + mode;
                case "10": minutes = 30 * Integer.parseInt(p); return "WIFIMSG=04-" + minutes;
                case "11": return "WIFIMSG=04-" + minutes;
                case "12": return "WIFIMSG=05-" + battery;
                case "13": status = p.equals("1") ? 2 : 0; return "WIFIMSG=02-" + status;
                case "14": status = 3; return "WIFIMSG=02-3";
                case "15": return "WIFIMSG=06-" + version;
                case "16": reset(); received.add(command); return null;
                case "17": voice = Integer.parseInt(p); return "WIFIMSG=07-" + voice;
                case "18": return "WIFIMSG=07-" + voice;
                case "19": highBed = Integer.parseInt(p); return "WIFIMSG=08-" + highBed;
                case "20": return "WIFIMSG=08-" + highBed;
                case "24": return "WIFIMSG=12-" + totalMinutes;
                case "25": return "WIFIMSG=13-" + sideBrushUsed;
                case "26": return "WIFIMSG=14-" + hepaUsed;
                case "27": sideBrushUsed = 0; return "WIFIMSG=13-0";
                case "28": hepaUsed = 0; return "WIFIMSG=14-0";
                case "29": sleepWifi = Integer.parseInt(p); return "WIFIMSG=15-" + sleepWifi;
                case "30": return "WIFIMSG=15-" + sleepWifi;
                default: return "WIFIMSG=INVALID";
            }
        }
        if (command.matches("WIFI\\+(UP|DOWN|LEFT|RIGHT)-P")) return "WIFIMSG=KEY-PRESS";
        if (command.matches("WIFI\\+(UP|DOWN|LEFT|RIGHT)-R")) return "WIFIMSG=KEY-RELEASE";
        if (command.startsWith("WIFI+APSSID:")) {
            routerSsid = command.substring("WIFI+APSSID:".length());
            return "APSSID=" + (apSsidAnswer != null ? apSsidAnswer : routerSsid);
        }
        if (command.startsWith("WIFI+APPWD:")) {
            routerPassword = command.substring("WIFI+APPWD:".length());
            joinedRouter = !routerSsid.isEmpty() && !routerPassword.isEmpty();
            return "SETAP=" + addressOnRouter();
        }
        if (command.equals("WIFI+GETIP")) return "GETIP=" + addressOnRouter();
        if (command.startsWith("WIFI+SETMQTT:")) {
            String[] hostPort = command.substring("WIFI+SETMQTT:".length()).split(",");
            if (hostPort.length != 2) return "SETMQTT=ERROR";
            joinBroker(hostPort[0], hostPort[1]);
            return "SETMQTT=" + mqttHost + "," + mqttPort;
        }
        if (command.equals("WIFI+GETMQTT")) return "GETMQTT=" + mqttHost + "," + mqttPort + "," + mqttId;
        return "WIFIMSG=INVALID";
    }

    private String addressOnRouter() {
        return joinedRouter ? routerAddress : "0.0.0.0";
    }

    private boolean anyDayOn() {
        for (int d = 1; d <= 7; d++) {
            if (days[d].startsWith("1")) return true;
        }
        return false;
    }

    /** Joins the broker it is told (in the background, as the robot does) and serves the protocol there. */
    public synchronized void joinBroker(String host, String port) {
        mqttHost = host;
        mqttPort = port;
        leaveBroker();
        Thread t = new Thread(() -> connectBroker(host, port), "robot-mqtt");
        t.setDaemon(true);
        t.start();
    }

    private void connectBroker(String host, String port) {
        try {
            MqttClient client = new MqttClient("tcp://" + host + ":" + port, mqttId + "/robot", new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setConnectionTimeout(5);
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    for (String command : split(new String(message.getPayload(), StandardCharsets.UTF_8))) {
                        receivedOnBroker.add(command);
                        String reply = answer(command);
                        if (reply != null) publish(reply);
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            client.connect(options);
            client.subscribe(mqttId + "/user", 1);
            synchronized (this) {
                mqtt = client;
            }
        } catch (MqttException e) {
            System.err.println("Robot stand-in could not join the broker " + host + ":" + port + ": " + e);
        }
    }

    public synchronized boolean isOnBroker() {
        return mqtt != null && mqtt.isConnected();
    }

    public synchronized void leaveBroker() {
        if (mqtt == null) return;
        try {
            mqtt.disconnect();
            mqtt.close();
        } catch (MqttException ignored) {
        }
        mqtt = null;
    }

    private void publish(String reply) {
        MqttClient client;
        synchronized (this) {
            client = mqtt;
        }
        if (client == null || !client.isConnected()) return;
        // Not from paho's callback thread, which a blocking publish would stall; one thread keeps the order.
        publisher.execute(() -> {
            try {
                client.publish(mqttId + "/target", reply.getBytes(StandardCharsets.UTF_8), 1, false);
            } catch (MqttException e) {
                System.err.println("Robot stand-in could not publish " + reply + ": " + e);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        Robot robot = new Robot();
        robot.start();
        System.out.println("Robot stand-in listening on 127.0.0.1:" + PORT
                + " (type: notice N, drop, away, back, quit)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "notice": robot.notice(Integer.parseInt(words[1])); break;
                case "drop": robot.dropConnections(); break;
                case "away": robot.stop(); break;
                case "back": robot.start(); break;
                case "quit": robot.stop(); robot.leaveBroker(); return;
                default: System.out.println("received: " + robot.received());
            }
        }
        // No standard input (started in the background): keep serving.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }
}
