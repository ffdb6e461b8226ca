/* Stub server (see StubServer): exams, surveys, answers, results and upload tokens, and the upload
 * host that takes files the way the Qiniu SDK's form upload sends them (POST / with token, key, file). */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

class ExamApi {

    /** Uploaded files by their path under /qiniu/, and the upload tokens handed out with their user. */
    private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private static final Map<String, JsonObject> upTokens = new HashMap<String, JsonObject>();

    static void register(final StubServer server) {
        server.route("GET", "/api/v1/quiz/v2/learner/exam/([^/]+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject result = examResult(server, call, call.group(1));
                if (result == null) {
                    call.ok(code(40610));
                    return;
                }
                if (result.has("submitted") && result.get("status").getAsInt() == 1) {
                    call.ok(code(40612));
                    return;
                }
                JsonObject exam = find(server.data("exam"), "exams", call.group(1));
                JsonObject detail = new JsonObject();
                detail.addProperty("time_limit", exam.get("time_limit").getAsInt());
                detail.add("questions", questions(server, exam, null));
                call.ok(withDetail(0, detail));
            }
        });
        server.route("GET", "/api/v1/quiz/learner/exam/answer/([^/]+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject result = examResult(server, call, call.group(1));
                if (result == null) {
                    call.ok(code(40610));
                } else if (!result.has("submitted")) {
                    call.ok(code(40618));
                } else {
                    JsonObject detail = new JsonObject();
                    detail.add("questions", questions(server, find(server.data("exam"), "exams", call.group(1)), result));
                    call.ok(withDetail(0, detail));
                }
            }
        });
        server.route("POST", "/api/v1/quiz/v2/learner/exam/answer/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                submitExam(server, call);
            }
        });
        server.route("GET", "/api/v1/survey/learner/survey/questions/([^/]+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                call.user();
                JsonObject survey = find(server.data("exam"), "surveys", call.group(1));
                if (survey == null) {
                    call.error(404, "no such survey");
                    return;
                }
                JsonObject detail = new JsonObject();
                detail.addProperty("time_limit", 0);
                detail.add("questions", questions(server, survey, null));
                call.ok(withDetail(0, detail));
            }
        });
        server.route("POST", "/api/v1/survey/learner/survey/answers/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject body = call.json();
                JsonObject result = mine(server, call, "survey_results", body.get("survey_result").getAsString());
                if (result == null) {
                    call.ok(withDetail(40610, null));
                    return;
                }
                synchronized (server) {
                    result.add("answers", body.getAsJsonArray("answers"));
                    result.addProperty("submitted", true);
                }
                JsonObject o = new JsonObject();
                o.addProperty("detail", "Success");
                call.ok(o);
            }
        });
        server.route("GET", "/api/v1/survey/result/my/([^/]+)/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject result = mine(server, call, "survey_results", call.group(1));
                if (result == null) {
                    call.error(404, "no such survey result");
                    return;
                }
                JsonArray answers = new JsonArray();
                if (result.has("answers")) {
                    for (JsonElement e : result.getAsJsonArray("answers")) {
                        JsonObject a = e.getAsJsonObject();
                        JsonArray orders = a.has("orders") ? a.getAsJsonArray("orders") : new JsonArray();
                        for (JsonElement order : orders) {
                            if (order.getAsString().length() > 0) {
                                answers.add(surveyAnswer(a, order.getAsInt()));
                            }
                        }
                        if (orders.size() == 0) {
                            answers.add(surveyAnswer(a, 0));
                        }
                    }
                }
                JsonObject o = new JsonObject();
                o.add("answers", answers);
                call.ok(o);
            }
        });
        server.route("GET", "/api/v1/util/uptoken/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                JsonObject user = call.user();
                JsonObject policy = new JsonObject();
                policy.addProperty("scope", "crtc-exam");
                policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
                // The middle part of this token is a hex clock reading, not an HMAC-SHA1 signature
                // of the encoded policy as in a real Qiniu upload token. Only the third part, the
                // URL-safe Base64 put policy, follows Qiniu's layout.
                String token = "stub:" + Long.toHexString(System.nanoTime()) + ":"
                        + Base64.getUrlEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
                synchronized (server) {
                    upTokens.put(token, user);
                }
                JsonObject detail = new JsonObject();
                detail.addProperty("token", token);
                call.ok(withDetail(0, detail));
            }
        });
        server.route("POST", "/", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                Map<String, byte[]> form = multipart(call);
                String token = form.containsKey("token") ? new String(form.get("token"), StandardCharsets.UTF_8) : null;
                // A token passes here only if this server handed it out earlier, and it stays
                // valid for as long as the server runs. The policy's deadline and scope are never
                // read, while Qiniu rejects a token whose deadline has passed.
                if (token == null || !upTokens.containsKey(token) || !form.containsKey("file")) {
                    call.error(401, "bad token");
                    return;
                }
                String key = new String(form.get("key"), StandardCharsets.UTF_8);
                String path;
                synchronized (server) {
                    // The file is stored under a running count plus the key, so the same key
                    // uploaded twice gives two paths. Qiniu stores the object under the key itself
                    // in the scoped bucket.
                    path = files.size() + "/" + key;
                    files.put(path, form.get("file"));
                }
                JsonObject o = new JsonObject();
                o.addProperty("key", key);
                // The reply carries the key and a download URL on this server. Qiniu's default
                // reply, when the policy sets no returnBody, carries the key and the file's hash
                // and no URL.
                o.addProperty("url", server.baseUrl() + "qiniu/" + path);
                call.ok(o);
            }
        });
        server.route("GET", "/qiniu/(.+)", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                String path = call.group(1);
                byte[] bytes = files.get(path);
                File seeded = new File(StubServer.HOME, "files/" + path.replace("seed/", ""));
                if (bytes == null && path.startsWith("seed/") && seeded.isFile()) {
                    bytes = Files.readAllBytes(seeded.toPath());
                }
                boolean still = false;
                for (String key : call.query.keySet()) {
                    still |= key.startsWith("vframe/");
                }
                if (bytes == null) {
                    call.error(404, "no such file");
                } else if (still) {
                    // a video's still (?vframe/jpg/...): a plain placeholder image
                    call.send(200, "image/jpeg", Files.readAllBytes(new File(StubServer.HOME, "files/video-still.jpg").toPath()));
                } else {
                    String ext = path.substring(path.lastIndexOf('.') + 1);
                    call.send(200, ext.equals("png") ? "image/png" : ext.equals("jpg") ? "image/jpeg"
                            : ext.equals("mp3") ? "audio/mpeg" : ext.equals("mp4") ? "video/mp4" : "application/octet-stream", bytes);
                }
            }
        });
    }

    /** The stored file uploaded under this path (/qiniu/&lt;path&gt;), or null. */
    static byte[] file(String path) {
        return files.get(path);
    }

    private static JsonObject code(int code) {
        return withDetail(code, null);
    }

    private static JsonObject withDetail(int code, JsonObject detail) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        if (detail != null) {
            o.add("detail", detail);
        }
        return o;
    }

    private static JsonObject find(JsonObject data, String list, String id) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The signed-in user's result of the given list and id, or null. */
    private static JsonObject mine(StubServer server, StubServer.Call call, String list, String id) {
        String ueId = call.user().get("ue_id").getAsString();
        JsonObject result = find(server.data("exam"), list, id);
        return result != null && result.get("ue_id").getAsString().equals(ueId) ? result : null;
    }

    private static JsonObject examResult(StubServer server, StubServer.Call call, String examId) {
        JsonObject result = mine(server, call, "exam_results", call.query.get("exam_result"));
        return result != null && result.get("exam").getAsString().equals(examId) ? result : null;
    }

    /** The questions as the app sees them: keys left out; with a result, the learner's answers and the keys. */
    private static JsonArray questions(StubServer server, JsonObject paper, JsonObject result) {
        JsonArray out = new JsonArray();
        for (JsonElement e : paper.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject().deepCopy();
            JsonArray candidates = q.has("candidate") ? q.getAsJsonArray("candidate") : new JsonArray();
            if (q.has("material")) {
                for (JsonElement m : q.getAsJsonArray("material")) {
                    String url = m.getAsJsonObject().get("url").getAsString();
                    m.getAsJsonObject().addProperty("url", url.startsWith("/") ? server.baseUrl() + url.substring(1) : url);
                }
            }
            if (result != null) {
                JsonObject answer = answerOf(result, q.get("id").getAsString());
                q.addProperty("answer", key(e.getAsJsonObject()));
                q.addProperty("my_answer", answer == null ? "" : letters(q, chosen(q, answer)));
                JsonArray orders = new JsonArray();
                if (answer != null && answer.has("ids")) {
                    for (JsonElement id : answer.getAsJsonArray("ids")) {
                        int i = indexOf(candidates, id.getAsString());
                        if (i >= 0) {
                            orders.add(i + 1);
                        }
                    }
                }
                q.add("my_answer_orders", orders);
                if (q.get("type").getAsInt() == 3) {
                    q.addProperty("my_answer", answer == null ? "" : answer.get("answers").getAsString());
                    q.add("my_answer_material", answer != null && answer.has("materials") ? answer.get("materials") : new JsonArray());
                    q.addProperty("my_score", result.get("status").getAsInt() == 2 ? (answer != null && !answer.get("answers").getAsString().isEmpty() ? q.get("score").getAsInt() : 0) : 0);
                }
            } else {
                q.remove("open_answer");
            }
            q.remove("answer_ids");
            for (JsonElement c : candidates) {
                c.getAsJsonObject().remove("is_correct");
            }
            out.add(q);
        }
        return out;
    }

    private static JsonObject answerOf(JsonObject result, String questionId) {
        if (result.has("answers")) {
            for (JsonElement e : result.getAsJsonArray("answers")) {
                if (e.getAsJsonObject().get("question").getAsString().equals(questionId)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static int indexOf(JsonArray candidates, String id) {
        for (int i = 0; i < candidates.size(); i++) {
            if (candidates.get(i).getAsJsonObject().get("id").getAsString().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** The chosen option ids of an answer, in the order given (ids for choices, answers for a sort). */
    private static JsonArray chosen(JsonObject question, JsonObject answer) {
        if (question.get("type").getAsInt() == 5) {
            JsonElement a = answer.get("answers");
            return a.isJsonArray() ? a.getAsJsonArray() : JsonParser.parseString(a.getAsString().isEmpty() ? "[]" : a.getAsString()).getAsJsonArray();
        }
        return answer.has("ids") ? answer.getAsJsonArray("ids") : new JsonArray();
    }

    /** Option letters (A, B, ...) of the ids: as ordered for a sort question, else by option order. */
    private static String letters(JsonObject question, JsonArray ids) {
        JsonArray candidates = question.has("candidate") ? question.getAsJsonArray("candidate") : new JsonArray();
        boolean sort = question.get("type").getAsInt() == 5;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < (sort ? ids.size() : candidates.size()); i++) {
            for (int j = 0; j < ids.size(); j++) {
                int at = indexOf(candidates, ids.get(j).getAsString());
                if (at >= 0 && (sort ? j == i : at == i)) {
                    sb.append((char) ('A' + at));
                }
            }
        }
        return sb.toString();
    }

    /** The right answer: option letters, or the reference text of an open question. */
    private static String key(JsonObject question) {
        if (question.has("answer_ids")) {
            return letters(question, question.getAsJsonArray("answer_ids"));
        }
        if (question.has("open_answer")) {
            return question.get("open_answer").getAsString();
        }
        JsonArray ids = new JsonArray();
        for (JsonElement c : question.getAsJsonArray("candidate")) {
            if (c.getAsJsonObject().has("is_correct") && c.getAsJsonObject().get("is_correct").getAsBoolean()) {
                ids.add(c.getAsJsonObject().get("id"));
            }
        }
        return letters(question, ids);
    }

    /** Scores the paper against the seeded keys and the pass mark, and counts the attempt. */
    private static void submitExam(StubServer server, StubServer.Call call) throws IOException {
        JsonObject body = call.json();
        String resultId = body.has("exam_result") ? body.get("exam_result").getAsString() : "";
        JsonObject result = mine(server, call, "exam_results", resultId);
        if (result == null) {
            call.ok(code(40610));
            return;
        }
        JsonObject exam = find(server.data("exam"), "exams", result.get("exam").getAsString());
        synchronized (server) {
            int left = result.get("left_spent_time").getAsInt();
            if (result.has("passed") && result.get("passed").getAsBoolean()) {
                call.ok(code(40611));
                return;
            }
            if (left != 255 && left <= 0) {
                call.ok(code(40605));
                return;
            }
            JsonArray answers = body.getAsJsonArray("answers");
            int score = 0;
            boolean open = false;
            for (JsonElement e : exam.getAsJsonArray("questions")) {
                JsonObject q = e.getAsJsonObject();
                JsonObject answer = null;
                for (JsonElement a : answers) {
                    if (a.getAsJsonObject().get("question").getAsString().equals(q.get("id").getAsString())) {
                        answer = a.getAsJsonObject();
                    }
                }
                if (q.get("type").getAsInt() == 3) {
                    open = true;
                } else if (answer != null) {
                    if (letters(q, chosen(q, answer)).equals(key(q))) {
                        score += q.get("score").getAsInt();
                    }
                }
            }
            if (left != 255) {
                left--;
            }
            boolean passed = !open && score >= exam.get("pass_score").getAsInt();
            result.add("answers", answers);
            result.addProperty("submitted", true);
            result.addProperty("status", open ? 1 : 2);
            result.addProperty("score", score);
            result.addProperty("passed", passed);
            result.addProperty("left_spent_time", left);
            JsonObject detail = new JsonObject();
            detail.addProperty("score", String.valueOf(score));
            detail.addProperty("left_spent_time", left);
            detail.addProperty("status", open ? 1 : 2);
            detail.addProperty("current_is_passed", passed);
            call.ok(withDetail(0, detail));
        }
    }

    private static JsonObject surveyAnswer(JsonObject answer, int order) {
        JsonObject o = new JsonObject();
        o.addProperty("question_id", answer.get("question").getAsString());
        o.addProperty("order", order);
        JsonElement text = answer.get("answers");
        o.addProperty("answers", text == null ? "" : text.isJsonPrimitive() ? text.getAsString() : text.toString());
        o.add("materials", answer.has("materials") ? answer.get("materials") : new JsonArray());
        return o;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(StubServer.Call call) throws IOException {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = call.header("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        byte[] body = call.bodyBytes();
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int headStart = at + boundary.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, boundary, headStart);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                byte[] value = new byte[next - 2 - (headEnd + 4)];
                System.arraycopy(body, headEnd + 4, value, 0, value.length);
                parts.put(name, value);
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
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
}
