/*
 * Wraps a remote task service and shared file storage so callers can run NLP tools on text, files
 * and archives. booking obtains a fresh storage ID that doubles as a file path. The save and unzip
 * methods write content under that ID. startTask posts a job for this instance's serviceName,
 * finishTask polls check until the job leaves the waiting state, and the returned result ID is
 * read back with readFile or readFileBinary. Other helpers pack booked files into a zip or a
 * linked directory, read and write archives on the dspaceNSF mount, upload over HTTP, and work
 * inside per-user folders that resolveUserPath keeps under userNSF.
 */
package pl.edu.elravia.nlptools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds its own JAX-RS Client. Methods that need a second tool, such as processText
 * and upload2dspace1, build extra NLPTool instances rather than switching serviceName. serviceName
 * is final, so it cannot be switched.
 */
public class NLPTool {
    /**
     * The tool name placed in the "tool" field of every startTask request. It is null when the
     * no-argument constructor is used.
     */
    private final String serviceName;
    /**
     * Sent as the "username" of every booking request, so all bookings from this class share one
     * user.
     */
    private final String userName = "default";
    /**
     * Passed as the byte count to FileChannel.transferFrom in saveURL. Because the source channel
     * is blocking, the copy then runs until the download stream ends.
     */
    public static final long MAX_Length= Long.MAX_VALUE;  // max length of data read from URL

    /**
     * Shared by booking, check, startTask and upload2dspace1 for their JSON POSTs.
     */
    private final Client client;

    /**
     * Base of the "booking", "checking" and "confirmation" endpoints. It must end with a slash,
     * because endpoint names are appended directly.
     */
    private final String nlptoolURL="http://localhost:8090/";
    /**
     * Read once per instance from a system property. The "dspace/..." endpoint paths are appended
     * to it, so the value needs a trailing slash.
     */
    private final String dspaceURL=System.getProperty("nlptools.dspaceURL", "http://203.0.113.10:9220/");
    /**
     * Root of the repository tree on the file system. Archives are expected at
     * dspaceNSF/repo/item/wlw_ccl.zip, and uploads are copied to dspaceNSF/repo/item/.
     */
    public final String dspaceNSF=System.getProperty("nlptools.dspaceNSF", "/public-dspace");  // NSF mount point for dspace
    /**
     * Root under which every user folder lives. resolveUserPath refuses any path that normalises
     * outside userNSF/userid.
     */
    private final String userNSF=System.getProperty("nlptools.userNSF", "/mnt/users");  // NSF mount point for users files
    

    /**
     * The serviceName given here is the tool that startTask asks the engine to run.
     */
    public NLPTool(String serviceName) {
        this.serviceName = serviceName;

        // A new client per instance. Nothing in this class closes it.
        client = ClientBuilder.newClient();
    }

    /**
     * Suitable for storage, zip and upload helpers only. startTask would send a null tool name,
     * and processText would throw on serviceName.equals.
     */
    public NLPTool() {
        this.serviceName = null;

        client = ClientBuilder.newClient();
    }

    // base path for stored files; empty by default
    public String getNFSPath() {
        // Most file methods build their path as getNFSPath() + fileID. With the empty prefix, a
        // booked ID is used as the file path exactly as the service returns it. A subclass can
        // override this method to add a root.
        return "";
    }

    /**
     * Asks the storage service for a new slot and returns the string under "value". The caller
     * then creates a file or directory at that ID.
     */
    public String  booking() throws NLPToolException {
        // Built by string concatenation. This is valid JSON only because userName is the fixed
        // value "default".
        String json_i = "{\"username\":\""+userName+"\"}";
        String path = null;
        
        try {
            // Only ProcessingException, meaning a transport failure, is turned into
            // NLPToolException. A reply that is not JSON, or that lacks "value", surfaces as an
            // unchecked JSONException from the lines below.
            Response res = client.target(nlptoolURL + "booking").
                    request().post(Entity.entity(json_i, MediaType.APPLICATION_JSON));
            String ui = res.readEntity(String.class);

            JSONObject resultJSON = new JSONObject(ui);
            // getString throws when the key is missing, so a successful return is never null. The
            // null checks in the save methods are therefore defensive.
            path = resultJSON.getString("value");
            
            return path;
        } catch (ProcessingException e) {
            Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, e.getMessage());
            throw new NLPToolException("Booking error");
        }
    }

    /**
     * Writes txt to a newly booked file and returns its ID, so the text can be passed to startTask
     * or processFile.
     */
    public String saveText(String txt) throws NLPToolException {
        String fileID = this.booking();
        if (fileID != null) {
            // FileWriter uses the platform default charset, so the bytes on disk depend on the
            // JVM's file.encoding.
            File file = new File(getNFSPath() + fileID);
            // Try-with-resources closes the BufferedWriter before the FileWriter. Closing flushes
            // the buffered text; without it the file could end up truncated.
            try ( FileWriter fileWriter = new FileWriter(file);  BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                bufferedWriter.write(txt);
            } catch (IOException ex) {
                Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, "file" + fileID, ex.getMessage());
                throw new NLPToolException();
            }
        }
        return fileID;
    }

    /**
     * The same booking-then-write pattern as saveText, but the bytes are written unchanged.
     */
    public String saveBinary(byte[] data) throws NLPToolException {
        String fileID = this.booking();
        if (fileID != null) {
            File file = new File(getNFSPath() + fileID);
            try (FileOutputStream fileWriter = new FileOutputStream(file)) {
                fileWriter.write(data);
            } catch (IOException ex) {
                Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, "file" + fileID, ex.getMessage());
                throw new NLPToolException();
            }
        }
        return fileID;
    }
    
    /**
     * Downloads url into a newly booked file, retrying I/O failures with a growing random pause.
     */
    public String saveURL(String url) throws NLPToolException {
        String fileID = booking();
        // Allows up to four download attempts. A malformed URL is never retried.
        int maxcount = 4;
        int count = maxcount;

        if (fileID != null) {
            // count is the number of attempts left. A successful copy sets it to 0, which ends the
            // loop.
            while (count > 0) {
                try {
                    // Creating the URL inside the loop means a MalformedURLException surfaces on
                    // the first pass and is rethrown at once.
                    URL website = new URL(url);
                    try (ReadableByteChannel rbc = Channels.newChannel(website.openStream());
                            FileOutputStream fos = new FileOutputStream(getNFSPath() + fileID)) {
                        // Each retry reopens the stream and recreates the output file from the
                        // start, so a partial earlier attempt is overwritten rather than appended
                        // to.
                        fos.getChannel().transferFrom(rbc, 0, MAX_Length);
                    }
                    count = 0; // end of reading
                } catch (MalformedURLException ex) {
                    Logger.getLogger(NLPTool.class
                            .getName()).log(Level.WARNING, "Wrong URL", ex);
                    throw new NLPToolException("Wrong URL " + url);

                } catch (IOException ex) {
                    // The attempt number is computed before count is decremented. With count at 4
                    // on the first failure, it logs "attempt 1".
                    Logger.getLogger(NLPTool.class
                            .getName()).log(Level.WARNING, "URL saving problem: " + url + ", attempt " + (maxcount - count + 1), ex.getMessage());
                    count--;
                    // The fourth failure takes count from 1 to 0 and throws, so there are at most
                    // four attempts in total.
                    if (count <= 0) {
                        throw new NLPToolException("Problems with saving data from: " + url);
                    }
                    // After failures 1, 2 and 3, count is 3, 2 and 1, so the pauses are random in
                    // 200–1200 ms, 200–1700 ms and 200–2200 ms. An interrupt is only logged, and
                    // the loop goes on to the next attempt.
                    try {
                        // random back-off growing with the attempt number
                        Thread.sleep((int) (Math.random() * 500 * (maxcount - count + 1) + 200));
                    } catch (InterruptedException ex1) {
                        Logger.getLogger(NLPTool.class
                                .getName()).log(Level.SEVERE, null, ex1);
                    }
                }
            }
        }
        
        return fileID;
    }

    /**
     * Copies the stream into a newly booked file in 1 KB chunks until read returns -1. The
     * caller's stream is left open.
     */
    public String saveBinary(InputStream stream) throws NLPToolException {
        String fileID = this.booking();
        if (fileID != null) {
            File file = new File(getNFSPath() + fileID);
            int read;

            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] bytes = new byte[1024];
                 while (( read= stream.read(bytes)) != -1) {
                    out.write(bytes, 0, read);
                }
                // The stream is flushed and closed explicitly inside try-with-resources, which
                // closes it again. FileOutputStream tolerates the second close.
                out.flush();
                out.close();
            } catch (IOException ex) {
                Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, "file" + fileID, ex.getMessage());
                throw new NLPToolException();
            }
        }
        return fileID;
    }
    
    /**
     * Turns "repo/item" into the path of that item's archive. For example, "123/45" gives
     * dspaceNSF + "/123/45/wlw_ccl.zip".
     */
    public String getDspaceZipPath(String repo) throws NLPToolException{
        // With no slash, i is -1, repo_id becomes null and the check below rejects the input.
        int i=repo.indexOf('/');
        String repo_id=i<0 ? null : repo.substring(0,i);
        // When i is -1 this is substring(0), the whole string, so item_id itself is never null.
        String item_id=repo.substring(i+1);
        
        // The repository part must be all digits and at least three characters long, and the item
        // part all digits. "12/45", "abc/45" and "123/" are all rejected.
        if (repo_id == null || item_id== null || !repo_id.matches("[0-9]+") || repo_id.length()<=2|| !item_id.matches("[0-9]+")){   
            throw new NLPToolException("Wrong dSpace repo ID");
        }
        
        // repo is inserted exactly as given. This is safe only because the check above allows
        // nothing but "digits/digits".
        String resultPath=dspaceNSF + "/"+repo+"/wlw_ccl.zip";
        return resultPath;
    }
    
    /**
     * Unpacks an item's archive from the repository mount into a single booked directory, one
     * ".txt" file per entry, and returns the directory's ID.
     */
    public String readdspacenfs1(String repo) throws NLPToolException {
        String dspacePath=getDspaceZipPath(repo);
        String fileID = this.booking();
        
        // The booked ID is used as a directory, not a file. mkdir's result is not checked, so a
        // failure shows up later as an error in extractFile.
        File file = new File(getNFSPath() +fileID);
        file.mkdir();
        // Entry names are decoded as CP437, the classic zip default, so names stored without the
        // UTF-8 flag are read correctly.
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(dspacePath), Charset.forName("CP437"))) {
            ZipEntry entry = zipIn.getNextEntry();        // iterates over entries in the zip file
            while (entry != null) {
                if (!entry.isDirectory()) {
                    // Flattens nested entries into one level. On a system whose separator is '/',
                    // "a/b.ccl" becomes "a%b.ccl" and then "a%b.ccl.txt".
                    String name=entry.getName().replace(File.separator,"%");
                    name=name+".txt";
                    extractFile(zipIn, getNFSPath() + fileID + "/" + name);
                } 
                // closeEntry skips any unread bytes of the current entry, so getNextEntry starts
                // at the next header.
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
            return fileID;
        } catch (Exception e) {
            // Any failure, including a missing archive or an unwritable directory, becomes this
            // one generic message. The booked directory may be left partly filled.
            throw new  NLPToolException("Problems in unziping");
        }
    }
  
    // input: processedFileID
    // outputs: optional list of original file names and list of unzipped file IDs
    public void unzipFile(String inputfileID, List<String> fileIDs, List<String> fileNames ) throws NLPToolException {
        // Opens inputfileID as a path without the getNFSPath prefix. Each non-directory entry is
        // extracted into its own booked file.
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(inputfileID), Charset.forName("CP437"))) {
            ZipEntry entry = zipIn.getNextEntry();        // iterates over entries in the zip file
            while (entry != null) {
                // Directory entries are skipped, so they add nothing to either output list.
                if (!entry.isDirectory()) {
                    String fileID= booking();
                    extractFile(zipIn, fileID);
                    // fileIDs and fileNames are appended together, so index i in both lists refers
                    // to the same entry. Both lists must be mutable.
                    fileIDs.add(fileID);
                    String name=entry.getName().replace(File.separator,"%");
                    name=name+".txt";
                    // The name uses the same flattening as readdspacenfs1: separators become '%'
                    // and ".txt" is appended.
                    fileNames.add(name);
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } catch (Exception e) {    
            Logger.getLogger(NLPTool.class
                            .getName()).log(Level.SEVERE, "Problems in unziping:" + inputfileID, e);
            // The caller's lists may already contain the entries added before the failure.
            throw new  NLPToolException("Problems in unziping");
        }       
    }

    /**
     * Copies only the current entry. ZipInputStream.read returns -1 at the end of an entry, not at
     * the end of the archive, so the caller must call getNextEntry first and closeEntry
     * afterwards.
     */
    public void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        // Only the output file is closed here. zipIn stays open so the caller can move on to the
        // next entry.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
            byte[] bytesIn = new byte[2048];
            int read = 0;
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        }
    }

    /**
     * Packs the stored files into one newly booked zip and returns its ID. A missing or unreadable
     * input is logged and left out, so the archive may have fewer entries than fileIDs.
     */
    public String zipFiles(String[] fileIDs, String[] fileNames) throws NLPToolException {
        // step 1: create a resultfile
        String fileID = booking();
        // booking throws instead of returning null, so this branch is defensive.
        if (fileID == null) {
            Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, "zip with emtpty list", "");
            throw new NLPToolException();
        }
        File file = new File(getNFSPath() + fileID);

        // Step 2. create a zip file
        FileOutputStream baos;
        try {
            baos = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, "Could not open file: " + fileID, ex.getMessage());
            throw new NLPToolException();
        }
        // Wraps the raw file stream. The zip's central directory is written only when zos is
        // closed further down.
        ZipOutputStream zos = new ZipOutputStream(baos);

        byte[] bytes = new byte[2048];

        for ( int i =0; i<fileIDs.length; i++) {
            String infile = fileIDs[i];
            // Entries with no matching name are named by their index. For fileIDs of length 3 and
            // fileNames of length 1, the names are fileNames[0], "1" and "2".
            String fileName = "" + i;
            // A null fileNames array is allowed and gives index names for every entry.
            if (fileNames!=null && fileNames.length > i) {
                fileName = fileNames[i];
            }
            FileInputStream fis;
            try {
                // FileNotFoundException is raised here, before putNextEntry, so a missing input
                // leaves no empty entry behind.
                fis = new FileInputStream(getNFSPath() + infile);
                BufferedInputStream bis = new BufferedInputStream(fis);
                // ZipOutputStream rejects a duplicate entry name with an IOException. The second
                // file with that name is then logged and skipped.
                zos.putNextEntry(new ZipEntry(fileName));
                int bytesRead;
                while ((bytesRead = bis.read(bytes)) != -1) {
                    zos.write(bytes, 0, bytesRead);
                }
                // The entry is closed before the input streams are. If a read fails midway, the
                // catch below is reached with that entry still open.
                zos.closeEntry();
                bis.close();
                fis.close();
            } catch (FileNotFoundException ex) {
                Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, "Could not open file:" + fileID, ex.getMessage());
            } catch (IOException ex) {
                Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        try {
            // zos must be closed before baos, because closing it writes the central directory
            // through baos. Closing zos also closes baos, so the second close has no further
            // effect.
            zos.flush();
            baos.flush();
            zos.close();
            baos.close();
        } catch (IOException ex) {
            Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, "Problems with closing files during zip creation", ex.getMessage());
        }

        // Returned even if closing failed, in which case the zip may be unreadable.
        return fileID;
    }

    /**
     * Builds a booked directory of symbolic links instead of copies. It is cheaper than zipFiles,
     * but the links break if the targets are removed.
     */
    public String dirFiles(String[] fileIDs, String[] fileNames) throws NLPToolException {
        // step 1: create a resultfile
        String fileID = booking();
        if (fileID == null) {
            Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, "dir with emtpty list", "");
            throw new NLPToolException();
        }
        // The booked ID becomes a directory to hold the links.
        File file = new File(getNFSPath() + fileID);
        file.mkdir();

        // Step 2. Link files into the directory
        for ( int i =0; i<fileIDs.length; i++) {
            // infile is used as the link target exactly as given, without the getNFSPath prefix.
            String infile = fileIDs[i];
            String fileName = "" + i;
            if (fileNames!=null && fileNames.length > i) {
                fileName = fileNames[i];
            }
            try {
                // The name is URL-encoded so it is a single path component. For example, "a
                // b/c.txt" becomes "a+b%2Fc.txt", so a slash can never create a subfolder.
                String thePath= URLEncoder.encode(fileName, "UTF-8");
                // createSymbolicLink throws FileAlreadyExistsException, an IOException, when two
                // names encode to the same link. That link is logged and skipped.
                java.nio.file.Files.createSymbolicLink(Paths.get(getNFSPath() + fileID + '/' + thePath), Paths.get(infile));
            } catch (FileNotFoundException ex) {
                Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, "Could not open file:" + fileID, ex.getMessage());
            } catch (IOException ex) {
                Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Returned whatever the number of links actually created.
        return fileID;
    }

    /* Encription */
    public String decrypt1(String t) throws NLPToolException {
        // Delegates to Encription.decrypt and turns any failure into NLPToolException.
        try {
            return Encription.decrypt(t);
        } catch (Exception ex) {
            Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, "Wrong format of id",ex);  
            throw new NLPToolException("Wrong format of file id");
        }
    }

    // id to filename
    public String decrypt(String t) throws NLPToolException{
        // Reverses encrypt. The base-32 text is parsed back to a number, and its two's-complement
        // bytes are decoded with the platform default charset.
        try {
            // For example, "ob2" parses to 24930, whose bytes are 0x61 0x62, giving "ab".
            // Characters that are not base-32 digits throw NumberFormatException, which is
            // reported as a wrong id format.
            BigInteger y = new BigInteger(t, radix);
             return new String(y.toByteArray());
        }
        catch (Exception ex){
            Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, "Wrong format of id",ex);  
            throw new NLPToolException("Wrong format of file id");
        }
    }

    /**
     * Base 32 uses digits 0–9 and letters a–v, so IDs stay URL-friendly. encrypt and decrypt must
     * use the same radix.
     */
    static private int radix = 32;

    // id from filename
    public String encrypt(String s) {
        // The bytes are read as a signed big-endian number. "ab" gives 0x6162, which is 24930. An
        // empty string throws, because BigInteger rejects a zero-length array.
        BigInteger x = new BigInteger(s.getBytes());
        // 24930 in base 32 is 24·1024 + 11·32 + 2, which prints as "ob2". A string whose first
        // byte has its high bit set becomes negative and gets a '-' prefix, which decrypt still
        // reverses. Leading zero bytes are not preserved.
        String id = x.toString(radix);
        return id;
    }

    public String encrypt1(String s) throws NLPToolException {
        try {
            // Delegates to Encription.encrypt, logging and wrapping any failure.
            return Encription.encrypt(s);
        } catch (Exception ex) {
            Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, null, ex);
            throw new NLPToolException();
        }
    }

    /**
     * Reads the whole stored file as characters with the platform default charset and returns it
     * in a StringBuilder.
     */
    public StringBuilder readFile(String fileID) throws NLPToolException {
        StringBuilder st = new StringBuilder();
        File file = new File(getNFSPath() + fileID);
        
        try {
            // Opened outside the try-with-resources, but closing the BufferedReader also closes
            // it.
            FileReader fileReader = new FileReader(file);
            try ( BufferedReader bufferedReader = new BufferedReader(fileReader)) {      
                // Reads in 8 KB blocks. The whole file is kept in memory, so very large results
                // need a correspondingly large heap.
                char[] buffer = new char[8192];
                int read;
                while ((read = bufferedReader.read(buffer)) != -1) {
                    st.append(buffer, 0, read);
                }
            } catch (IOException ex) {
                Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, null, ex.getMessage());
                throw new NLPToolException();
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, fileID + "not found", ex.getMessage());
            throw new NLPToolException();
        }
        return st;
    }

    /**
     * Reads the whole stored file into one array. Files.readAllBytes throws OutOfMemoryError for
     * files over about 2 GB.
     */
    public byte[] readFileBinary(String fileID) throws NLPToolException {
        Path path = Paths.get(getNFSPath() + fileID);
        try {
            // IOException, including a missing file, becomes NLPToolException.
            return java.nio.file.Files.readAllBytes(path);
        } catch (IOException ex) {
            Logger.getLogger(NLPTool.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw new NLPToolException("Problem with reading file");
        }        
    }

    /**
     * For each name in cclNames, extracts the archive entry with exactly that name into a booked
     * file and stores its ID at the same index of fileIDs.
     */
    public void getCCLFromDspace(String corpusid, String[] fileIDs, String[] cclNames) throws NLPToolException {
        // corpusid is expected in "repo/item" form, but it is not validated here, unlike in
        // getDspaceZipPath.
        String resultPath = dspaceNSF + "/"+corpusid+"/wlw_ccl.zip";
        // Checking first gives a clear "not processed" error instead of the generic unzip failure.
        if (Files.notExists(Paths.get(resultPath))) {
                Logger.getLogger(NLPTool.class.getName()).log(Level.WARNING, "No "+resultPath+" file", "");  
             throw new NLPToolException("Corpus "+corpusid+" is not processed in DSpace");
        }

        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(resultPath), Charset.forName("CP437"))) {
            ZipEntry entry = zipIn.getNextEntry();       
            while (entry != null) {
                // Each entry is compared against every requested name, so the cost is entries ×
                // names.
                for (int i=0; i<cclNames.length; i++){               
                    if (entry.getName().equals(cclNames[i])){
                       String fileID = booking();
                        extractFile(zipIn, getNFSPath() + fileID);
                        // fileIDs must be at least as long as cclNames. A slot whose name is not
                        // in the archive keeps its previous value.
                        fileIDs[i] = fileID;
                        // Only the first matching index is filled. If cclNames repeats a name, the
                        // later slot is left unset.
                        break;
                    }
                }              
                // Needed after a match too: extractFile has consumed the entry, and closeEntry
                // prepares the stream for getNextEntry.
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } catch (Exception e) {
            Logger.getLogger(NLPTool.class
                    .getName()).log(Level.SEVERE, "Problems in unziping:" + resultPath, e);
            throw new   NLPToolException("Problems in unziping corpus: " + corpusid + " from DSpace");
        }
        return;
    }

    /**
     * Finds the ".ccl" counterpart of a document in an item's archive and returns the booked ID it
     * was extracted to, or "" if the inputs are invalid, the archive is missing or no entry
     * matches.
     */
    public String dspacenfs2booking(String repo_id, String item_id, String cclname) {
        String fileID="";
        // Only the last extension is replaced. "doc.tar.gz" becomes "doc.tar.ccl", while ".hidden"
        // has its dot at index 0 and becomes ".hidden.ccl".
        int id = cclname.lastIndexOf('.');
            if (id > 0) {               
                cclname = cclname.substring(0, id);             
            }
        cclname=cclname+".ccl";
        // Same rule as getDspaceZipPath: at least three digits for the repository and digits only
        // for the item. Invalid input returns "" rather than throwing.
        if (!repo_id.matches("[0-9]+") || repo_id.length()<=2|| !item_id.matches("[0-9]+")){           
            return "";
        }
        String resultPath = dspaceNSF + "/" + repo_id+ "/"+item_id+"/wlw_ccl.zip";
        // A missing archive is only logged, and the method returns "".
        if (Files.notExists(Paths.get(resultPath))) {
                Logger.getLogger(NLPTool.class.getName()).log(Level.WARNING, "No "+resultPath+" file", "");
        }
        else {
            try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(resultPath), Charset.forName("CP437"))) {
                ZipEntry entry = zipIn.getNextEntry();
                while (entry != null) {
                    if (entry.getName().equals(cclname)){               
                       // Every matching entry gets its own booking. If the name occurs more than
                       // once, only the last ID is returned.
                       fileID = booking();
                        extractFile(zipIn, getNFSPath() + fileID);
                        System.out.println(cclname);
                    }
                    zipIn.closeEntry();
                  entry = zipIn.getNextEntry();                                     
                }
                // An empty fileID at this point means no entry matched, which is logged but not
                // thrown.
                if (fileID.isEmpty()) {
                    Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, "File "+cclname+" not found in "+resultPath);   
                }
           } catch (Exception e) {
                // Errors are swallowed. The return value may then be "" or an ID booked before the
                // failure.
                Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, "Problems in unziping:" + resultPath, e.getMessage());
           }
        }
        return fileID;
    }
    
        // Upload to dSpace from NFS copy file to /public-dspace/repo_id
    public void upload2dspacenfs(String fileID, String repo_id, String item_id, String filename) throws   NLPToolException { 
         
        // Invalid IDs are reported on standard output and the method returns without throwing, so
        // the caller cannot tell that nothing was copied.
        if (!repo_id.matches("[0-9]+") || repo_id.length()<=2|| !item_id.matches("[0-9]+")){   
           System.out.println("Wrong parameters: "+repo_id+"|"+item_id+"|");               
            return;
        }
    
        // Remove path from filename - it should be file name only
        Path p = Paths.get(filename);
        filename = p.getFileName().toString();
        
        // Builds the item folder dspaceNSF/repo_id/item_id from the validated numeric IDs.
        String resultPath = dspaceNSF + "/" + repo_id+"/"+item_id;
        // mkdirs creates the repository folder too if needed. Its result is not checked, so a
        // failure surfaces through Files.copy.
        if (Files.notExists(Paths.get(resultPath))) {
            new File(resultPath).mkdirs();
            System.out.println("Creating dir" +resultPath);
        }
        try {
             // fileID is copied as a path without the getNFSPath prefix. An existing file with the
             // same name is overwritten.
             Files.copy(Paths.get(fileID), Paths.get(resultPath+ "/"+filename), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("File created "+resultPath + "/"+filename);
        }
        catch (IOException ex){
            throw new   NLPToolException("File error: " +ex.getMessage());  
        }
    }
    
        // Upload to dSpace 
    public void upload2dspace(String fileID, String repo_id, String item_id, String filename, String file_description) throws   NLPToolException {    
    
            // A new HttpClient per call, not shared with the JAX-RS client.
            HttpClient httpclient = new HttpClient();
 
            // Prepare HTTP post
            PostMethod method = new PostMethod(dspaceURL+"dspace/add_file_from_post");
            // The multipart form carries the two IDs, the description and the stored file under
            // the field "file", using filename as the uploaded name.
            try {
                Part[] parts = {
                    new StringPart("repo_id", repo_id),
                    new StringPart("item_id", item_id),
                    new StringPart("file_description", file_description),
                    new FilePart("file", filename, new File(getNFSPath() + fileID))
                };

            // The parts take their multipart settings from the method's own parameters.
            method.setRequestEntity( new MultipartRequestEntity(parts, method.getParams() ) );
            // Execute request
            int statusCode = httpclient.executeMethod(method);
            // The body is read before the status check so that it is fetched before the connection
            // is released in finally.
            String responseBody=new String(method.getResponseBody());
            // Any status other than 200 becomes NLPToolException with the status line. This
            // exception is not an IOException, so it passes the catch below unchanged.
            if (statusCode != 200) {
                throw new   NLPToolException(method.getStatusLine().toString());
            } 
            System.out.println(responseBody);
            } catch (IOException ex) {
                Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, null, ex);
                throw new   NLPToolException("File error: " +ex.getMessage());
            } finally { 
                // Release current connection to the connection pool once you are done
                method.releaseConnection();
            }
    }

    // Upload from url 
    public void upload2dspace1(String fileID, String repo_id, String item_id, String file_description) throws   NLPToolException {   
        // The file is first converted to text by "any2txt" and then tagged by "wcrft2". The
        // repository receives the tagged result, not the original fileID.
        NLPTool tool1 = new NLPTool("any2txt");
        NLPTool tool = new NLPTool("wcrft2");
        
        // The request carries repo_id, item_id, file_description and a file_url added once
        // processing finishes.
        JSONObject input=new JSONObject();
        input.put("repo_id", repo_id);
        input.put("item_id", item_id);
        input.put("file_description", file_description);
        try {           
            // Each processFile call blocks until its task finishes, so this method can take as
            // long as both tools together.
            fileID= tool1.processFile(fileID);
            fileID= tool.processFile(fileID);
            // The result ID is base-32 encoded with encrypt so it can be placed in a URL path
            // segment.
            String encrypted = encrypt(fileID);
            String url = "http://ws.nlp.example/nlprest/base/download/"+encrypted;
                
            input.put("file_url", url);
            System.out.println(input.toString());
            
            // The repository fetches the file from the URL itself. This method only posts the
            // request and prints the reply, without checking the status.
            Response res = client.target(dspaceURL + "dspace/add_file_from_url_json").
                    request().post(Entity.entity(input.toString(), MediaType.APPLICATION_JSON));
            String ui = res.readEntity(String.class);
            
            System.out.println(ui);
           } catch (ProcessingException e) {
            Logger.getLogger(NLPTool.class
                    .getName()).log(Level.SEVERE, e.getMessage());
            throw new NLPToolException("Booking error");
        }
        catch (Exception ex) {
            // Any other failure, including NLPToolException from either tool, is rethrown with
            // this one generic message.
            Logger.getLogger(NLPTool.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw new NLPToolException("Problem with reading file");
        }      
    }

    
    /* General NLPTools functions */
    public Status check(String id) throws NLPToolException {
        // The task ID is sent as "token".
        JSONObject input = new JSONObject();
        input.put("token", id);

        try {
            // The raw reply text is handed to Status, which the polling in finishTask then queries
            // with isWaiting, isError and getValue.
            Response res = client.target(nlptoolURL + "checking").
                    request().post(Entity.entity(input.toString(), MediaType.APPLICATION_JSON));
            String ui = res.readEntity(String.class);
            return new Status(ui);
        } catch (ProcessingException e) {
            Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, e.getMessage());
            throw new NLPToolException("Checking error");
        }
    }

    /**
     * Blocks until the task finishes. The return value is the result file ID reported by the
     * engine.
     */
    public String processFile(String id) throws NLPToolException {     
        String taskID=startTask(id);
        return finishTask(taskID);

    }
    
    /**
     * Like processFile(String), but passes options as JSON for the tool.
     */
    public String processFile(String id, String options) throws NLPToolException {     
        String taskID=startTask(id,options);
        return finishTask(taskID);
    }

    /**
     * For "wsd", "chunker" and "liner2", the input is first tagged with "wcrft2" and the tagged ID
     * is processed instead of the raw file. Requires a non-null serviceName.
     */
    public String processText(String id) throws NLPToolException {     
        if (serviceName.equals("wsd")||serviceName.equals("chunker")||serviceName.equals("liner2")){
            NLPTool postagger = new NLPTool("wcrft2");
            id=postagger.processFile(id);
        }
        // Only the final tool's task is polled here. The tagging step already finished inside
        // postagger.processFile.
        String taskID=startTask(id);
        return finishTask(taskID);
    }

    /**
     * Polls check with a linearly growing delay until the status is no longer waiting. It then
     * returns the status value, or throws if it is an error.
     */
    public String finishTask(String taskID) throws NLPToolException {
        Status status = check(taskID);
        // The delay grows by 200 ms per poll up to 3000 ms: 200, 400, … 2800, then 3000 for good.
        // The first fourteen pauses add up to 21 seconds.
        int sleeptime = 200;
        // There is no overall timeout, so a task that stays waiting keeps this thread polling
        // indefinitely.
        while (status.isWaiting()) {
            try {
                Thread.sleep(sleeptime);
            } catch (InterruptedException ex) {
                throw new NLPToolException("Stopped");
            }
            status = check(taskID);
            // When the delay is 2800 it becomes 3000. From then on 3000 < 3000 is false, so the
            // delay stops growing.
            if (sleeptime < 3000) {
                sleeptime = sleeptime + 200;
            }
        }
        // For an error, getValue holds the engine's message, which is added to the exception text.
        if (status.isError()) {
            throw new NLPToolException("Tool: " + serviceName + " error: " + status.getValue());
        }
        // The value is used as the result file ID, for example by readFile.
        return status.getValue();
    }
 
    public String startTask(String id) throws NLPToolException {
        // An empty options string selects the default model inside startTask.
        return startTask(id,"");
    }
    
    /**
     * Submits one file to serviceName and returns the task ID from the engine. The request body
     * has the form {"data":[{"tool":…},{"files":[id]},{"options":{…}}]}.
     */
    public String startTask(String id, String options) throws NLPToolException {

        // Step 1. confirmation
        JSONArray data=new JSONArray();
        // The engine receives three single-key objects in a fixed order: tool, files and options.
        data.put(new JSONObject().put("tool",serviceName));
        JSONArray files=new JSONArray();
        files.put(id);
        data.put(new JSONObject().put("files",files));
        
        // Generate options for model
        String def_options="{'model':'default'}";
        // A null or empty options string uses the default model.
        if (options==null || options.isEmpty()) {
            options= def_options;
        }
        // Starting from the default means that options which fail to parse below silently fall
        // back to {"model":"default"}. org.json accepts the single quotes.
        JSONObject opt=new JSONObject(def_options);
        try {
            // Any other valid JSON object replaces the default entirely, so a caller who wants a
            // specific model must include "model" themselves.
            opt=new JSONObject(options);
        }
        catch(JSONException e) {
            Logger.getLogger(NLPTool.class
                            .getName()).log(Level.INFO, "Wrong format of options: "+options);
        }
        
        // A failed request raises an unchecked ProcessingException, which this method does not
        // convert.
        data.put(new JSONObject().put("options",opt));
        JSONObject input=new JSONObject();
        input.put("data", data);

        // The body is read as text and parsed below, so a reply that is not JSON ends in the
        // JSONException handler.
        Response res = client.target(nlptoolURL + "confirmation").
                request().post(Entity.entity(input.toString(), MediaType.APPLICATION_JSON));
        String ui = res.readEntity(String.class);

        String path = null;
        try {
            JSONObject resultJSON = new JSONObject(ui);

            // A missing "status" or "value" also raises JSONException and is reported as an
            // internal error.
            String status = resultJSON.getString("status");
            if (status.equals("OK")) {
                // On "OK", the first element of "value" is the task ID later passed to check.
                path = resultJSON.getJSONArray("value").getString(0);
            } else {
                // On any other status, the first element of "value" becomes the exception message.
                // NLPToolException is not a JSONException, so it propagates as is.
                throw new NLPToolException(resultJSON.getJSONArray("value").getString(0));
            }
        } catch (JSONException e) {
            Logger.getLogger(NLPTool.class
                            .getName()).log(Level.SEVERE, "Wrong answer from engine" + ui, e);
            // The full reply text goes to the log, and callers see only the generic message.
            throw new NLPToolException("Internal error.");
        }

        return path;
    }

// For testing
    public static void test1() throws IOException, NLPToolException {
        // The long sample text is appended four times after a short sentence to give a larger
        // input for timing.
        String txt1 = "- Na osiedlu wrze jak w ulu. We wtorek takie pisma dostawali ludzie z Kazimierza, a w środę my. Ludzie są w szoku, bo kilka dni temu, po zawarciu porozumienia z rządem i Katowickim Holdingiem Węglowym, dostaliśmy zapewnienie, że nie ma się czego bać, a tu coś takiego - mówi Henryk Walczak ze społecznego komitetu obrony mieszkań zakładowych należących do kopalni Kazimierz-Juliusz. Walczak sam jest emerytowanym górnikiem i mieszka przy ul. Obrońców Warszawy. Przypomnijmy, że górnicy z sosnowieckiej kopalni oprócz obrony zakładu, który miał zostać od października zlikwidowany i postulatu wypłaty zaległych wynagrodzeń protestowali też w obronie mieszkań zakładowych. Ludzie bali się, że z powodu długów kopalni wraz z lokatorami zajmie jej komornik. Wygrali, bo kopalnia będzie fedrowała przez kolejne kilkanaście miesięcy, aż do wyczerpania złóż, a 100 mln zł zastrzyku z budżetu miało rozwiązać problem zaległych pensji i zajęcia mieszkań zakładowych.\n" +
"\n" +
"- Widać, że nic to nie dało. Z moich informacji wynika, że takie pisma dostali najemcy wszystkich 1843 mieszkań zakładowych. Lokatorzy są zdezorientowani i nie wiedzą, co robić. Spotkałem się w tej sprawie z panią ze Śląsko-Dąbrowskiej Spółki Mieszkaniowej, która administruje mieszkaniami zakładowymi. Usłyszałem, że na razie powinniśmy przelewać czynsz na konto, które podał w piśmie komornik - dodaje Walczak.\n" +
"\n";
        // Ten identical rounds, each of which books, submits, polls and reads back, so their
        // timings can be compared.
        for (int i = 0; i < 10; i++) {
            System.out.println("---------------------------------------------------------");
            Timer t1 = new Timer();
            Timer t2 = new Timer();
            // A new instance, and so a new client, in every round.
            NLPTool nlpTool = new NLPTool("wcrft2");
            String txt = "Ala ma kota i idzie daleko, a potem wraca i mruga lewym okiem.";
            txt = txt + txt1 + txt1 + txt1+txt1;
            String id = "";
            String taskID = "";
            t2.start();

            id = nlpTool.saveText(txt);

            t2.stop("Zaladowanie pliku");
            // startTask and finishTask are called separately here so that submission and execution
            // are timed apart.
            taskID = nlpTool.startTask(id);
            
            t2.stop("Zaladowanie zadania");
            // resultID is the output file, which readFile then loads in full.
            String resultID = nlpTool.finishTask(taskID);
            t2.stop("Wykonanie");
            String result= new String(nlpTool.readFile(resultID));
            t2.stop("Pobranie wyniku");
            
            t1.stop("Calosc");
            System.out.println("Rozmiar wyniku " + result.length());
        }
        
    }

// For testing
    public static void test2() throws NLPToolException {
        // Runs "wsd" with the tagging step done by hand, instead of through processText.
        String txt1 = "Na osiedlu wrze jak w ulu. We wtorek takie pisma dostawali ludzie z Kazimierza, a w środę my. Ludzie są w szoku, bo kilka dni temu, po zawarciu porozumienia z rządem i Katowickim Holdingiem Węglowym, dostaliśmy zapewnienie, że nie ma się czego bać, a tu coś takiego - mówi Henryk Walczak ze społecznego komitetu obrony mieszkań zakładowych należących do kopalni Kazimierz-Juliusz. Walczak sam jest emerytowanym górnikiem i mieszka przy ul. Obrońców Warszawy. Przypomnijmy, że górnicy z sosnowieckiej kopalni oprócz obrony zakładu, który miał zostać od października zlikwidowany i postulatu wypłaty zaległych wynagrodzeń protestowali też w obronie mieszkań zakładowych. Ludzie bali się, że z powodu długów kopalni wraz z lokatorami zajmie jej komornik. Wygrali, bo kopalnia będzie fedrowała przez kolejne kilkanaście miesięcy, aż do wyczerpania złóż, a 100 mln zł zastrzyku z budżetu miało rozwiązać problem zaległych pensji i zajęcia mieszkań zakładowych.\n" +
"\n" +
"- Widać, że nic to nie dało. Z moich informacji wynika, że takie pisma dostali najemcy wszystkich 1843 mieszkań zakładowych. Lokatorzy są zdezorientowani i nie wiedzą, co robić. Spotkałem się w tej sprawie z panią ze Śląsko-Dąbrowskiej Spółki Mieszkaniowej, która administruje mieszkaniami zakładowymi. Usłyszałem, że na razie powinniśmy przelewać czynsz na konto, które podał w piśmie komornik - dodaje Walczak.\n" +
"\n";
        Timer t1 = new Timer();
        Timer t2 = new Timer();
        // The tagger instance turns the saved text into the tagged input that "wsd" needs.
        NLPTool tager = new NLPTool("wcrft2");
        // This instance both saves the text and runs "wsd". Saving does not depend on serviceName.
        NLPTool nlpTool = new NLPTool("wsd");
        String txt = "Ala ma kota i idzie daleko";
  
        // Only the short sentence is saved. txt1 is built but not used.
        String id = nlpTool.saveText(txt);
        t2.stop("zaladowanie pliku");

        // Must run before the "wsd" step, which receives the tagged file's ID.
        id = tager.processFile(id);
            t2.stop("tager");
        
        id = nlpTool.processFile(id);
            t2.stop("wsd");
        String result= new String(nlpTool.readFile(id));
        t2.stop("Pobranie wyniku");
        System.out.println(result);
        t1.stop("Calosc");
    }
 
// For testing
    public static void main(String[] args) throws IOException, NLPToolException {
       // Only the timing test runs.
       test1();
    }
    
// User file operations
    public List<String> getUserDirList(String userid, String klasyfikacja) {
        // Returns the names of the subdirectories directly inside the user's folder at the given
        // subpath. Ordinary files are skipped.
        List<String> list =  new ArrayList<>();
        // A rejected path yields an empty list, the same result as a folder with no
        // subdirectories.
        Path userPath = resolveUserPath(userid, klasyfikacja);
        if (userPath == null) {
            return list;
        }
        File curDir = userPath.toFile();
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] filesList = curDir.listFiles();
        // In that case the result is also an empty list.
        if (filesList == null) {
            return list;
        }
        // The order is whatever File.listFiles returns, which is not sorted.
        for(File f : filesList) {
            if(f.isDirectory())
                list.add(f.getName());
        }
        return list;
    }    
    
    /**
     * Creates one folder inside the user's area and returns whether it was created.
     */
    public boolean createDir(String userid, String path) {
        // The same confinement as in the listing method.
        Path userPath = resolveUserPath(userid, path);
        if (userPath == null) {
            return false;
        }
        File curDir = userPath.toFile();
        // mkdir creates only the last level. It returns false if the folder exists, its parent is
        // missing or the path was refused.
        return curDir.mkdir();
    }

    // resolves a path inside the given user's folder; null if it points elsewhere
    private Path resolveUserPath(String userid, String path) {
        // A null user or path is treated as outside the user's area.
        if (userid == null || path == null) {
            return null;
        }
        // Each path is made absolute and normalised so that "." and ".." segments are resolved
        // before the containment checks.
        Path base = Paths.get(userNSF).toAbsolutePath().normalize();
        // The user folder is built by string joining, so a userid such as "u1/../u2" normalises to
        // userNSF/u2 and is compared in that form.
        Path userDir = Paths.get(userNSF + '/' + userid).toAbsolutePath().normalize();
        // An empty path gives the user folder itself, which the checks below accept.
        Path target = Paths.get(userNSF + '/' + userid + '/' + path).toAbsolutePath().normalize();
        // Rejects three cases. A userid such as "" or "." gives the base itself. A userid such as
        // ".." gives a folder outside userNSF. A path such as "../u2" gives a target that leaves
        // the user folder, for example /mnt/users/u1/../u2 becomes /mnt/users/u2.
        if (userDir.equals(base) || !userDir.startsWith(base) || !target.startsWith(userDir)) {
            return null;
        }
        return target;
    }
    
    /**
     * Copies the whole directory at sourceID into the user's folder at path. Returns that folder
     * as a string, or null on refusal or failure.
     */
    public String copyData(String userid, String path, String sourceID) {
        // Kept unnormalised for logging and for the return value. The copy itself uses the checked
        // userPath.
        String dir=userNSF +'/'+userid+'/'+path;
        // The destination must pass the same confinement check as the other user methods. The
        // source path is not checked.
        Path userPath = resolveUserPath(userid, path);
        if (userPath == null) {
            Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, "Wrong destination path: " + dir);
            return null;
        }
       File destDir = userPath.toFile();
       // The result is ignored: the folder may already exist, and FileUtils.copyDirectory creates
       // the destination if needed.
       destDir.mkdir();
        try {
            System.out.println("Source: "+sourceID+"   , dest: "+destDir);
            // Copies sourceID recursively, merging into any existing contents and overwriting
            // files with the same name.
            FileUtils.copyDirectory(new File(sourceID), destDir);
        } catch (IOException ex) {
            Logger.getLogger(NLPTool.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        // The returned string is built from userNSF, userid and path as given, so it may still
        // contain ".." segments even though the copy went to the normalised path.
        return dir;
    }
}
