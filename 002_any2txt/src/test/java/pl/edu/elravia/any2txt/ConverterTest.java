/*
 * Tests the any2txt worker end to end. It locates the process and done folders from config.ini's
 * path section and writes an HTML page into process under a random name, plus a copy one level
 * above it. It serves a queue of task names as JSON on localhost:8090 and starts Converter.main on
 * a daemon thread. It then waits for the page to leave process and checks the text in done and
 * that the copy reached through "../" is untouched.
 */
package pl.edu.elravia.any2txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import org.junit.Test;

/**
 * The worker as started: Converter's main with the shipped config.ini, polling a Tasker that
 * hands out the task names this test queues.
 */
public class ConverterTest {

    @Test
    public void convertsQueuedFilesAndSkipsIdsLeavingItsFolder() throws Exception {
        IniFile ini = new IniFile("config.ini");
        Path tool = Paths.get(ini.getString("path", "root", ""), ini.getString("path", "tool", ""));
        Path process = Files.createDirectories(tool.resolve(ini.getString("path", "process", "")));
        Path done = Files.createDirectories(tool.resolve(ini.getString("path", "done", "")));

        String name = UUID.randomUUID().toString();
        // Resolved against process, this lands in the folder above it.
        String escape = "../" + name + ".html";
        String page = "<html><body><h1>Tytul</h1><p>Ala ma kota.</p></body></html>";
        Files.writeString(process.resolve(name), page);
        Files.writeString(process.resolve(escape), page);

        Queue<String> tasks = new ArrayDeque<>();
        // Queued first, so the worker meets the escaping name before the real one and has handled
        // it by the time the real file disappears.
        tasks.add(escape);
        tasks.add(name);
        HttpServer tasker = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
        tasker.createContext("/", exchange -> {
            String task;
            synchronized (tasks) {
                // Answers an empty task name once the queue is drained.
                task = tasks.isEmpty() ? "" : tasks.poll();
            }
            byte[] body = ("{\"task\":\"" + task + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        tasker.start();
        Thread worker = new Thread(() -> Converter.main(new String[0]));
        // A daemon thread does not keep the JVM alive after the test.
        worker.setDaemon(true);
        worker.start();
        try {
            // Up to 300 rounds of 100 ms, about 30 seconds.
            for (int i = 0; i < 300 && Files.exists(process.resolve(name)); i++) {
                Thread.sleep(100);
            }
            assertFalse(Files.exists(process.resolve(name)));
            assertEquals("Tytul\nAla ma kota.", Files.readString(done.resolve(name)).trim());
            assertEquals(page, Files.readString(process.resolve(escape)));
        } finally {
            tasker.stop(0);
        }
    }
}
