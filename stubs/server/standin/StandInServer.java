/*
 * Stand-in for the delivery server that the app calls at https://app.example,
 * https://api.delivery.example and https://api.parcels.example, which can't be had here: a small
 * working replacement that keeps its data (seeded from stubs/standin-data.json), computes every
 * answer from it, and holds the SMS gateway and the two signing pages (stubs/pages). It listens on
 * 127.0.0.1:443; the JVM's settings (pom.xml's argLine) resolve those names to this machine and
 * make its certificate, which the build makes, both its key and trusted, so the app's URLs stay.
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class StandInServer {
    /** Signature status of a delivery, as the app's DeliveryStatus reads it. */
    public static final int NONE = -1, WAITING = 3, CONFIRMED = 4, DECLINED = 5;
    /** SMS progress, as the gateway reports it. */
    public static final int SMS_SENDING = 1, SMS_SENT = 2, SMS_RECEIVED = 3;

    private static final Path home = Path.of("stubs");
    private static final Gson gson = new Gson();
    private static StandInServer instance;

    static class Courier {
        String code;
        int distributorID;
        boolean hasManualInput;
    }

    static class Shipment {
        Integer MvmtNr;
        String Name, Zipcode, Place, Street, Contact;
        float RansomValue, ExWorkValue;
        boolean IsCargo;
        List<String> packages;
    }

    static class Seed {
        List<String> versions;
        List<Courier> couriers;
        List<Shipment> shipments;
    }

    /** A delivery that a scan opened: the packages added to it and its outcome. */
    public static class Delivery {
        final int id;
        final Shipment shipment;
        public final List<String> packages = new ArrayList<>();
        public int status = NONE;
        public long messageId = -1;
        public String signature = "";
        public Integer code;
        public String message, receiver;

        Delivery(int id, Shipment shipment) {
            this.id = id;
            this.shipment = shipment;
        }

        /** The SMS to the recipient, with the link to the signing page. */
        String text() {
            return "Poštovani, potpišite primitak pošiljke " + shipment.packages.get(0)
                    + " na https://app.example/sign/?deliveryid=" + id;
        }
    }

    /** An SMS the gateway took; each report moves it one step on, from sending to received. */
    public static class Sms {
        public final String to, text;
        int status = SMS_SENDING;

        Sms(String to, String text) {
            this.to = to;
            this.text = text;
        }

        int report() {
            int reported = status;
            status = Math.min(status + 1, SMS_RECEIVED);
            return reported;
        }
    }

    record Reply(int status, String type, byte[] body) {
    }

    public List<String> versions;
    private Seed seed;
    /** The vfStatus of each processed package. */
    public final Map<String, Integer> processed = new HashMap<>();
    public final Map<Integer, Delivery> deliveries = new HashMap<>();
    /** The SMS gateway's messages by id. */
    public final Map<Long, Sms> messages = new HashMap<>();

    /**
     * Starts the server once, then (again) fills it with the seed data alone.
     */
    public static synchronized StandInServer serve() throws Exception {
        if (instance == null) {
            instance = new StandInServer();
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.createContext("/", instance::handle);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stand-in server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        instance.load();
        return instance;
    }

    private synchronized void load() throws IOException {
        seed = gson.fromJson(Files.readString(home.resolve("standin-data.json")), Seed.class);
        versions = new ArrayList<>(seed.versions);
        processed.clear();
        deliveries.clear();
        messages.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        query.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query);
            }
        } catch (RuntimeException ex) {
            reply = new Reply(400, "text/plain", ex.toString().getBytes(UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length);
        exchange.getResponseBody().write(reply.body());
        exchange.close();
    }

    private Reply route(String method, String path, Map<String, String> q) throws IOException {
        boolean post = "POST".equals(method);
        switch (path) {
            case "/authenticate/":
                return authenticate(q.get("code"));
            case "/getVersion/":
                String newest = versions.get(versions.size() - 1);
                return newest.equals(q.get("version")) ? json("status", "0")
                        : json("status", "1", "url", "https://api.parcels.example/download/?version=" + newest);
            case "/download/":
                if (!versions.contains(q.get("version"))) {
                    return new Reply(404, "text/plain", new byte[0]);
                }
                return new Reply(200, "application/vnd.android.package-archive", packageFile(q.get("version")));
            case "/getdeliveryinfo/":
                return deliveryInfo(q.get("id"));
            case "/addpackage/":
                return addPackage(q.get("id"), delivery(q));
            case "/setstatus/":
                return setStatus(Integer.parseInt(q.get("code")), q.get("message"), q.get("receiver"), delivery(q));
            case "/asksignature/":
                return askSignature(delivery(q), Boolean.parseBoolean(q.get("sendmessage")), q.get("contact"));
            case "/getsignatureinfo/":
                Delivery delivery = delivery(q);
                Sms sms = messages.get(Long.parseLong(q.get("messageid")));
                return json("Status", "OK", "Data", delivery.status, "SmsStatus", sms == null ? -1 : sms.report(),
                        "Signature", delivery.signature);
            case "/signature/":
                return post ? recordSignature(q) : page("signature.html", q);
            case "/sign/":
                return post ? answer(delivery(q), q.get("answer"), q.get("signature")) : page("sign.html", q);
            case "/pad.js":
                return new Reply(200, "text/javascript; charset=utf-8", Files.readAllBytes(home.resolve("pages/pad.js")));
            default:
                return new Reply(404, "text/plain", new byte[0]);
        }
    }

    /** The file the download of a version serves. */
    public static byte[] packageFile(String version) {
        return ("Beskontaktna dostava " + version + "\n").getBytes(UTF_8);
    }

    private Reply authenticate(String code) {
        for (Courier courier : seed.couriers) {
            if (courier.code.equals(code)) {
                return json("Status", "OK", "Data", courier.distributorID, "HasManualInput", courier.hasManualInput);
            }
        }
        return json("Status", "ERROR", "Message", "Nepoznat kod dostavljača");
    }

    /**
     * Opens a delivery for the shipment that holds the package; an unknown package gives an empty
     * shipment, a processed one its vfStatus.
     */
    private Reply deliveryInfo(String id) {
        Shipment shipment = shipmentOf(id);
        JsonObject data = new JsonObject();
        if (shipment != null) {
            data = gson.toJsonTree(shipment).getAsJsonObject();
            data.remove("packages");
            data.addProperty("ParentSdglfdNr", shipment.packages.get(0));
            data.addProperty("PackageCount", shipment.packages.size());
            data.addProperty("Processed", shipment.packages.stream().filter(processed::containsKey).count());
            if (processed.containsKey(id)) {
                data.addProperty("vfStatus", processed.get(id));
            } else {
                Delivery delivery = new Delivery(deliveries.size() + 1, shipment);
                delivery.packages.add(id);
                deliveries.put(delivery.id, delivery);
                data.addProperty("DeliveryID", delivery.id);
                data.addProperty("SdglfdNrList", id);
                data.addProperty("Status", delivery.status);
                data.addProperty("MessageID", delivery.messageId);
                data.addProperty("SmsStatus", -1);
                data.addProperty("Signature", delivery.signature);
                data.addProperty("Message", delivery.text());
            }
        }
        return json("Status", "OK", "Data", data);
    }

    private Reply addPackage(String id, Delivery delivery) {
        String refusal = null;
        if (!delivery.shipment.packages.contains(id)) {
            refusal = "Paket ne pripada ovoj pošiljci";
        } else if (delivery.packages.contains(id)) {
            refusal = "Paket je već skeniran";
        } else if (processed.containsKey(id)) {
            refusal = "Paket je već obrađen";
        } else {
            delivery.packages.add(id);
        }
        return json("Status", "OK", "IsValid", refusal == null, "Message", refusal, "PackageCount", delivery.packages.size());
    }

    /** Code -1 clears the signature request; any other records the outcome. */
    private Reply setStatus(int code, String message, String receiver, Delivery delivery) {
        if (code == -1) {
            delivery.status = NONE;
            delivery.messageId = -1;
            delivery.signature = "";
        } else {
            record(delivery, code, message, receiver);
        }
        return json("Status", "OK");
    }

    private void record(Delivery delivery, int code, String message, String receiver) {
        delivery.code = code;
        delivery.message = message;
        delivery.receiver = receiver;
        for (String id : delivery.packages) {
            processed.put(id, code);
        }
    }

    /** With sendmessage the gateway takes the delivery's SMS; either way the signature is awaited. */
    private Reply askSignature(Delivery delivery, boolean sendMessage, String contact) {
        Long messageId = null;
        if (sendMessage) {
            if (contact == null || contact.isBlank()) {
                return json("Status", "ERROR");
            }
            messageId = (long) messages.size() + 1;
            messages.put(messageId, new Sms(contact, delivery.text()));
            delivery.messageId = messageId;
        }
        delivery.status = WAITING;
        delivery.signature = "";
        return json("Status", "OK", "Data", messageId);
    }

    /** The courier's signature page posts the drawn signature with the delivery's code and receiver. */
    private Reply recordSignature(Map<String, String> q) {
        Delivery delivery = delivery(q);
        String signature = q.get("signature");
        if (!isPngDataUrl(signature)) {
            return new Reply(400, "text/plain", "No signature".getBytes(UTF_8));
        }
        record(delivery, Integer.parseInt(q.get("code")), "", q.get("receiver"));
        delivery.signature = signature;
        return new Reply(200, "text/plain", "OK".getBytes(UTF_8));
    }

    /** The recipient's answer on the page the SMS links to. */
    private Reply answer(Delivery delivery, String answer, String signature) {
        if (delivery.status != WAITING) {
            return page(409, "Potpis se više ne čeka.");
        }
        if ("decline".equals(answer)) {
            delivery.status = DECLINED;
            return page(200, "Primitak je odbijen.");
        }
        if (!"sign".equals(answer) || !isPngDataUrl(signature)) {
            return page(400, "Potpis nedostaje.");
        }
        delivery.signature = signature;
        delivery.status = CONFIRMED;
        return page(200, "Hvala, potpis je zaprimljen.");
    }

    /** A drawn signature as both pages send it. */
    private static boolean isPngDataUrl(String signature) {
        return signature != null && signature.startsWith("data:image/png;base64,");
    }

    private Delivery delivery(Map<String, String> q) {
        Delivery delivery = deliveries.get(Integer.parseInt(q.get("deliveryid")));
        if (delivery == null) {
            throw new IllegalArgumentException("Unknown delivery " + q.get("deliveryid"));
        }
        return delivery;
    }

    private Shipment shipmentOf(String id) {
        for (Shipment shipment : seed.shipments) {
            if (shipment.packages.contains(id)) {
                return shipment;
            }
        }
        return null;
    }

    private static Reply json(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(map).getBytes(UTF_8));
    }

    /** A page from stubs/pages, each {{name}} filled with that request value. */
    private static Reply page(String name, Map<String, String> q) throws IOException {
        String html = Files.readString(home.resolve("pages").resolve(name));
        for (Map.Entry<String, String> entry : q.entrySet()) {
            html = html.replace("{{" + entry.getKey() + "}}", escape(entry.getValue()));
        }
        return new Reply(200, "text/html; charset=utf-8", html.replaceAll("\\{\\{\\w+}}", "").getBytes(UTF_8));
    }

    private static Reply page(int status, String text) {
        String html = "<!DOCTYPE html><html lang=\"hr\"><meta charset=\"utf-8\"><p>" + escape(text) + "</p></html>";
        return new Reply(status, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return values;
    }
}
