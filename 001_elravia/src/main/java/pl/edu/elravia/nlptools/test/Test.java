/*
 * Benchmarks remote NLP services on every file in the /test/ resource folder, measuring each stage
 * in seconds with the nested Stopwatch. The constructor lists and sorts the files once, and test,
 * paralleltest and testall all reach them through that shared array. test and paralleltest take a
 * 1-based file index, and any index below 1 returns the column headers instead of timings. Each
 * stage passes the id returned by one NLPTool call into the next call, so the order of calls
 * inside each method matters. testall gathers one HTML row per file from onetest.
 */
package pl.edu.elravia.nlptools.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.comparator.SizeFileComparator;

import pl.edu.elravia.nlptools.NLPTool;
import pl.edu.elravia.nlptools.NLPToolException;
import pl.edu.elravia.nlptools.Status;

public class Test {

    public final static String TEST_PATH = "/test/";

    /**
     * Sorted by ascending size in the constructor, so index 1 in test and paralleltest is always
     * the smallest file.
     */
    private File[] listOfFiles;

    public Test() {
        File folder = new File(getClass().getResource(TEST_PATH).getPath());
        listOfFiles = folder.listFiles();
        Arrays.sort(listOfFiles, SizeFileComparator.SIZE_COMPARATOR);
    }


    /**
     * Joins the trimmed, non-empty lines of 16.txt with no separator, so lines "ab" and " cd "
     * become "abcd". A read error is logged and rethrown as NLPToolException, and the reader is
     * closed in finally either way.
     */
    public String load() throws NLPToolException {
        String text = "";

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream(TEST_PATH + "/16.txt"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    text += line;
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            throw new NLPToolException("Failed reading the file");
        }finally {
            try {
                if(reader!=null)
                    reader.close();
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
        return text;
    }

    /**
     * Delegates to onetest1, so each result has five entries: the header names when i is below 1,
     * otherwise timings for file i.
     */
    public List<String> test(int i) throws NLPToolException {
        List<String> res = onetest1(i);
        return res;
    }

    /**
     * Prosty stoper mierzący czas w sekundach.
     */
    static class Stopwatch {

        /**
         * Epoch milliseconds taken at the last reset, so end measures only the time since then.
         */
        long startTime;
        public Stopwatch() {
            reset();
        }
        
        public void reset() {
            startTime = System.currentTimeMillis();
        }
        
        /**
         * Converts milliseconds to seconds, for example 1500 ms gives 1.5.
         */
        public double end() {
            long stopTime = System.currentTimeMillis();
            long elapsedTime = stopTime - startTime;
            return elapsedTime/1000.0;
        }
    } 

    /**
     * Empty lines are skipped, but their separator is still appended, and every line gets a
     * trailing separator. With newline true, lines "a", "" and "b" give "a\n\nb\n".
     */
    private String readFile(String path, boolean newline) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(path));
        try {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                if (!line.equalsIgnoreCase("")) {
                    sb.append(line);
                }
                if (newline) {
                    sb.append("\n");
                } else {
                    sb.append(" ");
                }
                line = br.readLine();
            }
            return sb.toString();
        } finally {
            br.close();
        }
    }

    /**
     * Returns HTML cells in this order: text length, setup, tagging, WSD or a blank, chunker,
     * download. After an IOException the stack trace is printed and the cells built so far are
     * returned.
     */
    private String onetest(File file) throws NLPToolException {
        String tekst = "";
        Stopwatch t = new Stopwatch();
        double czas = 0.0;
        try {
            String tekst1 = readFile(file.getAbsolutePath(), true);
            tekst = "<td>"+tekst1.length()+"</td>";

            NLPTool wcrft = new NLPTool("wcrft2");
            NLPTool wsd = new NLPTool("wsd");
            NLPTool chunker = new NLPTool("chunker");
            
            // The stopwatch was not reset after construction, so this first time covers reading
            // the file and creating the three tools.
            czas = t.end(); tekst+= "<td>"+czas+"</td>";
            t.reset();
            String id = wcrft.saveText(tekst1);
            id = wcrft.processFile(id);
            czas = t.end(); tekst+= "<td>"+czas+"</td>";
            t.reset();
            // WSD runs only on texts shorter than 5000 characters. A longer text gets a
            // non-breaking-space cell, which keeps the columns aligned with the header.
            if (tekst1.length() < 5000) {
                id = wsd.processFile(id);
                czas = t.end(); tekst+= "<td>"+czas+"</td>";
            }else{
                tekst+= "<td>"+"&nbsp;"+"</td>";
            }

            // The text is uploaded and tagged a second time, outside the timing, so the chunker
            // works on tagger output and not on WSD output.
            id = wcrft.saveText(tekst1);
            id = wcrft.processFile(id);
            t.reset();
            id = chunker.processFile(id);
            czas = t.end(); tekst+= "<td>"+czas+"</td>";
            t.reset();
            // The download is timed on the id returned by the chunker.
            wsd.readFile(id);
            czas = t.end(); tekst+= "<td>"+czas+"</td>";
            t.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tekst;
    }
    /**
     * Uploads count copies of one file, starts a tagging task for each copy and polls until all of
     * them are done. It returns six entries to match its own header row.
     */
    public List<String> paralleltest(int ID, int count) throws NLPToolException {
        ArrayList<String> tekst = new ArrayList<String>();
        Stopwatch t = new Stopwatch();
        double czas = 0.0;
        if(ID < 1){
            tekst.add("Size");
            tekst.add("Upload");
            tekst.add("WCRFT2");
            tekst.add("WSD");
            tekst.add("CHUNKER");
            tekst.add("Download");
        }else{
            try {
                File file = listOfFiles[ID-1];

                String tekst1 = readFile(file.getAbsolutePath(), true);
                tekst.add("" + tekst1.length());

                NLPTool wcrft = new NLPTool("wcrft2");

                czas = t.end();
                tekst.add("" + czas);
                String[] taskids = new String[count];
                String[] ids = new String[count];
                boolean[] taskfinished = new boolean[count];
                // Uploads happen after the Upload cell was recorded and before the reset, so no
                // cell includes their time.
                for(int i=0;i<count;i++){
                    taskfinished[i]=false;
                    ids[i]= wcrft.saveText(tekst1);
                }
                t.reset();
                for(int i=0;i<count;i++){
                    taskids[i] = wcrft.startTask(ids[i]);
                }
                // odpytuje serwer, dopóki wszystkie zadania nie są gotowe
                boolean rep = true;
                // Polls every 100 ms. rep starts false on each pass and becomes true when any
                // unfinished task is not yet DONE, so the loop ends once every task has reported
                // DONE.
                while (rep){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Test.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    rep = false;
                    for(int i=0;i<count;i++){
                        if(!taskfinished[i]) {
                            Status st = wcrft.check(taskids[i]);
                            if (st.isReady()) {
                                taskfinished[i]=true;
                                // Once a task is done, its slot holds the result value from Status
                                // in place of the task id.
                                taskids[i]=st.getValue();
                            }else{
                                rep = true;
                            }
                        }
                    }
                }
                czas = t.end();
                // Reports the average time per task, for example 4 tasks finishing in 2.0 s give
                // 0.5.
                tekst.add("" + czas/count);
                t.reset();
                // No WSD or chunker step runs here, so those cells stay empty.
                tekst.add("");
                tekst.add("");
                // The stopwatch is reset and read straight away with no download in between, so
                // this cell is close to zero.
                t.reset();
                czas = t.end();
                tekst.add("" + czas);
                t.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tekst;
    }    
    /**
     * Works like onetest but without the chunker, and returns a list of five entries in the order
     * of its header row.
     */
    private List<String> onetest1(int ID) throws NLPToolException {
        ArrayList<String> tekst = new ArrayList<String>();
        Stopwatch t = new Stopwatch();
        double czas = 0.0;
        if(ID < 1){
            tekst.add("Size");
            tekst.add("Upload");
            tekst.add("WCRFT2");
            tekst.add("WSD");
            tekst.add("Download");
        }else{
            try {
                File file = listOfFiles[ID-1];

                String tekst1 = readFile(file.getAbsolutePath(), true);
                tekst.add("" + tekst1.length());

                NLPTool wcrft = new NLPTool("wcrft2");
                NLPTool wsd = new NLPTool("wsd");

                czas = t.end();
                tekst.add("" + czas);
                t.reset();
                String id = wcrft.saveText(tekst1);
                id = wcrft.processFile(id);
                czas = t.end();
                tekst.add("" + czas);
                t.reset();
                if (tekst1.length() < 5000) {
                    id = wsd.processFile(id);
                    czas = t.end();
                    tekst.add("" + czas);
                } else {
                    // An empty entry keeps the list at five entries when WSD is skipped.
                    tekst.add("");
                }
                t.reset();
                // Downloads the WSD result or, for texts of 5000 characters or more, the tagger
                // result, because id was only replaced when WSD ran.
                wsd.readFile(id);
                czas = t.end();
                tekst.add("" + czas);
                t.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tekst;
    }    

    /**
     * Builds an HTML table whose six header cells match the six cells onetest returns for each
     * file, in file-size order.
     */
    public String testall() throws NLPToolException {
            String out = "<html><table border=\"1\"><tr><td>Rozmiar</td><td>Upload</td><td>WCRFT2</td><td>WSD</td><td>Chunker</td><td>Download</td></tr>";
            for(int i=0;i<listOfFiles.length;i++) {
                 out += "<tr>"+onetest(listOfFiles[i])+"</tr>";
            }
            out += "</table></body></html>";
            return out;
    }

}
