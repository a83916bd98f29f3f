/*
 * Stand-in for the call service's servers (login.php, sync.php, getcontacts.php, setcontacts.php,
 * call.php, invite.php, getCreditCard.php, buyCredits.php), which can't be had here. The phone
 * reaches it through the JVM's proxy setting, so the app keeps its own URLs. Accounts come from
 * stubs/accounts.txt; what the app sends encrypted is decrypted and checked. Placing a call is
 * only logged, and billing always answers unpaid.
 *
 * Start: java -cp <classpath> stub.CallService PORT [ACCOUNTS_FILE]
 */
package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class CallService implements HttpHandler {
    /** The app version this service serves; any other gets 401. */
    public static final String VERSION = "0.8";

    static final int BLOCK = 16;
    static final String OK = "X-Velletia-Ok";
    static final String GET = "X-Velletia-Ok-Get-";

    public static final class Account {
        public String id, password, currentCallback, primaryPhone, cardNumber, cardType, cardExpiry;
        public String[] callbacks = new String[3];
        public int balance;
        public String contacts = "^^^^^";
    }

    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Callbacks placed, "from -> to", and invitations sent, "name phone by id", in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> invitations = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public CallService(String accountsFile) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(accountsFile), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null;) {
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = (line + "|end").split("\\|");
                Account a = new Account();
                a.id = f[0];
                a.password = f[1];
                a.currentCallback = f[2];
                a.primaryPhone = f[3];
                a.callbacks = new String[] {f[4], f[5], f[6]};
                a.balance = Integer.parseInt(f[7]);
                a.cardNumber = f[8];
                a.cardType = f[9];
                a.cardExpiry = f[10];
                accounts.put(a.id, a);
            }
        }
    }

    /** Listens on 127.0.0.1:port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CallService service = new CallService(args.length > 1 ? args[1] : "stubs/accounts.txt");
        System.out.println("call service stand-in on 127.0.0.1:" + service.start(Integer.parseInt(args[0])));
    }

    /** Billing: a stand-in that never takes payment. Only a test may answer otherwise. */
    protected boolean charge(Account account, int dollars, String cardType, String expiry, String cardNumber) {
        return false;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String service = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = parseForm(exchange.getRequestBody());
        Headers reply = exchange.getResponseHeaders();
        try {
            answer(service, form, reply);
            reply.set(OK, "1");
        } catch (Refusal r) {
            reply.set("X-Velletia-ErrorCode", String.valueOf(r.code));
            reply.set("X-Velletia-Error", r.getMessage());
        }
        System.out.println(service + " " + form.get("VelletiaID") + " -> " + reply.getFirst("X-Velletia-ErrorCode"));
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    void answer(String service, Map<String, String> form, Headers reply) throws Refusal {
        if (!VERSION.equals(form.get("Version"))) {
            throw new Refusal(401, "A new version is available.");
        }
        Account a = accounts.get(form.get("VelletiaID"));
        String key = a == null ? "" : a.password;
        boolean idMatches = a != null && a.id.equals(decrypt(key, form, "VelletiaIDEn"));
        if (service.equals("login.php")) {
            if (!idMatches || !a.password.equals(decrypt(key, form, "Passwd"))) {
                throw new Refusal(403, "Wrong Orvane ID or password.");
            }
            profile(a, reply);
            reply.set(GET + "Contacts", a.contacts);
            return;
        }
        if (!idMatches) {
            throw new Refusal(402, "Please sign in again.");
        }
        if (service.equals("sync.php")) {
            if ("Upload".equals(form.get("Mode"))) {
                a.currentCallback = form.get("CurrentCallback");
                for (int i = 0; i < 3; i++) {
                    a.callbacks[i] = form.get("Callback" + (i + 1));
                }
            }
            profile(a, reply);
        } else if (service.equals("getcontacts.php")) {
            reply.set(GET + "Contacts", a.contacts);
        } else if (service.equals("setcontacts.php")) {
            a.contacts = form.get("contacts");
        } else if (service.equals("call.php")) {
            call(a, key, form);
        } else if (service.equals("invite.php")) {
            if (!isNumber(form.get("phone"))) {
                throw new Refusal(300, "cannot invite this number");
            }
            invitations.add(form.get("friendname") + " " + form.get("phone") + " by " + a.id);
        } else if (service.equals("getCreditCard.php")) {
            if (a.cardNumber.length() == 0) {
                throw new Refusal(310, "No credit card on file.");
            }
            reply.set(GET + "CCNumber", a.cardNumber);
            reply.set(GET + "CCType", a.cardType);
            reply.set(GET + "CCExpire", a.cardExpiry);
        } else if (service.equals("buyCredits.php")) {
            String amount = decrypt(key, form, "Amount");
            if (amount == null || !amount.matches("[0-9]+")) {
                throw new Refusal(320, "Invalid amount.");
            }
            int dollars = Integer.parseInt(amount);
            if (!charge(a, dollars, decrypt(key, form, "CardType"), decrypt(key, form, "Expiration"), decrypt(key, form, "CardNumber"))) {
                throw new Refusal(330, "Payment declined: billing is not available.");
            }
            a.balance += dollars * 100;
            profile(a, reply);
        } else {
            throw new Refusal(404, "Unknown service " + service);
        }
    }

    private void call(Account a, String key, Map<String, String> form) throws Refusal {
        String from = decrypt(key, form, "From");
        String to = decrypt(key, form, "To");
        if (!isNumber(from)) {
            throw new Refusal(300, "Bad callback number " + from);
        }
        if ("email".equals(form.get("PhoneToMode"))) {
            if (to == null || !accounts.containsKey(to)) {
                throw new Refusal(300, "No such user " + to);
            }
        } else {
            for (String number : (to == null ? "" : to).split(":")) {
                if (!isNumber(number)) {
                    throw new Refusal(300, "Bad number " + number);
                }
            }
        }
        calls.add(from + " -> " + to);
        System.out.println("placing callback to " + from + ", then connecting " + to + " for " + a.id);
    }

    private static void profile(Account a, Headers reply) {
        reply.set(GET + "CurrentCallback", a.currentCallback);
        reply.set(GET + "PrimaryPhone", a.primaryPhone);
        for (int i = 0; i < 3; i++) {
            if (a.callbacks[i] != null && a.callbacks[i].length() > 0) {
                reply.set(GET + "Callback" + (i + 1), a.callbacks[i]);
            }
        }
        reply.set(GET + "Balance", String.valueOf(a.balance));
    }

    static boolean isNumber(String s) {
        return s != null && s.matches("[0-9]{10,}");
    }

    /**
     * Undoes the app's CipherUtil: Base64, then Rijndael ECB with 16-byte blocks under the password
     * zero-padded (or cut) to 16 bytes; the field NAME + "Length" gives the clear length.
     */
    static String decrypt(String password, Map<String, String> form, String name) {
        try {
            byte[] data = Base64.getDecoder().decode(form.get(name));
            int length = Integer.parseInt(form.get(name + "Length"));
            byte[] key = new byte[BLOCK];
            byte[] pw = password.getBytes("ISO-8859-1");
            System.arraycopy(pw, 0, key, 0, Math.min(pw.length, BLOCK));
            RijndaelEngine engine = new RijndaelEngine(BLOCK * 8);
            engine.init(false, new KeyParameter(key));
            byte[] clear = new byte[data.length];
            for (int i = 0; i + BLOCK <= data.length; i += BLOCK) {
                engine.processBlock(data, i, clear, i);
            }
            return new String(clear, 0, length, "ISO-8859-1");
        } catch (Exception e) {
            return null;
        }
    }

    static Map<String, String> parseForm(InputStream body) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = body.read(chunk)) > 0;) {
            buf.write(chunk, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : buf.toString("ISO-8859-1").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        return form;
    }
}
