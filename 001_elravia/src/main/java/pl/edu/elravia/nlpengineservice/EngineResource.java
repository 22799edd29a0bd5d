/*
 * JAX-RS resource that starts NLP engine tasks from posted data and lets clients poll them by a
 * random UUID id. Every endpoint shares the `tasks` map: `execute` builds and starts an
 * `NLPEngine`, stores it under a new id and returns that id. The status, error and extended-status
 * endpoints look the id up and report on that one engine. The admin endpoints list all tasks as
 * HTML or as JSON sorted by start time, and can stop one. Failures become
 * `WebApplicationException`s whose plain-text body is built by `createResponse`.
 */
package pl.edu.elravia.nlpengineservice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.edu.elravia.nlpengine.NLPEngine;
import pl.edu.elravia.nlpengine.NLPEngineException;
import pl.edu.elravia.nlptools.NLPTool;
import pl.edu.elravia.nlptools.NLPToolException;

/**
 * A single instance serves every request, so the `tasks` map and every task in it outlive the
 * request that created them.
 */
@Singleton
@Path("")
public class EngineResource {

    @GET
    @Path("admin/stop/{taskid}")
    @Produces({MediaType.TEXT_HTML})
    public String stop(@PathParam("taskid") String data) throws NLPToolException {
        // `ConcurrentHashMap.get` throws on a null key, so null becomes "" first; "" never equals
        // a UUID string, so it ends in "Wrong ID".
        if (data == null) {
            data = "";
        }
        NLPEngine task = tasks.get(data);
        if (task == null) {
            throw new WebApplicationException(createResponse(new Exception("Wrong ID"), Response.Status.BAD_REQUEST));
        }
        // After stopping, the refreshed admin table is returned, so the stop link's page shows the
        // new state.
        task.killprocessing();
        return getAdminStatus();
    }

    @GET
    @Path("admin/getStatus")
    @Produces({MediaType.TEXT_HTML})
    public String getAdminStatus() {

        String out = "Status<br><table border='1'><tr><td>Start date</td><td>Number of threads</td><td>Processing time</td><td>Finishing</td>";
        NLPEngine engine;
        String s;

        // The map's key set is iterated in no fixed order, and tasks added meanwhile may or may
        // not appear; only the JSON variant sorts.
        for (String id : tasks.keySet()) {
            engine = tasks.get(id);
            s = "<tr><td>" + engine.getStartingTime() + "</td><td>" + engine.getNumberOfThreads() + "</td>"
                    + "<td>" + engine.processingTime() + "</td>";
            if (!engine.isFinished()) {
                // Only unfinished tasks get a link, which calls `stop` with this task's id under a
                // hard-coded path prefix.
                s += "<td> <a href='/nlpengine/e/admin/stop/" + id + "'>stop</a></td>";
            } else {
                s += "<td>finished</td>";
            }
            out += s + "</tr>";
        }
        out += "</table>";

        return out;

    }
    
    /**
     * Orders task ids by the start time of their engines, looked up in `tasks`, so both ids must
     * still be in the map when compared. Equal times give 0, and `Collections.sort` is stable, so
     * such ids keep their key-set order.
     */
    private class TaskComparator implements Comparator<String>{

        @Override
        public int compare(String t, String t1) {
            return tasks.get(t).getStartingTime().compareTo(tasks.get(t1).getStartingTime());
        }
        
    }

    @GET
    @Path("admin/getJSONStatus")
    @Produces({MediaType.APPLICATION_JSON})
    public String getAdminJSONStatus() {
        // The live key set is copied into a list so that it can be sorted without touching the
        // map.
        List<String> keys = new ArrayList<String>(tasks.keySet());
        Collections.sort(keys, new TaskComparator());
        JSONArray result = new JSONArray();
        NLPEngine engine;

        for (String id : keys) {
            engine = tasks.get(id);
            JSONObject row = new JSONObject();
            // `SimpleDateFormat` is not thread-safe, so a fresh one per row avoids sharing it
            // across request threads. The output has second precision in the server's local zone,
            // with no offset.
            row.put("starttime",new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(engine.getStartingTime()));
            row.put("numberofthreads", engine.getNumberOfThreads());
            row.put("time", engine.processingTime());
            row.put("id", id);
            row.put("finished", engine.isFinished());
            row.put("error", engine.getError());
            row.put("ip", engine.getsourceIP());
            result.put(row);
        }
        return  result.toString();

    }
    /**
     * Initial capacity 16, load factor 0.9 and concurrency level 1; it is read and written by all
     * request threads at once.
     */
    ConcurrentHashMap<String, NLPEngine> tasks = new ConcurrentHashMap<String, NLPEngine>(16, 0.9f, 1);
    
    /**
     * The injected request is resolved per call, so the singleton sees the current caller.
     */
    @Context HttpServletRequest request;

    @POST
    @Path("startTask")
    @Consumes({MediaType.APPLICATION_XML})
    @Produces({MediaType.TEXT_PLAIN})
    public String startTask(String data) {
        // A raw XML body is passed as the task data unchanged.
        return execute(data);
    }

    @POST
    @Path("startTask")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.TEXT_PLAIN})
    public String startTaskForm(@FormParam("file") String data) {
        return execute(data);
    }

    @POST
    @Path("execute")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.TEXT_PLAIN})
    public String execute(@FormParam("file") String data) {
        String ip = request.getRemoteHost();
        // behind a local proxy the real client address comes in the forwarding header
        if(ip.equals("127.0.0.1") && request.getHeader("X-Forwarded-For") != null)
            ip = request.getHeader("X-Forwarded-For");
        System.out.println(request.getHeader("X-Forwarded-For"));
        try {
            // A missing form field becomes "" and goes to the engine, whose `NLPEngineException`
            // is turned into a 400 below.
            if (data == null) {
                data = "";
            }
            NLPEngine engine = new NLPEngine(data,ip);
            // The id is created only after construction succeeds, so rejected input leaves no map
            // entry. It is stored before being returned, so no client can poll it before it
            // exists.
            String id = UUID.randomUUID().toString();
            engine.start();
            tasks.put(id, engine);
            return id;
        } catch (NLPEngineException ex) {
            throw new WebApplicationException(createResponse(ex, Response.Status.BAD_REQUEST));
        }

    }

    @GET
    @Path("getJSONStatus/{taskID}")
    @Produces({MediaType.APPLICATION_JSON})
    public String getJSONStatus(@PathParam("taskID") String data) throws NLPToolException {
        if (data == null) {
            data = "";
        }
        NLPEngine task = tasks.get(data);
        JSONObject input = new JSONObject();
        // Checks run in a fixed order: unknown id, then error, then finished. A failed task
        // therefore reports ERROR even if it is also finished, and `value` holds the error, result
        // or progress to match.
        if (task == null) {
            input.put("status", "ERROR");
            input.put("value", "Unkonwn task id.");
        } else if (task.isError()) {
            input.put("status", "ERROR");
            input.put("value", task.getError());
        } else if (task.isFinished()) {
            input.put("status", "DONE");
            input.put("value", task.getResult());
        } else {
            input.put("status", "PROCESSING");
            input.put("value", task.getProgress());
        }

        return input.toString();

    }

    @GET
    @Path("getStatus/{taskid}")
    @Produces({MediaType.TEXT_PLAIN})
    public String getStatus(@PathParam("taskid") String data) throws NLPToolException {
        if (data == null) {
            data = "";
        }
        NLPEngine task = tasks.get(data);
        if (task == null) {
            throw new WebApplicationException(createResponse(new Exception("Wrong ID"), Response.Status.BAD_REQUEST));
        }
        // Same ordering as the JSON status: an error outranks completion.
        if (task.isError()) {
            return "ERROR";
        }
        if (task.isFinished()) {
            return "DONE";
        }
        return "PROCESSING";

    }

    @GET
    @Path("getError/{taskid}")
    @Produces({MediaType.TEXT_PLAIN})
    public String getError(@PathParam("taskid") String data) throws NLPToolException {
        if (data == null) {
            data = "";
        }
        NLPEngine task = tasks.get(data);
        if (task == null) {
            throw new WebApplicationException(createResponse(new Exception("Wrong ID"), Response.Status.BAD_REQUEST));
        }
        return task.getError();

    }

    @GET
    @Path("getExtendedStatus/{taskid}")
    @Produces(MediaType.APPLICATION_XML)
    public String getExtendedStatus(@PathParam("taskid") String data) throws NLPToolException {
        NLPEngine task = tasks.get(data);
        if (task == null) {
            throw new WebApplicationException(createResponse(new Exception("Wrong ID"), Response.Status.BAD_REQUEST));
        }
        try {
            // Unlike the unknown-id case, a failure to build the XML is a 500.
            return task.getXMLStatus();
        } catch (NLPEngineException ex) {
            throw new WebApplicationException(createResponse(ex , Response.Status.INTERNAL_SERVER_ERROR));
        }

    }
    
    @GET
    @Path("test")
    @Produces({MediaType.TEXT_HTML})
    public String checkBooking() {
        // Calls `booking` ten times. A call that throws is logged and leaves its slot null, so it
        // prints as "null<br/>"; output is built only after a one-second pause.
        int ile = 10;
        String wynik = "";
        String[] tab = new String[ile];
        NLPTool tool = new NLPTool();
        for (int i = 0; i < ile; i++) {
            try {
                tab[i] = tool.booking();
            } catch (NLPToolException ex) {
                Logger.getLogger(EngineResource.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            Logger.getLogger(EngineResource.class.getName()).log(Level.SEVERE, null, ex);
        }

        for (int i = 0; i < ile; i++) {
            wynik += tab[i] + "<br/>";
        }
        return wynik;

    }

    private Response createResponse(Exception ex,Response.Status status) {
        String message = ex.getMessage();
        // A message-less exception would otherwise give a null body, so a fixed text is used
        // instead.
        if (message == null) {
            message = "Internal error";
        }
        
        return Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build();
    }
}
