/*
 * Part of the stand-in for the maker's chat server and HTTP APIs, which can't be had.
 * The HTTP APIs (../shared/protocol.md section 7): SMS sign-in (a fresh random 4-digit code per
 * request, printed on the server's output), code check, contact matching, uploads, and the
 * stored files with HEAD and ranged GET.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {

    /**
     * Matches one "key": value pair, where the value is either a quoted string that may hold
     * backslash escapes or a bare run up to the next comma, closing brace or whitespace; for
     * {"code":"0042","n":5} it yields code as 0042 (quotes stripped, leading zeros kept) and n as
     * 5.
     */
    private static final Pattern JSON_FIELD = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");

    /**
     * One sign-in waiting for its code check, stored in pending under the message id that sms
     * returns.
     */
    private static final class Pending {
        String number, code;
    }

    private final Hub hub;
    private final PrintStream out;
    private final HttpServer server;
    /**
     * pending and newPasswords are plain maps touched only inside synchronized (hub); files is
     * read and written with no lock, hence the concurrent map.
     */
    private final Map<String, Pending> pending = new HashMap<>();
    /** Passwords handed out by the code check for numbers that have no account yet. */
    private final Map<String, String> newPasswords = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    Http(Hub hub, PrintStream out, HttpServer server) {
        this.hub = hub;
        this.out = out;
        this.server = server;
        // HttpServer picks a context by path prefix, so each handler also receives longer paths
        // below its own; the upload and profile paths share one handler.
        server.createContext("/api/sms", x -> run(x, this::sms));
        server.createContext("/api/check", x -> run(x, this::check));
        server.createContext("/api/contacts", x -> run(x, this::contacts));
        server.createContext("/api/upload", x -> run(x, this::upload));
        server.createContext("/api/profile", x -> run(x, this::upload));
        // Downloads bypass run because they take GET and HEAD and answer with raw bytes, not JSON.
        server.createContext("/files/", this::download);
    }

    private interface Api {
        String answer(HttpExchange x, byte[] body) throws IOException;
    }

    /** POST only; the answer is a JSON object sent with 200. */
    private void run(HttpExchange x, Api api) throws IOException {
        // Any method but POST gets 405 with no body; the finally closes the exchange on every
        // path, including an exception thrown by the api.
        try {
            if (!x.getRequestMethod().equals("POST")) {
                send(x, 405, new byte[0]);
                return;
            }
            String json = api.answer(x, x.getRequestBody().readAllBytes());
            x.getResponseHeaders().set("Content-Type", "application/json");
            // Refusals are sent with 200 too; the outcome travels in the JSON error field, where
            // "0" means success.
            send(x, 200, json.getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private String sms(HttpExchange x, byte[] body) {
        Map<String, String> in = parse(body);
        String number = in.get("mobileNumber");
        // Error 2 for a missing or empty number, error 3 for anything but 6 to 15 digits, so
        // "+4915112345" is refused for its plus sign.
        if (number == null || number.isEmpty()) {
            return "{\"error\":\"2\"}";
        }
        if (!number.matches("[0-9]{6,15}")) {
            return "{\"error\":\"3\"}";
        }
        Pending p = new Pending();
        p.number = number;
        // Padded to four digits, so 42 becomes "0042"; a repeated request adds a second entry, and
        // the earlier message id stays usable until it is checked.
        p.code = String.format("%04d", Hub.randomInt(10000));
        String messageId = Hub.randomHex(8);
        synchronized (hub) {
            pending.put(messageId, p);
        }
        out.println("SMS code for " + number + ": " + p.code);
        return "{\"error\":\"0\",\"message_id\":" + quote(messageId) + ",\"mobileNumber\":" + quote(number) + "}";
    }

    private String check(HttpExchange x, byte[] body) {
        Map<String, String> in = parse(body);
        String number = in.get("mobileNumber");
        synchronized (hub) {
            // Lookup, comparison and removal share one lock, so two concurrent checks cannot both
            // spend the same code; a missing message id, a different number or a wrong code all
            // give error 16.
            Pending p = pending.get(in.get("message_id"));
            if (p == null || !p.number.equals(number) || !p.code.equals(in.get("code"))) {
                return "{\"error\":\"16\"}";
            }
            // Removing the entry makes each code good for one successful check only.
            pending.remove(in.get("message_id"));
            Hub.Account a = hub.accounts.get(number);
            // A known number gets its account password; a new one gets a generated password kept
            // in newPasswords, so checking again before the account exists returns the same
            // password, with isNew 1.
            String password = a != null ? a.password : newPasswords.computeIfAbsent(number, n -> Hub.randomHex(12));
            return "{\"error\":\"0\",\"mobileNumber\":" + quote(number) + ",\"password\":" + quote(password)
                    + ",\"isNew\":" + (a != null ? 0 : 1) + "}";
        }
    }

    /** Matches the caller's phone book against the accounts; matches join the caller's roster. */
    private String contacts(HttpExchange x, byte[] body) {
        // The code header carries "country code,own number": "+49,4915112345" gives ccode 49
        // (non-digits stripped) and owner 4915112345; without a comma both stay empty.
        String key = x.getRequestHeaders().getFirst("code");
        String ccode = "", owner = "";
        if (key != null && key.contains(",")) {
            ccode = key.substring(0, key.indexOf(',')).replaceAll("[^0-9]", "");
            owner = key.substring(key.indexOf(',') + 1).trim();
        }
        StringBuilder json = new StringBuilder("{\"error\":\"0\",\"contacts\":[");
        boolean first = true;
        // The body is a comma-separated list of numbers as the phone holds them; blank entries are
        // skipped.
        for (String sent : new String(body, StandardCharsets.UTF_8).split(",")) {
            String n = sent.trim();
            if (n.isEmpty()) {
                continue;
            }
            // With ccode 49, "004915112345" becomes "4915112345", "015112345" becomes
            // "4915112345", and anything else is kept as sent.
            String international = n.startsWith("00") ? n.substring(2)
                    : n.startsWith("0") ? ccode + n.substring(1) : n;
            String match = null;
            synchronized (hub) {
                // The normalized form is tried first, then the country code put before the raw
                // text, which catches a number sent with no prefix; the caller's own number never
                // matches.
                for (String candidate : new String[] {international, ccode + n}) {
                    if (match == null && !candidate.equals(owner) && hub.accounts.containsKey(candidate)) {
                        match = candidate;
                    }
                }
            }
            if (match == null) {
                continue;
            }
            hub.addInterest(owner, match);
            // Each reply entry pairs the matched account number c with the text o the phone sent,
            // so the client can map it back to its entry.
            json.append(first ? "" : ",").append("{\"c\":").append(quote(match)).append(",\"o\":").append(quote(n)).append('}');
            first = false;
        }
        return json.append("]}").toString();
    }

    /** One multipart part named "file"; the client ends the bytes with one extra CRLF, dropped here. */
    private String upload(HttpExchange x, byte[] body) {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return "{\"error\":\"2\"}";
        }
        // The delimiter is "--" plus the boundary from Content-Type; start is its first
        // occurrence, headersEnd the blank line closing the part headers, and end the last closing
        // "\r\n--boundary--".
        byte[] delimiter = ("--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int end = lastIndexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1) + "--")
                .getBytes(StandardCharsets.ISO_8859_1));
        // Also refuses a body whose closing delimiter lies before the part's data begins.
        if (start < 0 || headersEnd < 0 || end < headersEnd + 4) {
            return "{\"error\":\"2\"}";
        }
        String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
        Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "my photo.jpg" is stored as "my_photo.jpg"; an empty name or one made only of dots
        // becomes "file".
        String name = fn.find() ? fn.group(1).replaceAll("[^A-Za-z0-9._-]", "_") : "file";
        if (name.isEmpty() || name.matches("\\.+")) {
            name = "file";
        }
        // The trailing CRLF is dropped only when the data holds at least two bytes and ends with
        // it; a part of "AB\r\n" is stored as "AB".
        if (end >= headersEnd + 6 && body[end - 2] == '\r' && body[end - 1] == '\n') {
            end -= 2;
        }
        byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
        // A fresh random directory per upload keeps two files of the same name apart.
        String path = Hub.randomHex(8) + "/" + name;
        files.put(path, data);
        // The URL points at the loopback address and the port the server is bound to.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + path;
        return "{\"error\":\"0\",\"url\":" + quote(url) + "}";
    }

    /** GET (whole, or from byte N with "Range: bytes=N[-M]") and HEAD, which answers 206. */
    private void download(HttpExchange x) throws IOException {
        try {
            byte[] data = files.get(x.getRequestURI().getPath().substring("/files/".length()));
            String method = x.getRequestMethod();
            // An unknown path gives 404 before the method is looked at; a known path with another
            // method gives 405.
            if (data == null || !(method.equals("GET") || method.equals("HEAD"))) {
                send(x, data == null ? 404 : 405, new byte[0]);
                return;
            }
            x.getResponseHeaders().set("Content-Type", "application/octet-stream");
            x.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (method.equals("HEAD")) {
                x.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
                // HEAD reports the whole length and sends no body, which the -1 tells
                // sendResponseHeaders.
                x.sendResponseHeaders(206, -1);
                return;
            }
            String range = x.getRequestHeaders().getFirst("Range");
            // No Range header, or one not in bytes units, returns the whole file with 200.
            if (range == null || !range.startsWith("bytes=")) {
                send(x, 200, data);
                return;
            }
            // The limit -1 keeps a trailing empty part, so "bytes=5-" splits into "5" and ""
            // rather than just "5".
            String[] ends = range.substring(6).split("-", -1);
            long from = Hub.parseLong(ends[0], -1);
            long to = ends.length > 1 ? Hub.parseLong(ends[1], data.length - 1) : data.length - 1;
            // The end is clamped to the last byte: on a 10-byte file "bytes=4-20" sends bytes 4 to
            // 9 with Content-Range "bytes 4-9/10"; an empty file clamps to -1 and so answers every
            // range with 416.
            to = Math.min(to, data.length - 1);
            if (from < 0 || from > to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(x, 416, new byte[0]);
                return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(x, 206, java.util.Arrays.copyOfRange(data, (int) from, (int) to + 1));
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, int code, byte[] body) throws IOException {
        // Content-Length is set by hand and an empty body is sent as -1 so no body stream is
        // written; a non-empty body's stream is closed here, the exchange by the caller.
        x.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = x.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** The string and number members of a flat JSON object. */
    private static Map<String, String> parse(byte[] body) {
        Map<String, String> map = new HashMap<>();
        Matcher m = JSON_FIELD.matcher(new String(body, StandardCharsets.UTF_8));
        // Members of nested objects also match and land in the same map; a repeated key keeps its
        // last value; bare values such as numbers, true or null stay as their raw text.
        while (m.find()) {
            String v = m.group(2);
            map.put(unquote(m.group(1)), v.startsWith("\"") ? unquote(v.substring(1, v.length() - 1)) : v);
        }
        return map;
    }

    private static String unquote(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A backslash as the last character is kept as it is.
            if (ch != '\\' || i + 1 == s.length()) {
                sb.append(ch);
                continue;
            }
            ch = s.charAt(++i);
            switch (ch) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch == '\n') {
                sb.append("\\n");
            } else if (ch == '\r') {
                sb.append("\\r");
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        // A negative start means an earlier search failed, so upload can chain searches and check
        // for -1 once; a pattern longer than the data also gives -1.
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static int lastIndexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = data.length - pattern.length; i >= 0; i--) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
