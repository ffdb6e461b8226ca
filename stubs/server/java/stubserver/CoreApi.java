/*
 * Stub server (see StubServer): accounts, sign-in, the token check, the password reset (the code
 * and the new password are printed and kept here: no SMS or mail leaves this machine) and the
 * open-class course collection.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Random;

/**
 * Answers the sign-in, token-check, course-collection and password-reset routes of the stub server
 * from its "core" data, which the handlers read and change in place. Sign-in and the token check
 * both reply through signedIn, which copies the account without its password, so the stored
 * account is never sent as is. The password reset takes two calls in order: the first stores a
 * six-digit code under resetCodes and prints it, and the second consumes that code and sets a new
 * printed password.
 */
class CoreApi {

    /**
     * One generator shared by all reset codes and new passwords.
     */
    private static final Random RANDOM = new Random();

    static void register(final StubServer server) {
        server.route("POST", "/api/v1/user/login/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject body = call.json();
                JsonObject a = server.account(str(body, "account"), str(body, "domain"));
                JsonObject o = new JsonObject();
                // An unknown account and a wrong password give the same 40201 reply.
                if (a == null || !a.get("password").getAsString().equals(str(body, "password"))) {
                    o.addProperty("code", 40201);
                    o.addProperty("detail", "account or password wrong");
                } else {
                    o.addProperty("code", 0);
                    o.add("detail", signedIn(a, server.issueToken(a)));
                }
                call.ok(o);
            }
        });
        server.route("GET", "/api/v1/user/login/token/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject o = new JsonObject();
                o.addProperty("code", 0);
                // call.user() answers for the signed-in user; the token echoed back is the
                // Authorization header's text after its first six characters.
                o.add("detail", signedIn(call.user(), call.header("Authorization").substring(6)));
                call.ok(o);
            }
        });
        server.route("GET", "/custom/course/starbucks/class/box/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                // Both values are held at least 1, so page=0 reads as page 1; with page 3 and
                // count 8 the slice starts at index 16.
                int page = Math.max(call.intQuery("page", 1), 1);
                int count = Math.max(call.intQuery("count", 8), 1);
                JsonObject o = StubServer.page(collected(server, call.user()), (page - 1) * count, count);
                // StubServer.page marks with a boolean whether items remain; here that becomes the
                // next page's URL, or JSON null on the last page.
                if (o.get("next").getAsBoolean()) {
                    o.addProperty("next", server.baseUrl() + "custom/course/starbucks/class/box/?page=" + (page + 1) + "&count=" + count);
                } else {
                    o.add("next", null);
                }
                call.ok(o);
            }
        });
        server.route("POST", "/custom/course/starbucks/class/record/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject body = call.json();
                JsonObject all = server.data("core").getAsJsonObject("collections");
                String ue = str(call.user(), "ue_id");
                JsonArray ids = all.has(ue) ? all.getAsJsonArray(ue) : new JsonArray();
                // Each id is removed first, so is_collect 1 never adds a duplicate and moves a
                // collected id to the end, while any other value only removes it.
                for (JsonElement id : body.getAsJsonArray("course_ids")) {
                    ids.remove(id);
                    if (body.get("is_collect").getAsInt() == 1) {
                        ids.add(id);
                    }
                }
                // Stores the array back, since a user with no collection yet gets a fresh one.
                all.add(ue, ids);
                JsonObject o = new JsonObject();
                o.addProperty("code", 0);
                call.ok(o);
            }
        });
        server.route("POST", "/api/v3/user/resetpasswd/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject body = call.json();
                JsonObject codes = resetCodes(server);
                JsonObject o = new JsonObject();
                if (body.has("code")) {
                    // step 2: the code sent; a right one gives the account a new password
                    JsonElement who = codes.remove(str(body, "code"));
                    if (who == null) {
                        o.addProperty("code", 40204);
                    } else {
                        String[] key = who.getAsString().split("@");
                        JsonObject a = server.account(key[0], key[1]);
                        // A six-digit number from 100000 to 999999.
                        String password = String.valueOf(100000 + RANDOM.nextInt(900000));
                        a.addProperty("password", password);
                        System.out.println("[stub server] new password for " + who.getAsString() + " (would go to "
                                + address(a) + "): " + password);
                        o.addProperty("code", 0);
                    }
                } else {
                    // step 1: account and domain; the code goes (here: is printed) to the phone, else the mail
                    JsonObject a = server.account(str(body, "account"), str(body, "domain"));
                    if (a == null) {
                        o.addProperty("code", 40203);
                    } else if (address(a).isEmpty()) {
                        // The account exists but has neither phone nor mail, so this is answered
                        // with HTTP 400 instead of a coded reply.
                        call.error(400, "no phone or mail");
                        return;
                    } else {
                        String code = String.valueOf(100000 + RANDOM.nextInt(900000));
                        // The code maps to "account@domain", which step 2 splits on "@" to find
                        // the account again.
                        codes.addProperty(code, str(a, "account") + "@" + str(a, "domain"));
                        System.out.println("[stub server] reset code for " + str(a, "account") + "@" + str(a, "domain")
                                + " (would go to " + address(a) + "): " + code);
                        JsonObject detail = new JsonObject();
                        // Method 1 when a phone is set, else 2 for mail, matching the address
                        // chosen by address().
                        detail.addProperty("method", str(a, "phone").isEmpty() ? 2 : 1);
                        detail.addProperty("address", address(a));
                        o.addProperty("code", 0);
                        o.add("detail", detail);
                    }
                }
                call.ok(o);
            }
        });
    }

    /** The signed-in user's collected open-class courses, in collection order. */
    static JsonArray collected(StubServer server, JsonObject user) {
        // Courses come out in the order of the user's collected ids, and each id is matched
        // against the whole open_courses list; a user with no entry in collections gives an empty
        // array.
        JsonObject core = server.data("core");
        JsonArray ids = core.getAsJsonObject("collections").getAsJsonArray(str(user, "ue_id"));
        JsonArray courses = new JsonArray();
        if (ids != null) {
            for (JsonElement id : ids) {
                for (JsonElement c : core.getAsJsonArray("open_courses")) {
                    if (c.getAsJsonObject().get("id").getAsInt() == id.getAsInt()) {
                        courses.add(c);
                    }
                }
            }
        }
        return courses;
    }

    /** The reset codes handed out and not yet used: code -> account@domain. */
    static JsonObject resetCodes(StubServer server) {
        // The map is created the first time it is needed and kept inside the core data, so codes
        // outlive the request that issued them.
        JsonObject core = server.data("core");
        if (!core.has("reset_codes")) {
            core.add("reset_codes", new JsonObject());
        }
        return core.getAsJsonObject("reset_codes");
    }

    private static String address(JsonObject a) {
        // The phone wins over the mail; an account with neither gives "".
        return str(a, "phone").isEmpty() ? str(a, "email") : str(a, "phone");
    }

    private static String str(JsonObject o, String name) {
        // An absent or JSON-null field reads as "", so callers can compare and test isEmpty
        // without null checks.
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    /** The login and token check reply's detail: the profile, its token and the names the screens read. */
    static JsonObject signedIn(JsonObject account, String token) {
        // Adds the token and the names under account_name and real_name (the latter from the
        // account's "name") on top of the profile fields.
        JsonObject p = profile(account);
        p.addProperty("token", token);
        p.addProperty("account_name", str(account, "account"));
        p.addProperty("real_name", str(account, "name"));
        return p;
    }

    /** What the app keeps of the signed-in user: the account less its password. */
    static JsonObject profile(JsonObject account) {
        // A deep copy, so removing the password leaves the stored account untouched.
        JsonObject p = account.deepCopy();
        p.remove("password");
        return p;
    }
}
