/* Stub server (see StubServer): accounts, sign-in and the token check. */
package stubserver;

import com.google.gson.JsonObject;

import java.io.IOException;

class CoreApi {

    static void register(final StubServer server) {
        server.route("GET", "/api/v1/user/login/token/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject o = new JsonObject();
                o.addProperty("code", 0);
                o.add("detail", profile(call.user()));
                call.ok(o);
            }
        });
    }

    /** What the app keeps of the signed-in user: the account less its password. */
    static JsonObject profile(JsonObject account) {
        JsonObject p = account.deepCopy();
        p.remove("password");
        return p;
    }
}
