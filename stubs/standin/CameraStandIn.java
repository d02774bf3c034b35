/*
 * Stand-in for the IP camera (a device that is not here): a small HTTP server on 127.0.0.1 that
 * answers the camera's CGI pages from in-memory state (parameters, status, users, image settings,
 * memory card recordings, snapshot JPEG, PTZ and sound requests, firmware and web interface
 * versions). It accepts GET and POST, checks user/pwd or an accepted ssoticket, and answers the
 * packed form /~~~?ppack=<Base64> through the auxiliary stand-in's stream transform. What a
 * set_<group>.cgi writes, get_params.cgi returns as <group>_<name>.
 * Settings read at start: standin.camera.card (memory card size in kB, 0 = no card inserted) and
 * standin.camera.recorder (false = a model without recorder).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zentaro.megracloud.jni.FrontendAuxiliary;
import com.zentaro.megracloud.jni.FrontendAuxiliaryEnvStreamOpenCb;
import com.zentaro.megracloud.jni.FrontendAuxiliaryEnvStreamProcessCb;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CameraStandIn {
    private static final List<CameraStandIn> _running = new ArrayList<>();
    private static final String[] DAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
    private static final String[] IMAGE_PARAMS = {"resolution", "brightness", "contrast", "mode", "", "flip"};

    private final String _name;
    private HttpServer _server;
    private String _systemVersion = "4.2.1";
    private String _appVersion = "2.0.5";
    private final Set<String> _tickets = new HashSet<>();
    private final List<String[]> _users = new ArrayList<>();              // name, password, privilege
    private final Map<String, String> _params = new LinkedHashMap<>();    // get_params.cgi
    private final Map<String, String> _image = new LinkedHashMap<>();     // get_camera_params.cgi
    private final boolean _recorder;
    private final int _cardSize;                                          // kB, 0 = no card
    private final Map<String, Integer> _files = new LinkedHashMap<>();    // recordings and their size in kB
    private long _recordingSince;                                         // 0 = not recording
    private final List<Integer> _ptzCommands = new ArrayList<>();
    private long _soundBytes;
    private final byte[] _jpeg;

    private CameraStandIn(String name, String user, String password) throws IOException {
        _name = name;
        _users.add(new String[] {user, password, "2"});
        _recorder = Boolean.parseBoolean(System.getProperty("standin.camera.recorder", "true"));
        _cardSize = Integer.parseInt(System.getProperty("standin.camera.card", "7864320"));
        for (String key : new String[] {"motion_armed=0", "motion_sensitivity=5", "motion_compensation=0",
                "motion_section_enabled=0", "sound_armed=0", "sound_sensitivity=5", "loginfailure_armed=0",
                "input_armed=0", "input_level=1", "output_linkage=0", "output_level=1", "mail_linkage=0",
                "ftp_linkage=0", "ftp_duration=10", "http_linkage=0", "http_url=", "push_linkage=0",
                "recorder_linkage=0", "recorder_duration=30", "scheduler_enabled=0", "inhibition=0", "pir_armed=0"}) {
            put("alarm_" + key);
        }
        for (int i = 0; i < 6; i++) put("alarm_motion_section_row_" + i + "=255");
        for (String key : new String[] {"server=", "port=21", "username=", "password=", "dir=/", "filename=",
                "enabled=0", "mode=0", "periodic_enabled=0", "periodic_interval=60", "scheduler_enabled=0"}) {
            put("ftp_" + key);
        }
        for (String group : new String[] {"alarm", "ftp"}) {
            for (String day : DAYS) for (int i = 0; i < 3; i++) put(group + "_scheduler_" + day + "_" + i + "=0");
        }
        for (String key : new String[] {"server=", "port=25", "username=", "password=", "sender=", "receiver1=",
                "receiver2=", "receiver3=", "receiver4=", "enabled=0", "tls=0", "inet_ip=0"}) {
            put("mail_" + key);
        }
        put("datetime_tzname=Europe/Berlin");
        put("datetime_ntp_enabled=1");
        put("datetime_ntp_server=");
        put("head_preset=0");
        put("head_speed_manual=5");
        put("head_led=1");
        for (String key : new String[] {"resolution=32", "brightness=128", "contrast=4", "mode=0", "flip=0"}) {
            _image.put(key.substring(0, key.indexOf('=')), key.substring(key.indexOf('=') + 1));
        }
        _jpeg = makeJpeg();
    }

    public static CameraStandIn start(String name, int port, String user, String password) throws IOException {
        CameraStandIn camera = new CameraStandIn(name, user, password);
        // small replies go out at once instead of waiting for the client's delayed ACK
        System.setProperty("sun.net.httpserver.nodelay", "true");
        camera._server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        camera._server.createContext("/", camera::handle);
        camera._server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "camera " + name);
            thread.setDaemon(true);
            return thread;
        }));
        camera._server.start();
        synchronized (CameraStandIn.class) {
            _running.add(camera);
        }
        return camera;
    }

    public static synchronized List<CameraStandIn> running() {
        return new ArrayList<>(_running);
    }

    public String getName() { return _name; }
    public synchronized String getUser() { return _users.get(0)[0]; }
    public synchronized String getPassword() { return _users.get(0)[1]; }
    public int getPort() { return _server.getAddress().getPort(); }
    public String getAddress() { return "127.0.0.1:" + getPort(); }
    public synchronized String getSystemVersion() { return _systemVersion; }
    public synchronized void setSystemVersion(String dotted) { _systemVersion = dotted; }
    public synchronized String getAppVersion() { return _appVersion; }
    public synchronized void setAppVersion(String dotted) { _appVersion = dotted; }
    public synchronized void acceptTicket(String ticket) { _tickets.add(ticket); }

    public void stop() {
        synchronized (CameraStandIn.class) {
            _running.remove(this);
        }
        _server.stop(0);
    }

    private void put(String assignment) {
        _params.put(assignment.substring(0, assignment.indexOf('=')), assignment.substring(assignment.indexOf('=') + 1));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            boolean packed = path.equals("/~~~");
            if (packed) {
                if (query == null || !query.startsWith("ppack=")) {
                    reply(exchange, 404, "text/plain", "not found\n", false);
                    return;
                }
                // raw Base64: '+' is part of the value, not a space
                String inner = new String(transform(2, Base64.getDecoder().decode(query.substring(6))), StandardCharsets.UTF_8);
                path = inner.contains("?") ? inner.substring(0, inner.indexOf('?')) : inner;
                query = inner.contains("?") ? inner.substring(inner.indexOf('?') + 1) : null;
                if (contentType != null && contentType.startsWith("multipart/form-data")) body = transform(2, body);
            }
            Map<String, String> parameter = parse(query);
            String page = path.substring(1);
            if (page.isEmpty()) {
                reply(exchange, 200, "text/html", "<html><body>" + _name + "</body></html>\n", packed);
            } else if (!authorized(parameter)) {
                reply(exchange, 401, "text/plain", "401 Unauthorized\n", packed);
            } else if (page.equals("videostream.asf")) {
                exchange.getResponseHeaders().set("Content-Type", "video/x-ms-asf");
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    AsfVideoStream.serve(out, _jpeg, 50);
                }
            } else if (page.equals("snapshot.cgi")) {
                reply(exchange, 200, "image/jpeg", _jpeg, packed);
            } else {
                synchronized (this) {
                    String text = answer(page, parameter, contentType, body);
                    if (text == null) {
                        reply(exchange, 404, "text/plain", "not found\n", packed);
                    } else if (text.startsWith("error")) {
                        reply(exchange, 400, "text/plain", text, packed);
                    } else {
                        reply(exchange, 200, "text/plain", text, packed);
                    }
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "text/plain", "error: " + e + "\n", false);
        } finally {
            exchange.close();
        }
    }

    /**
     * Text of a script or command page, "error..." for a request the camera rejects, null for a
     * page it does not have.
     */
    private String answer(String page, Map<String, String> parameter, String contentType, byte[] body) {
        StringBuilder text = new StringBuilder();
        if (page.equals("get_params.cgi")) {
            for (Map.Entry<String, String> entry : _params.entrySet()) text.append(line(entry.getKey(), entry.getValue()));
        } else if (page.equals("get_status.cgi")) {
            text.append(line("alias", _name)).append(line("sys_ver", _systemVersion)).append(line("app_ver", _appVersion));
            text.append(line("record_supported", _recorder ? "1" : "0"));
        } else if (page.equals("check_user.cgi")) {
            String[] user = user(parameter);
            text.append(line("user", user[0])).append(line("pri", user[2]));
        } else if (page.equals("get_push.cgi")) {
            text.append(line("push_linkage", _params.get("alarm_push_linkage")));
        } else if (page.equals("get_timezones.cgi")) {
            int count = 0;
            for (String zone : TimeZone.getAvailableIDs()) {
                if (zone.matches("(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/[A-Za-z_/-]+")) {
                    text.append(line("timezone_" + count++, zone));
                }
            }
            text.append(line("timezone_count", Integer.toString(count)));
        } else if (page.equals("get_camera_params.cgi")) {
            for (Map.Entry<String, String> entry : _image.entrySet()) text.append(line(entry.getKey(), entry.getValue()));
        } else if (page.equals("camera_control.cgi")) {
            int param = Integer.parseInt(parameter.get("param"));
            if (param < 0 || param >= IMAGE_PARAMS.length || IMAGE_PARAMS[param].isEmpty()) return "error: unknown param\n";
            _image.put(IMAGE_PARAMS[param], Integer.toString(Integer.parseInt(parameter.get("value"))));
            return "ok.\n";
        } else if (page.equals("decoder_control.cgi")) {
            _ptzCommands.add(Integer.parseInt(parameter.get("command")));
            return "ok.\n";
        } else if (page.equals("play_sound.cgi")) {
            if (!"audio/x-raw".equals(contentType)) return "error: audio/x-raw expected\n";
            _soundBytes += body.length;
            return "ok.\n";
        } else if (page.equals("set_users.cgi")) {
            List<String[]> users = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                String name = parameter.get("user" + i);
                if (name != null && !name.isEmpty()) {
                    users.add(new String[] {name, parameter.get("pwd" + i), Integer.toString(Integer.parseInt(parameter.get("pri" + i)))});
                }
            }
            if (users.isEmpty()) return "error: no user\n";
            _users.clear();
            _users.addAll(users);
            return "ok.\n";
        } else if (page.startsWith("set_") && page.endsWith(".cgi")) {
            String group = page.substring(4, page.length() - 4);
            for (Map.Entry<String, String> entry : parameter.entrySet()) _params.put(group + "_" + entry.getKey(), entry.getValue());
            return "ok.\n";
        } else if (page.equals("upgrade_firmware.cgi") || page.equals("upgrade_htmls.cgi")) {
            // multipart body; the package starts with a line version=<dotted>
            String form = new String(body, StandardCharsets.ISO_8859_1);
            int start = form.indexOf("\r\n\r\n");
            int end = form.lastIndexOf("\r\n--");
            String payload = start < 0 || end < start ? "" : form.substring(start + 4, end);
            if (!payload.matches("(?s)version=\\d+(\\.\\d+)*\n.*")) return "error: not a firmware package\n";
            String version = payload.substring(8, payload.indexOf('\n'));
            if (page.equals("upgrade_firmware.cgi")) _systemVersion = version; else _appVersion = version;
            return "ok.\n";
        } else if (!_recorder) {
            return null;
        } else if (page.equals("get_recorder_list.cgi")) {
            int used = 0;
            for (int size : _files.values()) used += size;
            text.append(line("record_mounted", _cardSize > 0 ? "1" : "0")).append(line("record_disk_total", Integer.toString(_cardSize)));
            text.append(line("record_disk_free", Integer.toString(_cardSize - used)));
            text.append(line("record_file_count", Integer.toString(_files.size())));
            int i = 0;
            for (String file : _files.keySet()) text.append(line("record_file_" + i++, file));
        } else if (page.equals("recorder_control.cgi")) {
            int command = Integer.parseInt(parameter.get("command"));
            if (_cardSize == 0) return "error: no card\n";
            if (command == 1 && _recordingSince == 0) {
                _recordingSince = System.currentTimeMillis();
            } else if (command == 2 && _recordingSince != 0) {
                int seconds = (int) ((System.currentTimeMillis() - _recordingSince) / 1000);
                _files.put(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(_recordingSince)) + "_MANUAL.asf", 256 * (seconds + 1));
                _recordingSince = 0;
            } else if (command == 3) {
                if (_files.remove(parameter.get("file")) == null) return "error: no such file\n";
            } else if (command == 4) {
                _files.clear();
            }
            return "ok.\n";
        } else {
            return null;
        }
        return text.toString();
    }

    private synchronized boolean authorized(Map<String, String> parameter) {
        return user(parameter) != null || _tickets.contains(parameter.get("ssoticket"));
    }

    /** The user the request names by user and pwd; an accepted ticket acts as the first user. */
    private String[] user(Map<String, String> parameter) {
        for (String[] user : _users) {
            if (user[0].equals(parameter.get("user")) && user[1].equals(parameter.get("pwd"))) return user;
        }
        return _tickets.contains(parameter.get("ssoticket")) ? _users.get(0) : null;
    }

    private static String line(String key, String value) {
        return "var " + key + "='" + value + "';\n";
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> parameter = new HashMap<>();
        if (query == null) return parameter;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            parameter.put(URLDecoder.decode(key, "UTF-8"), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return parameter;
    }

    private static void reply(HttpExchange exchange, int code, String contentType, String text, boolean packed) throws IOException {
        reply(exchange, code, contentType, text.getBytes(StandardCharsets.US_ASCII), packed);
    }

    private static void reply(HttpExchange exchange, int code, String contentType, byte[] data, boolean packed) throws IOException {
        if (packed) {
            data = transform(1, data);
            contentType = "application/x-packed";
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) exchange.getResponseBody().write(data);
    }

    /** Direction 1 packs, 2 unpacks, with the auxiliary environment's default peer. */
    private static byte[] transform(int direction, byte[] data) {
        long env = FrontendAuxiliary.EnvInit(true);
        final int[] stream = new int[1];
        FrontendAuxiliary.EnvStreamOpen(env, direction, "", new FrontendAuxiliaryEnvStreamOpenCb() {
            @Override
            public void onEnvStreamOpen(int streamIdentifier) {
                stream[0] = streamIdentifier;
            }
        });
        byte[] out = new byte[data.length];
        FrontendAuxiliary.EnvStreamProcess(env, stream[0], data, out, new FrontendAuxiliaryEnvStreamProcessCb() {
            @Override
            public void onEnvStreamProcess(long inLength, long outLength) {
            }
        });
        FrontendAuxiliary.EnvStreamClose(env, stream[0]);
        FrontendAuxiliary.EnvDestroy(env);
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A 320x240 picture: a sky-to-ground gradient with a dark box in the middle. */
    private static byte[] makeJpeg() throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                boolean box = x > 120 && x < 200 && y > 90 && y < 170;
                image.setRGB(x, y, box ? 0x303030 : (y < 140 ? 0x4080c0 + y / 2 : 0x406020 + (x / 8 << 8)));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
