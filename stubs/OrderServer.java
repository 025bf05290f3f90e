// Stand-in for the order server that the app talks to: the real one can't be had. It answers the
// app's calls (a POST of form fields to /retail/NAME.php, a plain-text answer; see README) from the
// seed data in stubs/order-server-data.txt and from what was uploaded since it started, and serves
// the reports it writes (GET /retail/reports/NAME). It listens on 127.0.0.1, port 80 for http and
// 443 for https, with a self-signed certificate for the app's four host names that it makes with
// keytool into target/stub-server.p12 when that file is missing.
// Run it alone from the project's root: java stubs/OrderServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OrderServer {
    static final String HOSTS = "www.orderserver.example,www.orders.example,www.retailorders.example,www.retail-orders.example";
    static final String KEYSTORE = "target/stub-server.p12";
    static final String PASSWORD = "changeit";
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    // data set (con_file_name) -> kind of record -> records; the kinds and their fields are listed
    // at the top of order-server-data.txt
    static final Map<String, Map<String, List<String[]>>> sets = new HashMap<>();
    static final Map<String, String> reports = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/order-server-data.txt"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            rows(f[1], f[0]).add(java.util.Arrays.copyOfRange(f, 2, f.length));
        }
        if (!new File(KEYSTORE).exists()) {
            StringBuilder san = new StringBuilder("SAN=dns:localhost");
            for (String host : HOSTS.split(",")) san.append(",dns:").append(host);
            new File(KEYSTORE).getParentFile().mkdirs();
            int rc = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "order-server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=www.orderserver.example", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", KEYSTORE, "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start().waitFor();
            if (rc != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/retail/", OrderServer::handle);
            server.start();
        }
        System.out.println("order server stand-in: http://127.0.0.1:80 and https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String body;
        int status = 200;
        if (path.startsWith("/retail/reports/")) {
            synchronized (OrderServer.class) {
                body = reports.get(name);
            }
            if (body == null) {
                status = 404;
                body = "no such report";
            }
        } else {
            Map<String, String> p = new HashMap<>();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            try {
                body = answer(name.replace(".php", ""), p, "http://" + (host == null ? "www.orders.example" : host.replaceAll(":.*", "")));
            } catch (RuntimeException e) { // a malformed field: a bad request
                body = "prob";
            }
            System.out.println(name + " " + p + " -> " + body);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static List<String[]> rows(String set, String kind) {
        return sets.computeIfAbsent(set, k -> new HashMap<>()).computeIfAbsent(kind, k -> new ArrayList<>());
    }

    static boolean missing(Map<String, String> p, String... fields) {
        for (String field : fields) if (p.get(field) == null) return true;
        return false;
    }

    static String[] find(List<String[]> records, int field, String value) {
        for (String[] r : records) if (r[field].equals(value)) return r;
        return null;
    }

    static synchronized String answer(String call, Map<String, String> p, String base) {
        if (call.equals("app_login_check")) {
            if (missing(p, "user_name_val", "password_val") || !"yes".equals(p.get("check"))) return "prob";
            for (String set : sets.keySet()) {
                String[] user = find(rows(set, "user"), 0, p.get("user_name_val"));
                if (user != null && user[1].equals(p.get("password_val")))
                    return user[0] + "####" + user[2] + "####" + user[3] + "####" + set;
            }
            return "wrong";
        }
        String set = p.get("con_file_name");
        if (set == null || !sets.containsKey(set)) return "prob";
        String fc = p.get("fc");
        List<String> out = new ArrayList<>();
        switch (call) {
            case "app_version_check":
                if (missing(p, "user_code", "version")) return "prob";
                return Integer.parseInt(p.get("version")) >= Integer.parseInt(rows(set, "version").get(0)[0]) ? "yes" : "nana";
            case "app_load_retail_items":
                for (String[] item : rows(set, "item")) out.add(String.join("*", item));
                return String.join("#", out);
            case "app_load_beat":
                if (fc == null) return "prob";
                for (String[] beat : teamBeats(set, fc)) out.add(String.join("||", beat));
                return String.join("####", out);
            case "app_load_retailer":
                if (fc == null) return "prob";
                for (String[] beat : teamBeats(set, fc))
                    for (String[] r : rows(set, "retailer")) if (r[5].equals(beat[0])) out.add(String.join("||", r));
                return String.join("####", out);
            case "app_get_todays_beat_test": {
                if (missing(p, "od", "fc")) return "prob";
                String day = LocalDate.parse(p.get("od")).getDayOfWeek().toString().substring(0, 3);
                for (String[] tour : rows(set, "tour")) {
                    if (!tour[0].equals(fc) || !tour[1].contains(day)) continue;
                    String[] beat = find(rows(set, "beat"), 0, tour[2]);
                    out.add(beat[1] + " || " + beat[0]);
                }
                return String.join("#", out);
            }
            case "app_new_retail_np_order_upload":
                if (missing(p, "od", "fc", "bid", "rid")) return "prob";
                if (order(set, p.get("od"), p.get("bid"), p.get("rid")) != null) return "productive";
                if (nonProductive(set, p.get("od"), p.get("bid"), p.get("rid"))) return "non_productive";
                rows(set, "non_productive").add(new String[]{p.get("od"), fc, p.get("bid"), p.get("rid"), p.get("sub_fm_val")});
                return "ok";
            case "app_new_retail_order_upload":
            case "app_replace_retail_order": {
                if (missing(p, "od", "fc", "bid", "rid", "itm_list", "qty_list", "remark", "pass")) return "prob";
                String[] user = find(rows(set, "user"), 2, fc);
                if (user == null || !user[1].equals(p.get("pass"))) return "unauthorised";
                boolean replace = call.equals("app_replace_retail_order");
                if (!replace && nonProductive(set, p.get("od"), p.get("bid"), p.get("rid"))) return "non_productive";
                String[] order = order(set, p.get("od"), p.get("bid"), p.get("rid"));
                if (order != null && order[7].equals("yes")) return "closed";
                if (order != null && !replace) return "exist";
                if (order == null && replace) return "prob";
                if (p.get("itm_list").split("\\*").length != p.get("qty_list").split("\\*").length) return "prob";
                for (String qty : p.get("qty_list").split("\\*")) Integer.parseInt(qty);
                if (order == null) {
                    order = new String[]{p.get("od"), fc, p.get("bid"), p.get("rid"), "", "", "", "no"};
                    rows(set, "order").add(order);
                }
                order[4] = p.get("itm_list");
                order[5] = p.get("qty_list");
                order[6] = p.get("remark");
                return "ok";
            }
            case "app_get_order_details": {
                if (missing(p, "od", "bid", "rid")) return "prob";
                String[] order = order(set, p.get("od"), p.get("bid"), p.get("rid"));
                return order == null ? "prob" : order[4] + "#" + order[5] + "#" + order[6];
            }
            case "app_get_orders_by_date": {
                if (missing(p, "od", "bid")) return "prob";
                String od = LocalDate.parse(p.get("od"), DMY).toString();
                for (String[] order : rows(set, "order"))
                    if (order[0].equals(od) && order[2].equals(p.get("bid")))
                        out.add(find(rows(set, "retailer"), 0, order[3])[1] + " || " + order[3]);
                return String.join("##", out);
            }
            case "app_get_todays_order_status": {
                if (missing(p, "od", "fc")) return "prob";
                String od = LocalDate.parse(p.get("od"), DMY).toString();
                for (String[] beat : teamBeats(set, fc))
                    for (String[] r : rows(set, "retailer")) {
                        if (!r[5].equals(beat[0])) continue;
                        String status = order(set, od, beat[0], r[0]) != null ? "Uploaded"
                                : nonProductive(set, od, beat[0], r[0]) ? "Non Productive" : "Pending";
                        out.add(r[1] + " |0| " + beat[1] + " |0| " + status);
                    }
                return String.join(" || ", out);
            }
            case "app_download_daily_order_fm": {
                if (missing(p, "od", "bid")) return "prob";
                String[] beat = find(rows(set, "beat"), 0, p.get("bid"));
                if (beat == null) return "prob";
                String od = LocalDate.parse(p.get("od")).toString();
                out.add("Daily order report," + od + "," + beat[1]);
                out.add("Shop,Item,Quantity,Remark");
                for (String[] order : rows(set, "order")) {
                    if (!order[0].equals(od) || !order[2].equals(beat[0])) continue;
                    String[] items = order[4].split("\\*"), qtys = order[5].split("\\*");
                    for (int i = 0; i < items.length; i++)
                        if (!qtys[i].equals("0"))
                            out.add(find(rows(set, "retailer"), 0, order[3])[1] + "," + items[i] + "," + qtys[i] + "," + order[6].trim());
                }
                return report(base, "daily-order", out);
            }
            case "app_download_beat_analysis_report_2": {
                if (missing(p, "bid", "soc")) return "prob";
                String[] beat = find(rows(set, "beat"), 0, p.get("bid"));
                if (beat == null) return "prob";
                out.add("Beat analysis," + beat[1]);
                out.add("Shop,Orders,Total quantity,Last order date");
                for (String[] r : rows(set, "retailer")) {
                    if (!r[5].equals(beat[0])) continue;
                    int orders = 0, total = 0;
                    String last = "-";
                    for (String[] order : rows(set, "order")) {
                        if (!order[2].equals(beat[0]) || !order[3].equals(r[0])) continue;
                        orders++;
                        for (String qty : order[5].split("\\*")) total += Integer.parseInt(qty);
                        if (last.equals("-") || order[0].compareTo(last) > 0) last = order[0];
                    }
                    out.add(r[1] + "," + orders + "," + total + "," + last);
                }
                return report(base, "beat-analysis", out);
            }
            case "app_new_retail_upload": {
                if (missing(p, "fc", "bid", "r_name") || find(rows(set, "beat"), 0, p.get("bid")) == null) return "prob";
                int id = 0;
                for (String[] r : rows(set, "retailer")) id = Math.max(id, Integer.parseInt(r[0]));
                rows(set, "retailer").add(new String[]{String.valueOf(id + 1), p.get("r_name"), p.getOrDefault("r_contact", ""),
                        p.getOrDefault("r_address", ""), p.getOrDefault("cat_val", ""), p.get("bid"), fc, "ACTIVE"});
                return String.valueOf(id + 1);
            }
            case "app_other_visit_upload":
                if (missing(p, "od", "fmc", "rem")) return "prob";
                for (String[] visit : rows(set, "other_visit"))
                    if (visit[0].equals(p.get("od")) && visit[1].equals(p.get("fmc"))) return "exist";
                rows(set, "other_visit").add(new String[]{p.get("od"), p.get("fmc"), p.get("rem")});
                return "ok";
            default:
                return "prob";
        }
    }

    // the beats of fc and of the field men who report to fc
    static List<String[]> teamBeats(String set, String fc) {
        List<String> team = new ArrayList<>(List.of(fc));
        for (String[] link : rows(set, "reports")) if (link[1].equals(fc)) team.add(link[0]);
        List<String[]> beats = new ArrayList<>();
        for (String[] beat : rows(set, "beat")) if (team.contains(beat[2])) beats.add(beat);
        return beats;
    }

    static String[] order(String set, String od, String bid, String rid) {
        for (String[] order : rows(set, "order"))
            if (order[0].equals(od) && order[2].equals(bid) && order[3].equals(rid)) return order;
        return null;
    }

    static boolean nonProductive(String set, String od, String bid, String rid) {
        for (String[] call : rows(set, "non_productive"))
            if (call[0].equals(od) && call[2].equals(bid) && call[3].equals(rid)) return true;
        return false;
    }

    static String report(String base, String kind, List<String> lines) {
        String name = kind + "-" + (reports.size() + 1) + ".csv";
        reports.put(name, String.join("\n", lines) + "\n");
        return base + "/retail/reports/" + name;
    }
}
