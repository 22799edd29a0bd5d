/*
 * STAND-IN for the Tasker, the outside tool queue server that NLPTool and the any2txt worker talk
 * to (the real one is not part of this project). A queue per tool; a worker polls with {"tool":T},
 * gets a task name, reads <root>T/process/<name> and writes <root>T/done/<name>.
 * Start: mvn -q -f stubs compile exec:java -Dexec.mainClass=stubs.Tasker [-Dexec.args=<root>]
 * It listens on localhost:8090 and runs the Tagger stand-in for the taggers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public class Tasker {

    public static final int PORT = 8090;

    private static class Task {
        final String tool, input;
        volatile String status = "QUEUE";
        volatile String value = "";

        Task(String tool, String input) {
            this.tool = tool;
            this.input = input;
        }
    }

    private final String root;
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final Map<String, Queue<String>> queues = new ConcurrentHashMap<>();

    private Tasker(String root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        String root = args.length > 0 ? args[0] : "/tmp/tasker/";
        start(root);
        Tagger.start("http://localhost:" + PORT + "/getTask", root);
    }

    public static void start(String root) throws IOException {
        Tasker tasker = new Tasker(root.endsWith("/") ? root : root + "/");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply(exchange, 200, tasker.handle(exchange.getRequestURI().getPath(), in).toString());
            } catch (Exception ex) {
                reply(exchange, 400, new JSONObject().put("status", "ERROR").put("value", String.valueOf(ex.getMessage())).toString());
            }
        });
        server.start();
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject handle(String path, JSONObject in) throws IOException {
        switch (path) {
            case "/booking":
                Files.createDirectories(Paths.get(root, "files"));
                return new JSONObject().put("value", new File(root + "files/" + UUID.randomUUID()).getAbsolutePath());
            case "/confirmation":
                return confirm(in.getJSONArray("data"));
            case "/checking":
                return check(in.getString("token"));
            case "/getTask":
                return new JSONObject().put("task", take(in.getString("tool")));
            default:
                throw new IOException("Unknown request " + path);
        }
    }

    private JSONObject confirm(JSONArray data) {
        String tool = data.getJSONObject(0).getString("tool");
        String file = data.getJSONObject(1).getJSONArray("files").getString(0);
        if (!new File(file).isFile()) {
            return new JSONObject().put("status", "ERROR").put("value", new JSONArray().put("File not found: " + file));
        }
        String token = UUID.randomUUID().toString();
        tasks.put(token, new Task(tool, file));
        queues.computeIfAbsent(tool, t -> new ConcurrentLinkedQueue<>()).add(token);
        return new JSONObject().put("status", "OK").put("value", new JSONArray().put(token));
    }

    // hands the next queued task of the tool to a worker: its input goes to <root>tool/process/<token>
    private String take(String tool) throws IOException {
        Queue<String> queue = queues.get(tool);
        String token = queue == null ? null : queue.poll();
        if (token == null) {
            return "";
        }
        Task task = tasks.get(token);
        Files.createDirectories(Paths.get(root, tool, "done"));
        Files.createDirectories(Paths.get(root, tool, "process"));
        Files.copy(Paths.get(task.input), Paths.get(root, tool, "process", token), StandardCopyOption.REPLACE_EXISTING);
        task.status = "PROCESSING";
        return token;
    }

    private JSONObject check(String token) {
        Task task = tasks.get(token);
        if (task == null) {
            return new JSONObject().put("status", "ERROR").put("value", "Unknown token " + token);
        }
        if (task.status.equals("PROCESSING") && !Files.exists(Paths.get(root, task.tool, "process", token))) {
            File done = Paths.get(root, task.tool, "done", token).toFile();
            task.value = done.exists() ? done.getAbsolutePath() : "No result of " + task.tool;
            task.status = done.exists() ? "DONE" : "ERROR";
        }
        return new JSONObject().put("status", task.status).put("value", task.value);
    }
}
