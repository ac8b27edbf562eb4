/*
 * A replacement for the app's own server, which can't be had: a small HTTPS server on 127.0.0.1,
 * at the port of Endpoints' base URL (the setting swift.server), that speaks the app's secure
 * messages and does the work of each operation the app calls, keeping its records in memory for
 * one run. Its TLS certificate and its message key pair are the alias "server" of
 * target/server.p12, which the build makes with keytool. Pushes are queued per user; the device's
 * push stand-in fetches them with a plain POST to /push/poll.
 *
 * Start: main (runs until killed), or start() and stop() from a test in the same JVM.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.net.Endpoints;

import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacementServer {

    private static final String RUNNING = "stubserver.running";
    private static ReplacementServer running;

    private final HttpsServer http;
    final Envelope envelope;
    final Store store;
    private final Jobs jobs;
    private final Map<String, Op> routes = new HashMap<>();

    /** One operation: the request in, the reply out. */
    interface Op {
        Reply run(Call c) throws Exception;
    }

    /** A request as it arrived: its body, its Accept header, and its decrypted or multipart content. */
    static final class Call {
        final byte[] raw;
        final String body;
        final String accept;
        final String contentType;
        String inner;

        Call(byte[] raw, String accept, String contentType) {
            this.raw = raw;
            this.body = new String(raw, StandardCharsets.UTF_8);
            this.accept = accept == null ? "" : accept;
            this.contentType = contentType == null ? "" : contentType;
        }

        <T> T in(Class<T> type) {
            return Envelope.gson.fromJson(inner, type);
        }

        <T> T in(Type type) {
            return Envelope.gson.fromJson(inner, type);
        }

        JsonObject tree() {
            return JsonParser.parseString(inner).getAsJsonObject();
        }

        /** The parts of a multipart body by name, read leniently (the app's headers aren't strict). */
        Map<String, byte[]> parts() {
            Map<String, byte[]> parts = new HashMap<>();
            Matcher b = Pattern.compile("boundary=([^;\\s]+)").matcher(contentType);
            if (!b.find()) return parts;
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            Pattern name = Pattern.compile("name=\"([^\"]*)\"");
            for (String part : text.split("--" + Pattern.quote(b.group(1)))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0) continue;
                Matcher n = name.matcher(part.substring(0, head));
                if (!n.find()) continue;
                String value = part.substring(head + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                parts.put(n.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
            }
            return parts;
        }
    }

    /** A reply: a sealed SecMsgResp, a plain failure, image bytes, or plain JSON. */
    static final class Reply {
        final byte[] out;

        private Reply(byte[] out) {
            this.out = out;
        }

        static Reply sealed(PublicKey to, int status, Object body) throws Exception {
            if (to == null) return fail("Unknown user");
            String json = body instanceof JsonElement ? body.toString() : Envelope.gson.toJson(body);
            return new Reply(Envelope.seal(to, status, json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply fail(String text) {
            return new Reply(Envelope.plain(Codes.RequestStatus.INVALID.getCode(), text).getBytes(StandardCharsets.UTF_8));
        }

        static Reply image(byte[] bytes) {
            return new Reply(bytes == null ? new byte[0] : bytes);
        }

        static Reply json(JsonElement json) {
            return new Reply(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private ReplacementServer() throws Exception {
        envelope = new Envelope();
        store = new Store();
        URL base = new URL(Endpoints.BASE);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", base.getPort() < 0 ? base.getDefaultPort() : base.getPort()), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(envelope.ssl));
        new Operations(this).register();
        jobs = new Jobs(this);
        jobs.register();
        on("/push/poll", c -> {
            String username = JsonParser.parseString(c.body).getAsJsonObject().get("username").getAsString();
            jobs.ping(username);
            return Reply.json(store.poll(username));
        });
        http.createContext("/", this::handle);
    }

    /** Routes the operation by the path of its Endpoints constant. */
    void on(String endpoint, Op op) {
        try {
            routes.put(endpoint.startsWith("/") ? endpoint : new URL(endpoint).getPath(), op);
        } catch (java.net.MalformedURLException mux) {
            throw new IllegalArgumentException(endpoint);
        }
    }

    /** Routes a secure operation: its payload is decrypted before it runs. */
    void secure(String endpoint, Op op) {
        on(endpoint, c -> {
            c.inner = envelope.open(c.body);
            return op.run(c);
        });
    }

    private void handle(HttpExchange ex) {
        try {
            Op op = routes.get(ex.getRequestURI().getPath());
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (op == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Call call = new Call(raw, ex.getRequestHeaders().getFirst("Accept"), ex.getRequestHeaders().getFirst("Content-Type"));
            Reply reply;
            try {
                synchronized (store) {
                    jobs.timePasses();
                    reply = op.run(call);
                }
            } catch (Exception e) {
                // An image call that fails gets no image; any other call a plain failure.
                reply = call.accept.contains("image") ? Reply.image(null) : Reply.fail("Request failed: " + e);
            }
            ex.sendResponseHeaders(200, reply.out.length == 0 ? -1 : reply.out.length);
            if (reply.out.length > 0) ex.getResponseBody().write(reply.out);
        } catch (java.io.IOException iox) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /**
     * Starts the server on 127.0.0.1 once per JVM and returns it. Each Robolectric sandbox loads
     * this class anew, so the JVM-wide mark is the running JDK server itself, kept in the system
     * properties; when another sandbox started it, this returns null and the one server serves.
     */
    public static synchronized ReplacementServer start() throws Exception {
        if (running == null && !(System.getProperties().get(RUNNING) instanceof HttpsServer)) {
            running = new ReplacementServer();
            running.http.start();
            System.getProperties().put(RUNNING, running.http);
        }
        return running;
    }

    public static synchronized void stop() {
        Object http = System.getProperties().remove(RUNNING);
        if (http instanceof HttpsServer) {
            ((HttpsServer) http).stop(0);
        }
        running = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Replacement server on " + Endpoints.BASE + " (127.0.0.1)");
        Thread.currentThread().join();
    }
}
