/*
 * A small device stand-in for the start: it brings up the stub server, runs the app from its
 * launcher under Robolectric (the app's host here), reads steps from standard input, one a line,
 * and after each step prints the top screen's name and the texts it shows.
 *
 * Steps:  tap <id name | text>     long <id name | text>     type <id name | hint> <text>
 *         row <n | text>           row <n> <list id name>    drag <id name | text> <dx> <dy>
 *         back                     push <json>               alarm
 *         wait                     png <file>                quit
 */
package device;

import com.google.gson.JsonObject;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stubserver.StubServer;

public class Device {

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer();
        String url = server.start(0);
        System.setProperty("ralrano.host", url);
        JsonObject a = server.data("core").getAsJsonArray("accounts").get(0).getAsJsonObject();
        System.out.println("stub server at " + url);
        System.out.println("seeded account: " + a.get("account").getAsString() + " / domain "
                + a.get("domain").getAsString() + " / password " + a.get("password").getAsString());
        Result result = new JUnitCore().run(DeviceSession.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
