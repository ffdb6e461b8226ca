/* Stub server (see StubServer): news headlines, lists, categories and items. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class NewsApi {

    static void register(final StubServer server) {
        // The news categories (content_type=news); other content types go on to their own area.
        server.route("GET", "/api/v1/course/category/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                if (!"news".equals(call.query.get("content_type"))) {
                    call.pass();
                }
                call.user();
                call.ok(StubServer.page(server.data("news").getAsJsonArray("categories"), 0, call.intQuery("count", 10)));
            }
        });

        // Headlines (is_headliner=1) or the list of one category (category=id, empty for all), newest
        // first with order=-create_time; "next" is the URL of the following page, or null.
        server.route("GET", "/api/v1/news/mobile/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                call.user();
                String category = call.query.get("category");
                List<JsonObject> found = new ArrayList<JsonObject>();
                synchronized (server) {
                    for (JsonElement e : server.data("news").getAsJsonArray("news")) {
                        JsonObject n = e.getAsJsonObject();
                        if ("1".equals(call.query.get("is_headliner")) && n.get("is_headliner").getAsInt() != 1) {
                            continue;
                        }
                        if (category != null && !category.isEmpty() && !n.get("category").getAsString().equals(category)) {
                            continue;
                        }
                        found.add(brief(n));
                    }
                }
                if ("-create_time".equals(call.query.get("order"))) {
                    StubServer.newestFirst(found, "create_time");
                }
                call.ok(call.page(found));
            }
        });

        // One item with its body; each read counts as a view.
        server.route("GET", "/api/v1/news/mobile/(\\d+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject n = item(server, call);
                if (n == null) {
                    return;
                }
                synchronized (server) {
                    n.addProperty("click_times", n.get("click_times").getAsInt() + 1);
                    call.ok(detail(n, user));
                }
            }
        });

        // The signed-in user likes the item, once.
        server.route("POST", "/api/v1/news/mobile/(\\d+)/praise/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject n = item(server, call);
                if (n == null) {
                    return;
                }
                synchronized (server) {
                    JsonArray by = n.getAsJsonArray("praised_by");
                    if (!by.contains(user.get("ue_id"))) {
                        by.add(user.get("ue_id"));
                        n.addProperty("praise_num", n.get("praise_num").getAsInt() + 1);
                    }
                    call.ok(detail(n, user));
                }
            }
        });
    }

    private static JsonObject item(StubServer server, StubServer.Call call) throws IOException {
        for (JsonElement e : server.data("news").getAsJsonArray("news")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(call.group(1))) {
                return e.getAsJsonObject();
            }
        }
        call.error(404, "no such news");
        return null;
    }

    /** A list row: the item less its body and its likers. */
    private static JsonObject brief(JsonObject n) {
        JsonObject o = n.deepCopy();
        o.remove("content");
        o.remove("praised_by");
        return o;
    }

    private static JsonObject detail(JsonObject n, JsonObject user) {
        JsonObject o = n.deepCopy();
        o.remove("praised_by");
        o.add("is_praise", new JsonPrimitive(n.getAsJsonArray("praised_by").contains(user.get("ue_id"))));
        return o;
    }
}
