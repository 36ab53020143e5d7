/*
 * Answers the app's account and payout requests from a MockWebServer bound to the host and port in
 * the cocoon.backend system property, once start() runs. A GET of /login or /join issues a session
 * cookie and a CSRF token in a meta tag; login, join and password_reset posts take effect only
 * when both come back. Login returns a dashless UUID token, and save_paypal needs it plus a
 * Cocoon-Security header holding its lowercase SHA-256 hex.
 */
package cocoon.backend;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the rewards backend, which can't be had here: a small server on this machine, at
 * the address of the setting cocoon.backend, that keeps accounts, sessions and their CSRF tokens,
 * login tokens, reset requests and PayPal accounts in memory, and answers the app's account forms
 * and save_paypal as DESIGN.md's "Backend" says.
 */
public class RewardsBackend extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    /** Password by account email. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Emails whose password reset was asked for. */
    public final List<String> resetRequests = new CopyOnWriteArrayList<>();
    /** PayPal email, and auto-deposit, by account email. */
    public final Map<String, String> paypalEmails = new ConcurrentHashMap<>();
    public final Map<String, Boolean> autoDeposits = new ConcurrentHashMap<>();
    private final Map<String, String> csrfTokens = new ConcurrentHashMap<>();
    private final Map<String, String> loginTokens = new ConcurrentHashMap<>();

    public RewardsBackend start() throws IOException {
        URI uri = URI.create(System.getProperty("cocoon.backend"));
        server.setDispatcher(this);
        server.start(InetAddress.getByName(uri.getHost()), uri.getPort());
        return this;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if ("GET".equals(request.getMethod()) && (path.equals("/login") || path.equals("/join"))) {
            return formPage();
        }
        Map<String, String> form = parseForm(request.getBody().readUtf8());
        String session = sessionOf(request.getHeader("Cookie"));
        boolean validToken = session != null && csrfTokens.get(session).equals(form.get("authenticity_token"));
        switch (path) {
            case "/login":
                return login(validToken, form.get("login[email]"), form.get("login[password]"));
            case "/join":
                return join(validToken, form);
            case "/password_reset":
                String email = form.get("password_reset[email]");
                if (validToken && accounts.containsKey(email)) {
                    resetRequests.add(email);
                }
                return new MockResponse();
            case "/save_paypal":
                return savePaypal(request.getHeader("Cocoon-Token"), request.getHeader("Cocoon-Security"), form);
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private MockResponse formPage() {
        String session = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        csrfTokens.put(session, token);
        return new MockResponse()
                .addHeader("Set-Cookie", "_session=" + session + "; path=/")
                .setBody("<html><head>\n<meta name=\"csrf-token\" content=\"" + token + "\" />\n</head><body><form></form></body></html>\n");
    }

    private MockResponse login(boolean validToken, String email, String password) {
        if (!validToken || password == null || !password.equals(accounts.get(email))) {
            return redirect("/login");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        loginTokens.put(token, email);
        return redirect("/dashboard")
                .addHeader("Cocoon-Login", "success " + token)
                .addHeader("VWC-API-TOKEN", token)
                .addHeader("Set-Cookie", "vwc-api-token=" + token + "; path=/");
    }

    private MockResponse join(boolean validToken, Map<String, String> form) {
        String email = form.get("join[email]");
        String password = form.get("join[password]");
        if (!validToken || email == null || email.isEmpty() || password == null || password.isEmpty()
                || !email.equals(form.get("join[email_confirmation]"))
                || !password.equals(form.get("join[password_confirmation]"))
                || accounts.putIfAbsent(email, password) != null) {
            return new MockResponse().setResponseCode(422);
        }
        return redirect("/login");
    }

    private MockResponse savePaypal(String token, String security, Map<String, String> form) {
        String account = token == null ? null : loginTokens.get(token);
        if (account == null || !sha256(token).equals(security)) {
            return new MockResponse().setResponseCode(401);
        }
        paypalEmails.put(account, form.get("paypal[email]"));
        autoDeposits.put(account, "true".equals(form.get("paypal[auto_deposit]")));
        return redirect("/cash_out");
    }

    private static MockResponse redirect(String location) {
        return new MockResponse().setResponseCode(302).addHeader("Location", location);
    }

    private String sessionOf(String cookie) {
        if (cookie == null) {
            return null;
        }
        // Splits on both ';' and ',', so a header like "a=1; _session=abc" yields the part
        // "_session=abc" and returns abc, but only if formPage issued that session.
        for (String part : cookie.split("[;,]")) {
            String[] pair = part.trim().split("=", 2);
            if (pair[0].equals("_session") && pair.length == 2 && csrfTokens.containsKey(pair[1])) {
                return pair[1];
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(decode(kv[0]), decode(kv[1]));
            }
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
