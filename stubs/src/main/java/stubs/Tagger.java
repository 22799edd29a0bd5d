/*
 * STAND-IN for the taggers that can't be had here (wcrft2, wsd, chunker, liner2). It takes their
 * tasks from the Tasker the way the any2txt worker does and writes, as the result, each
 * whitespace-separated token of the input on its own line. Started by Tasker.main.
 */
package stubs;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class Tagger {

    private static final String[] TOOLS = {"wcrft2", "wsd", "chunker", "liner2"};

    public static void start(String url, String root) {
        HttpClient client = HttpClient.newHttpClient();
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    boolean idle = true;
                    for (String tool : TOOLS) {
                        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("tool", tool).toString())).build();
                        String task = new JSONObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body()).getString("task");
                        if (!task.isEmpty()) {
                            idle = false;
                            tag(Paths.get(root, tool, "process", task), Paths.get(root, tool, "done", task));
                        }
                    }
                    if (idle) {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException ex) {
                    return;
                } catch (Exception ex) {
                    Logger.getLogger(Tagger.class.getName()).log(Level.WARNING, "Tagger: " + ex.getMessage());
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void tag(Path input, Path output) throws Exception {
        try {
            String text = Files.readString(input).trim();
            Files.writeString(output, text.isEmpty() ? "" : String.join("\n", text.split("\\s+")) + "\n");
        } finally {
            Files.deleteIfExists(input);
        }
    }
}
