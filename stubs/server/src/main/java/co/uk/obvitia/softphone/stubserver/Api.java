// The stand-in (replacement) of the app's API server, for local runs and tests.
// This class holds the in-memory data (seeded from data.json) and answers the REST calls
// under /api/v1/ with the field names the app's code sends and reads.
package co.uk.obvitia.softphone.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Api {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final JsonNodeFactory F = JsonNodeFactory.instance;
    private static final long TOKEN_LIFETIME = 10L * 365 * 24 * 3600; // "far in the future"

    /** A reply: HTTP status and JSON body. */
    record Reply(int status, JsonNode body) {}

    /** A request as the router sees it: path below /api/v1/, query and form parameters. */
    record Req(String method, String path, Map<String, String> query, Map<String, String> form, String auth) {
        String q(String k) { return query.get(k); }
        String f(String k) { return form.get(k); }
    }

    /** Thrown by handlers to answer an error with a JSON message. */
    static final class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    private interface Handler { Reply handle(Req r, Matcher m); }
    private record Route(String method, Pattern path, boolean auth, Handler handler) {}

    private final ObjectNode db;
    private final byte[] secret;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> socketTokens = new HashSet<>();
    private final List<Route> routes = new ArrayList<>();

    Api(ObjectNode seed) {
        this.db = seed;
        for (String k : List.of("extensions", "numbers", "caller_ids", "sms_templates", "contacts", "messages", "firebase_tokens"))
            if (!db.has(k)) db.putArray(k);
        if (!db.has("zoho")) db.putObject("zoho").put("linked", false).putArray("contacts");
        String s = db.path("jwt_secret").asText("");
        byte[] key = new byte[32];
        random.nextBytes(key);
        this.secret = s.isEmpty() ? key : s.getBytes(StandardCharsets.UTF_8);

        route("POST", "auth/login", false, this::login);
        route("POST", "auth/refresh", true, (r, m) -> tokenReply());
        route("GET", "check_app_update/android/([^/]+)", false, this::checkUpdate);
        route("GET", "profile", true, (r, m) -> new Reply(200, db.get("profile")));
        route("GET", "extension/([^/]+)/web_phone", true, this::webPhone);
        route("GET", "numbers", true, (r, m) -> ok(F.objectNode().set("data", db.get("numbers"))));
        route("GET", "caller_ids", true, (r, m) -> ok(F.objectNode().set("data", db.get("caller_ids"))));
        route("GET", "socket", true, this::socketToken);
        route("GET", "contacts", true, this::listContacts);
        route("POST", "contact", true, this::createContact);
        route("PUT", "contact", true, this::updateContact);
        route("DELETE", "contact/(\\d+)", true, this::deleteContact);
        route("POST", "sms/send", true, this::sendSms);
        route("POST", "sms/read", true, this::readSms);
        route("GET", "sms", true, (r, m) -> listSms(r, null));
        route("GET", "sms/([^/]+)", true, (r, m) -> listSms(r, m.group(1)));
        route("GET", "sms_templates", true, this::listTemplates);
        route("POST", "token/firebase", true, this::saveFirebase);
        route("PATCH", "token/firebase/([^/]+)", true, this::saveFirebase);
        route("DELETE", "token/firebase/([^/]+)", true, this::deleteFirebase);
        route("POST", "zoho/code/verify", true, this::zohoVerify);
        route("GET", "zoho/contacts", true, this::zohoContacts);
        route("POST", "zoho/revoke", true, this::zohoRevoke);
    }

    private void route(String method, String regex, boolean auth, Handler h) {
        routes.add(new Route(method, Pattern.compile(regex), auth, h));
    }

    /** Answers one REST call; the path is the part after /api/v1/. */
    synchronized Reply handle(Req r) {
        try {
            boolean pathKnown = false;
            for (Route rt : routes) {
                Matcher m = rt.path.matcher(r.path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!rt.method.equals(r.method)) continue;
                if (rt.auth && !validToken(bearer(r.auth)))
                    throw new ApiError(401, "Unauthenticated. A valid bearer token is required.");
                return rt.handler.handle(r, m);
            }
            if (pathKnown) throw new ApiError(405, "Method " + r.method + " is not allowed here.");
            throw new ApiError(404, "Not found: /api/v1/" + r.path);
        } catch (ApiError e) {
            return error(e.status, e.getMessage());
        }
    }

    static Reply error(int status, String message) {
        return new Reply(status, F.objectNode().put("success", false).put("message", message));
    }

    private static Reply ok(ObjectNode body) { return new Reply(200, body); }

    // ---------------------------------------------------------------- auth

    private Reply login(Req r, Matcher m) {
        String id = r.f("login_id"), pw = r.f("password");
        if (blank(id) || blank(pw)) throw new ApiError(422, "login_id and password are required.");
        JsonNode acc = db.path("account");
        if (!id.trim().equalsIgnoreCase(acc.path("login_id").asText()) || !pw.equals(acc.path("password").asText()))
            throw new ApiError(401, "Invalid login ID or password.");
        return tokenReply();
    }

    private Reply tokenReply() {
        return ok(F.objectNode().put("access_token", issueToken()).put("token_type", "bearer")
                .put("expires_in", TOKEN_LIFETIME));
    }

    /** A JWT (HS256) whose "exp" lies far in the future. */
    String issueToken() {
        long now = now();
        ObjectNode payload = F.objectNode().put("sub", userId()).put("login_id", db.path("account").path("login_id").asText())
                .put("iat", now).put("exp", now + TOKEN_LIFETIME).put("jti", hex(8));
        String head = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = head + "." + b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + b64(hmac(body));
    }

    boolean validToken(String token) {
        if (token == null) return false;
        String[] p = token.split("\\.");
        if (p.length != 3) return false;
        try {
            byte[] sig = Base64.getUrlDecoder().decode(p[2]);
            if (!MessageDigest.isEqual(sig, hmac(p[0] + "." + p[1]))) return false;
            JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(p[1]));
            return claims.path("exp").asLong(0) > now() && claims.path("sub").asLong(-1) == userId();
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String bearer(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return header.substring(7).trim();
    }

    // ---------------------------------------------------------------- account

    private Reply checkUpdate(Req r, Matcher m) {
        long version;
        try { version = Long.parseLong(m.group(1)); } catch (NumberFormatException e) { throw new ApiError(422, "Invalid version."); }
        long latest = db.path("app").path("latest_version").asLong(0);
        return ok(F.objectNode().put("latest", latest).put("needsUpdate", version < latest));
    }

    private Reply webPhone(Req r, Matcher m) {
        ObjectNode ext = extension(m.group(1));
        if (ext == null) throw new ApiError(404, "No extension " + m.group(1) + " on this account.");
        ObjectNode out = F.objectNode();
        for (String k : List.of("id", "name", "eid", "host", "port", "password", "is_blocked")) out.set(k, ext.get(k));
        out.put("port", ext.path("port").asText());
        return ok(out);
    }

    private Reply socketToken(Req r, Matcher m) {
        String token = hex(16);
        socketTokens.add(token);
        return ok(F.objectNode().set("data", F.objectNode().put("token", token).put("user_id", userId())));
    }

    /** True when the socket's user_data carries a token issued by GET socket. */
    synchronized boolean validSocketToken(String token) { return token != null && socketTokens.contains(token); }

    /** The extensions as the socket sends them (keys of models/Extension.kt). */
    synchronized ArrayNode extensionsPayload() {
        ArrayNode out = F.arrayNode();
        for (JsonNode e : arr("extensions")) {
            ObjectNode o = out.addObject();
            for (String k : List.of("id", "name", "eid", "email", "caller_id", "intercom", "is_blocked", "registered_at"))
                o.set(k, e.hasNonNull(k) ? e.get(k) : F.nullNode());
        }
        return out;
    }

    /** Marks an extension online (registered now) or offline; true when that changed the list. */
    synchronized boolean setRegistered(String eid, boolean online) {
        ObjectNode ext = extension(eid);
        if (ext == null) throw new IllegalArgumentException("No extension with eid " + eid);
        boolean wasOnline = ext.hasNonNull("registered_at");
        if (online == wasOnline) return false;
        if (online) ext.put("registered_at", Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
        else ext.putNull("registered_at");
        return true;
    }

    synchronized String dataJson() {
        try { return JSON.writerWithDefaultPrettyPrinter().writeValueAsString(db); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private ObjectNode extension(String eid) {
        for (JsonNode e : arr("extensions")) if (e.path("eid").asText().equals(eid)) return (ObjectNode) e;
        return null;
    }

    private long userId() { return db.path("profile").path("user_id").asLong(); }

    // ---------------------------------------------------------------- contacts

    private Reply listContacts(Req r, Matcher m) {
        Long after = longParam(r.q("updated_after"), "updated_after");
        // A delta request (updated_after) also returns deleted contacts, marked by date_deleted.
        Predicate<JsonNode> p = after == null
                ? c -> !c.hasNonNull("date_deleted")
                : c -> c.path("date_updated").asLong() >= after;
        return page(arr("contacts"), p, r, "sort_direction", 1);
    }

    private Reply createContact(Req r, Matcher m) {
        ArrayNode all = arr("contacts");
        long id = 1;
        for (JsonNode c : all) id = Math.max(id, c.path("id").asLong() + 1);
        long now = now();
        ObjectNode c = F.objectNode().put("id", id).put("user_id", userId());
        fillContact(c, r);
        c.put("added_by", userId()).put("date_created", now).put("date_updated", now).putNull("date_deleted");
        all.add(c);
        return ok(F.objectNode().put("success", true).set("data", c));
    }

    private Reply updateContact(Req r, Matcher m) {
        ObjectNode c = liveContact(longParam(r.f("id"), "id"));
        // Like the app's own Contact.update, a field left out of the form is cleared.
        fillContact(c, r);
        c.put("date_updated", now());
        return ok(F.objectNode().put("success", true).set("data", c));
    }

    private Reply deleteContact(Req r, Matcher m) {
        ObjectNode c = liveContact(Long.parseLong(m.group(1)));
        long now = now();
        c.put("date_deleted", now).put("date_updated", now);
        return ok(F.objectNode().put("success", true).put("message", "Contact deleted."));
    }

    private ObjectNode liveContact(Long id) {
        if (id == null) throw new ApiError(422, "id is required.");
        for (JsonNode c : arr("contacts"))
            if (c.path("id").asLong() == id && !c.hasNonNull("date_deleted")) return (ObjectNode) c;
        throw new ApiError(404, "Contact " + id + " not found.");
    }

    /** Maps the app's form fields (AddContactFragment) onto the contact's JSON fields. */
    private static void fillContact(ObjectNode c, Req r) {
        String first = r.f("firstname"), number = r.f("primary_number");
        if (blank(first) || blank(number)) throw new ApiError(422, "firstname and primary_number are required.");
        c.put("number", number.trim()).put("first_name", first.trim());
        String[][] map = {{"lastname", "last_name"}, {"alternate_number", "number_alternate"}, {"company", "company"},
                {"gender", "gender"}, {"email", "email"}, {"description", "description"}, {"groupName", "group_name"},
                {"address", "address"}, {"nickname", "nickname"}, {"website", "website"}, {"relationship", "relationship"}};
        for (String[] kv : map) {
            String v = r.f(kv[0]);
            if (blank(v)) c.putNull(kv[1]); else c.put(kv[1], v.trim());
        }
        String type = r.f("contact_type");
        if (blank(type)) c.put("type", 2);
        else if (type.trim().equals("1") || type.trim().equals("2")) c.put("type", Integer.parseInt(type.trim()));
        else throw new ApiError(422, "contact_type must be 1 or 2.");
        // The app sends "birthday" in milliseconds (and "BOD" as yyyy-MM-dd); the server keeps seconds.
        Long birthday = longParam(r.f("birthday"), "birthday");
        if (birthday != null) c.put("birthday", Math.abs(birthday) > 100_000_000_000L ? birthday / 1000 : birthday);
        else if (!blank(r.f("BOD"))) {
            try { c.put("birthday", LocalDate.parse(r.f("BOD").trim()).atStartOfDay(ZoneOffset.UTC).toEpochSecond()); }
            catch (Exception e) { throw new ApiError(422, "BOD must be yyyy-MM-dd."); }
        } else c.putNull("birthday");
    }

    // ---------------------------------------------------------------- sms

    private Reply sendSms(Req r, Matcher m) {
        String text = r.f("message"), to = r.f("to_number");
        Long from = longParam(r.f("from_number"), "from_number");
        if (blank(text) || blank(to) || from == null) throw new ApiError(422, "message, from_number and to_number are required.");
        if (digits(to).length() < 6) throw new ApiError(422, "to_number is not a valid number.");
        JsonNode num = null;
        for (JsonNode n : db.get("numbers")) if (n.path("id").asLong() == from) num = n;
        if (num == null) throw new ApiError(404, "Number " + from + " not found.");
        if (num.path("sms").asInt() != 1 || num.path("has_sms_permission").asInt() != 1 || num.path("status").asInt() != 1)
            throw new ApiError(403, "Number " + num.path("number").asText() + " cannot send SMS.");
        ArrayNode all = arr("messages");
        long id = 1;
        for (JsonNode x : all) id = Math.max(id, x.path("id").asLong() + 1);
        ObjectNode msg = F.objectNode().put("id", id).put("message", text).put("local_number", num.path("number").asText())
                .put("foreign_number", to.trim()).put("direction", "sent").put("segment", "seg-" + id)
                .put("transaction_id", "tx-" + hex(8)).put("datetime", now()).put("msg_read", 1)
                .put("segments", segments(text)).put("number_id", from);
        if (!blank(r.f("reference"))) msg.put("reference", r.f("reference"));
        all.add(msg);
        return ok(F.objectNode().put("success", true).set("data", msg));
    }

    private static final String GSM7 = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
    private static final String GSM7_EXT = "^{}\\[~]|€\f";

    /** SMS parts: GSM-7 text takes 160 characters (153 per part), anything else 70 (67 per part). */
    static int segments(String text) {
        int gsmLen = 0;
        for (char ch : text.toCharArray()) {
            if (GSM7.indexOf(ch) >= 0) gsmLen += 1;
            else if (GSM7_EXT.indexOf(ch) >= 0) gsmLen += 2;
            else { gsmLen = -1; break; }
        }
        int len = gsmLen >= 0 ? gsmLen : text.codePointCount(0, text.length());
        int single = gsmLen >= 0 ? 160 : 70, part = gsmLen >= 0 ? 153 : 67;
        return len <= single ? 1 : (len + part - 1) / part;
    }

    private Reply readSms(Req r, Matcher m) {
        String number = r.f("number");
        if (blank(number)) throw new ApiError(422, "number is required.");
        int updated = 0;
        for (JsonNode x : db.get("messages"))
            if (digits(x.path("foreign_number").asText()).equals(digits(number)) && x.path("msg_read").asInt() == 0
                    && !"sent".equals(x.path("direction").asText())) {
                ((ObjectNode) x).put("msg_read", 1);
                updated++;
            }
        return ok(F.objectNode().put("success", true).put("number", number).put("updated", updated));
    }

    private Reply listSms(Req r, String foreign) {
        // "numbers" holds number ids; an empty value means every number of the account.
        Set<String> locals = new HashSet<>();
        Set<Long> ids = new HashSet<>();
        for (String s : (r.q("numbers") == null ? "" : r.q("numbers")).split(","))
            if (!s.isBlank()) ids.add(longParam(s.trim(), "numbers"));
        for (JsonNode n : db.get("numbers"))
            if (ids.isEmpty() || ids.contains(n.path("id").asLong())) locals.add(digits(n.path("number").asText()));
        Predicate<JsonNode> p = x -> locals.contains(digits(x.path("local_number").asText()))
                && (foreign == null || digits(x.path("foreign_number").asText()).equals(digits(foreign)));
        return page(arr("messages"), p, r, "sort_direction", -1);
    }

    private Reply listTemplates(Req r, Matcher m) {
        Long after = longParam(r.q("updated_after"), "updated_after");
        Long type = longParam(r.q("type"), "type");
        Predicate<JsonNode> p = t -> (type == null || t.path("type").asLong(1) == type)
                && (after == null ? !t.hasNonNull("date_deleted")
                                  : t.path("date_updated").asLong() >= after);
        return page(arr("sms_templates"), p, r, null, 1);
    }

    /**
     * Pages a list by id: ascending (sort_direction 1) gives ids above last_id, descending (-1)
     * ids below it. The answer is {"data": [...], "hasMore": bool}.
     */
    private static Reply page(ArrayNode all, Predicate<JsonNode> filter, Req r, String dirParam, int defaultDir) {
        int dir = defaultDir;
        if (dirParam != null && r.q(dirParam) != null) dir = longParam(r.q(dirParam), dirParam) < 0 ? -1 : 1;
        Long lastId = longParam(r.q("last_id"), "last_id");
        Long limitParam = longParam(r.q("limit"), "limit");
        int limit = (int) Math.max(1, Math.min(500, limitParam == null ? 20 : limitParam));
        List<JsonNode> hits = new ArrayList<>();
        for (JsonNode x : all) {
            long id = x.path("id").asLong();
            if (lastId != null && (dir > 0 ? id <= lastId : id >= lastId)) continue;
            if (filter.test(x)) hits.add(x);
        }
        Comparator<JsonNode> byId = Comparator.comparingLong(x -> x.path("id").asLong());
        hits.sort(dir > 0 ? byId : byId.reversed());
        ArrayNode data = F.arrayNode();
        hits.stream().limit(limit).forEach(data::add);
        return ok(F.objectNode().<ObjectNode>set("data", data).put("hasMore", hits.size() > limit));
    }

    // ---------------------------------------------------------------- firebase

    private Reply saveFirebase(Req r, Matcher m) {
        String token = r.f("token");
        if (blank(token)) throw new ApiError(422, "token is required.");
        ArrayNode all = arr("firebase_tokens");
        // PATCH token/firebase/{old} replaces {old}; an unknown {old} is simply added (upsert).
        String old = m.groupCount() > 0 ? m.group(1) : token;
        for (int i = all.size() - 1; i >= 0; i--) {
            String t = all.get(i).path("token").asText();
            if (t.equals(old) || t.equals(token)) all.remove(i);
        }
        ObjectNode rec = all.addObject().put("token", token);
        for (String k : List.of("platform", "device", "brand", "model", "os")) rec.put(k, r.f(k));
        rec.put("updated_at", now());
        return ok(F.objectNode().put("success", true).set("data", rec));
    }

    private Reply deleteFirebase(Req r, Matcher m) {
        ArrayNode all = arr("firebase_tokens");
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).path("token").asText().equals(m.group(1))) {
                all.remove(i);
                return ok(F.objectNode().put("success", true));
            }
        throw new ApiError(404, "Firebase token not found.");
    }

    synchronized List<String> firebaseTokens() {
        List<String> out = new ArrayList<>();
        arr("firebase_tokens").forEach(t -> out.add(t.path("token").asText()));
        return out;
    }

    // ---------------------------------------------------------------- zoho

    private ArrayNode arr(String name) { return (ArrayNode) db.get(name); }

    private ObjectNode zoho() { return (ObjectNode) db.get("zoho"); }

    private Reply zohoVerify(Req r, Matcher m) {
        String code = r.f("code"), dc = r.f("dc");
        if (blank(code) || blank(dc)) throw new ApiError(422, "code and dc are required.");
        zoho().put("linked", true).put("code", code).put("dc", dc).put("linked_at", now());
        return ok(F.objectNode().put("success", true).put("message", "Zoho CRM linked."));
    }

    private Reply zohoContacts(Req r, Matcher m) {
        ObjectNode z = zoho();
        if (!z.path("linked").asBoolean()) throw new ApiError(403, "Zoho CRM is not linked.");
        if (!z.path("code").asText().equals(r.q("code"))) throw new ApiError(403, "Unknown Zoho code.");
        Long p = longParam(r.q("page"), "page"), l = longParam(r.q("limit"), "limit");
        int page = (int) Math.max(1, p == null ? 1 : p), limit = (int) Math.max(1, Math.min(200, l == null ? 50 : l));
        ArrayNode all = (ArrayNode) z.get("contacts"), data = F.arrayNode();
        int from = (page - 1) * limit;
        for (int i = from; i < Math.min(all.size(), from + limit); i++) data.add(all.get(i));
        ObjectNode info = F.objectNode().put("page", page).put("per_page", limit).put("count", data.size())
                .put("more_records", from + limit < all.size());
        return ok(F.objectNode().<ObjectNode>set("data", data).set("info", info));
    }

    private Reply zohoRevoke(Req r, Matcher m) {
        ObjectNode z = zoho();
        if (z.path("linked").asBoolean() && !z.path("code").asText().equals(r.f("code")))
            throw new ApiError(403, "Unknown Zoho code.");
        z.put("linked", false).putNull("code").putNull("dc").remove("linked_at");
        return ok(F.objectNode().put("success", true).put("message", "Zoho CRM unlinked."));
    }

    // ---------------------------------------------------------------- helpers

    private static Long longParam(String v, String name) {
        if (blank(v)) return null;
        try { return Long.parseLong(v.trim()); }
        catch (NumberFormatException e) { throw new ApiError(422, "Invalid value for " + name + "."); }
    }

    private static boolean blank(String s) { return s == null || s.isBlank(); }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
