/*
 * Tests NLPTool directly: storing text, bytes and URLs as file ids, running tools, packing zips,
 * coding ids, the dSpace folder and upload, user folders and the timing reports. File ids are file
 * paths, so text() reads results straight from disk. All tests share one temp folder created after
 * the Servers environment is up.
 */
package pl.edu.elravia.nlptools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.edu.elravia.Servers;
import stubs.DSpace;

/**
 * NLPTool against the Tasker stand-in, its tagger stand-in and the any2txt worker.
 */
public class NLPToolTest {

    private static Path dir;
    /**
     * JUnit builds a new instance for each test method, so each gets its own wcrft2 tool.
     */
    private final NLPTool tool = new NLPTool("wcrft2");

    @BeforeClass
    public static void start() throws Exception {
        Servers.start();
        dir = Paths.get(Servers.folder("nlptool"));
    }

    private static String text(String fileID) throws Exception {
        return Files.readString(Paths.get(fileID));
    }

    private static void fails(String message, ThrowingRunnable call) {
        try {
            call.run();
            // fail throws an AssertionError, which is not an Exception, so it escapes the catch
            // below.
            fail("expected: " + message);
        } catch (Exception ex) {
            // A null expected message matches only a failure without a message.
            assertEquals(message, ex.getMessage());
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void storesAndReadsInput() throws Exception {
        String id = tool.saveText("Ala ma kota.\nKot ma Ale.");
        assertEquals("Ala ma kota.\nKot ma Ale.", tool.readFile(id).toString());
        byte[] bytes = {0, 1, 2, (byte) 255};
        assertArrayEquals(bytes, tool.readFileBinary(tool.saveBinary(bytes)));
        assertArrayEquals(bytes, tool.readFileBinary(tool.saveBinary(new ByteArrayInputStream(bytes))));
        assertEquals("Ala ma kota.\nKot ma Ale.", text(tool.saveURL(Paths.get(id).toUri().toString())));
        // Counting /proc/self/fd entries (Linux only) around 20 saves checks that saveURL does not
        // leave a stream open each time.
        long open = openFiles();
        for (int i = 0; i < 20; i++) {
            tool.saveURL(Paths.get(id).toUri().toString());
        }
        assertTrue(openFiles() < open + 20);
    }

    private static long openFiles() throws Exception {
        try (Stream<Path> files = Files.list(Paths.get("/proc/self/fd"))) {
            return files.count();
        }
    }

    @Test
    public void saveURLFailsOnMalformedAndUnreachableURL() {
        fails("Wrong URL nope", () -> tool.saveURL("nope"));
        fails("Problems with saving data from: http://localhost:1/x", () -> tool.saveURL("http://localhost:1/x"));
        // Expects an exception whose message is null.
        fails(null, () -> tool.readFile(dir.resolve("missing").toString()));
    }

    @Test
    public void runsTools() throws Exception {
        String id = tool.saveText("Ala ma kota");
        String task = tool.startTask(id);
        Status status = tool.check(task);
        // The task may still be waiting or already done when checked.
        assertTrue(status.isWaiting() || status.isReady());
        assertEquals("Ala\nma\nkota\n", text(tool.finishTask(task)));
        assertEquals("Ala\nma\nkota\n", text(tool.processFile(id, "{\"model\":\"default\"}")));
        assertEquals("Ala\nma\nkota\n", text(new NLPTool("wsd").processText(id)));

        String html = tool.saveText("<html><body><p>Ala ma kota</p></body></html>");
        assertEquals("Ala ma kota", text(new NLPTool("any2txt").processFile(html)).trim());
        fails("File not found: " + dir.resolve("missing"), () -> tool.processFile(dir.resolve("missing").toString()));

        NLPTool any2txt = new NLPTool("any2txt");
        String failed = any2txt.startTask(tool.saveText("%PDF-1.4\nbroken"));
        // Polls up to 100 times at 100 ms, about 10 seconds, until the broken PDF is no longer
        // waiting.
        for (int i = 0; i < 100 && any2txt.check(failed).isWaiting(); i++) {
            Thread.sleep(100);
        }
        fails("Tool: any2txt error: No result of any2txt", () -> any2txt.finishTask(failed));
    }

    @Test
    public void packsFiles() throws Exception {
        Path zip = dir.resolve("pack.zip");
        Servers.zip(zip, "a", "b/c");
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        tool.unzipFile(zip.toString(), ids, names);
        // Each name gets .txt and a '/' becomes '%', so "b/c" gives "b%c.txt".
        assertEquals(List.of("a.txt", "b%c.txt"), names);
        assertEquals("tekst b/c", text(ids.get(1)));

        String[] idArray = ids.toArray(new String[0]);
        // Only one name for two ids: the second entry falls back to its index, "1".
        String packed = tool.zipFiles(idArray, new String[]{"first"});
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get(packed)))) {
            assertEquals("first", in.getNextEntry().getName());
            assertEquals("tekst a", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("1", in.getNextEntry().getName());
        }
        String linked = tool.dirFiles(idArray, names.toArray(new String[0]));
        // The '%' shows up as %25 in the linked file's name.
        assertEquals("tekst b/c", text(linked + "/b%25c.txt"));
        fails("Problems in unziping", () -> tool.unzipFile(dir.resolve("missing.zip").toString(), ids, names));
    }

    @Test
    public void codesFileIds() throws Exception {
        String id = "/tmp/tasker/files/1";
        assertEquals(id, tool.decrypt(tool.encrypt(id)));
        // encrypt yields only 0-9 and a-v, the 32 digits of base 32; encrypt1 yields Base64url
        // characters.
        assertTrue(tool.encrypt(id).matches("[0-9a-v]+"));
        String coded = tool.encrypt1(id);
        assertTrue(coded.matches("[A-Za-z0-9_-]+"));
        assertEquals(id, tool.decrypt1(coded));
        fails("Wrong format of file id", () -> tool.decrypt("!!"));
        // A coded id missing its first character fails with the same message as a malformed one.
        fails("Wrong format of file id", () -> tool.decrypt1(coded.substring(1)));
    }

    @Test
    public void readsAndWritesDspaceFolder() throws Exception {
        Path nfs = Paths.get(tool.dspaceNSF);
        // The zip sits at <first part>/<second part>/wlw_ccl.zip under the dSpace NFS root.
        Servers.zip(nfs.resolve("123/45/wlw_ccl.zip"), "a.ccl", "b.ccl");
        assertEquals(nfs + "/123/45/wlw_ccl.zip", tool.getDspaceZipPath("123/45"));
        fails("Wrong dSpace repo ID", () -> tool.getDspaceZipPath("12/45"));

        assertEquals("tekst b.ccl", text(tool.readdspacenfs1("123/45") + "/b.ccl.txt"));
        String[] ids = new String[1];
        tool.getCCLFromDspace("123/45", ids, new String[]{"b.ccl"});
        assertEquals("tekst b.ccl", text(ids[0]));
        fails("Corpus 999/1 is not processed in DSpace", () -> tool.getCCLFromDspace("999/1", ids, new String[0]));
        // a.txt is matched to the entry a.ccl; a wrong repo id yields an empty string, not an
        // exception.
        assertEquals("tekst a.ccl", text(tool.dspacenfs2booking("123", "45", "a.txt")));
        assertEquals("", tool.dspacenfs2booking("12", "45", "a.txt"));

        // Only the last segment, out.ccl, is used inside 123/46.
        tool.upload2dspacenfs(ids[0], "123", "46", "some/dir/out.ccl");
        assertEquals("tekst b.ccl", text(nfs + "/123/46/out.ccl"));
    }

    @Test
    public void uploadsToDspace() throws Exception {
        Path folder = Paths.get(Servers.folder("dspace"));
        DSpace.start(19220, folder.toString());
        // Set after the DSpace server listens and before the uploader is built.
        System.setProperty("nlptools.dspaceURL", "http://localhost:19220/");
        NLPTool uploader = new NLPTool();

        uploader.upload2dspace(tool.saveText("Ala ma kota"), "123", "45", "ala.txt", "opis");
        assertEquals("Ala ma kota", text(folder + "/123/45/ala.txt"));
        fails("File error: File is not a normal file.", () -> uploader.upload2dspace(dir.resolve("missing").toString(), "123", "45", "ala.txt", "opis"));

        uploader.upload2dspace1(tool.saveText("<html><body><p>Ala ma kota</p></body></html>"), "123", "45", "opis");
        JSONObject entry = new JSONObject(text(folder + "/123/45/entries.json"));
        String url = entry.getString("file_url");
        // The last segment of file_url decodes with decrypt to the processed text's id.
        String result = tool.decrypt(url.substring(url.lastIndexOf('/') + 1));
        assertEquals("Ala\nma\nkota\n", text(result));
        assertEquals("opis", entry.getString("file_description"));
    }

    @Test
    public void managesUserFolders() throws Exception {
        assertTrue(tool.createDir("jan", ""));
        assertTrue(tool.createDir("jan", "korpus"));
        assertEquals(List.of("korpus"), tool.getUserDirList("jan", ""));
        Path source = Files.createDirectories(dir.resolve("source"));
        Files.writeString(source.resolve("a.txt"), "tekst");
        String copy = tool.copyData("jan", "kopia", source.toString());
        assertEquals("tekst", text(copy + "/a.txt"));

        // Names leading out with .. are refused: false from createDir, null from copyData, an
        // empty list from getUserDirList.
        assertFalse(tool.createDir("jan", "../ewa"));
        assertNull(tool.copyData("jan", "../../etc", source.toString()));
        assertNull(tool.copyData("jan", "brak", dir.resolve("missing").toString()));
        assertEquals(List.of(), tool.getUserDirList("..", ""));
    }

    @Test
    public void timingRunPrintsEachRound() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures standard output so Timer's "label: seconds s" lines printed by main can be
        // matched.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            NLPTool.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String printed = out.toString("UTF-8");
        // Splitting with limit -1 gives one piece more than matches, so this counts ten rounds
        // with a non-empty result.
        assertEquals(10, printed.split("Rozmiar wyniku [1-9]", -1).length - 1);
        assertTrue(printed, printed.matches("(?s).*Zaladowanie pliku: [0-9.]+ s\nZaladowanie zadania: .*Wykonanie: .*Pobranie wyniku: .*Calosc: .*"));
    }

    @Test
    public void timingReportRunsOverTestFiles() throws Exception {
        pl.edu.elravia.nlptools.test.Test report = new pl.edu.elravia.nlptools.test.Test();
        assertTrue(report.load().startsWith("Na osiedlu wrze jak w ulu.Ludzie"));
        assertEquals(List.of("Size", "Upload", "WCRFT2", "WSD", "Download"), report.test(0));
        assertEquals("25", report.test(1).get(0));
        assertEquals(report.paralleltest(0, 2).size(), report.paralleltest(3, 2).size());
        String html = report.testall();
        // Four <tr> tags give five pieces, so three rows besides the first.
        assertEquals(3, html.split("<tr>").length - 2);
        assertTrue(html.endsWith("</table></body></html>"));
    }
}
