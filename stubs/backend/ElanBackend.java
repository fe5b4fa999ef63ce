// Replacement of the app's backend, which cannot be had: an HTTP server on this machine that keeps
// its state in memory and answers the app's JSON endpoints, file storage, remote config and terms.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ElanBackend {

    /** Path of each endpoint, as the app's string resource of that name holds it. */
    private static final String[][] POST_PATHS = {
        {"user_url", "/user"},
        {"login_check_url", "/login_check"},
        {"contract_agree_url", "/contract_agree"},
        {"userInfo_url", "/userInfo"},
        {"userModify_url", "/userModify"},
        {"photoModify_url", "/photoModify"},
        {"photoSub_url", "/photoSub"},
        {"photoSud_del", "/photoSud_del"},
        {"userSettingSave", "/userSettingSave"},
        {"userAddrBlock", "/userAddrBlock"},
        {"userBlock_url", "/userBlock"},
        {"userBlock_del", "/userBlock_del"},
        {"user_new_action", "/user_new_action"},
        {"estimate_action_url", "/estimate_action"},
        {"memo_send_url", "/memo_send"},
        {"memo_del_url", "/memo_del"},
        {"alarm_read_url", "/alarm_read"},
        {"alarm_del_url", "/alarm_del"},
        {"chat_request", "/chat_request"},
        {"chat_response", "/chat_response"},
        {"chat_out", "/chat_out"},
        {"chat_msg_send", "/chat_msg_send"},
        {"chat_msg_read", "/chat_msg_read"},
        {"billing_inapp", "/billing_inapp"},
        {"userAdReward", "/userAdReward"},
        {"userFaceDetect", "/userFaceDetect"},
        {"userLabelDetect", "/userLabelDetect"},
    };
    private static final String[][] GET_PATHS = {
        {"userInfo_url", "/userInfo"},
        {"userSettingInfo", "/userSettingInfo"},
        {"block_url", "/block"},
        {"dating_url", "/dating"},
        {"dating_pay_url", "/dating_pay"},
        {"online_url", "/online"},
        {"area_list_url", "/area_list"},
        {"near_people_list", "/near_people_list"},
        {"user_new_url", "/user_new"},
        {"estimate_url", "/estimate"},
        {"estimate_my_url", "/estimate_my"},
        {"estimate_me_url", "/estimate_me"},
        {"rank_day_url", "/rank_day"},
        {"rank_week_url", "/rank_week"},
        {"memo_url", "/memo"},
        {"memo_sent_url", "/memo_sent"},
        {"memo_read_url", "/memo_read"},
        {"alarm_url", "/alarm"},
        {"chat_list_url", "/chat_list"},
        {"chat_msg_list", "/chat_msg_list"},
    };
    /** The terms pages that ContractActivity loads: path, title and text. */
    private static final String[][] TERMS = {
        {"/contract_basic", "서비스 이용약관",
            "Elan을 이용하는 회원은 다른 회원을 존중하고, 프로필에 사실만을 적으며, 서비스를 만남의 목적으로만"
            + " 이용하는 데 동의합니다. 약관을 어긴 계정은 이용이 정지될 수 있습니다."},
        {"/contract_personal", "개인정보 처리방침",
            "Elan은 서비스 제공을 위해 프로필, 사진, 쪽지, 대화와 평가를 보관합니다. 이 정보는 앱에서 안내한"
            + " 범위에서만 다른 회원에게 보이며 탈퇴하면 삭제됩니다."},
        {"/contract_location", "위치정보 이용약관",
            "Elan은 주변 회원과 스쳐간 인연을 보여 주기 위해 회원의 위치를 이용합니다. 정확한 위치는 다른"
            + " 회원에게 보이지 않습니다."},
    };

    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private final Endpoints api = new Endpoints();
    private final Map<String, Object> config = new LinkedHashMap<String, Object>();
    private final Map<String, Stored> storage = new HashMap<String, Stored>();
    private HttpServer server;
    private ExecutorService executor;

    /** One stored file: its bytes, content type and custom metadata. */
    private static final class Stored {
        byte[] data;
        String type;
        final Map<String, String> meta = new LinkedHashMap<String, String>();
    }

    private ElanBackend() {
        config.put("isServiceRun", Boolean.TRUE);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        start(port);
        System.out.println("ElanBackend listening on http://localhost:" + port);
        new CountDownLatch(1).await();
    }

    public static ElanBackend start(int port) throws IOException {
        final ElanBackend backend = new ElanBackend();
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ElanBackend");
                t.setDaemon(true);
                return t;
            }
        });
        backend.server.setExecutor(backend.executor);
        backend.server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                backend.handle(exchange);
            }
        });
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Sets a value that GET /remote_config hands out. */
    public void setConfig(String key, Object value) {
        synchronized (config) {
            config.put(key, value);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            byte[] in = readAll(exchange.getRequestBody());
            if (path.startsWith("/storage/")) {
                storage(exchange, method, path.substring("/storage/".length()), in);
                return;
            }
            if (method.equals("GET") && path.equals("/remote_config")) {
                JSONObject o = new JSONObject();
                synchronized (config) {
                    for (Map.Entry<String, Object> e : config.entrySet()) o.put(e.getKey(), e.getValue());
                }
                send(exchange, 200, JSON_TYPE, o.toString());
                return;
            }
            for (String[] page : TERMS) {
                if (method.equals("GET") && path.equals(page[0])) {
                    send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                            + page[1] + "</title></head><body><h3>" + page[1] + "</h3><p>" + page[2] + "</p></body></html>");
                    return;
                }
            }
            boolean post = method.equals("POST");
            String name = null, base = "";
            for (String[] route : post ? POST_PATHS : method.equals("GET") ? GET_PATHS : new String[0][]) {
                if ((path.equals(route[1]) || path.startsWith(route[1] + "/")) && route[1].length() > base.length()) {
                    name = route[0];
                    base = route[1];
                }
            }
            if (name == null) {
                send(exchange, 404, JSON_TYPE, Endpoints.reply("404", "Unknown path " + method + " " + path).toString());
                return;
            }
            String rest = path.substring(base.length());
            String[] args = rest.length() > 1 ? rest.substring(1).split("/", -1) : new String[0];
            JSONObject body = post ? body(new String(in, StandardCharsets.UTF_8)) : new JSONObject();
            send(exchange, 200, JSON_TYPE, api.answer(name, post, body, args).toString());
        } catch (Exception e) {
            send(exchange, 500, JSON_TYPE, Endpoints.reply("500", String.valueOf(e)).toString());
        } finally {
            exchange.close();
        }
    }

    /** A JSON body; failing that, form fields, or the JSON object one of them holds. */
    private static JSONObject body(String text) throws Exception {
        text = text.trim();
        if (text.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (Exception notJson) {
            JSONObject fields = new JSONObject();
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (value.trim().startsWith("{")) {
                    try {
                        return new JSONObject(value);
                    } catch (Exception notObject) {
                        // a plain field after all
                    }
                }
                fields.put(key, value);
            }
            return fields;
        }
    }

    private void storage(HttpExchange exchange, String method, String key, byte[] in) throws IOException {
        Stored s;
        synchronized (storage) {
            if (method.equals("PUT")) {
                s = new Stored();
                s.data = in;
                s.type = exchange.getRequestHeaders().getFirst("Content-Type");
                for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                    if (h.getKey().toLowerCase().startsWith("x-meta-")) s.meta.put(h.getKey().substring(7), h.getValue().get(0));
                }
                storage.put(key, s);
                send(exchange, 200, JSON_TYPE, Endpoints.reply(Endpoints.OK, null).toString());
                return;
            }
            s = storage.get(key);
        }
        if (!method.equals("GET") || s == null) {
            send(exchange, 404, JSON_TYPE, Endpoints.reply("404", "No file " + key).toString());
            return;
        }
        for (Map.Entry<String, String> m : s.meta.entrySet()) exchange.getResponseHeaders().add("X-Meta-" + m.getKey(), m.getValue());
        send(exchange, 200, s.type == null ? "application/octet-stream" : s.type, s.data);
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
