// Stand-in for the provider's web services (the callback, phone-to-phone and credit recharge URLs of
// AccountInfo, the engine's remote files, sign-up and the video call's page). It is not the provider:
// a small program on the JDK's built-in HttpServer, on 127.0.0.1 only, whose port is the one setting
// "port" in stubs/provider.properties (the tests point the app's URLs at that port).
// Start from the project root:  java stubs/ProviderServer.java &
// Each path is one case in answer(); it works out its answer from the parameters it is sent
// (query string and form body together) and answers "OK,..." or "ERROR,..." text.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

public class ProviderServer {
    /** Recharge PINs already used (each can be used once). */
    static final Set<String> usedPins = new HashSet<String>();
    /** Remote files by user/name. */
    static final Map<String, String> files = new HashMap<String, String>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        server.createContext("/", ProviderServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("provider stand-in listening on 127.0.0.1:" + port());
    }

    /** The port setting of stubs/provider.properties (the tests read the same file). */
    public static int port() throws Exception {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader("stubs/provider.properties")) {
            settings.load(reader);
        }
        return Integer.parseInt(settings.getProperty("port").trim());
    }

    static void handle(HttpExchange exchange) {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new HashMap<String, String>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            if (body.indexOf('=') > 0) parse(body, params);
            String path = exchange.getRequestURI().getPath();
            String[] answer = answer(path, params, body);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + answer[0] + " " + answer[1]);
            byte[] out = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", (path.equals("/webphone") ? "text/html" : "text/plain") + "; charset=utf-8");
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    static void parse(String text, Map<String, String> params) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The HTTP status and text answer of one request. Each path is one case; add new paths as new cases. */
    static String[] answer(String path, Map<String, String> params, String body) {
        switch (path) {
            // callback: the provider calls anum back, then connects it to bnum
            case "/callback":
            // phone-to-phone: the provider calls anum and bnum and joins them
            case "/p2p": {
                String kind = path.substring(1);
                String anum = params.getOrDefault("anum", ""), bnum = params.getOrDefault("bnum", "");
                if (!isNumber(anum)) return error(400, kind + " needs a phone number in anum, got '" + anum + "'");
                if (!isNumber(bnum)) return error(400, kind + " needs a phone number in bnum, got '" + bnum + "'");
                return ok(kind + "," + anum + "," + bnum);
            }
            // credit recharge with a prepaid card's PIN, once per PIN
            case "/recharge": {
                String pin = params.getOrDefault("pin", ""), user = params.getOrDefault("user", "");
                if (!pin.matches("[0-9]{4,20}")) return error(400, "recharge needs a PIN of 4 to 20 digits, got '" + pin + "'");
                synchronized (usedPins) {
                    if (!usedPins.add(pin)) return error(409, "PIN " + pin + " was already used");
                }
                return ok("recharge," + pin + "," + user);
            }
            // the engine's remote files (API_SaveFileRemote, API_LoadFileRemote): stored by user and name while this runs;
            // a request with data stores it, one without reads it back
            case "/file": {
                String key = params.getOrDefault("user", "") + "/" + params.getOrDefault("name", "");
                if (params.getOrDefault("name", "").isEmpty()) return error(400, "file needs a name");
                synchronized (files) {
                    if (params.containsKey("data")) files.put(key, params.get("data"));
                    else if (!files.containsKey(key)) return error(404, "no such file: " + key);
                    return ok(files.get(key));
                }
            }
            // sign-up of the app's new_user_reg_uri template (its parameters username, password, email, phone): stores
            // the new user and answers plain text: ERRORSTRING (else "ERROR") and message:why, or
            // SUCCESSSTRING (else "OK"), message:, user_id: and the SIP credentials, with the value of each
            // marker pair the template sends (USERID_BEGIN/_END, CALLERID_BEGIN/_END) between its markers;
            // with a phone number, the code of the SMS check sent to it (sms_code:)
            case "/signup": {
                String user = params.getOrDefault("username", ""), password = params.getOrDefault("password", ""), phone = params.getOrDefault("phone", "");
                String why = newUser(user, password, params.getOrDefault("email", ""));
                if (why != null) return new String[] {"200", params.getOrDefault("ERRORSTRING", "ERROR") + " message:" + why};
                String answer = params.getOrDefault("SUCCESSSTRING", "OK") + " message:account " + user + " created" + (phone.isEmpty() ? "" : "; SMS sent to " + phone) + ",user_id:" + users.size() + ",";
                for (String[] marker : new String[][] {{"USERID", "" + users.size()}, {"CALLERID", user}})
                    if (params.containsKey(marker[0] + "_BEGIN")) answer += params.get(marker[0] + "_BEGIN") + marker[1] + params.getOrDefault(marker[0] + "_END", "") + ",";
                if (!phone.isEmpty()) answer += "sms_code:" + (1000 + new java.util.Random().nextInt(9000)) + ",";
                return new String[] {"200", answer + "sip_username:" + user + ",sip_password:" + password};
            }
            // the engine's numExists: is this user signed up
            case "/signup/exists": {
                synchronized (users) {
                    return users.containsKey(params.getOrDefault("username", "")) ? ok("exists," + params.get("username")) : error(404, "no user '" + params.getOrDefault("username", "") + "'");
                }
            }
            // the brand-57 XML-RPC createAccount (members username and web_password): a methodResponse
            // with result OK and the account's number, or a fault with the reason
            case "/xmlrpc": {
                String why = body.contains("<methodName>createAccount</methodName>") ? newUser(member(body, "username"), member(body, "web_password"), "") : "unknown method";
                if (why != null) return new String[] {"200", "<?xml version=\"1.0\"?><methodResponse><fault><value><struct><member><name>faultString</name><value><string>" + why + "</string></value></member></struct></value></fault></methodResponse>"};
                return new String[] {"200", "<?xml version=\"1.0\"?><methodResponse><params><param><value><struct><member><name>result</name><value><string>OK</string></value></member>"
                        + "<member><name>i_account</name><value><int>" + users.size() + "</int></value></member></struct></value></param></params></methodResponse>"};
            }
            // the video call's WebRTC page (stubs/webphone.html, the page stand-in), whatever its parameters
            case "/webphone":
                try {
                    return new String[] {"200", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/webphone.html")), StandardCharsets.UTF_8)};
                } catch (java.io.IOException e) {
                    return error(500, "no page: " + e);
                }
            default:
                return error(404, "no such service: " + path);
        }
    }

    /** Users signed up so far: username to password. */
    static final Map<String, String> users = new HashMap<String, String>();

    /** Stores a new user; null when done, else why not. */
    static String newUser(String user, String password, String email) {
        if (!user.matches("[A-Za-z0-9*._-]{2,120}")) return "invalid username '" + user + "'";
        if (password.length() < 6) return "the password needs at least 6 characters";
        if (email.length() > 0 && !email.matches("[^@ ]+@[^@ ]+\\.[^@ ]+")) return "invalid email '" + email + "'";
        synchronized (users) {
            if (users.containsKey(user)) return "username " + user + " is taken";
            users.put(user, password);
        }
        return null;
    }

    /** The value of an XML-RPC struct member. */
    static String member(String xml, String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("<name>" + name + "</name>\\s*<value>\\s*<[a-z]+>([^<]*)<").matcher(xml);
        return matcher.find() ? matcher.group(1) : "";
    }

    static boolean isNumber(String text) {
        return text.matches("\\+?[0-9*#]{2,20}");
    }

    static String[] ok(String text) {
        return new String[] {"200", "OK," + text};
    }

    static String[] error(int status, String text) {
        return new String[] {String.valueOf(status), "ERROR," + text};
    }
}
