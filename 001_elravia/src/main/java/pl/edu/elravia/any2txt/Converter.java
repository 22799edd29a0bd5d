package pl.edu.elravia.any2txt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;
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

    private final String outfilename;
    private final String filename;
    private final boolean del;
    private static Semaphore semaphore;

    public static void main(String[] args) {
        tool();
    }

    public Converter(String filename, String outfilename, boolean del) {
        this.filename = filename;
        this.del = del;
        this.outfilename = outfilename;
    }

    /**
     * Main loop: polls the Tasker for file ids and hands them to worker threads.
     */
    public static void tool() {

        try {
            IniFile init;
            init = new IniFile("config.ini");
            String toolname = init.getString("path", "tool", "error");
            Logger.getLogger(Converter.class
                    .getName()).log(Level.INFO, "Starting tool: " + toolname);
            Integer workers_number = Integer.parseInt(init.getString("options", "workers_number", "8"));
            String url = init.getString("path", "url", "error");
            String root = init.getString("path", "root", "error");
            String process = root + toolname + "/" + init.getString("path", "process", "error");
            String done = root + toolname + "/" + init.getString("path", "done", "error");

            String json_i = "{\"tool\":\"" + toolname + "\"}";
            Client client = ClientBuilder.newClient();
            Response res;
            JSONObject resultJSON;
            String fileid;
            String ui = "";
            semaphore = new Semaphore(workers_number);

            Logger.getLogger(Converter.class
                    .getName()).log(Level.INFO, toolname + " started with url: " + url + " and " + workers_number + " workers !");

            while (true) {

                try {
                    res = client.target(url).request().post(Entity.entity(json_i, "application/json"));
                    ui = res.readEntity(String.class);
                    resultJSON = new JSONObject(ui);
                    fileid = resultJSON.getString("task");
                    if (fileid.isEmpty()) {
                        Thread.sleep(200);
                    } else {
                        processFile(process + fileid, done + fileid, true);
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(Converter.class.getName()).log(Level.WARNING, "Wrong request from Tasker", ui);
                    Thread.sleep(10000);
                } catch (Exception ex) {
                    Logger.getLogger(Converter.class.getName()).log(Level.WARNING, "Problems with connection to Tasker", ex.getMessage());
                    Thread.sleep(10000);
                }
            }
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(Converter.class
                    .getName()).log(Level.SEVERE, "any2txt stoped!", ex);
            return;
        }
    }

    /**
     * simple testing function
     */
    public static void test() {
        System.out.println("Testing!");
        semaphore = new Semaphore(8);
        try {
            tprocessFile("/home/user1/any2txt_test/in/4.txt", "/home/user1/any2txt_test/out/test4_n.txt", false);
            tprocessFile("/home/user1/test5.txt", "/home/user1/any2txt_test/out/test6.txt", false);
            tprocessFile("/home/user1/any2txt_test/in/160.txt", "/home/user1/any2txt_test/out/test8.txt", false);
        } catch (InterruptedException ex) {
            Logger.getLogger(Converter.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("Finihed!");
    }

    /**
     * Static interface to test processFile
     *
     * @throws InterruptedException
     */
    public static void tprocessFile(String filename, String outfilename, boolean del) throws InterruptedException {
        processFile(filename, outfilename, del);
    }

    /**
     * Main processing job: waits for a free worker slot and starts a converter thread.
     *
     * @throws InterruptedException
     */
    public static void processFile(String filename, String outfilename, boolean del) throws InterruptedException {
        Converter con = new Converter(filename, outfilename, del);
        semaphore.acquire();
        con.start();
    }

    /**
     * Here file is processed by Tika and nonprint chars are removed.
     */
    @Override
    public void run() {
        Logger.getLogger(Converter.class
                .getName()).log(Level.INFO, "Processing: " + this.filename);
        File file = new File(this.filename);
        try {
            Metadata metadata = new Metadata();
            metadata.set(Metadata.CONTENT_ENCODING, "CP1250");
            TikaInputStream inS = TikaInputStream.get(file, metadata);
            Tika tika = new Tika();
            tika.setMaxStringLength(10 * 1024 * 1024);
            String txt = tika.parseToString(inS, metadata);
            Pattern p = Pattern.compile("[\\p{Cf}\\p{Co}\\p{Cs}\\p{Cn}\\x00-\\x09\\x11-\\x1f]");
            txt = p.matcher(txt).replaceAll("");
            try (FileWriter fileWriter = new FileWriter(outfilename);
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                bufferedWriter.write(txt);
            } catch (IOException exception) {
                Logger.getLogger(Converter.class
                        .getName()).log(Level.SEVERE, "Problems with writing: " + this.outfilename, exception);
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Converter.class
                    .getName()).log(Level.WARNING, "File not found", ex.getMessage());
        } catch (IOException | TikaException ex) {
            Logger.getLogger(Converter.class
                    .getName()).log(Level.WARNING, "Porblems in Tika processing", ex.getMessage());
        } finally {
            Logger.getLogger(Converter.class
                    .getName()).log(Level.INFO, "Finished: " + this.outfilename);
            semaphore.release();
        }
        if (del) {
            file.delete();
        }
    }
}
