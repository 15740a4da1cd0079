/*
 * Fetches job and processing-queue listings from the same SOAP service JobAction uses. Each public
 * getter builds an XML fragment, and buildRequest wraps it with config credentials and a dataset
 * type number. sendRequest then picks the URL, wraps the request in a SOAP envelope and unwraps
 * the reply, and Utilities.convertNodeList2ArrayList, called with "Table1", builds the returned
 * ArrayList. Failures do not throw: they leave a message in lastError, which each getter resets
 * first, and the getter returns null or an empty list. config must be set before the first call.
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
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProcessQueue {

	    public ProcessQueue() {}
	    /**
	     * SOAP operation name used for the ?op= query, the body element, the SOAPAction header and
	     * the Result element read from the reply.
	     */
	    private String receiverName = "Receiver";
	    private AOConfig config = new AOConfig();

	    /**
	     * The empty string, not null, means no error; callers should check it after each getter
	     * because a failed request still returns normally.
	     */
	    private String lastError = "";

	    public AOConfig getConfig()
	    {
	        return config;
	    }

	    public void setConfig(AOConfig oConfig)
	    {
	        this.config = oConfig;
	    }

	    public String getLastError()
	    {
	        return lastError;
	    }

	    /**
	     * Sends dataset type 6 with JobID inserted as given. Returns the converted list, an empty
	     * list plus the SERVER message when it has no entries, or null when an exception was
	     * caught.
	     */
	    public ArrayList GetJobDetail(String JobID) 
	    {
	    	lastError = "";
	        ArrayList result = null;
	        NodeList list = null;
	        try
	        {
	            String requestString = "<JobID>" + JobID + "</JobID>";
	            list = sendRequest(buildRequest("6", requestString));
	            // isEmpty throws on a null result; the catch then stores that exception's message.
	            if (!(result = Utilities.convertNodeList2ArrayList(list, "Table1")).isEmpty())
	            {
	                //OK
	            }
	            else
	                lastError = "ERROR : Cannot get data from SERVER.";
	        }
	        catch (Exception e)
	        {
	            lastError = e.getMessage();
	        }
	        return result;
	    }

	    /**
	     * Same flow as GetJobDetail with dataset type 7.
	     */
	    public ArrayList GetJobFilesDetail(String JobID)
	    {
	    	lastError = "";
	        ArrayList result = null;
	        NodeList list = null;
	        try
	        {
	            String requestString = "<JobID>" + JobID + "</JobID>";			
	            list = sendRequest(buildRequest("7", requestString));
	            if (!(result = Utilities.convertNodeList2ArrayList(list, "Table1")).isEmpty())
	            {
	                //OK
	            }
	            else
	                lastError = "ERROR : Cannot get data from SERVER.";
	        }
	        catch (Exception e)
	        {
	            lastError = e.getMessage();
	        }
	        return result;
	    }

	    /**
	     * Same flow as GetJobDetail with dataset type 8.
	     */
	    public ArrayList GetJobFiles(String JobID)
	    {
	    	lastError = "";
	        ArrayList result = null;
	        NodeList list = null;
	        try
	        {
	            String requestString = "<JobID>" + JobID + "</JobID>";
	            list = sendRequest(buildRequest("8", requestString));
	            if (!(result = Utilities.convertNodeList2ArrayList(list, "Table1")).isEmpty())
	            {
	                //OK
	            }
	            else
	                lastError = "ERROR : Cannot get data from SERVER.";
	        }
	        catch (Exception e)
	        {
	            lastError = e.getMessage();
	        }
	        return result;
	    }

	    /**
	     * Lists queue jobs with dataset type 14; the account number is sent twice, inside the
	     * fragment and in the DatasetReceiver wrapper. Dates go out in Date.toString form, EEE MMM
	     * dd HH:mm:ss zzz yyyy in the default time zone. A null date throws, and the catch turns
	     * that into lastError and a null return.
	     */
	    public ArrayList GetProcessingQueueJobs(Date StartDate, Date EndDate, String ProcessQueueStatusID, String ProcessQueueTypeID, String Username)
	    {
	    	lastError = "";
	        ArrayList result = null;
	        NodeList list = null;

	        try
	        {
	            String requestString = "<AccountNo>" + config.getAccountNo() + "</AccountNo>";
	            requestString += "<StartDate>" + StartDate.toString() + "</StartDate>";
	            requestString += "<EndDate>" + EndDate.toString() + "</EndDate>";
	            // String arguments are concatenated as they are, so a null status, type or
	            // username is sent as the text null.
	            requestString += "<ProcessQueueStatusID>" + ProcessQueueStatusID + "</ProcessQueueStatusID>";
	            requestString += "<ProcessQueueTypeID>" + ProcessQueueTypeID + "</ProcessQueueTypeID>";
	            requestString += "<Username>" + Username + "</Username>";
	            list = sendRequest(buildRequest("14", requestString));
	            if (!(result = Utilities.convertNodeList2ArrayList(list, "Table1")).isEmpty())
	            {
	                //OK
	            }
	            else
	                lastError = "ERROR : Cannot get data from SERVER.";
	        }
	        catch (Exception e)
	        {
	            lastError = e.getMessage();
	        }
	        return result;
	    }
	    
	    /**
	     * Same request as the five-argument overload, with the status and type filters sent as
	     * empty elements.
	     */
	    public ArrayList GetProcessingQueueJobs(Date StartDate, Date EndDate, String Username)
	    {
	    	lastError = "";
	        ArrayList result = null;
	        NodeList list = null;

	        try
	        {
	            String requestString = "<AccountNo>" + config.getAccountNo() + "</AccountNo>";
	            requestString += "<StartDate>" + StartDate.toString() + "</StartDate>";
	            requestString += "<EndDate>" + EndDate.toString() + "</EndDate>";
	            requestString += "<ProcessQueueStatusID></ProcessQueueStatusID>";
	            requestString += "<ProcessQueueTypeID></ProcessQueueTypeID>";
	            requestString += "<Username>" + Username + "</Username>";

	            list = sendRequest(buildRequest("14", requestString));
	            if (!(result = Utilities.convertNodeList2ArrayList(list, "Table1")).isEmpty())
	            {
	                //OK
	            }
	            else
	                lastError = "ERROR : Cannot get data from SERVER.";
	        }
	        catch (Exception e)
	        {
	            lastError = e.getMessage();
	        }
	        return result;
	    }
	    
	    /**
	     * Builds the same DatasetReceiver wrapper as JobAction.buildRequest: dataset type,
	     * username, password and account number from config, then the fragment in XmlData only
	     * when it is not empty.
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
	     * Unlike JobAction.sendRequest, this version descends into the reply before checking it
	     * and tests Code and Description for null rather than testing Code for 0.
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
	            builder.append(Utilities.protectSpecialCharacters(xmlData));
	            builder.append("</sXmlData>");
	            builder.append("</" + receiverName + ">");
	            builder.append("</soap:Body>");
	            builder.append("</soap:Envelope>");

	            //begin post request
	            list = postEnvelope(url, receiverName, builder);
	            // If the first result node has children, the list becomes those children, so later
	            // lookups run one level down. A null or empty list from postEnvelope makes this
	            // line throw, and the catch records that exception instead.
	            if(list.item(0).getChildNodes().getLength() > 0)
	            {
	                list = list.item(0).getChildNodes();
	            }
	            String code;
	            // The Code and Description check runs only when the first node has exactly two
	            // children; when both are found, Description is thrown, stored in lastError, and
	            // the list is still returned to the getter.
	            if(list.item(0).getChildNodes().getLength() == 2)
	                if ((code = Utilities.getDataFromXmlElement(list, "Code")) != null)
	                {
	                    String message = Utilities.getDataFromXmlElement(list, "Description");
	                    if(message != null)
	                    {
	                        throw new Exception(message);
	                    }
	                }

	        }
	        catch (Exception e)
	        {
	            // list keeps whatever it held when the exception was raised, so a getter can
	            // receive a non-null list together with an error message.
	            lastError = e.getMessage();
	        }
	        return list;
	    }

	    /**
	     * Same transport as JobAction: the envelope goes through a temporary file of its own, deleted
	     * once it is read back.
	     */
	    private NodeList postEnvelope(String url, String funcName, StringBuilder sEnvelope)
	    {
	        String item = "";
	        NodeList list = null;
	        InputStreamReader isr = null;
	        BufferedReader in = null;
	        byte[] input = null;
	        try
	        {
	            String sTempFile = Files.createTempFile("temp", ".xml").toString();
	            Utilities.writeStringAsFile(sEnvelope.toString(), sTempFile);
	            FileInputStream fis = new FileInputStream(sTempFile);
	            ByteArrayOutputStream bos = new ByteArrayOutputStream();

	            Utilities.copy(fis, bos);
	            fis.close();
	            Files.delete(Path.of(sTempFile));
	            input = bos.toByteArray();
	            bos.close();

	            HttpURLConnection httpConn = (HttpURLConnection) new URL(url).openConnection();

	            // Content-Length is the byte count read back from the temporary file, so it
	            // matches the body out.write sends.
	            httpConn.setRequestProperty("Content-Length",
	                    String.valueOf(input.length));
	            httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
	            httpConn.setRequestProperty("SOAPAction", "http://languagestudio.com/" + funcName);
	            httpConn.setRequestMethod("POST");
	            httpConn.setDoOutput(true);
	            httpConn.setDoInput(true);
	            OutputStream out = httpConn.getOutputStream();
	            out.write(input);
	            out.close();
	            isr = new InputStreamReader(
	                    httpConn.getInputStream(), StandardCharsets.UTF_8);
	            in = new BufferedReader(isr);
	            // Read the whole response into a single string.
	            String inputLine = "";
	            // readLine drops line breaks, so the reply reaches the parser as one unbroken
	            // line.
	            while ((inputLine = in.readLine()) != null)
	            {
	                item += inputLine;
	            }
	            in.close();
	            httpConn.disconnect();

	            // Picks the nodes named funcName + "Result" from the reply; an HTTP error status
	            // surfaces earlier as an IOException from getInputStream and ends here as
	            // lastError with a null result.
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
