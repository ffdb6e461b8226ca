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

class CoreApi {

    private static final Random RANDOM = new Random();

    static void register(final StubServer server) {
        server.route("POST", "/api/v1/user/login/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject body = call.json();
                JsonObject a = server.account(str(body, "account"), str(body, "domain"));
                JsonObject o = new JsonObject();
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
                o.add("detail", signedIn(call.user(), call.header("Authorization").substring(6)));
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
                        call.error(400, "no phone or mail");
                        return;
                    } else {
                        String code = String.valueOf(100000 + RANDOM.nextInt(900000));
                        codes.addProperty(code, str(a, "account") + "@" + str(a, "domain"));
                        System.out.println("[stub server] reset code for " + str(a, "account") + "@" + str(a, "domain")
                                + " (would go to " + address(a) + "): " + code);
                        JsonObject detail = new JsonObject();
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

    /** The reset codes handed out and not yet used: code -> account@domain. */
    static JsonObject resetCodes(StubServer server) {
        JsonObject core = server.data("core");
        if (!core.has("reset_codes")) {
            core.add("reset_codes", new JsonObject());
        }
        return core.getAsJsonObject("reset_codes");
    }

    private static String address(JsonObject a) {
        return str(a, "phone").isEmpty() ? str(a, "email") : str(a, "phone");
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    /** The login and token check reply's detail: the profile, its token and the names the screens read. */
    static JsonObject signedIn(JsonObject account, String token) {
        JsonObject p = profile(account);
        p.addProperty("token", token);
        p.addProperty("account_name", str(account, "account"));
        p.addProperty("real_name", str(account, "name"));
        return p;
    }

    /** What the app keeps of the signed-in user: the account less its password. */
    static JsonObject profile(JsonObject account) {
        JsonObject p = account.deepCopy();
        p.remove("password");
        return p;
    }
}
