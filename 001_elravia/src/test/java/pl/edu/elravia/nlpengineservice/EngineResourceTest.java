/*
 * Drives the deployed service over HTTP on port 18080. Each test posts task XML or form data to
 * startTask, polls getStatus until it stops reading PROCESSING, then checks the JSON status. Its
 * value field holds the result path on success or the error text on failure. Class setup starts
 * the Servers environment and one Jetty server, and every test writes its inputs into one folder
 * created for this class.
 */
package pl.edu.elravia.nlpengineservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.edu.elravia.Servers;

/**
 * The service as deployed: its web.xml in Jetty at /nlpengine, with the Tasker stand-in and the
 * any2txt worker behind it.
 */
public class EngineResourceTest {

    private static final String URL = "http://localhost:18080/nlpengine/e/";
    private static final HttpClient client = HttpClient.newHttpClient();
    private static Path dir;

    @BeforeClass
    public static void startService() throws Exception {
        Servers.start();
        dir = Paths.get(Servers.folder("service"));
        Server jetty = new Server(18080);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/nlpengine");
        // Parent loader first, so the webapp uses the classes already on the test classpath.
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        jetty.start();
    }

    private static HttpResponse<String> send(String path, String type, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(URL + path));
        // With no body the builder keeps its default GET method.
        if (body != null) {
            request.header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String get(String path) throws Exception {
        HttpResponse<String> res = send(path, null, null);
        // The body is the failure message, so the service's error text shows when the status is
        // not 200.
        assertEquals(res.body(), 200, res.statusCode());
        return res.body();
    }

    private static String start(String task) throws Exception {
        HttpResponse<String> res = send("startTask", "application/xml", task);
        assertEquals(res.body(), 200, res.statusCode());
        return res.body();
    }

    private static String task(String type, String source, String tools) {
        return "<task><source type=\"" + type + "\">" + source + "</source>" + tools + "</task>";
    }

    private static JSONObject waitFor(String id) throws Exception {
        // Polls every 100 ms for at most 300 rounds, about 30 seconds, then reads the JSON status
        // whether or not the task ended.
        for (int i = 0; i < 300 && get("getStatus/" + id).equals("PROCESSING"); i++) {
            Thread.sleep(100);
        }
        return new JSONObject(get("getJSONStatus/" + id));
    }

    @Test
    public void htmlByUrlIsConvertedAndTagged() throws Exception {
        String page = Servers.write(dir.resolve("page.html"), "<html><body><h1>Witaj</h1><p>Ala ma kota.</p></body></html>");
        // any2txt turns the HTML into text and wcrft2 gets that text; the expected output has one
        // token per line.
        String id = start(task("URL", page, "<tool name=\"any2txt\"/><tool name=\"wcrft2\">{\"model\":\"default\"}</tool>"));

        JSONObject status = waitFor(id);
        assertEquals("DONE", status.getString("status"));
        assertEquals("Witaj\nAla\nma\nkota.\n", Files.readString(Paths.get(status.getString("value"))));
        assertEquals("DONE", get("getStatus/" + id));
        assertEquals("", get("getError/" + id));
        assertTrue(get("getExtendedStatus/" + id).contains("<status>DONE</status><starttime>"));

        // The same XML goes URL-encoded in the form field file; both startTask and execute must
        // answer with a task id.
        String form = "file=" + URLEncoder.encode(task("URL", page, "<tool name=\"any2txt\"/>"), StandardCharsets.UTF_8);
        for (String path : new String[]{"startTask", "execute"}) {
            HttpResponse<String> res = send(path, "application/x-www-form-urlencoded", form);
            assertEquals("DONE", waitFor(res.body()).getString("status"));
        }
    }

    @Test
    public void zipOfTwoFilesGivesZipOfTwoResults() throws Exception {
        Path zip = dir.resolve("texts.zip");
        Servers.zip(zip, "a", "b");
        JSONObject status = waitFor(start(task("URLZIP", zip.toUri().toString(), "<tool name=\"wcrft2\"/>")));
        assertEquals("DONE", status.getString("status"));

        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get(status.getString("value"))))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.add(e.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // The unzip step named each entry with .txt, and each result holds the tokens of "tekst a"
        // or "tekst b" one per line, in entry order.
        assertEquals(List.of("a.txt=tekst\na\n", "b.txt=tekst\nb\n"), entries);
    }

    @Test
    public void wrongDescriptionsAndIdsAnswer400() throws Exception {
        // Each pair is the description sent and the exact 400 body expected from the engine's
        // constructor checks.
        String[][] cases = {
            {"Ala ma kota", "Wrong task description: Content is not allowed in prolog."},
            {task("URL", "file:///x", ""), "No tool"},
            {task("FTP", "file:///x", "<tool name=\"wcrft2\"/>"), "Missing or unknown source type: FTP"},
            {task("URL", " ", "<tool name=\"wcrft2\"/>"), "Empty source"}};
        for (String[] c : cases) {
            HttpResponse<String> res = send("startTask", "application/xml", c[0]);
            assertEquals(400, res.statusCode());
            assertEquals(c[1], res.body());
        }
        for (String path : new String[]{"getStatus/", "getError/", "getExtendedStatus/", "admin/stop/"}) {
            HttpResponse<String> res = send(path + "unknown", null, null);
            assertEquals(400, res.statusCode());
            assertEquals("Wrong ID", res.body());
        }
        // Unlike the other calls, getJSONStatus answers 200 for an unknown id and reports ERROR in
        // the body.
        assertEquals("ERROR", new JSONObject(get("getJSONStatus/unknown")).getString("status"));
    }

    @Test
    public void failedToolRunEndsTaskAsError() throws Exception {
        String missing = dir.resolve("missing").toString();
        JSONObject status = waitFor(start(task("FILEID", missing, "<tool name=\"wcrft2\"/>")));
        assertEquals("ERROR", status.getString("status"));
        assertEquals("File not found: " + missing, status.getString("value"));
    }

    @Test
    public void adminListsAndStopsTasks() throws Exception {
        String file = Servers.write(dir.resolve("wait.txt"), "tekst");
        // The idle tool keeps the task running so it can be listed and stopped.
        String first = start(task("URL", file, "<tool name=\"idle\"/>"));
        // Over a second apart, so the two start times differ even in the one-second starttime
        // field.
        Thread.sleep(1100);
        String second = start(task("URL", file, "<tool name=\"idle\"/>"));

        JSONArray list = new JSONArray(get("admin/getJSONStatus"));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getString("id"));
        }
        assertTrue(ids.indexOf(first) < ids.indexOf(second));
        assertTrue(get("admin/getStatus").contains("<a href='/nlpengine/e/admin/stop/" + first + "'>stop</a>"));

        assertTrue(get("admin/stop/" + first).contains("<table"));
        JSONObject status = waitFor(first);
        assertEquals("ERROR", status.getString("status"));
        assertEquals("Stopped", status.getString("value"));
        // Stopping one task must leave the other running; the next line stops it too.
        assertEquals("PROCESSING", get("getStatus/" + second));
        get("admin/stop/" + second);
    }

    @Test
    public void bookingCheckListsTenFiles() throws Exception {
        // The page lists ids separated by <br/>; all ten must lie under /tmp/tasker/files/.
        String[] ids = get("test").split("<br/>");
        assertEquals(10, ids.length);
        for (String id : ids) {
            assertTrue(id, id.startsWith("/tmp/tasker/files/"));
        }
    }
}
