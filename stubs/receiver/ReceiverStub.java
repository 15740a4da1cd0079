/*
 * Stand-in for the remote translation service's Receiver operation, which is not part of this
 * project and can't be had here. It keeps jobs in memory and answers the SOAP requests of
 * Translate, JobAction and ProcessQueue from what they send. It does not translate: a job moves
 * one step (Queued, Processing, Complete) on each status query, and its output is its source text.
 * Start: java stubs/receiver/ReceiverStub.java [port]   (default 8080; in-process: start(0)).
 */
package receiver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReceiverStub {

    static final int QUEUED = 0, PROCESSING = 1, COMPLETE = 2, DELETED = 7, ERROR = 9, CANCELLED = 18;

    static final String DEFINITION = "<sections>"
            + "<section variable=\"username\" title=\"Username\" inputtype=\"username\"/>"
            + "<section variable=\"password\" title=\"Password\" inputtype=\"password\"/>"
            + "<section variable=\"accountno\" title=\"Account\" inputtype=\"accountno\"/>"
            + "<section variable=\"projectno\" title=\"Project\" inputtype=\"projectno\"/>"
            + "<section variable=\"languagepair\" title=\"Language pair\" inputtype=\"languagepair\"/>"
            + "<section variable=\"domaincombination\" title=\"Domain\" inputtype=\"domaincombination\"/>"
            + "<section variable=\"source\" title=\"Source\" inputtype=\"singlefilepopup\"/>"
            + "<inputfiles><files><file/></files></inputfiles>"
            + "<section variable=\"glossary\" title=\"Glossary\" inputtype=\"multifilepopup\"/>"
            + "<glossary/>"
            + "<section variable=\"spelling\" title=\"Spelling\" inputtype=\"multifilepopup\"/>"
            + "<spelling/>"
            + "<section variable=\"target\" title=\"Target\" inputtype=\"singlefilepopup\"/>"
            + "<outputfiles><files><file/></files></outputfiles>"
            + "<section variable=\"tagsprocess\" title=\"Tags to process\" inputtype=\"textbox\"/>"
            + "<section variable=\"tagsnotprocess\" title=\"Tags not to process\" inputtype=\"textbox\"/>"
            + "<section variable=\"customtudelimiter\" title=\"Delimiters\" inputtype=\"textbox\"/>"
            + "<section variable=\"savetmxtutfiles\" title=\"Post-editing data\" inputtype=\"checkbox\"/>"
            + "<section variable=\"logtranslationstep\" title=\"Log\" inputtype=\"checkbox\"/>"
            + "<section variable=\"keepunknowntag\" title=\"Unknown tags\" inputtype=\"checkbox\"/>"
            + "<section variable=\"customusertutags\" title=\"User tags\" inputtype=\"checkbox\"/>"
            + "<section variable=\"withsentencesegmentation\" title=\"Segmentation\" inputtype=\"checkbox\"/>"
            + "<section variable=\"createchoicesdata\" title=\"Choices\" inputtype=\"checkbox\"/>"
            + "<section variable=\"translatewithtmxi\" title=\"TMXI\" inputtype=\"checkbox\"/>"
            + "<section variable=\"base64encode\" title=\"Base64\" inputtype=\"hidden\"/>"
            + "</sections>";

    static class Job {
        String id = UUID.randomUUID().toString();
        int status = QUEUED;
        String errorMsg = "", username, accountNo, projectNo, languagePair, domainCombination, priority;
        Date submitted = new Date();
        String path, extension, text, output = "";
    }

    /** A failed request: its message becomes the reply's description. */
    static class Failure extends Exception {
        Failure(String message) { super(message); }
    }

    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final Path folder;

    ReceiverStub() throws IOException {
        folder = Files.createTempDirectory("receiver-stub");
    }

    public static HttpServer start(int port) throws IOException {
        ReceiverStub stub = new ReceiverStub();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        int port = server.getAddress().getPort();
        System.out.println("Receiver stand-in: set AOConfig APIURL http://127.0.0.1:" + port
                + "/Receiver.asmx and APIPort " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int code = 200;
        try {
            Element receiver = (Element) parse(exchange.getRequestBody().readAllBytes())
                    .getElementsByTagNameNS("*", "sXmlData").item(0).getParentNode();
            Element request = parse(receiver.getTextContent().trim().getBytes(StandardCharsets.UTF_8))
                    .getDocumentElement();
            reply = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<ReceiverResponse xmlns=\"" + esc(receiver.getNamespaceURI()) + "\"><ReceiverResult>"
                    + answer(request) + "</ReceiverResult></ReceiverResponse></soap:Body></soap:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String answer(Element request) throws Exception {
        boolean version2 = "2".equals(text(request, "Version"));
        try {
            if (text(request, "Username").isEmpty()) throw new Failure("Invalid username or password.");
            Element data = child(request, "XmlData");
            String type = text(request, "DatasetType");
            switch (type) {
                case "22":
                    if (text(data, "datasetdefinitionid").isEmpty()) throw new Failure("Unknown dataset definition.");
                    return DEFINITION;
                case "18":
                    Job job = startJob(request, data);
                    return "<code>1</code><description>Job queued.</description><processqueueid>" + job.id + "</processqueueid>";
                case "9":
                    return status(job(data));
                case "15":
                    job = job(data);
                    if (job.status != QUEUED && job.status != PROCESSING) throw new Failure("Job cannot be cancelled.");
                    job.status = CANCELLED;
                    return success();
                case "31":
                    job = job(data);
                    if (job.status != COMPLETE && job.status != CANCELLED && job.status != ERROR) throw new Failure("Job cannot be rerun.");
                    job.status = QUEUED;
                    job.errorMsg = "";
                    return success();
                case "16":
                    job = job(data);
                    if (job.status == DELETED) throw new Failure("Job not found.");
                    job.status = DELETED;
                    return success();
                case "17":
                    return download(job(data), text(data, "DataType"), "true".equalsIgnoreCase(text(data, "Compress")));
                case "6":
                    return "<NewDataSet>" + row(job(data)) + "</NewDataSet>";
                case "7":
                case "8":
                    return files(job(data), type.equals("7"));
                case "14":
                    return queue(data);
                default:
                    throw new Failure("Unknown dataset type.");
            }
        } catch (Failure f) {
            return version2 ? "<code>0</code><description>" + esc(f.getMessage()) + "</description>"
                    : "<Result><Code>0</Code><Description>" + esc(f.getMessage()) + "</Description></Result>";
        }
    }

    private Job startJob(Element request, Element data) throws Failure {
        NodeList inputFiles = data == null ? null : data.getElementsByTagName("inputfiles");
        Node file = inputFiles == null || inputFiles.getLength() == 0 ? null
                : ((Element) inputFiles.item(0)).getElementsByTagName("file").item(0);
        if (file == null) throw new Failure("No source file.");
        Job job = new Job();
        job.username = text(request, "Username");
        job.accountNo = text(request, "AccountNo");
        NodeList sections = data.getElementsByTagName("section");
        for (int i = 0; i < sections.getLength(); i++) {
            Element section = (Element) sections.item(i);
            String value = section.getAttribute("value");
            switch (section.getAttribute("inputtype").toLowerCase()) {
                case "projectno": job.projectNo = value; break;
                case "languagepair": job.languagePair = value; break;
                case "domaincombination": job.domainCombination = value; break;
                default: if (section.getAttribute("variable").equalsIgnoreCase("priority")) job.priority = value;
            }
        }
        Element source = (Element) file;
        job.path = source.getAttribute("value");
        job.extension = source.getAttribute("fileextension");
        job.text = source.getTextContent();
        jobs.put(job.id, job);
        return job;
    }

    /** One processing step, then the status after it. */
    private String status(Job job) {
        if (job.status == QUEUED) {
            job.status = PROCESSING;
            if (List.of("xml", "tmx", "xlf").contains(job.extension.toLowerCase())) {
                try {
                    parse(job.text.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    job.status = ERROR;
                    job.errorMsg = "Pre-process: Error occur at Step5-CreateAOHeader";
                }
            }
        } else if (job.status == PROCESSING) {
            job.status = COMPLETE;
            job.output = job.text;
        }
        return success() + "<JobStatus><StatusID>" + job.status + "</StatusID><StatusName>" + name(job.status)
                + "</StatusName><ErrorMsg>" + esc(job.errorMsg) + "</ErrorMsg></JobStatus>";
    }

    private String download(Job job, String dataType, boolean compress) throws IOException, Failure {
        if (job.status != COMPLETE) throw new Failure("Job is not complete.");
        if (dataType.isEmpty()) throw new Failure("Unknown data type.");
        String entry = job.id + "_" + dataType + "." + job.extension;
        byte[] output = job.output.getBytes(StandardCharsets.UTF_8);
        Path path;
        if (compress) {
            path = folder.resolve(job.id + "_" + dataType + ".zip");
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path))) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(output);
            }
        } else {
            path = Files.write(folder.resolve(entry), output);
        }
        return success() + "<OutputFilePath>" + esc(path.toAbsolutePath().toString()) + "</OutputFilePath>";
    }

    private String files(Job job, boolean detail) {
        String fileName = job.path.substring(Math.max(job.path.lastIndexOf('/'), job.path.lastIndexOf('\\')) + 1);
        StringBuilder rows = new StringBuilder("<NewDataSet>");
        for (String type : List.of("Source", "Target")) {
            rows.append("<Table1>").append(cell("ProcessQueueID", job.id)).append(cell("FileType", type))
                    .append(cell("FileName", fileName));
            if (detail) {
                rows.append(cell("FileExtension", job.extension))
                        .append(cell("FileSize", String.valueOf((type.equals("Source") ? job.text : job.output).length())));
            }
            rows.append("</Table1>");
        }
        return rows.append("</NewDataSet>").toString();
    }

    private String queue(Element data) throws Failure {
        Date start, end;
        try {
            start = dateFormat().parse(text(data, "StartDate"));
            end = dateFormat().parse(text(data, "EndDate"));
        } catch (ParseException e) {
            throw new Failure("Invalid date.");
        }
        String accountNo = text(data, "AccountNo"), statusId = text(data, "ProcessQueueStatusID"),
                typeId = text(data, "ProcessQueueTypeID"), username = text(data, "Username");
        StringBuilder rows = new StringBuilder("<NewDataSet>");
        for (Job job : jobs.values()) {
            if (job.accountNo.equals(accountNo) && !job.submitted.before(start) && !job.submitted.after(end)
                    && (statusId.isEmpty() || statusId.equals(String.valueOf(job.status)))
                    && (typeId.isEmpty() || typeId.equals("1"))
                    && (username.isEmpty() || username.equals(job.username))) {
                rows.append(row(job));
            }
        }
        return rows.append("</NewDataSet>").toString();
    }

    private String row(Job job) {
        return "<Table1>" + cell("ProcessQueueID", job.id) + cell("ProcessQueueStatusID", String.valueOf(job.status))
                + cell("StatusName", name(job.status)) + cell("ProcessQueueTypeID", "1")
                + cell("Username", job.username) + cell("AccountNo", job.accountNo) + cell("ProjectNo", job.projectNo)
                + cell("LanguagePair", job.languagePair) + cell("DomainCombination", job.domainCombination)
                + cell("Priority", job.priority) + cell("DateSubmitted", dateFormat().format(job.submitted)) + "</Table1>";
    }

    private Job job(Element data) throws Failure {
        Job job = jobs.get(text(data, "JobID"));
        if (job == null) throw new Failure("Job not found.");
        return job;
    }

    private static String success() {
        return "<Result><Code>1</Code><Description>Done.</Description></Result>";
    }

    private static String cell(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String name(int status) {
        switch (status) {
            case QUEUED: return "Queued";
            case PROCESSING: return "Processing";
            case COMPLETE: return "Complete";
            case DELETED: return "Deleted";
            case ERROR: return "Error";
            default: return "Cancelled";
        }
    }

    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** The first child element of that name, in any case; null when there is none. */
    private static Element child(Element parent, String name) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equalsIgnoreCase(name)) return (Element) node;
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? "" : element.getTextContent().trim();
    }

    /** Escapes markup as references; other characters go out as they are, in UTF-8. */
    private static String esc(String value) {
        StringBuilder out = new StringBuilder();
        for (char c : String.valueOf(value == null ? "" : value).toCharArray()) {
            if (c == '<' || c == '>' || c == '&' || c == '"') out.append("&#").append((int) c).append(';');
            else out.append(c);
        }
        return out.toString();
    }
}
