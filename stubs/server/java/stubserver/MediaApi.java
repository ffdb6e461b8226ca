/*
 * Stub server (see StubServer): documents: manlists, image documents, PDF sections and media files.
 * A document's URL is <base>media/<path> (seed/media.json); its description is that URL plus ".manlist"
 * (a PDF in sections) or ".gkp" (image pages), made from the seed with this server's address as "pre".
 * The sections, pages and media files themselves are the files under files/media/.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class MediaApi {

    static void register(final StubServer server) {
        server.route("GET", "/media/(.+)\\.(manlist|gkp)", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                call.user();
                boolean manlist = call.group(2).equals("manlist");
                for (JsonElement e : server.data("media").getAsJsonArray(manlist ? "documents" : "image_documents")) {
                    JsonObject doc = e.getAsJsonObject();
                    if (doc.get("path").getAsString().equals(call.group(1))) {
                        JsonObject o = new JsonObject();
                        o.addProperty("title", doc.get("title").getAsString());
                        o.addProperty("pre", server.baseUrl() + "media/" + call.group(1));
                        o.add("detail", doc.get(manlist ? "sections" : "pages"));
                        call.ok(o);
                        return;
                    }
                }
                call.error(404, "no such document");
            }
        });
        server.route("GET", "/media/(.+)", new StubServer.Handler() {
            @Override
            public void handle(StubServer.Call call) throws IOException {
                File base = new File(StubServer.HOME, "files/media").getCanonicalFile();
                File file = new File(base, call.group(1)).getCanonicalFile();
                if (!file.getPath().startsWith(base.getPath() + File.separator) || !file.isFile()) {
                    call.error(404, "no such file");
                    return;
                }
                String name = file.getName();
                String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png"
                        : name.endsWith(".json") ? "application/json; charset=utf-8" : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
                call.send(200, type, Files.readAllBytes(file.toPath()));
            }
        });
    }
}
