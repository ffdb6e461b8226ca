/* Stub server (see StubServer): logout, profile, password, certificate and share reports. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class SettingsApi {

    /** The app encrypts passwords with AES/ECB under MD5(account name + this), as SettingUserView builds the key. */
    private static final String PASSWORD_SALT = "SALT_PLACEHOLDER";

    static void register(final StubServer server) {
        // Logout: the token stops working.
        server.route("POST", "/api/v1/user/logout/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                call.user();
                server.revokeToken(call.header("Authorization").substring("Token ".length()));
                call.ok(detail("Success"));
            }
        });

        // The profile of an account with its organization and extra attributes; PUT changes its email
        // or phone (the user's own only, each still unique).
        server.route("GET", "/api/v1/user/account/flat/(\\w+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                call.user();
                JsonObject a = byUeId(server, call.group(1));
                if (a == null) {
                    call.error(404, "no such user");
                    return;
                }
                call.ok(profile(server, a));
            }
        });
        server.route("PUT", "/api/v1/user/account/flat/(\\w+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                if (!user.get("ue_id").getAsString().equals(call.group(1))) {
                    call.error(403, "not your profile");
                    return;
                }
                JsonObject body = call.json();
                synchronized (server) {
                    for (String field : new String[]{"email", "phone"}) {
                        if (body.has(field)) {
                            String value = body.get(field).getAsString().trim();
                            if (value.isEmpty() || count(server, field, value, user) > 0) {
                                call.error(400, field + " invalid or in use");
                                return;
                            }
                            user.addProperty(field, value);
                        }
                    }
                }
                call.ok(profile(server, user));
            }
        });

        // How many other accounts already use this email (or phone).
        server.route("GET", "/api/v1/user/userex/check/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                String field = call.query.containsKey("email") ? "email" : "phone";
                String value = call.query.get(field);
                if (value == null || value.trim().isEmpty()) {
                    call.error(400, "email or phone wanted");
                    return;
                }
                JsonObject o = new JsonObject();
                o.addProperty("count", count(server, field, value.trim(), user));
                call.ok(o);
            }
        });

        // The user's avatar: the url of the uploaded picture.
        server.route("PUT", "/api/v1/user/userex/(\\w+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                String icon = call.json().has("icon") ? call.json().get("icon").getAsString() : "";
                if (!user.get("ue_id").getAsString().equals(call.group(1)) || icon.isEmpty()) {
                    call.error(icon.isEmpty() ? 400 : 403, "icon wanted, for yourself");
                    return;
                }
                user.addProperty("icon", icon);
                JsonObject o = new JsonObject();
                o.addProperty("icon", icon);
                call.ok(o);
            }
        });

        // Password change: old and new come encrypted; the old one must match.
        server.route("POST", "/api/v1/user/new-password/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject body = call.json();
                String key = user.get("account").getAsString() + PASSWORD_SALT;
                String old = decrypt(key, body.has("old") ? body.get("old").getAsString() : "");
                String neu = decrypt(key, body.has("new") ? body.get("new").getAsString() : "");
                synchronized (server) {
                    if (old == null || neu == null || neu.isEmpty() || !old.equals(user.get("password").getAsString())) {
                        call.ok(detail("Failed"));
                        return;
                    }
                    user.addProperty("password", neu);
                }
                call.ok(detail("Success"));
            }
        });

        // The training camp's certificate: GET tells its state (0 passed, 50000 not passed, 50001 not in
        // the class, 50002 passed without an ID number yet), or with receive_email sends it there; POST
        // sets the name and ID number printed on it.
        server.route("GET", "/api/v1/light_app/walmart/certificate/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject o = new JsonObject();
                synchronized (server) {
                    JsonObject c = certificate(server, call.query.get("class_id"), user);
                    int code = state(c);
                    String email = call.query.get("receive_email");
                    if (email != null) {
                        if (code == 0 && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                            JsonObject mail = new JsonObject();
                            mail.addProperty("ue_id", user.get("ue_id").getAsString());
                            mail.addProperty("email", email);
                            mail.addProperty("user_name", c.get("user_name").getAsString());
                            server.data("settings").getAsJsonArray("certificate_mails").add(mail);
                        } else {
                            code = code == 0 ? 40001 : code;
                        }
                    } else if (code == 0) {
                        JsonObject d = new JsonObject();
                        d.addProperty("first_flag", c.get("first_flag").getAsBoolean());
                        d.addProperty("identifier", c.get("identifier").getAsString());
                        o.add("detail", d);
                    }
                    o.addProperty("code", code);
                }
                call.ok(o);
            }
        });
        server.route("POST", "/api/v1/light_app/walmart/certificate/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject body = call.json();
                JsonObject o = new JsonObject();
                synchronized (server) {
                    JsonObject c = certificate(server, call.query.get("class_id"), user);
                    int code = state(c);
                    String name = body.has("user_name") ? body.get("user_name").getAsString().trim() : "";
                    String id = body.has("identifier") ? body.get("identifier").getAsString().trim() : "";
                    if (code == 0 || code == 50002) {
                        code = name.isEmpty() || id.isEmpty() ? 40001 : 0;
                    }
                    if (code == 0) {
                        c.addProperty("user_name", name);
                        c.addProperty("identifier", id);
                        c.addProperty("first_flag", false);
                        user.addProperty("name", name);
                    }
                    o.addProperty("code", code);
                }
                call.ok(o);
            }
        });

        // A share report: what was shared (object_id, content_type), where (platform), and the MD5 of the
        // sharer's token.
        server.route("POST", "/api/v1/share/report/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject body = call.json();
                String token = call.header("Authorization").substring("Token ".length());
                if (!body.has("md5") || !md5Hex(token).equals(body.get("md5").getAsString())) {
                    call.error(403, "md5 does not match the token");
                    return;
                }
                JsonObject report = new JsonObject();
                report.addProperty("ue_id", user.get("ue_id").getAsString());
                for (String field : new String[]{"object_id", "content_type", "platform"}) {
                    report.add(field, body.get(field));
                }
                synchronized (server) {
                    server.data("settings").getAsJsonArray("share_reports").add(report);
                }
                call.ok(detail("Success"));
            }
        });
    }

    private static JsonObject detail(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", text);
        return o;
    }

    private static JsonObject byUeId(StubServer server, String ueId) {
        for (JsonElement e : server.data("core").getAsJsonArray("accounts")) {
            if (e.getAsJsonObject().get("ue_id").getAsString().equals(ueId)) {
                return server.account(e.getAsJsonObject().get("account").getAsString(), e.getAsJsonObject().get("domain").getAsString());
            }
        }
        return null;
    }

    /** The account less its password, with its organization and attributes from seed/settings.json. */
    private static JsonObject profile(StubServer server, JsonObject account) {
        JsonObject p = CoreApi.profile(account);
        JsonObject extra = server.data("settings").getAsJsonObject("profiles").getAsJsonObject(account.get("ue_id").getAsString());
        p.addProperty("organization", extra == null ? "" : extra.get("organization").getAsString());
        p.add("attributes", extra == null ? new JsonArray() : extra.get("attributes"));
        return p;
    }

    /** Accounts other than the user whose email (any case) or phone is this value. */
    private static int count(StubServer server, String field, String value, JsonObject user) {
        int n = 0;
        for (JsonElement e : server.data("core").getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a != user && a.has(field) && a.get(field).getAsString().equalsIgnoreCase(value)) {
                n++;
            }
        }
        return n;
    }

    private static JsonObject certificate(StubServer server, String classId, JsonObject user) {
        JsonObject byClass = server.data("settings").getAsJsonObject("certificates").getAsJsonObject(String.valueOf(classId));
        return byClass == null ? null : byClass.getAsJsonObject(user.get("ue_id").getAsString());
    }

    private static int state(JsonObject certificate) {
        if (certificate == null) {
            return 50001;
        }
        if (!certificate.get("passed").getAsBoolean()) {
            return 50000;
        }
        return certificate.get("identifier").getAsString().isEmpty() ? 50002 : 0;
    }

    private static String decrypt(String key, String base64) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(key), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] md5(String s) throws Exception {
        return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : md5(s)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
