/* Stub server (see StubServer): ongoing plans, notices, sign-up activities, live courses and search. */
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

class TaskApi {

    static void register(final StubServer server) {
        // The signed-in user's plans of one status (1 ongoing, 4 expired; the finished ones, 2, are
        // the learning history's), without a status those not finished yet, newest first with
        // order=-last_update_time; "next" is the URL of the following page, or null.
        server.route("GET", "/api/v2/notification/learner/usertask/ongoing-plan/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                if ("2".equals(call.query.get("status"))) {
                    call.pass();
                }
                JsonObject user = call.user();
                List<JsonObject> found = new ArrayList<JsonObject>();
                synchronized (server) {
                    for (JsonObject plan : plansOf(server, user)) {
                        JsonObject group = group(server, plan, user);
                        String status = group.get("status").getAsString();
                        if (call.query.containsKey("status") ? status.equals(call.query.get("status")) : !status.equals("2")) {
                            found.add(group);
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

        // One plan of the signed-in user.
        server.route("GET", "/api/v2/notification/learner/usertask/ongoing-plan/(\\d+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                synchronized (server) {
                    for (JsonObject plan : plansOf(server, user)) {
                        if (plan.get("id").getAsString().equals(call.group(1))) {
                            call.ok(group(server, plan, user));
                            return;
                        }
                    }
                }
                call.error(404, "no such plan");
            }
        });

        // The progress of one of the user's items: ratio 100 finishes it.
        server.route("POST", "/api/v2/notification/learner/usertask/ratio/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject body = call.json();
                synchronized (server) {
                    JsonObject item = itemOf(server, user, body.get("usertask").getAsString());
                    if (item == null) {
                        call.error(404, "no such task");
                        return;
                    }
                    setRatio(item, body.get("ratio").getAsInt());
                }
                call.ok(code(0));
            }
        });

        // A notice with its replies.
        server.route("GET", "/api/v1/survey/notice/(\\d+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                synchronized (server) {
                    JsonObject notice = find(server.data("task"), "notices", call.group(1));
                    if (notice == null) {
                        call.error(404, "no such notice");
                        return;
                    }
                    JsonObject o = notice.deepCopy();
                    boolean mine = false;
                    for (JsonElement e : o.getAsJsonArray("comments")) {
                        JsonObject c = e.getAsJsonObject();
                        c.addProperty("is_mine", c.remove("ue_id").getAsString().equals(user.get("ue_id").getAsString()));
                        mine |= c.get("is_mine").getAsBoolean();
                    }
                    o.addProperty("has_commented", mine);
                    call.ok(o);
                }
            }
        });

        // The user's reply to a notice; it finishes the notice item it came from (usertask).
        server.route("POST", "/api/v1/survey/notice/comment/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject body = call.json();
                synchronized (server) {
                    JsonObject notice = find(server.data("task"), "notices", body.get("notice").getAsString());
                    String content = body.has("content") ? body.get("content").getAsString().trim() : "";
                    if (notice == null || !notice.get("is_comment").getAsBoolean() || content.isEmpty()) {
                        call.ok(code(40900));
                        return;
                    }
                    JsonObject c = new JsonObject();
                    c.add("ue_id", user.get("ue_id"));
                    c.add("name", user.get("name"));
                    c.addProperty("content", content);
                    c.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    notice.getAsJsonArray("comments").add(c);
                    JsonObject item = body.has("usertask") ? itemOf(server, user, body.get("usertask").getAsString()) : null;
                    if (item != null) {
                        setRatio(item, 100);
                    }
                }
                call.ok(code(0));
            }
        });

        // A sign-up activity as the user sees it: apply 0 without a record, else the record's state.
        server.route("GET", "/api/v1/survey/learner/applysystem/(\\d+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                synchronized (server) {
                    JsonObject a = find(server.data("task"), "applysystems", call.group(1));
                    if (a == null) {
                        call.error(404, "no such activity");
                        return;
                    }
                    JsonObject o = a.deepCopy();
                    o.remove("applies");
                    JsonObject record = applyOf(a, user);
                    o.addProperty("apply", record == null ? 0 : record.get("apply").getAsInt());
                    o.add("apply_level_infos", record == null ? new JsonArray() : record.get("levels").deepCopy());
                    o.addProperty("current_apply_user", applied(a));
                    call.ok(o);
                }
            }
        });

        // Sign up (apply_type 50) or withdraw (20), both while the user has no record yet (apply 0,
        // where the app offers them); a withdrawal is kept as apply 20 and closes the sign-up.
        server.route("POST", "/api/v1/survey/applysystem/learner/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject body = call.json();
                synchronized (server) {
                    JsonObject a = find(server.data("task"), "applysystems", body.get("apply_system").getAsString());
                    JsonObject record = a == null ? null : applyOf(a, user);
                    boolean withdraw = body.get("apply_type").getAsInt() == 20;
                    if (a == null || a.get("status").getAsInt() != 30) {
                        call.ok(code(40800));
                    } else if (record != null) {
                        call.ok(code(40802));
                    } else if (!withdraw && applied(a) >= a.get("max_user").getAsInt()) {
                        call.ok(code(40801));
                    } else {
                        boolean audit = !withdraw && a.get("is_audit").getAsBoolean();
                        record = new JsonObject();
                        record.add("ue_id", user.get("ue_id"));
                        record.addProperty("apply", withdraw ? 20 : audit ? 100 : 300);
                        JsonArray levels = new JsonArray();
                        if (audit) {
                            JsonObject level = new JsonObject();
                            level.addProperty("level", 1);
                            level.addProperty("apply_status", 100);
                            levels.add(level);
                        }
                        record.add("levels", levels);
                        a.getAsJsonArray("applies").add(record);
                        call.ok(code(0));
                    }
                }
            }
        });

        // A live course with the address of its stream.
        server.route("GET", "/api/v1/livecourse/learner/(\\d+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                call.user();
                JsonObject live = find(server.data("task"), "livecourses", call.group(1));
                if (live == null) {
                    call.error(404, "no such live course");
                    return;
                }
                JsonObject o = live.deepCopy();
                o.addProperty("url", server.baseUrl() + live.get("url").getAsString());
                call.ok(o);
            }
        });

        // A course's outline: its description and chapters.
        server.route("GET", "/api/v1/course/(\\d+)/outline/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                call.user();
                JsonObject course = find(server.data("task"), "courses", call.group(1));
                if (course == null) {
                    call.error(404, "no such course");
                    return;
                }
                call.ok(course);
            }
        });

        // Questions, notices, news and courses whose title holds the keyword.
        server.route("GET", "/api/v1/search/mobile/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                String word = call.query.containsKey("keyword") ? call.query.get("keyword").trim() : "";
                JsonArray results = new JsonArray();
                synchronized (server) {
                    if (!word.isEmpty()) {
                        for (JsonElement e : seedList(server, "zhiliao", "questions")) {
                            JsonObject q = e.getAsJsonObject();
                            if (q.get("title").getAsString().contains(word)) {
                                JsonObject o = brief(q, "plane", "title");
                                o.addProperty("discuss_count", ZhiliaoApi.answerCount(server, q));
                                results.add(o);
                            }
                        }
                        for (JsonElement e : server.data("task").getAsJsonArray("notices")) {
                            if (e.getAsJsonObject().get("name").getAsString().contains(word)) {
                                JsonObject o = brief(e.getAsJsonObject(), "notice", "name");
                                o.addProperty("task", taskOfNotice(server, user, o.get("id").getAsString()));
                                results.add(o);
                            }
                        }
                        for (JsonElement e : seedList(server, "news", "news")) {
                            if (e.getAsJsonObject().get("name").getAsString().contains(word)) {
                                JsonObject o = brief(e.getAsJsonObject(), "news", "name");
                                o.add("comment_num", e.getAsJsonObject().get("comment_num"));
                                results.add(o);
                            }
                        }
                        for (JsonElement e : server.data("task").getAsJsonArray("courses")) {
                            JsonObject c = e.getAsJsonObject();
                            if (c.get("name").getAsString().contains(word)) {
                                JsonObject o = brief(c, "course", "name");
                                o.add("image", c.get("image"));
                                o.add("content", chapters(server, user, c));
                                results.add(o);
                            }
                        }
                    }
                }
                call.ok(StubServer.page(results, 0, results.size()));
            }
        });
    }

    private static JsonObject code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    private static JsonObject find(JsonObject data, String list, String id) {
        if (data == null || !data.has(list)) {
            return null;
        }
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The list of another area's seed, empty when that area has none. */
    private static JsonArray seedList(StubServer server, String area, String list) {
        try {
            JsonObject data = server.data(area);
            return data.has(list) ? data.getAsJsonArray(list) : new JsonArray();
        } catch (IllegalStateException e) {
            return new JsonArray();
        }
    }

    private static JsonObject seedItem(StubServer server, String area, String list, String id) {
        for (JsonElement e : seedList(server, area, list)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static List<JsonObject> plansOf(StubServer server, JsonObject user) {
        List<JsonObject> plans = new ArrayList<JsonObject>();
        for (JsonElement e : server.data("task").getAsJsonArray("plans")) {
            if (e.getAsJsonObject().get("ue_id").getAsString().equals(user.get("ue_id").getAsString())) {
                plans.add(e.getAsJsonObject());
            }
        }
        return plans;
    }

    private static JsonObject itemOf(StubServer server, JsonObject user, String id) {
        for (JsonObject plan : plansOf(server, user)) {
            for (JsonElement e : plan.getAsJsonArray("items")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static void setRatio(JsonObject item, int ratio) {
        int r = Math.max(item.has("ratio") ? item.get("ratio").getAsInt() : 0, Math.min(ratio, 100));
        item.addProperty("ratio", r);
        item.addProperty("status", r >= 100 ? 3 : 2);
    }

    private static JsonObject applyOf(JsonObject activity, JsonObject user) {
        for (JsonElement e : activity.getAsJsonArray("applies")) {
            if (e.getAsJsonObject().get("ue_id").getAsString().equals(user.get("ue_id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Sign-ups that hold a place: under review or signed. */
    private static int applied(JsonObject activity) {
        int n = 0;
        for (JsonElement e : activity.getAsJsonArray("applies")) {
            n += e.getAsJsonObject().get("apply").getAsInt() >= 100 ? 1 : 0;
        }
        return n;
    }

    private static JsonObject brief(JsonObject o, String type, String title) {
        JsonObject b = new JsonObject();
        b.addProperty("type", type);
        b.add("id", o.get("id"));
        b.add(title, o.get(title));
        return b;
    }

    private static String taskOfNotice(StubServer server, JsonObject user, String noticeId) {
        for (JsonObject plan : plansOf(server, user)) {
            for (JsonElement e : plan.getAsJsonArray("items")) {
                if (noticeId.equals(e.getAsJsonObject().has("notice") ? e.getAsJsonObject().get("notice").getAsString() : null)) {
                    return plan.get("task").getAsString();
                }
            }
        }
        return "";
    }

    /** A course's chapters with the user's progress and the item that counts it. */
    private static JsonArray chapters(StubServer server, JsonObject user, JsonObject course) {
        JsonArray out = new JsonArray();
        JsonArray chapters = course.getAsJsonArray("chapters");
        for (int i = 0; i < chapters.size(); i++) {
            JsonObject c = chapter(server, course, i);
            c.addProperty("ratio", 0);
            c.addProperty("usertask_id", "");
            for (JsonObject plan : plansOf(server, user)) {
                for (JsonElement e : plan.getAsJsonArray("items")) {
                    JsonObject item = e.getAsJsonObject();
                    if ("course".equals(item.get("type").getAsString()) && item.get("course").getAsString().equals(course.get("id").getAsString())
                            && item.get("chapter").getAsInt() == i) {
                        c.add("ratio", item.get("ratio"));
                        c.addProperty("usertask_id", item.get("id").getAsString());
                    }
                }
            }
            out.add(c);
        }
        return out;
    }

    private static JsonObject chapter(StubServer server, JsonObject course, int index) {
        JsonObject c = course.getAsJsonArray("chapters").get(index).getAsJsonObject().deepCopy();
        c.addProperty("url", server.baseUrl() + c.get("url").getAsString());
        return c;
    }

    /** A plan as the task list shows it: its items with their state, and its own state. */
    static JsonObject group(StubServer server, JsonObject plan, JsonObject user) {
        JsonObject g = new JsonObject();
        for (String k : new String[] {"id", "task", "name", "expired_time", "last_update_time", "order_control", "is_fire"}) {
            g.add(k, plan.get(k));
        }
        g.addProperty("invalid", false);
        g.add("depends", new JsonArray());
        JsonArray content = new JsonArray();
        boolean done = true;
        int ratio = 0;
        for (JsonElement e : plan.getAsJsonArray("items")) {
            JsonObject item = item(server, e.getAsJsonObject(), user);
            done &= item.get("status").getAsInt() == 3;
            ratio += item.get("ratio").getAsInt();
            content.add(item);
        }
        boolean expired = plan.get("expired_time").getAsString().compareTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) < 0;
        g.addProperty("status", done ? 2 : expired ? 4 : 1);
        g.addProperty("ratio", content.size() == 0 ? 100 : ratio / content.size());
        g.add("content", content);
        return g;
    }

    /** One item: {id, type, status (1 new, 2 begun, 3 done), ratio, content}. */
    private static JsonObject item(StubServer server, JsonObject item, JsonObject user) {
        String type = item.get("type").getAsString();
        JsonObject c = new JsonObject();
        int status = item.has("status") ? item.get("status").getAsInt() : 1;
        JsonObject data = server.data("task");
        if ("course".equals(type)) {
            JsonObject course = find(data, "courses", item.get("course").getAsString());
            c.add("id", course.get("id"));
            c.add("name", course.get("name"));
            c.add("image", course.get("image"));
            c.add("content", chapter(server, course, item.get("chapter").getAsInt()));
        } else if ("exam".equals(type)) {
            JsonObject r = seedItem(server, "exam", "exam_results", item.get("exam_result").getAsString());
            JsonObject exam = r == null ? null : seedItem(server, "exam", "exams", r.get("exam").getAsString());
            boolean submitted = r != null && r.has("submitted");
            boolean passed = submitted && r.get("passed").getAsBoolean();
            int left = r == null ? 0 : r.get("left_spent_time").getAsInt();
            c.add("id", exam == null ? null : exam.get("id"));
            c.add("name", exam == null ? null : exam.get("title"));
            c.add("passmark", exam == null ? null : exam.get("pass_score"));
            c.add("exam_result", item.get("exam_result"));
            c.addProperty("score", submitted ? r.get("score").getAsInt() : 0);
            c.addProperty("is_passed", passed);
            c.addProperty("status", submitted ? r.get("status").getAsInt() : 0);
            c.addProperty("left_spent_time", left);
            c.add("left_allow_error", r == null ? null : r.get("left_abandon_time"));
            c.add("max_times", item.get("max_times"));
            c.add("show_answer", item.get("show_answer"));
            c.addProperty("show_score", true);
            c.addProperty("show_mark", 1);
            status = passed || (submitted && left == 0) ? 3 : submitted ? 2 : 1;
        } else if ("survey".equals(type)) {
            JsonObject r = seedItem(server, "exam", "survey_results", item.get("survey_result").getAsString());
            JsonObject survey = r == null ? null : seedItem(server, "exam", "surveys", r.get("survey").getAsString());
            c.add("id", survey == null ? null : survey.get("id"));
            c.add("name", survey == null ? null : survey.get("title"));
            c.add("survey_result", item.get("survey_result"));
            status = r != null && r.has("submitted") ? 3 : 1;
        } else if ("notice".equals(type)) {
            JsonObject notice = find(data, "notices", item.get("notice").getAsString());
            c.add("id", notice.get("id"));
            c.add("name", notice.get("name"));
            c.addProperty("notice_result", item.get("id").getAsString());
        } else if ("applysystem".equals(type)) {
            JsonObject a = find(data, "applysystems", item.get("applysystem").getAsString());
            JsonObject record = applyOf(a, user);
            c.add("id", a.get("id"));
            c.add("name", a.get("name"));
            status = record == null ? 1 : record.get("apply").getAsInt() == 300 ? 3 : 2;
        } else if ("livecourse".equals(type)) {
            JsonObject live = find(data, "livecourses", item.get("livecourse").getAsString());
            c.add("id", live.get("id"));
            c.add("name", live.get("name"));
            c.add("begin_time", live.get("begin_time"));
        }
        JsonObject o = new JsonObject();
        o.add("id", item.get("id"));
        o.addProperty("type", type);
        o.addProperty("status", status);
        o.addProperty("ratio", status == 3 ? 100 : item.has("ratio") ? item.get("ratio").getAsInt() : 0);
        o.add("content", c);
        return o;
    }
}
