/*
 * Runs one NLP task on its own thread. The constructor parses the XML description into a source
 * type, a source string and an ordered list of tool name/option pairs, and rejects any description
 * missing one of them. run() turns the source into stored file ids through NLPTool and sends each
 * id through every tool on a fixed pool of at most MAX_THREADS threads. It then keeps the single
 * final id, or a zip of all of them, as the result. Status getters read volatile fields and an
 * atomic counter, so other threads can poll them during run(); endTime being set marks the end.
 */
package pl.edu.elravia.nlpengine;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.edu.elravia.nlptools.NLPTool;
import pl.edu.elravia.nlptools.NLPToolException;

/**
 * One task: reads its description (XML), stores the input through NLPTool and runs each tool in
 * order on every input file, on up to 8 threads.
 */
public class NLPEngine extends Thread {

    private static final int MAX_THREADS = 8;

    private final Date startingTime = new Date();
    private final String sourceIP;
    private final SourceType sourceType;
    private final String source;
    /**
     * Filled by the constructor in the order the tool elements appear; run() only reads it.
     */
    private final List<String[]> tools = new ArrayList<>();   // name, options

    /**
     * Incremented by every pool thread after each finished tool run, hence atomic, while steps is
     * written once.
     */
    private final AtomicInteger stepsDone = new AtomicInteger();
    /**
     * Zero until the files are known, so getProgress() reports 0 while downloading or unzipping,
     * and also after an early failure.
     */
    private volatile int steps = 0;
    private volatile int numberOfThreads = 1;
    private volatile ExecutorService pool;
    /**
     * Null until run() ends in any way; isFinished() and processingTime() rely on that.
     */
    private volatile Date endTime;
    private volatile String result = "";
    private volatile String error = "";
    private volatile boolean stopped;

    public NLPEngine(String data, String ip) throws NLPEngineException {
        sourceIP = ip;
        Element task;
        try {
            task = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(data))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            throw new NLPEngineException("Wrong task description: " + ex.getMessage());
        }
        // getElementsByTagName searches all descendants, so the first source element anywhere is
        // used and later ones are ignored.
        Element src = (Element) task.getElementsByTagName("source").item(0);
        if (src == null) {
            throw new NLPEngineException("No source");
        }
        try {
            // getAttribute gives an empty string for a missing attribute and valueOf is
            // case-sensitive, so a missing, empty or differently cased type all land here, e.g.
            // "Missing or unknown source type: FTP".
            sourceType = SourceType.valueOf(src.getAttribute("type"));
        } catch (IllegalArgumentException ex) {
            throw new NLPEngineException("Missing or unknown source type: " + src.getAttribute("type"));
        }
        source = src.getTextContent().trim();
        if (source.isEmpty()) {
            throw new NLPEngineException("Empty source");
        }
        NodeList list = task.getElementsByTagName("tool");
        for (int i = 0; i < list.getLength(); i++) {
            Element tool = (Element) list.item(i);
            // A tool without a name attribute is kept with an empty name; a tool without text gets
            // empty options.
            tools.add(new String[]{tool.getAttribute("name"), tool.getTextContent().trim()});
        }
        if (tools.isEmpty()) {
            throw new NLPEngineException("No tool");
        }
    }

    @Override
    public void run() {
        try {
            NLPTool tool = new NLPTool();
            List<String> ids = new ArrayList<>();
            List<String> names = new ArrayList<>();
            switch (sourceType) {
                case URL:
                    ids.add(tool.saveURL(source));
                    break;
                case FILEID:
                    ids.add(source);
                    break;
                case URLZIP:
                    tool.unzipFile(tool.saveURL(source), ids, names);
                    break;
                case dSpaceZIP:
                    tool.unzipFile(tool.getDspaceZipPath(source), ids, names);
                    break;
                case dSpace:
                    // Limit 3 keeps further slashes in the last part, e.g. "123/45/a/b.txt" gives
                    // "123", "45", "a/b.txt"; fewer than three parts leave the id empty and fail
                    // the task.
                    String[] parts = source.split("/", 3);
                    String id = parts.length < 3 ? "" : tool.dspacenfs2booking(parts[0], parts[1], parts[2]);
                    if (id.isEmpty()) {
                        throw new NLPToolException("No dSpace file: " + source);
                    }
                    ids.add(id);
            }
            // Total tool runs, e.g. 2 files and 3 tools give 6 steps.
            steps = ids.size() * tools.size();
            // No more threads than files; a zip with no entries gives 0 here, raised to 1 below
            // because a fixed pool needs at least one thread.
            numberOfThreads = Math.min(ids.size(), MAX_THREADS);
            pool = Executors.newFixedThreadPool(Math.max(numberOfThreads, 1));
            List<Future<String>> futures = new ArrayList<>();
            for (String id : ids) {
                // Each file's whole tool chain is one pool task, so a file's tools stay in order
                // while files run in parallel.
                futures.add(pool.submit(() -> process(id)));
            }
            String[] results = new String[ids.size()];
            for (int i = 0; i < results.length; i++) {
                // Gathered in submission order so results keep the order of ids; get() blocks
                // until that chain ends and rethrows its failure as ExecutionException.
                results[i] = futures.get(i).get();
            }
            // names stays empty for the single-file sources, which take the first branch.
            result = results.length == 1 ? results[0] : tool.zipFiles(results, names.toArray(new String[0]));
        } catch (ExecutionException ex) {
            // Unwrapping keeps the tool's own message, e.g. "File not found: <path>", as the error
            // text.
            fail(ex.getCause());
        } catch (Exception ex) {
            fail(ex);
        } finally {
            // The pool is null if the source step failed; shutdownNow interrupts chains still
            // running after another file failed.
            if (pool != null) {
                pool.shutdownNow();
            }
            // Applied last so a stop overrides whatever fail() recorded from the interrupt, such
            // as an InterruptedException from get().
            if (stopped) {
                error = "Stopped";
            }
            // Written after result and error, so a poller that sees isFinished() true also sees
            // their final values.
            endTime = new Date();
        }
    }

    private String process(String id) throws NLPToolException {
        for (String[] tool : tools) {
            // Each tool's output id is the next tool's input.
            id = new NLPTool(tool[0]).processFile(id, tool[1]);
            stepsDone.incrementAndGet();
        }
        return id;
    }

    private void fail(Throwable ex) {
        Logger.getLogger(NLPEngine.class.getName()).log(Level.WARNING, "Task failed", ex);
        // Some exceptions have a null message; toString still gives the class name.
        error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
    }

    public void killprocessing() {
        // Set before interrupting so run()'s finally block reports "Stopped".
        stopped = true;
        // Wakes the engine thread, which is normally blocked in Future.get().
        interrupt();
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    public Date getStartingTime() {
        return startingTime;
    }

    public int getNumberOfThreads() {
        return numberOfThreads;
    }

    // seconds from the start to the end, or to now while running
    public double processingTime() {
        // Milliseconds over 1000.0, e.g. 1500 ms elapsed gives 1.5.
        return ((endTime != null ? endTime : new Date()).getTime() - startingTime.getTime()) / 1000.0;
    }

    public boolean isFinished() {
        return endTime != null;
    }

    public boolean isError() {
        return !error.isEmpty();
    }

    public String getError() {
        return error;
    }

    public String getResult() {
        return result;
    }

    // percent of the tool runs done
    public int getProgress() {
        // Integer arithmetic: 4 of 6 steps gives 400 / 6 = 66.
        return steps == 0 ? 0 : 100 * stepsDone.get() / steps;
    }

    public String getsourceIP() {
        return sourceIP;
    }

    public String getXMLStatus() throws NLPEngineException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("task");
            doc.appendChild(root);
            // The error is checked first, so a failed or stopped task reads ERROR even though it
            // has finished; the start time uses the default time zone with no zone mark.
            String[][] fields = {
                {"status", isError() ? "ERROR" : isFinished() ? "DONE" : "PROCESSING"},
                {"starttime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(startingTime)},
                {"numberofthreads", "" + numberOfThreads},
                {"time", "" + processingTime()},
                {"progress", "" + getProgress()},
                {"result", result},
                {"error", error}};
            for (String[] field : fields) {
                Element e = doc.createElement(field[0]);
                e.setTextContent(field[1]);
                root.appendChild(e);
            }
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (ParserConfigurationException | TransformerException ex) {
            throw new NLPEngineException(ex.getMessage());
        }
    }
}
