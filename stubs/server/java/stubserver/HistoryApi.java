/* Stub server (see StubServer): learning records and categories. */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class HistoryApi {

    static void register(final StubServer server) {
        // The plan categories (content_type=plan); other content types go on to their own area.
        server.route("GET", "/api/v1/course/category/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                if (!"plan".equals(call.query.get("content_type"))) {
                    call.pass();
                }
                call.user();
                call.ok(StubServer.page(server.data("history").getAsJsonArray("categories"), 0, call.intQuery("count", 10)));
            }
        });

        // The signed-in user's finished plans (status=2), newest update first, of one category
        // (cat_id, with its sub-categories; empty for all), "count" a page from "offset"; "next" is
        // the URL of the following page, or null. Other statuses are the task list's (TaskApi).
        server.route("GET", "/api/v2/notification/learner/usertask/ongoing-plan/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                if (!"2".equals(call.query.get("status"))) {
                    call.pass();
                }
                JsonObject user = call.user();
                String ueId = user.get("ue_id").getAsString();
                String catId = call.query.get("cat_id");
                List<JsonObject> found = new ArrayList<JsonObject>();
                synchronized (server) {
                    for (JsonElement e : server.data("history").getAsJsonArray("records")) {
                        JsonObject r = e.getAsJsonObject();
                        if (r.get("ue_id").getAsString().equals(ueId) && (catId == null || catId.isEmpty()
                                || catId.equals(r.get("cat_id").getAsString()) || catId.equals(parentOf(server, r.get("cat_id").getAsString())))) {
                            found.add(record(server, r));
                        }
                    }
                    // the task list's plans the user has finished (they have no category)
                    for (JsonElement e : server.data("task").getAsJsonArray("plans")) {
                        if ((catId == null || catId.isEmpty()) && e.getAsJsonObject().get("ue_id").getAsString().equals(ueId)) {
                            JsonObject g = TaskApi.group(server, e.getAsJsonObject(), user);
                            if (g.get("status").getAsInt() == 2) {
                                found.add(g);
                            }
                        }
                    }
                }
                if ("-last_update_time".equals(call.query.get("order"))) {
                    StubServer.newestFirst(found, "last_update_time");
                }
                JsonObject page = call.page(found);
                page.add("previous", JsonNull.INSTANCE);
                call.ok(page);
            }
        });

        // The page of a light app (the html_url of its record).
        server.route("GET", "/lightapp/([^/]+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                for (JsonElement e : server.data("history").getAsJsonArray("lightapps")) {
                    if (e.getAsJsonObject().get("id").getAsString().equals(call.group(1))) {
                        call.send(200, "text/html; charset=utf-8", e.getAsJsonObject().get("html").getAsString().getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
                call.error(404, "no such light app");
            }
        });
    }

    private static String parentOf(StubServer server, String catId) {
        for (JsonElement e : server.data("history").getAsJsonArray("categories")) {
            if (e.getAsJsonObject().has("children")) {
                for (JsonElement c : e.getAsJsonObject().getAsJsonArray("children")) {
                    if (c.getAsJsonObject().get("id").getAsString().equals(catId)) {
                        return e.getAsJsonObject().get("id").getAsString();
                    }
                }
            }
        }
        return null;
    }

    /** A record as the list gives it: light-app urls made absolute on this server. */
    private static JsonObject record(StubServer server, JsonObject r) {
        JsonObject o = r.deepCopy();
        o.remove("ue_id");
        for (JsonElement e : o.getAsJsonArray("content")) {
            JsonObject content = e.getAsJsonObject().getAsJsonObject("content");
            if (content.has("url") && content.get("url").getAsString().startsWith("/")) {
                content.addProperty("url", server.baseUrl() + content.get("url").getAsString().substring(1));
            }
        }
        return o;
    }
}
