/* Stub server (see StubServer): Q&A questions, answers, experts, likes and follows. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ZhiliaoApi {

    private static final String V2 = "/api/v2/social/plane/";

    static void register(final StubServer server) {
        // all questions, newest update first; "search" filters by words in the title or content
        server.route("GET", V2, new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                call.user();
                String words = call.query.get("search");
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject q : objects(server, "questions")) {
                    if (words == null || text(q, "title").contains(words) || text(q, "content").contains(words)) {
                        found.add(q);
                    }
                }
                StubServer.newestFirst(found, "last_update_time");
                JsonArray rows = new JsonArray();
                for (JsonObject q : found) {
                    rows.add(summary(server, q));
                }
                call.ok(call.page(rows));
            }
        });
        // asks a question: the title counts ASCII as half a character, 50 at most
        server.route("POST", V2, new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject body = call.json();
                String title = body.has("title") ? body.get("title").getAsString().trim() : "";
                if (title.isEmpty() || length(title) > 50) {
                    call.ok(rejected());
                    return;
                }
                JsonObject q = new JsonObject();
                q.addProperty("id", nextId(server, "questions"));
                q.addProperty("title", title);
                q.addProperty("content", body.has("content") ? body.get("content").getAsString() : "");
                q.addProperty("owner", user.get("ue_id").getAsString());
                q.addProperty("create_time", now());
                q.addProperty("last_update_time", q.get("create_time").getAsString());
                q.add("subjects", body.has("subjects") ? body.get("subjects") : new JsonArray());
                synchronized (server) {
                    data(server).getAsJsonArray("questions").add(q);
                }
                follow(server, user, q.get("id").getAsInt());
                call.ok(detail(server, user, q));
            }
        });
        server.route("GET", V2 + "(\\d+)/?", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject q = find(server, "questions", Integer.parseInt(call.group(1)));
                if (q == null) {
                    call.error(404, "no such question");
                    return;
                }
                call.ok(detail(server, user, q));
            }
        });
        // the signed-in user's followed questions (asked, answered or followed)
        server.route("GET", V2 + "relation/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                List<JsonObject> mine = new ArrayList<JsonObject>();
                for (JsonObject q : objects(server, "questions")) {
                    if (relation(server, user, q.get("id").getAsInt()) != null) {
                        mine.add(q);
                    }
                }
                StubServer.newestFirst(mine, "last_update_time");
                JsonArray rows = new JsonArray();
                for (JsonObject q : mine) {
                    JsonObject r = relation(server, user, q.get("id").getAsInt()).deepCopy();
                    r.addProperty("new_messages_num", unread(server, user, r));
                    r.add("plane_info", summary(server, q));
                    rows.add(r);
                }
                call.ok(call.page(rows));
            }
        });
        server.route("POST", V2 + "relation/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonElement plane = call.json().get("plane");
                if (plane == null || find(server, "questions", plane.getAsInt()) == null) {
                    call.error(400, "no such question");
                    return;
                }
                call.ok(follow(server, user, plane.getAsInt()));
            }
        });
        server.route("DELETE", V2 + "relation/(\\d+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject r = relation(server, user, Integer.parseInt(call.group(1)));
                if (r == null) {
                    call.error(404, "not followed");
                    return;
                }
                synchronized (server) {
                    data(server).getAsJsonArray("relations").remove(r);
                }
                call.send(204, "text/plain", new byte[0]);
            }
        });
        // the answers of one question, oldest first; reading them marks them read for a follower
        server.route("GET", V2 + "discuss/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                int plane = call.intQuery("plane", -1);
                JsonArray rows = new JsonArray();
                int last = 0;
                for (JsonObject a : objects(server, "answers")) {
                    if (a.get("plane").getAsInt() == plane) {
                        rows.add(answer(server, user, a));
                        last = Math.max(last, a.get("id").getAsInt());
                    }
                }
                JsonObject r = relation(server, user, plane);
                if (r != null) {
                    r.addProperty("read_until", last);
                }
                call.ok(call.page(rows));
            }
        });
        server.route("POST", V2 + "discuss/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject body = call.json();
                String content = body.has("content") ? body.get("content").getAsString().trim() : "";
                JsonObject q = body.has("plane") ? find(server, "questions", body.get("plane").getAsInt()) : null;
                if (q == null || content.isEmpty()) {
                    call.ok(rejected());
                    return;
                }
                JsonObject a = new JsonObject();
                a.addProperty("id", nextId(server, "answers"));
                a.addProperty("plane", q.get("id").getAsInt());
                a.addProperty("content", content);
                a.addProperty("user", user.get("ue_id").getAsString());
                a.addProperty("create_time", now());
                a.add("approvers", new JsonArray());
                synchronized (server) {
                    data(server).getAsJsonArray("answers").add(a);
                    q.addProperty("last_update_time", a.get("create_time").getAsString());
                }
                follow(server, user, q.get("id").getAsInt()).addProperty("read_until", a.get("id").getAsInt());
                call.ok(answer(server, user, a));
            }
        });
        // likes an answer ({"approve": true}); one's own answers and second likes are refused
        server.route("PUT", V2 + "discuss/(\\d+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject a = find(server, "answers", Integer.parseInt(call.group(1)));
                if (a == null) {
                    call.error(404, "no such answer");
                    return;
                }
                JsonElement me = user.get("ue_id");
                JsonArray approvers = a.getAsJsonArray("approvers");
                if (!call.json().has("approve") || a.get("user").equals(me) || approvers.contains(me)) {
                    call.error(400, "cannot like this answer");
                    return;
                }
                synchronized (server) {
                    approvers.add(me);
                }
                call.ok(answer(server, user, a));
            }
        });
        server.route("GET", V2 + "subject/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                call.user();
                call.ok(call.page(data(server).getAsJsonArray("subjects")));
            }
        });
        server.route("POST", "/api/v1/social/admin/del/discuss/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                deleteAll(server, call, "answers");
            }
        });
        server.route("POST", "/api/v1/social/admin/del/planes/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                deleteAll(server, call, "questions");
            }
        });
    }

    private static JsonObject data(StubServer server) {
        return server.data("zhiliao");
    }

    private static synchronized List<JsonObject> objects(StubServer server, String list) {
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonElement e : data(server).getAsJsonArray(list)) {
            all.add(e.getAsJsonObject());
        }
        return all;
    }

    private static JsonObject find(StubServer server, String list, int id) {
        for (JsonObject o : objects(server, list)) {
            if (o.get("id").getAsInt() == id) {
                return o;
            }
        }
        return null;
    }

    private static int nextId(StubServer server, String list) {
        int max = 0;
        for (JsonObject o : objects(server, list)) {
            max = Math.max(max, o.get("id").getAsInt());
        }
        return max + 1;
    }

    private static JsonObject relation(StubServer server, JsonObject user, int plane) {
        for (JsonObject r : objects(server, "relations")) {
            if (r.get("plane").getAsInt() == plane && r.get("user").equals(user.get("ue_id"))) {
                return r;
            }
        }
        return null;
    }

    /** Follows the question (once) and returns the relation. */
    private static synchronized JsonObject follow(StubServer server, JsonObject user, int plane) {
        JsonObject r = relation(server, user, plane);
        if (r == null) {
            r = new JsonObject();
            r.addProperty("id", nextId(server, "relations"));
            r.addProperty("plane", plane);
            r.add("user", user.get("ue_id"));
            r.addProperty("read_until", 0);
            data(server).getAsJsonArray("relations").add(r);
        }
        return r;
    }

    /** Answers by others since the follower last read the question. */
    private static int unread(StubServer server, JsonObject user, JsonObject relation) {
        int n = 0;
        for (JsonObject a : objects(server, "answers")) {
            if (a.get("plane").equals(relation.get("plane")) && !a.get("user").equals(user.get("ue_id"))
                    && a.get("id").getAsInt() > relation.get("read_until").getAsInt()) {
                n++;
            }
        }
        return n;
    }

    private static JsonObject ownerInfo(StubServer server, String ueId) {
        JsonObject info = new JsonObject();
        for (JsonElement e : server.data("core").getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("ue_id").getAsString().equals(ueId)) {
                info.addProperty("id", ueId);
                info.add("real_name", a.get("name"));
                info.add("account_name", a.get("account"));
                info.add("icon", a.get("icon"));
            }
        }
        return info;
    }

    static int answerCount(StubServer server, JsonObject q) {
        int n = 0;
        for (JsonObject a : objects(server, "answers")) {
            n += a.get("plane").equals(q.get("id")) ? 1 : 0;
        }
        return n;
    }

    private static JsonObject summary(StubServer server, JsonObject q) {
        JsonObject s = new JsonObject();
        s.add("id", q.get("id"));
        s.add("title", q.get("title"));
        s.addProperty("discuss_count", answerCount(server, q));
        s.add("last_update_time", q.get("last_update_time"));
        s.add("owner_info", ownerInfo(server, q.get("owner").getAsString()));
        return s;
    }

    private static JsonObject detail(StubServer server, JsonObject user, JsonObject q) {
        JsonObject d = summary(server, q);
        d.add("content", q.get("content"));
        d.add("create_time", q.get("create_time"));
        d.add("images", new JsonArray());
        JsonArray subjects = new JsonArray();
        for (JsonElement id : q.getAsJsonArray("subjects")) {
            subjects.add(find(server, "subjects", id.getAsInt()));
        }
        d.add("subjects", subjects);
        JsonObject r = relation(server, user, q.get("id").getAsInt());
        d.add("relation", r == null ? JsonNull.INSTANCE : r.get("id"));
        return d;
    }

    private static JsonObject answer(StubServer server, JsonObject user, JsonObject a) {
        JsonObject o = new JsonObject();
        o.add("id", a.get("id"));
        o.add("content", a.get("content"));
        o.addProperty("up_number", a.getAsJsonArray("approvers").size());
        o.addProperty("has_approved", a.getAsJsonArray("approvers").contains(user.get("ue_id")));
        o.add("create_time", a.get("create_time"));
        o.add("user_info", ownerInfo(server, a.get("user").getAsString()));
        return o;
    }

    /** Admins only: removes the listed ids; a question takes its answers and follows along. */
    private static void deleteAll(StubServer server, StubServer.Call call, String list) throws IOException {
        JsonObject user = call.user();
        if (!user.get("is_admin").getAsBoolean()) {
            call.error(403, "admins only");
            return;
        }
        JsonElement body = call.jsonBody();
        List<JsonElement> ids = new ArrayList<JsonElement>();
        if (body != null && body.isJsonArray()) {
            for (JsonElement id : body.getAsJsonArray()) {
                ids.add(id);
            }
        }
        synchronized (server) {
            removeWhere(data(server).getAsJsonArray(list), "id", ids);
            if (list.equals("questions")) {
                removeWhere(data(server).getAsJsonArray("answers"), "plane", ids);
                removeWhere(data(server).getAsJsonArray("relations"), "plane", ids);
            }
        }
        call.ok(new JsonObject());
    }

    private static void removeWhere(JsonArray array, String key, List<JsonElement> values) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (values.contains(array.get(i).getAsJsonObject().get(key))) {
                array.remove(i);
            }
        }
    }

    private static JsonObject rejected() {
        JsonObject o = new JsonObject();
        o.addProperty("code", "40201");
        return o;
    }

    private static double length(String s) {
        double n = 0;
        for (char c : s.toCharArray()) {
            n += c > 0 && c < 127 ? 0.5 : 1;
        }
        return Math.floor(n);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
