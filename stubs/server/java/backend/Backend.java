// Stand-in for the app's backend: the server at https://app.scheduler.example that answers the
// app's form and multipart POSTs to /ios.<name>.php (the "function" field picks the operation)
// with JSON computed from the data it keeps in memory. It also serves uploaded files back at
// /files/<id>/<name> and stands in for the directions service at /maps/api/directions/json.
// JDK only: com.sun.net.httpserver.HttpsServer with TLS from a JKS keystore.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    private static final String AVATAR = "avatar.png";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Path seed;
    private final Map<String, Api.Function> functions = new HashMap<>();
    private final byte[] avatar;
    private Data data;

    private Backend(HttpsServer server, ExecutorService executor, Path seed) throws IOException {
        this.server = server;
        this.executor = executor;
        this.seed = seed;
        this.avatar = avatarPng();
        register();
        reset();
    }

    /** Starts the server on 0.0.0.0:port with TLS from the keystore (store and key password alike) and loads the seed. */
    public static Backend start(int port, Path keystore, String storePassword, Path seed) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(loadKeyStore(keystore, storePassword), storePassword.toCharArray());
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("0.0.0.0", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        Backend backend = new Backend(server, executor, seed);
        server.createContext("/", backend::handle);
        server.start();
        log("listening on port " + backend.port());
        return backend;
    }

    /** Throws away everything kept and reads the seed again, its days relative to today. */
    public synchronized void reset() throws IOException {
        data = Seed.load(seed, LocalDate.now());
    }

    /** The device token (a_token) the user's last login sent ("" before any), null for an unknown email. */
    public synchronized String deviceToken(String email) {
        Data.User u = data.userByEmail(email);
        return u == null ? null : u.token;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port it listens on (useful when started on port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Arguments: port keystore password seed. Starts and blocks. */
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: backend.Backend <port> <keystore.jks> <password> <seed.txt>");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], Path.of(args[3]));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- functions

    private void register() {
        add("ios.login.php", "php_ios_login", LoginTeam::login);
        add("ios.team.php", "php_ios_refresh", LoginTeam::refresh);
        add("ios.team.php", "php_ios_admin_team_loader", LoginTeam::loader);
        add("ios.team.php", "php_ios_admin_team_assign", LoginTeam::assign);
        add("ios.team.php", "php_ios_admin_no_team_assign", LoginTeam::noTeam);
        add("ios.team.php", "php_ios_admin_team_send_notification", LoginTeam::notifyMembers);

        add("ios.gps.php", "php_ios_gps_login", Gps::login);
        add("ios.gps.php", "php_ios_gps_logout", Gps::logout);
        add("ios.gps.php", "php_ios_gps_update", Gps::update);
        add("ios.gps.php", "php_ios_gps_hours", Gps::hours);
        add("ios.gps.php", "php_ios_admin_gps", Gps::admin);

        add("ios.calendar.php", "php_ios_admin_calendar", Calendar::day);
        add("ios.calendar.php", "php_ios_admin_calendar_create", Calendar::create);
        add("ios.calendar.php", "php_ios_admin_calendar_save", Calendar::save);
        add("ios.calendar.php", "php_ios_admin_calendar_delete", Calendar::delete);
        add("ios.calendar.php", "php_ios_admin_calendar_delete_editor", Calendar::deleteEditor);
        add("ios.calendar.php", "php_ios_admin_calendar_move", Calendar::move);
        add("ios.calendar.php", "php_ios_admin_calendar_status_set", Calendar::status);
        add("ios.calendar.php", "php_ios_admin_calendar_search", Calendar::search);

        add("ios.upload.php", "php_fluid_upload", Uploads::upload);
        add("ios.invoice.php", "php_ios_invoice", Uploads::invoice);

        add("ios.sms.php", "php_ios_sms_notification", Sms::notification);
        add("ios.sms.php", "php_ios_sms", Sms::thread);
        add("ios.sms.php", "php_ios_send_sms", Sms::send);

        add("ios.messages.php", "php_ios_chat_list_user_mode", Messages::userList);
        add("ios.messages.php", "php_ios_get_list_solletra_ios", Messages::adminList);
        add("ios.messages.php", "php_ios_get_list_solletra", Messages::adminList);
        add("ios.messages.php", "php_ios_messages_ios", Messages::conversation);
        add("ios.messages.php", "php_send_message_ios", Messages::send);

        add("ios.payments.php", "php_ios_payment_load", Payments::load);
        add("ios.payments.php", "php_ios_payment_save", Payments::save);
        add("ios.payments.php", "php_ios_payment_stripe_card_create", Payments::cardCreate);
        add("ios.payments.php", "php_ios_payment_stripe_attach_payment_intent", Payments::attach);
        add("ios.payments.php", "php_ios_payment_card_delete", Payments::cardDelete);
        add("ios.payments.php", "php_ios_payment_authorise", Payments::authorise);
        add("ios.payments.php", "php_ios_payment_charge", Payments::charge);
        add("ios.payments.php", "php_ios_payment_refund", Payments::refund);

        add("ios.notebook.php", "php_ios_admin_notebook_loader", Notebook::load);
        add("ios.notebook.php", "php_ios_admin_notebook_save", Notebook::save);

        add("ios.addressbook.php", "php_ios_address_book", AddressBook::search);
        add("ios.addressbook.php", "php_ios_address_book_create", AddressBook::create);
        add("ios.addressbook.php", "php_ios_address_book_save", AddressBook::save);
        add("ios.addressbook.php", "php_ios_address_book_delete", AddressBook::delete);

        add("ios.dashboard.php", "php_ios_admin_dashboard_loader", Dashboard::load);
    }

    private void add(String file, String function, Api.Function f) {
        functions.put(file + " " + function, f);
    }

    /** Runs one php call: checks the login (uid, u_email, password) unless it is the login itself. */
    private synchronized Map<String, Object> call(String file, Request req) {
        String name = req.get("function");
        Api.Function f = functions.get(file + " " + name);
        if (f == null) {
            return Api.error("unknown function");
        }
        Data.User user = null;
        if (!name.equals("php_ios_login")) {
            user = data.userByEmail(req.get("u_email"));
            if (user == null || !user.password.equals(req.get("password")) || !user.id.equals(req.get("uid").trim())) {
                return Api.error("Incorrect email or password.");
            }
            if (name.startsWith("php_ios_admin_") && user.access != 1) {
                return Api.error("This needs an admin login.");
            }
        }
        return f.run(new Api.Call(data, req, user));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Request req = new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Host"), ex.getRequestHeaders().getFirst("Content-Type"), body);
            if (path.matches("/ios\\.[A-Za-z0-9_]+\\.php")) {
                Map<String, Object> answer;
                try {
                    answer = call(path.substring(1), req);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    answer = Api.error("server error: " + e);
                }
                log(req.method + " " + path + " " + req.get("function") + " -> "
                        + (Boolean.TRUE.equals(answer.get("error")) ? "error: " + answer.get("message") : "ok"));
                send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                serveFile(ex, path);
            } else if (path.equals("/maps/api/directions/json")) {
                log(req.method + " " + path);
                send(ex, 200, "application/json; charset=utf-8",
                        Json.write(Directions.route(req)).getBytes(StandardCharsets.UTF_8));
            } else {
                log(req.method + " " + path + " -> 404");
                send(ex, 404, "application/json; charset=utf-8",
                        Json.write(Api.error("not found")).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            throw e;
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length == 3 && AVATAR.equals(parts[2])) {
            log("GET " + path);
            send(ex, 200, "image/png", avatar);
            return;
        }
        Data.StoredFile f;
        synchronized (this) {
            f = parts.length >= 3 ? data.files.get(parts[2]) : null;
        }
        if (f == null || (parts.length >= 4 && !URLDecoder.decode(parts[3], StandardCharsets.UTF_8).equals(f.name))) {
            log("GET " + path + " -> 404");
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        log("GET " + path);
        send(ex, 200, f.mime, f.bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (bytes.length == 0 ? -1 : bytes.length));
        if (!head && bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private static KeyStore loadKeyStore(Path file, String password) throws Exception {
        Exception first = null;
        for (String type : new String[]{"JKS", "PKCS12"}) {
            try (InputStream in = Files.newInputStream(file)) {
                KeyStore ks = KeyStore.getInstance(type);
                ks.load(in, password.toCharArray());
                return ks;
            } catch (Exception e) {
                if (first == null) {
                    first = e;
                }
            }
        }
        throw first;
    }

    /** The default avatar the day list falls back to (<server>/files/avatar.png): a grey disc, drawn as a PNG. */
    private static byte[] avatarPng() throws IOException {
        int size = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                double dx = x - size / 2.0 + 0.5;
                double dy = y - size / 2.0 + 0.5;
                boolean inside = dx * dx + dy * dy <= (size / 2.0) * (size / 2.0);
                raw.write(new byte[]{(byte) 0xB0, (byte) 0xBE, (byte) 0xC5, (byte) (inside ? 0xFF : 0)});
            }
        }
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 6, 0, 0, 0});
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] content) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(content);
        out.writeInt(content.length);
        out.write(name);
        out.write(content);
        out.writeInt((int) crc.getValue());
    }

    private static void log(String line) {
        System.err.println("[backend] " + line);
    }
}
