/*
 * Prepares the shared test environment once per JVM, whichever test class calls start() first. It
 * sets the two folder properties before calling Tasker.main and launching Converter as a separate
 * Java process with this JVM's classpath and the any2txt project as working directory. The helpers
 * create unique folders and input files for tests.
 */
package pl.edu.elravia;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.Tasker;

/**
 * Starts, once per test run, the Tasker stand-in and the any2txt worker (Converter's main in
 * 002_any2txt, with its config.ini), and points NLPTool's folders at target/.
 */
public class Servers {

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Set before the work, so a setup that throws is not retried by later callers.
        started = true;
        System.setProperty("nlptools.dspaceNSF", folder("dspace-nfs"));
        System.setProperty("nlptools.userNSF", folder("users"));
        Tasker.main(new String[0]);
        Process worker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "pl.edu.elravia.any2txt.Converter")
                .directory(new File("../002_any2txt")).redirectErrorStream(true)
                .redirectOutput(new File("target/any2txt.log")).start();
        // Ends the worker process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(worker::destroy));
    }

    public static String folder(String name) throws Exception {
        // Creates target if absent, then a new uniquely named folder whose name starts with the
        // given prefix.
        return Files.createTempDirectory(Files.createDirectories(Paths.get("target")).toAbsolutePath(), name).toString();
    }

    public static String write(Path file, String text) throws Exception {
        Files.writeString(file, text);
        // Returns a file: URI so the file can serve as a URL source.
        return file.toUri().toString();
    }

    // a zip holding, for each name, the text "tekst <name>"
    public static void zip(Path zip, String... entries) throws Exception {
        // A name with '/', like "b/c", becomes a nested entry path inside the zip.
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            for (String name : entries) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("tekst " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
