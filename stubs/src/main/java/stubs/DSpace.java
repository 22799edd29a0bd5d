/*
 * STAND-IN for the dSpace upload service that NLPTool.upload2dspace and upload2dspace1 post to.
 * It keeps each sent file under <folder>/<repo_id>/<item_id>/<file name>, appends each JSON entry
 * to <folder>/<repo_id>/<item_id>/entries.json and answers 200.
 * Start: mvn -q -f stubs compile exec:java -Dexec.mainClass=stubs.DSpace [-Dexec.args="<port> <folder>"]
 * (defaults: 9220 /tmp/dspace/); point NLPTool at it with -Dnlptools.dspaceURL=http://localhost:9220/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONObject;

public class DSpace {

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9220, args.length > 1 ? args[1] : "/tmp/dspace/");
    }

    public static void start(int port, String folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/dspace/add_file_from_post", exchange -> handle(exchange, () -> {
            Map<String, List<FileItem>> items = new FileUpload(new DiskFileItemFactory()).parseParameterMap(context(exchange));
            FileItem file = items.get("file").get(0);
            Path dir = item(folder, items.get("repo_id").get(0).getString(), items.get("item_id").get(0).getString());
            file.write(dir.resolve(Paths.get(file.getName()).getFileName()).toFile());
        }));
        server.createContext("/dspace/add_file_from_url_json", exchange -> handle(exchange, () -> {
            JSONObject entry = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Path dir = item(folder, entry.getString("repo_id"), entry.getString("item_id"));
            Files.writeString(dir.resolve("entries.json"), entry + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }));
        server.start();
    }

    private interface Action {
        void run() throws Exception;
    }

    private static void handle(HttpExchange exchange, Action action) throws IOException {
        try {
            action.run();
            Tasker.reply(exchange, 200, "OK");
        } catch (Exception ex) {
            Tasker.reply(exchange, 400, String.valueOf(ex.getMessage()));
        }
    }

    private static Path item(String folder, String repoId, String itemId) throws IOException {
        return Files.createDirectories(Paths.get(folder, repoId, itemId));
    }

    private static RequestContext context(HttpExchange exchange) {
        return new RequestContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            public int getContentLength() {
                return -1;
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        };
    }
}
