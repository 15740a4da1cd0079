/*
 * Sends per-job commands for a single job to a SOAP service: fetch an output path, cancel, rerun,
 * delete and read status. Each public method builds a small XML fragment holding jobId.
 * buildRequest wraps that fragment with credentials from config and a dataset type number.
 * sendRequest puts the result in a SOAP envelope and picks the URL, and postEnvelope posts it and
 * parses the reply nodes. Failures do not throw to the caller; they are recorded in lastError, so
 * setJobId and setConfig must come first and getLastError should be checked after every call.
 */
package SOLVERO;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JobAction {
    /**
     * SOAP operation name: it is the ?op= query value, the body element, the end of the SOAPAction
     * header and, with "Result" appended, the element postEnvelope reads from the reply.
     */
    private String receiverName = "Receiver";
    private UUID jobId;
    /**
     * Null means no error was recorded; every public method except GetJobStatus clears it first,
     * and sendRequest and postEnvelope write to it instead of throwing.
     */
    private String lastError = null;
    /**
     * Starts as a default AOConfig; setConfig replaces the instance that supplies the URL, port
     * and credentials of every later request.
     */
    private AOConfig config = new AOConfig();

    public JobAction() {}

    public void setConfig(AOConfig oConfig)
    {
        this.config = oConfig;
    }

    public AOConfig getConfig() {
        return this.config;
    }

    public void setJobId(UUID gJobID) {
        this.jobId = gJobID;
    }

    public UUID getJobId() {
        return jobId;
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * Sends dataset type 17 and returns a JobData whose path is the reply's OutputFilePath
     * element. sDataType is trimmed in the request but stored untrimmed, and bCompress goes out as
     * the text true or false.
     */
    public JobData DownloadJobData(String sDataType, boolean bCompress) {
    	lastError = null;
    	JobData data = new JobData();
        try {
            JobData jobData = new JobData();
            String requestString;
            NodeList responseList;
            requestString = "<JobID>" + jobId.toString() + "</JobID>";
            requestString += "<DataType>" + sDataType.trim() + "</DataType>";
            requestString += "<Compress>" + bCompress + "</Compress>";
            // The Code check in sendRequest does not empty the list, so a non-empty reply that
            // carried an error code still fills jobData here, with lastError already set.
            if ((responseList = sendRequest(buildRequest("17", requestString))) != null && responseList.getLength() > 0) {
                jobData.setJobId(jobId);
                jobData.setDataType(sDataType);
                jobData.setPath(Utilities.getDataFromXmlElement(responseList, "OutputFilePath"));
            }
            else {
                // A null or empty reply replaces whatever message sendRequest or postEnvelope
                // stored with this generic one; the returned JobData keeps its empty path, so
                // JobData.Save then copies nothing.
                lastError = "Download job data fail.";
            }
            // Reached only when the request finished; an exception, such as an unset jobId failing
            // at toString, leaves data as the blank JobData created above.
            data = jobData;
        } catch (Exception e) {
        	lastError = e.getMessage();
        }
        return data;
    }

    /**
     * Sends the job id with dataset type 15; any reply Code other than "1" copies the reply's
     * Description into lastError, while a null reply keeps the message sendRequest or postEnvelope
     * stored.
     */
    public void JobCancel() {
    	lastError = null;
        try {
        	NodeList responseList;
            final String requestString ="<JobID>" + jobId.toString() + "</JobID>";
            if ((responseList = sendRequest(buildRequest("15", requestString))) != null) {
            	String code = Utilities.getDataFromXmlElement(responseList, "Code");
            	if(!code.equals("1"))
                    lastError = Utilities.getDataFromXmlElement(responseList, "Description");
            }
        } catch (Exception e) {
        	lastError = e.getMessage();
        }
    }

    /**
     * Same pattern as JobCancel with dataset type 31.
     */
    public void JobRerun() {
    	lastError = null;
        try {
        	NodeList responseList;
            final String requestString ="<JobID>" + jobId.toString() + "</JobID>";
            if ((responseList = sendRequest(buildRequest("31", requestString))) != null) {
            	String code = Utilities.getDataFromXmlElement(responseList, "Code");
            	if(!code.equals("1"))
                    lastError = Utilities.getDataFromXmlElement(responseList, "Description");
                
            }
        } catch (Exception e) {
        	lastError = e.getMessage();
        }
    }

    /**
     * Same pattern as JobCancel with dataset type 16.
     */
    public void JobDelete() {
    	lastError = null;
        try {
        	NodeList responseList;
            final String requestString = "<JobID>" + jobId.toString() + "</JobID>";
            if ((responseList = sendRequest(buildRequest("16", requestString))) != null) {
            	String code = Utilities.getDataFromXmlElement(responseList, "Code");
            	if(!code.equals("1"))
                    lastError = Utilities.getDataFromXmlElement(responseList, "Description");
            }
        } catch (Exception e) {
        	lastError = e.getMessage();
        }
    }

    /**
     * Wrapper around GetJobStatus: an exception there, an unset jobId for instance, becomes
     * lastError and the caller gets an empty JobStatus instead.
     */
    public JobStatus JobStatus(boolean bDetail) {
    	lastError = null;
        JobStatus status = new JobStatus();
        try {
            status = GetJobStatus(bDetail);
        } catch (Exception e) {
        	lastError = e.getMessage();
        }
        return status;
    }

    /**
     * Sends dataset type 9 and reads JobStatus/StatusName. It has no try block and does not clear
     * lastError, so an unset jobId throws straight out of it. An empty or failed reply returns a
     * JobStatus whose jobID and status stay null.
     */
    public JobStatus GetJobStatus(boolean getDetail) {
        JobStatus status = new JobStatus();
        NodeList responseList;
        final String requestString = "<JobID>" + jobId.toString() + "</JobID>";
        if ((responseList = sendRequest(buildRequest("9", requestString))) != null && responseList.getLength() > 0) {
            status.setJobID(jobId);
            String statusName = Utilities.getDataFromXmlElement(responseList, "JobStatus", "StatusName");
            // For an Error status the reported text becomes the job's ErrorMsg: StatusName Error
            // with ErrorMsg "Disk full" yields status "Disk full". One specific pre-process
            // message is replaced with advice about the input file.
            if(statusName.equals("Error")){
            	statusName = Utilities.getDataFromXmlElement(responseList, "JobStatus", "ErrorMsg");
            	if(statusName.equals("Pre-process: Error occur at Step5-CreateAOHeader")){
            		statusName = "Invalid XML format. Please check your input file.";
            	}
            }

            // Both branches store the same status; the flag only decides whether statusData
            // repeats it or is the empty string.
            if (!getDetail) {
                status.setStatus(statusName);
                status.setStatusData("");
            }
            else {
                status.setStatus(statusName);
                status.setStatusData(statusName);
            }
        }
        return status;
    }

    /**
     * Values are appended verbatim. For ("9", "<JobID>id</JobID>") the result is
     * <DatasetReceiver><DatasetType>9</DatasetType><Username>…</Username><Password>…</Password><AccountNo>…</AccountNo><XmlData><JobID>id</JobID></XmlData></DatasetReceiver>;
     * an empty fragment drops the XmlData element.
     */
    private String buildRequest(String datasetType, String xmlData) {
        StringBuilder builder = new StringBuilder();
        builder.append("<DatasetReceiver>");    
            builder.append("<DatasetType>");
            builder.append(datasetType);
            builder.append("</DatasetType>");
            builder.append("<Username>");
            builder.append(config.getUsername());
            builder.append("</Username>");
            builder.append("<Password>");
            builder.append(config.getPassword());
            builder.append("</Password>");
            builder.append("<AccountNo>");
            builder.append(config.getAccountNo());
            builder.append("</AccountNo>");
            if(!xmlData.isEmpty()) {
                builder.append("<XmlData>");
                builder.append(xmlData);
                builder.append("</XmlData>");
            }
        builder.append("</DatasetReceiver>");
        return builder.toString();
    }

    /**
     * Any exception, including the one thrown for Code 0, is turned into lastError and the list
     * read so far is still returned, so callers can see a non-null list after a service error.
     */
    private NodeList sendRequest(String xmlData) {
        NodeList list = null;
        try
        {
            URI uri = new URI(config.getAPIURL());
            String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
            String host = scheme + "://" + uri.getHost();
            String url;
            if(config.getAPIPort()!=80) {
                url = host + ":" + config.getAPIPort() + uri.getRawPath() + "?op=" + receiverName;
            }
            else {
                url = config.getAPIURL() + "?op=" + receiverName;
            }
            
            StringBuilder builder = new StringBuilder();
            builder.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
            builder.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
            builder.append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            builder.append("<soap:Body>");
            builder.append("<" + receiverName + " xmlns=\"http://languagestudio.com/\">");
            builder.append("<sXmlData>");
            // The whole DatasetReceiver document is passed through
            // Utilities.protectSpecialCharacters before it goes inside sXmlData.
            builder.append(Utilities.protectSpecialCharacters(xmlData));
            builder.append("</sXmlData>");
            builder.append("</" + receiverName + ">");
            builder.append("</soap:Body>");
            builder.append("</soap:Envelope>");

            //begin post request
            list = postEnvelope(url, receiverName, builder);
            // postEnvelope returns null on I/O or parse failure, with lastError already set.
            if(list == null)
                return list;
            // Code "0" is treated as an error answer: its Description becomes the exception
            // message and so lastError. An empty result list instead records "Can not translate."
            // and is returned empty.
            if(list.getLength() > 0) {
                String code = Utilities.getDataFromXmlElement(list, "Code");
                if (code.equals("0")) 
                {
                    String message = Utilities.getDataFromXmlElement(list, "Description");
                    throw new Exception(message);
                }
            }
            else {
                lastError = "Can not translate.";
            }
        }
        catch (Exception e)
        {
            lastError = e.getMessage();
        }
        return list;
    }

    /**
     * Returns the nodes named funcName + "Result", or null after a parse or I/O failure. An HTTP
     * error status makes getInputStream throw an IOException, which lands in lastError here; other
     * runtime exceptions pass up to sendRequest's catch.
     */
    private NodeList postEnvelope(String url, String funcName, StringBuilder sEnvelope)
    {
        String item = "";
        NodeList list = null;
        try
        {
            // The envelope goes through a temporary file of its own, deleted once it is read back.
            String sTempFile = Files.createTempFile("temp", ".xml").toString();
            Utilities.writeStringAsFile(sEnvelope.toString(), sTempFile);
            FileInputStream fis = new FileInputStream(sTempFile);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            Utilities.copy(fis, bos);
            fis.close();
            Files.delete(Path.of(sTempFile));
            byte input[] = bos.toByteArray();
            bos.close();

            HttpURLConnection httpConn = (HttpURLConnection) new URL(url).openConnection();

            // Content-Length is the byte count read back from the temporary file, not a character
            // count, so it matches what out.write sends.
            httpConn.setRequestProperty("Content-Length",
                    String.valueOf(input.length));
            httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The SOAPAction header is the service namespace followed by the operation name, the
            // same name as the element opened in the envelope body.
            httpConn.setRequestProperty("SOAPAction", "http://languagestudio.com/" + funcName);
            httpConn.setRequestMethod("POST");
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            OutputStream out = httpConn.getOutputStream();
            out.write(input);
            out.close();
            InputStreamReader isr = new InputStreamReader(
                    httpConn.getInputStream(), StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(isr);
            // Read the whole response into a single string.
            String inputLine = "";
            while ((inputLine = in.readLine()) != null)
            {
                // readLine strips line terminators, so the reply lines are joined with no
                // separators before parsing.
                item += inputLine;
            }
            in.close();
            httpConn.disconnect();

            list = Utilities.getNodeListFromXMLString(item, funcName + "Result");
        }
        catch (ParserConfigurationException pce)
        {
            lastError = pce.getMessage();
        } catch (SAXException saxe) {
            lastError = saxe.getMessage();
        } catch (IOException ioe) {
            lastError = ioe.getMessage();
        }

        return list;
    }
}
