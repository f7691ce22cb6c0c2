// Stand-in for the cloud (MQTT broker, cloud service, TCP server); see the class comment.
package standin;

import io.moquette.broker.Server;
import net.jaldanix.CloudDevice2.Common;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud that the app talks to (a server that commands other machines, so it is not
 * rebuilt): the real MQTT broker (moquette) on this machine; a cloud service on it that answers each
 * message on MB102_NDD_AppAsk on MB102_NDD_ReplyApp_<app MAC>, computed from what the app sent and
 * from the devices, weather stations and SIM cards of a data file (stubs/cloud.txt); and the TCP
 * server of sign-in and SIM-card pairing. Alone: mvn -q test-compile exec:java, then type
 * "event <device MAC> <n> <v>" to send the app a device's DI event.
 */
public class CloudStandIn implements AutoCloseable {
    /** A device of the data file; its state and schedules change as the app controls and configures it. */
    public static class Device {
        String[] info; // MAC, model, attribute, version, connection type, client MAC
        public boolean online;
        public final Map<String, String> state = new LinkedHashMap<>();
        public final Map<Integer, String> schedules = new TreeMap<>(); // id: hhmm,days,todo
    }

    public final Map<String, Device> devices = new LinkedHashMap<>();
    final List<String> stations = new ArrayList<>();
    final List<String> sims = new ArrayList<>();
    final Set<String> apps = ConcurrentHashMap.newKeySet();
    final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    public final Server broker = new Server();
    final MqttClient service;
    final ServerSocket tcp;

    public CloudStandIn(String dataFile) throws Exception {
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("device")) {
                Device d = new Device();
                d.info = Arrays.copyOfRange(f, 1, 7);
                d.online = f[7].equals("online");
                put(d.state, f[8].split(","));
                for (int i = 9; i < f.length; i++) {
                    String[] s = f[i].split(",", 2);
                    d.schedules.put(Integer.parseInt(s[0]), s[1]);
                }
                devices.put(f[1], d);
            } else if (f[0].equals("station")) {
                int n = f.length;
                stations.add(String.join(" ", Arrays.copyOfRange(f, 1, n - 2)) + "~" + f[n - 2] + "~" + f[n - 1]);
            } else if (f[0].equals("sim")) {
                sims.add(f[1]);
            }
        }

        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "1883");
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("netty.epoll", "false");
        config.setProperty("telemetry_enabled", "false");
        broker.startServer(config);
        try {
            service = new MqttClient("tcp://127.0.0.1:1883", "cloud-stand-in", new MemoryPersistence());
            service.setCallback(new MqttCallback() {
                public void messageArrived(String topic, MqttMessage message) {
                    try {
                        handle(new String(message.getPayload(), StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        e.printStackTrace(); // a message the stand-in can't read stays unanswered
                    }
                }

                public void connectionLost(Throwable cause) {
                }

                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            service.connect();
            service.subscribe(Common.strMQTT_topic_pub);

            tcp = new ServerSocket(Common.PORT__GTRACKER_CLOUD_SERIVCE, 50, InetAddress.getLoopbackAddress());
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = tcp.accept();
                        clients.add(socket);
                        new Thread(() -> serve(socket)).start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
        } catch (Exception e) {
            broker.stopServer();
            throw e;
        }
    }

    /** MB102_NDD1;VERB;app MAC;device MAC;payload */
    synchronized void handle(String text) throws Exception {
        String[] f = text.split(";", 5);
        if (f.length < 5) {
            return;
        }
        String app = f[2], mac = f[3], payload = f[4];
        apps.add(app);
        Device d = devices.get(mac);
        if (f[1].equals("QUERY")) {
            if (payload.equals("who_is_online")) {
                List<String> online = new ArrayList<>();
                for (Device x : devices.values()) {
                    if (x.online) {
                        String[] i = x.info;
                        online.add(i[0] + "~" + i[1] + "~" + i[2] + "~" + i[3] + "~-~" + i[4] + "~" + i[5]);
                    }
                }
                reply(app, "MB102_NDD1;DATA;;WHO_IS_ONLINE=" + String.join(",", online));
            } else if (payload.equals("wslist")) {
                reply(app, "MB102_NDD1;DATA;wslist=" + String.join(",", stations));
            } else if (d != null && payload.equals("SCH")) {
                for (Map.Entry<Integer, String> s : d.schedules.entrySet()) {
                    reply(app, "MB102_NDD1;DATA;" + mac + ";SCH=" + s.getKey() + ",SET," + s.getValue());
                }
            } else if (d != null) {
                data(app, mac, d, payload.split(","));
            }
        } else if (f[1].equals("CONTROL") && d != null) {
            List<String> changed = new ArrayList<>();
            for (String pair : payload.split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    String key = kv[0].equals("AC") ? "ACS" : kv[0];
                    d.state.put(key, kv[1]);
                    changed.addAll(key.equals("ACS") ? Arrays.asList("ACS", "ACC") : Arrays.asList(key));
                }
            }
            data(app, mac, d, changed.toArray(new String[0]));
        } else if (f[1].equals("CONFIG")) {
            Device target = d;
            if (payload.contains("mt=cl")) {
                for (Device x : devices.values()) {
                    if (x.info[5].equals(mac)) {
                        target = x;
                    }
                }
            }
            if (target == null) {
                reply(app, "MB102_NDD1;CONFIG;NG");
                return;
            }
            String[] p = payload.split(",");
            if (payload.startsWith("SCH=")) {
                int id = Integer.parseInt(p[0].substring(4));
                if (p[1].equals("SET")) {
                    target.schedules.put(id, p[2] + "," + p[3] + "," + p[4]);
                } else {
                    target.schedules.remove(id);
                }
            } else {
                put(target.state, p);
                target.online |= payload.contains("mt=cl") && payload.contains("lat=");
            }
            reply(app, "MB102_NDD1;CONFIG;OK");
        }
    }

    /** Sends the app a device's DI event, as the device would. */
    public synchronized void event(String mac, String n, String v) throws Exception {
        devices.get(mac).state.put("DI" + n, v);
        for (String app : apps) {
            reply(app, "MB102_NDD1;EVENT;" + mac + ";DI," + n + "," + v);
        }
    }

    void data(String app, String mac, Device d, String[] keys) throws Exception {
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            if (d.state.containsKey(key)) {
                values.add(key + "=" + d.state.get(key));
            }
        }
        if (!values.isEmpty()) {
            reply(app, "MB102_NDD1;DATA;" + mac + ";" + String.join(",", values));
        }
    }

    void reply(String app, String text) throws Exception {
        service.publish(Common.strMQTT_topic_sub + app, new MqttMessage(text.getBytes(StandardCharsets.UTF_8)));
    }

    static void put(Map<String, String> map, String[] pairs) {
        for (String pair : pairs) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                map.put(kv[0], kv[1]);
            }
        }
    }

    /** Lines end with CRLF each way; the app sends its lines without, one a write. */
    void serve(Socket socket) {
        boolean signedIn = false;
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                for (String line : new String(buffer, 0, n, StandardCharsets.UTF_8).split("\r\n")) {
                    String[] f = line.split(";");
                    String answer = null;
                    if (f[0].equals("SIGNIN")) {
                        signedIn = f.length > 1 && f[1].matches("[0-9A-Fa-f]{12}");
                        answer = signedIn ? "SIGNOK" : "SIGNNG";
                    } else if (signedIn && f[0].equals("PAIRING_ADD3") && f.length > 2) {
                        boolean known = false;
                        for (String sim : sims) {
                            known |= !f[2].isEmpty() && sim.endsWith(f[2]);
                        }
                        answer = "PAIRING_ADD3;" + f[1] + ";" + f[2] + ";" + (known ? "OK" : "NG");
                    }
                    if (answer != null) {
                        out.write((answer + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
        clients.remove(socket);
    }

    public void close() throws Exception {
        service.disconnect();
        service.close();
        broker.stopServer();
        tcp.close();
        for (Socket socket : clients) {
            socket.close();
        }
    }

    public static void main(String[] args) throws Exception {
        CloudStandIn cloud = new CloudStandIn(args.length > 0 ? args[0] : "stubs/cloud.txt");
        System.out.println("cloud stand-in: MQTT on 1883, TCP on " + Common.PORT__GTRACKER_CLOUD_SERIVCE
                + "; type \"event <device MAC> <n> <v>\" to send a device event");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && f[0].equals("event")) {
                cloud.event(f[1], f[2], f[3]);
            }
        }
        Thread.currentThread().join();
    }
}
