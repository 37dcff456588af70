/* Twitter calls of the replacement backend (stubs/server), under /twitter/, as twitter4j 4.0.7 makes them once
 * its own settings point it here (twitter4j.oauth.requestTokenURL, .authenticationURL, .accessTokenURL and
 * twitter4j.restBaseURL, see pointTwitter4j): OAuth 1.0a sign-in (request token; the sign-in page, which sends
 * the browser on to the app's callback with a verifier; access token "<user id>-<random>" as Twitter makes
 * them), users/show.json, and statuses/update.json or update_with_media.json (multipart, the picture in
 * "media[]"). A first sign-in with a new screen name makes that account; later ones must give its password.
 * OAuth signatures are not checked, the tokens are. Posts are kept in memory (tweets). */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TwitterApi {

    public static class Tweet {
        public long id;
        public String screenName, text;
        /** The picture sent with the post, or null. */
        public byte[] media;
    }

    /** Every post made, oldest first. */
    public static final List<Tweet> tweets = Collections.synchronizedList(new ArrayList<>());

    private static final Map<String, String> passwords = new ConcurrentHashMap<>();
    private static final Map<String, Long> userIds = new ConcurrentHashMap<>();
    /** Request token -> [secret, callback, verifier once signed in, screen name]; access token -> screen name. */
    private static final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    /** Points twitter4j (its system properties, read when a configuration is built) at this server. */
    public static void pointTwitter4j(StubServer s) {
        String base = s.baseUrl() + "twitter/";
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
    }

    static void register(StubServer s) {
        s.http().createContext("/twitter/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                StubServer.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/twitter/".length());
        byte[] body = StubServer.readAll(ex.getRequestBody());
        Map<String, String> oauth = oauthHeader(ex.getRequestHeaders().getFirst("Authorization"));
        Map<String, String> p = StubServer.parse(ex.getRequestURI().getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) p.putAll(multipart(body, type.substring(type.indexOf("boundary=") + 9)));
        else p.putAll(StubServer.parse(new String(body, StandardCharsets.ISO_8859_1)));

        if (path.equals("oauth/request_token")) {
            String token = UUID.randomUUID().toString().replace("-", ""), secret = UUID.randomUUID().toString();
            requestTokens.put(token, new String[]{secret, p.getOrDefault("oauth_callback", oauth.getOrDefault("oauth_callback", "oob")), null, null});
            form(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        } else if (path.equals("oauth/authenticate") || path.equals("oauth/authorize")) {
            signInPage(ex, p);
        } else if (path.equals("oauth/access_token")) {
            String[] r = requestTokens.get(oauth.getOrDefault("oauth_token", ""));
            String verifier = p.getOrDefault("oauth_verifier", oauth.get("oauth_verifier"));
            if (r == null || r[2] == null || !r[2].equals(verifier)) {
                form(ex, 401, "Invalid request token.");
                return;
            }
            requestTokens.remove(oauth.get("oauth_token"));
            long id = userIds.get(r[3]);
            String token = id + "-" + UUID.randomUUID().toString().replace("-", "");
            accessTokens.put(token, r[3]);
            // The token secret sent here is never stored, so later calls are matched by the access
            // token alone. Any secret the client signs with is accepted.
            form(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=" + id
                    + "&screen_name=" + enc(r[3]));
        } else {
            String name = accessTokens.get(oauth.getOrDefault("oauth_token", ""));
            if (name == null) {
                json(ex, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            } else if (path.equals("1.1/users/show.json")) {
                String who = null;
                for (Map.Entry<String, Long> e : userIds.entrySet())
                    if (String.valueOf(e.getValue()).equals(p.get("user_id")) || e.getKey().equalsIgnoreCase(p.getOrDefault("screen_name", ""))) who = e.getKey();
                if (who == null) json(ex, 404, "{\"errors\":[{\"code\":50,\"message\":\"User not found.\"}]}");
                else json(ex, 200, StubServer.GSON.toJson(user(who)));
            } else if (path.equals("1.1/statuses/update.json") || path.equals("1.1/statuses/update_with_media.json")) {
                Tweet t = new Tweet();
                // The id is the current time in milliseconds times 1000, plus the number of posts
                // so far. The status is not checked, so an empty, over-long or repeated status is
                // stored and answered with 200, where Twitter refuses it with an error.
                t.id = System.currentTimeMillis() * 1000 + tweets.size();
                t.screenName = name;
                t.text = p.getOrDefault("status", "");
                String media = p.get("media[]");
                if (media != null) t.media = media.getBytes(StandardCharsets.ISO_8859_1);
                tweets.add(t);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", t.id);
                m.put("id_str", String.valueOf(t.id));
                m.put("created_at", twitterDate(new Date()));
                m.put("text", t.text);
                m.put("user", user(name));
                json(ex, 200, StubServer.GSON.toJson(m));
            } else {
                json(ex, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
            }
        }
    }

    /** GET: the form; POST: checks the account and sends the browser to the app's callback with a verifier. */
    private static void signInPage(HttpExchange ex, Map<String, String> p) throws IOException {
        String token = p.getOrDefault("oauth_token", "");
        String[] r = requestTokens.get(token);
        String error = "";
        if (r == null) {
            error = "This page is no longer valid.";
        } else if ("POST".equals(ex.getRequestMethod())) {
            String name = p.getOrDefault("session[username_or_email]", "").trim(), pass = p.getOrDefault("session[password]", "");
            if (name.isEmpty() || pass.isEmpty() || !passwords.computeIfAbsent(name, k -> pass).equals(pass)) {
                error = "The username and password you entered did not match our records.";
            } else {
                userIds.computeIfAbsent(name, k -> 1000L + userIds.size());
                r[2] = UUID.randomUUID().toString().replace("-", "");
                r[3] = name;
                // With the default "oob" callback, this still redirects the browser, with
                // "oob?oauth_token=...&oauth_verifier=..." as the Location. Twitter would instead
                // show the user a PIN to type into the app.
                ex.getResponseHeaders().set("Location", r[1] + (r[1].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + r[2]);
                StubServer.send(ex, 302, "text/plain", new byte[0]);
                return;
            }
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in to Twitter</title></head><body>"
                + "<h2>Authorize the app to use your account?</h2><p class=\"error\">" + error + "</p>"
                + (r == null ? "" : "<form method=\"post\" action=\"authenticate\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
                + "<input type=\"text\" name=\"session[username_or_email]\" placeholder=\"Username\">"
                + "<input type=\"password\" name=\"session[password]\" placeholder=\"Password\">"
                + "<input type=\"submit\" value=\"Authorize app\"></form>") + "</body></html>";
        StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> user(String name) {
        Map<String, Object> u = new LinkedHashMap<>();
        // The user object carries only id, id_str, name, screen_name and created_at, with name
        // equal to screen_name. Twitter sends many more fields.
        u.put("id", userIds.get(name));
        u.put("id_str", String.valueOf(userIds.get(name)));
        u.put("name", name);
        u.put("screen_name", name);
        // The creation date is always the epoch, not the time the account was made at sign-in.
        u.put("created_at", twitterDate(new Date(0)));
        return u;
    }

    private static String twitterDate(Date d) {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(d);
    }

    /** The fields of an "OAuth k="v", ..." header, decoded. */
    private static Map<String, String> oauthHeader(String h) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (h == null || !h.startsWith("OAuth ")) return m;
        for (String part : h.substring(6).split(",")) {
            int i = part.indexOf('=');
            if (i > 0) m.put(part.substring(0, i).trim(), URLDecoder.decode(part.substring(i + 1).trim().replace("\"", ""), "UTF-8"));
        }
        return m;
    }

    /** The parts of a multipart/form-data body: text fields as UTF-8 text, files byte for byte (as ISO-8859-1 text). */
    private static Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> m = new LinkedHashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary.replace("\"", ""))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end), value = part.substring(end + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            int n = head.indexOf("name=\"");
            if (n < 0) continue;
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            boolean file = head.contains("filename=");
            m.put(name, file ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static void form(HttpExchange ex, int status, String text) throws IOException {
        StubServer.send(ex, status, "application/x-www-form-urlencoded", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int status, String text) throws IOException {
        StubServer.send(ex, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
