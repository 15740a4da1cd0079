/*
 * Runs Translate, JobAction and ProcessQueue over HTTP against a ReceiverStub server, started once
 * for the class on a free port and stopped after all tests. The helpers build an AOConfig aimed at
 * that port, start a translation, and wrap its job ID in a JobAction. Each test makes its own
 * jobs, but all of them share the server's in-memory job table. Several tests also expect no
 * temp.xml to be left in the working directory.
 */
package SOLVERO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import receiver.ReceiverStub;

/** Each job of the library against the stand-in of the remote service, started in-process. */
class JobsTest {
    static HttpServer server;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system choose a free port, which config reads back through getAddress.
        server = ReceiverStub.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    static AOConfig config(String username) {
        AOConfig config = new AOConfig();
        config.setUsername(username);
        config.setPassword("secret");
        config.setAccountNo(7);
        // URL and APIPort both carry the bound port; cancelRerunDelete later changes only APIPort.
        config.setAPIURL("http://127.0.0.1:" + server.getAddress().getPort() + "/Receiver.asmx");
        config.setAPIPort(server.getAddress().getPort());
        return config;
    }

    static Translate translation(String username, String type, String fileName, String source) throws Exception {
        Translate translate = new Translate();
        translate.setConfig(config(username));
        translate.setDocumentType(type);
        translate.setFileName(fileName);
        // The /docs/ prefix is removed again by the server's files(), which keeps only the part
        // after the last slash or backslash as FileName.
        translate.setSourcePath("/docs/" + fileName);
        translate.setSourceData(source);
        translate.JobStart();
        return translate;
    }

    static JobAction action(UUID jobId) {
        JobAction action = new JobAction();
        action.setConfig(config("user"));
        action.setJobId(jobId);
        return action;
    }

    @Test
    void translateStartsJob() throws Exception {
        Translate translate = new Translate();
        translate.setConfig(config("user"));
        translate.setDocumentType("txt");
        translate.setFileName("hello.txt");
        translate.setSourceData("Hello <world> & all");
        Glossaries glossaries = new Glossaries();
        // Adding empty glossary and dictionary lists checks that they don't stop the job from
        // starting.
        glossaries.Add(new PhrasePairs());
        translate.setoGlossarys(glossaries);
        SpellingDictionaries dictionaries = new SpellingDictionaries();
        dictionaries.Add(new PhrasePairs());
        translate.setoSpellingDictionaries(dictionaries);
        translate.JobStart();
        assertNull(translate.getLastError());
        assertNotNull(translate.getJobID());

        Exception e = assertThrows(Exception.class, () -> translate.setFileName("hello.doc"));
        assertEquals("Invalid input file extension.", e.getMessage());

        // The server's answer() refuses an empty Username, so the job ID stays null and lastError
        // carries the server's description.
        Translate refused = translation("", "txt", "a.txt", "text");
        assertNull(refused.getJobID());
        assertEquals("Invalid username or password.", refused.getLastError());
        assertFalse(Files.exists(Path.of("temp.xml")));
    }

    @Test
    void jobStatus() throws Exception {
        JobAction action = action(translation("user", "txt", "a.txt", "text").getJobID());
        // Each status query moves the server's job one step: Queued to Processing on the first
        // call, Processing to Complete on the second.
        assertEquals("Processing", action.JobStatus(false).getStatus());
        JobStatus complete = action.JobStatus(true);
        assertEquals("Complete", complete.getStatus());
        assertEquals("Complete", complete.getStatusData());
        assertNull(action.getLastError());

        JobAction xml = action(translation("user", "xml", "a.xml", "not xml").getJobID());
        // For an xml source, the server parses the text on the first step and marks the job as
        // Error; the test expects getStatus to return this readable message instead of a status
        // name.
        assertEquals("Invalid XML format. Please check your input file.", xml.JobStatus(false).getStatus());

        JobAction unknown = action(UUID.randomUUID());
        unknown.JobStatus(false);
        assertEquals("Job not found.", unknown.getLastError());
        assertFalse(Files.exists(Path.of("temp.xml")));
    }

    @Test
    void cancelRerunDelete() throws Exception {
        JobAction action = action(translation("user", "txt", "a.txt", "text").getJobID());
        // The server only cancels a job that is Queued or Processing; this job is still Queued
        // because no status query has run yet.
        action.JobCancel();
        assertNull(action.getLastError());
        assertEquals("Cancelled", action.JobStatus(false).getStatus());

        // Rerun is allowed from Complete, Cancelled or Error and puts the job back to Queued, so
        // the next query steps it to Processing.
        action.JobRerun();
        assertNull(action.getLastError());
        assertEquals("Processing", action.JobStatus(false).getStatus());

        action.JobDelete();
        assertNull(action.getLastError());
        assertEquals("Deleted", action.JobStatus(false).getStatus());

        // A deleted job can no longer be cancelled.
        action.JobCancel();
        assertEquals("Job cannot be cancelled.", action.getLastError());

        // The socket is closed when the try block ends, so nothing listens on that port when
        // JobCancel connects.
        try (ServerSocket closed = new ServerSocket(0)) {
            action.getConfig().setAPIPort(closed.getLocalPort());
        }
        action.JobCancel();
        assertEquals("Connection refused", action.getLastError());
    }

    @Test
    void downloadJobData(@TempDir Path folder) throws Exception {
        JobAction action = action(translation("user", "txt", "a.txt", "Bonjour le monde").getJobID());
        action.DownloadJobData("Target", false);
        assertEquals("Job is not complete.", action.getLastError());

        // Two steps take the job to Complete; the server's output is the source text unchanged,
        // which the assertion below relies on.
        action.JobStatus(false);
        action.JobStatus(false);
        JobData data = action.DownloadJobData("Target", false);
        assertNull(action.getLastError());
        Path saved = folder.resolve("out.txt");
        // Pre-existing content checks that Save replaces the file rather than appending to it.
        Files.writeString(saved, "old");
        data.Save(saved.toString());
        assertEquals("Bonjour le monde", Files.readString(saved));
    }

    @Test
    @SuppressWarnings("rawtypes")
    void processQueue() throws Exception {
        String jobId = translation("queue-José", "txt", "report.txt", "twelve chars").getJobID().toString();
        ProcessQueue queue = new ProcessQueue();
        queue.setConfig(config("user"));

        // In each row, [i][1] is the value of the i-th column in the server's order (0
        // ProcessQueueID, 2 StatusName, 4 Username); the job is still Queued.
        String[][] detail = (String[][]) queue.GetJobDetail(jobId).get(0);
        assertEquals(jobId, detail[0][1]);
        assertEquals("Queued", detail[2][1]);
        assertEquals("queue-José", detail[4][1]);
        ArrayList files = queue.GetJobFilesDetail(jobId);
        assertEquals(2, files.size());
        assertEquals("report.txt", ((String[][]) files.get(0))[2][1]);
        // In detail mode the columns are ProcessQueueID, FileType, FileName, FileExtension and
        // FileSize; "twelve chars" is 12 characters long.
        assertEquals("12", ((String[][]) files.get(0))[4][1]);
        assertEquals("Target", ((String[][]) queue.GetJobFiles(jobId).get(1))[1][1]);
        // Success leaves lastError as an empty string here, whereas JobAction's lastError is null.
        assertEquals("", queue.getLastError());

        Date now = new Date();
        Date start = new Date(now.getTime() - 3600_000), end = new Date(now.getTime() + 3600_000);
        // Status "0" matches Queued and type "1" is the only type the server reports; the server
        // also filters on account "7" and on a submit time inside the inclusive window.
        ArrayList jobs = queue.GetProcessingQueueJobs(start, end, "0", "1", "queue-José");
        assertEquals(1, jobs.size());
        assertEquals(jobId, ((String[][]) jobs.get(0))[0][1]);
        assertEquals(1, queue.GetProcessingQueueJobs(start, end, "queue-José").size());
        // A window that ends an hour ago yields no rows, and the test expects an empty result to
        // be reported through the generic error message.
        assertTrue(queue.GetProcessingQueueJobs(new Date(0), start, "queue-José").isEmpty());
        assertEquals("ERROR : Cannot get data from SERVER.", queue.getLastError());

        queue.GetJobDetail(UUID.randomUUID().toString());
        assertEquals("ERROR : Cannot get data from SERVER.", queue.getLastError());
        assertFalse(Files.exists(Path.of("temp.xml")));
    }
}
