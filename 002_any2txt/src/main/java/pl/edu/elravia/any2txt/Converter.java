/*
 * Polls a task server over HTTP for file names and converts each named file to plain text with
 * Apache Tika, one thread per file. The static tool loop reads settings from config.ini, posts the
 * tool name as JSON, and passes each returned task id to processFile with the process and done
 * directories prefixed. processFile takes a permit from the shared static semaphore before
 * starting a Converter thread, and run gives it back in its finally block, so at most
 * workers_number conversions run at once. The semaphore must be created by tool or test before
 * processFile is called.
 */
package pl.edu.elravia.any2txt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.json.JSONException;
import org.json.JSONObject;

public class Converter extends Thread {

    private final String outfilename, filename;
    private final boolean del;
    /**
     * Shared by all Converter threads and null until tool or test assigns it, so calling
     * processFile before either throws NullPointerException.
     */
    private static Semaphore semaphore;

    public static void main(String[] args) {
        tool();
    }

    public Converter(String filename, String outfilename, boolean del) {
        this.filename = filename;
        this.del = del;
        this.outfilename = outfilename;
    }

    public static void tool() {
        try {
            IniFile init = new IniFile("config.ini");

            String toolname = init.getString("path", "tool", "error");
            Logger.getLogger(Converter.class.getName()).log(Level.INFO, "Starting tool: " + toolname);
            // A non-numeric value throws NumberFormatException, which the outer catch does not
            // cover, so it ends tool with an exception.
            int workers_number = Integer.parseInt(init.getString("options", "workers_number", "8"));
            String url = init.getString("path", "url", "error");
            String root = init.getString("path", "root", "error");
            // The task id is appended to these strings directly, so the ini values must end with a
            // separator: process "in/" and task "a.doc" give ".../in/a.doc".
            String process = root + toolname + "/" + init.getString("path", "process", "error");
            String done = root + toolname + "/" + init.getString("path", "done", "error");

            // Built by concatenation, so a tool name of any2txt gives {"tool":"any2txt"}.
            String json_i = "{\"tool\":\"" + toolname + "\"}";
            Client client = ClientBuilder.newClient();
            String ui = "";
            semaphore = new Semaphore(workers_number);

            Logger.getLogger(Converter.class.getName()).log(Level.INFO, toolname + " started with url: " + url + " and " + workers_number + " workers !");
            // Only an InterruptedException leaves this loop; JSON and connection errors are logged
            // and retried after 10 seconds.
            while (true) {
                try {
                    Response res = client.target(url).
                            request().
                            post(Entity.entity(json_i, "application/json"));
                    ui = res.readEntity(String.class);

                    JSONObject resultJSON = new JSONObject(ui);
                    // A reply without a "task" key throws JSONException and leads to the 10-second
                    // wait.
                    String fileid = resultJSON.getString("task");
                    if (fileid.isEmpty()) {
                        // no task available yet, poll again shortly
                        Thread.sleep(200);
                        continue;
                    }
                    if (!staysInside(process, fileid) || !staysInside(done, fileid)) {
                        Logger.getLogger(Converter.class.getName()).log(Level.WARNING, "Invalid task id from Tasker: " + fileid);
                        continue;
                    }
                    // Blocks while all workers are busy, so no new task is fetched until a permit
                    // frees; true makes the thread delete the input afterwards.
                    processFile(process + fileid, done + fileid, true);
                } catch (JSONException ex) {
                    Logger.getLogger(Converter.class.getName()).log(Level.WARNING, "Wrong request from Tasker: {0}", ui);
                    Thread.sleep(10000);
                } catch (InterruptedException ex) {
                    throw ex;
                } catch (Exception ex) {
                    Logger.getLogger(Converter.class.getName()).log(Level.WARNING, "Problems with connection to Tasker: {0}", ex.getMessage());
                    Thread.sleep(10000);
                }

            }

        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(Converter.class.getName()).log(Level.SEVERE, "any2txt stoped!", ex);

        }
    }

    /**
     * Resolves the directory that base names and accepts name only if it lands strictly inside it:
     * base "/d/in/" gives dir "/d/in"; "a.txt" passes, "../etc" normalizes to "/d/etc" and fails,
     * and "." normalizes to "/d/in" itself and fails.
     */
    private static boolean staysInside(String base, String name) {
        Path dir = Paths.get(base + "x").toAbsolutePath().normalize().getParent();
        Path target = Paths.get(base + name).toAbsolutePath().normalize();
        return dir != null && target.startsWith(dir) && !target.equals(dir);
    }

    /**
     * Passes false so the inputs are kept; it returns as soon as the threads start, so "Finihed!"
     * can print before the conversions end.
     */
    public static void test() {
        System.out.println("Testing!");
        semaphore = new Semaphore(8);

        try {
            tprocessFile("/home/testuser/any2txt_test/in/4.txt", "/home/testuser/any2txt_test/out/test4_n.txt", false);
            tprocessFile("/home/testuser/test5.txt", "/home/testuser/any2txt_test/out/test6.txt", false);
            tprocessFile("/home/testuser/any2txt_test/in/160.txt", "/home/testuser/any2txt_test/out/test8.txt", false);
        } catch (InterruptedException ex) {
            Logger.getLogger(Converter.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("Finihed!");
    }

    public static void tprocessFile(String filename, String outfilename, boolean del) throws InterruptedException {
        processFile(filename, outfilename, del);
    }

    public static void processFile(String filename, String outfilename, boolean del) throws InterruptedException {
        Converter con = new Converter(filename, outfilename, del);
        // Acquired here and released in run, so a thread that never starts would hold its permit.
        semaphore.acquire();
        con.start();

    }

    @Override
    public void run() {
        Logger.getLogger(Converter.class.getName()).log(Level.INFO, "Processing: " + filename);
        File file = new File(filename);
        try {
            Metadata metadata = new Metadata();
            // Gives Tika CP1250 as the charset hint for the input.
            metadata.set("Content-Encoding", "CP1250");
            TikaInputStream inS = TikaInputStream.get(file, metadata);

            Tika tika = new Tika();
            // parseToString returns at most 10,485,760 characters; longer text is cut off.
            tika.setMaxStringLength(10 * 1024 * 1024);
            String txt = tika.parseToString(inS, metadata);

            // strip format, private-use, surrogate, unassigned and most control characters
            Pattern p = Pattern.compile("[\\p{Cf}\\p{Co}\\p{Cs}\\p{Cn}\\x00-\\x09\\x0b-\\x1f]");
            // The ranges keep line feed (0x0a) but drop tab (0x09) and carriage return (0x0d), so
            // CRLF line ends become LF.
            Matcher remove = p.matcher(txt);
            txt = remove.replaceAll("");

            // FileWriter encodes with the platform default charset.
            try (FileWriter fileWriter = new FileWriter(outfilename)) {
                try (BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                    bufferedWriter.write(txt);
                }
            } catch (IOException exception) {
                Logger.getLogger(Converter.class.getName()).log(Level.SEVERE, "Problems with writing: " + outfilename, exception);
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Converter.class.getName()).log(Level.WARNING, "File not found", ex.getMessage());
        } catch (IOException | TikaException ex) {
            Logger.getLogger(Converter.class.getName()).log(Level.WARNING, "Porblems in Tika processing", ex.getMessage());
        } finally {
            Logger.getLogger(Converter.class.getName()).log(Level.INFO, "Finished: " + outfilename);
            // Runs on success and on every caught failure, so a failed file still frees its worker
            // slot and still logs "Finished".
            semaphore.release();
        }
        // Runs after the finally block whether or not conversion succeeded, and the result of
        // delete is ignored.
        if (del) {
            file.delete();
        }
    }
}
