package SOLVERO;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.ws.ProtocolException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides functions for translating
 * client documents.
 */
public class Translate {

	/**
	 * (Internal Use) Provides the name of the 
	 * Receiver API that will be called.
	 */
	private String receiverName = "Receiver";

	/**
	 * Provides access to API connection information.
	 */
	private AOConfig config;

	/**
	 * Job identifier, set by JobStart from the
	 * returned process queue id.
	 */
	private UUID jobId;

	/**
	 * A number used to identify the project you are requesting
	 * the translation for.
	 */
	private int projectNo;

	/**
	 * This is the type of file you are translating. Recognised
	 * types are: phrase, url, txt, html, tmx, xml, doc, docx, xliff
	 */
	private String documentType = "";

	/**
	 * A number used to identify which language pair is to
	 * be used for the translation.
	 */
	private int languagePair;

	/**
	 * A number used to identify which domain is to be used
	 * for the translation.
	 */
	private int domainCombination;

	/**
	 * This is the source content/data you wish to be
	 * translated.
	 */
	private String sourceData = "";

	/**
	 * This is the source path to the file you are
	 * translating.
	 */
	private String sourcePath = "";

	/**
	 * Custom delimiters separating the text units.
	 */
	private String customTUDelimiters = "";

	/**
	 * Generate post editing data after the translation
	 * is completed.
	 */
	private boolean createPostEditingData = false;

	/**
	 * Translate a document keeping all unknown tags in the
	 * output file.
	 */
	private boolean includeUnknownTags = false;

	/**
	 * Use custom user text unit tags.
	 */
	private boolean customTuTags = false;

	/**
	 * Specifies that the text should be segmented into
	 * sentences.
	 */
	private boolean sentenceSegment = false;

	/**
	 * Create choices data for the translation.
	 */
	private boolean createChoicesData = false;

	/**
	 * Logs the step by step update of the translation process.
	 */
	private boolean debugLog = false;

	/**
	 * Translate with TMXI.
	 */
	private boolean translateWithTmxi = false;

	/**
	 * Error description of the last error that occurred.
	 */
	private String lastError = "";

	/**
	 * Extension of the file being translated, derived from the
	 * document type or the file name.
	 */
	private String fileExtension = "";

	/**
	 * List of Tags Not To Process during the translation of the
	 * document.
	 */
	private String tagsNotProcess = "";

	/**
	 * List of Tags To Process during the translation of
	 * the document.
	 */
	private String tagsProcess = "";

	/**
	 * Glossary applied to the translation.
	 */
	private Glossaries glossaries;

	/**
	 * Spelling dictionaries applied to the translation.
	 */
	private SpellingDictionaries spellingDictionaries;

	/**
	 * Set the processing priority of the job.
	 */
	private String priority = "";

	/**
	 * Parameter used internally.
	 */
	private boolean base64Encode = false;

	/**
	 * @return the oConfig
	 */
	public AOConfig getConfig() {
		return config;
	}

	/**
	 * Allows reconfiguration of current running instance.
	 * 
	 * @param oConfig
	 *            the oConfig to set
	 */
	public void setConfig(AOConfig oConfig) {
		this.config = oConfig;
	}

	/**
	 * @return the gJobID
	 */
	public UUID getJobID() {
		return jobId;
	}

	/**
	 * Sets the job identifier.
	 * 
	 * @param gJobID
	 *            the gJobID to set
	 */
	public void setJobID(UUID gJobID) {
		this.jobId = gJobID;
	}

	/**
	 * @return projectNo - project identifier
	 */
	public int getProjectNo() {
		return projectNo;
	}

	/**
	 * Sets the project identifier
	 * 
	 * @param iProjectNo
	 *            the iProjectNo to set
	 */
	public void setProjectNo(int iProjectNo) {
		this.projectNo = iProjectNo;
	}

	/**
	 * @return sDocumentType - document type string
	 */
	public String getDocumentType() {
		return documentType;
	}

	/**
	 * @param sDocumentType
	 *            the sDocumentType to set
	 */
	public void setDocumentType(String sDocumentType) {
		this.documentType = sDocumentType;
	}

	/**
	 * @return the iLanguagePair
	 */
	public int getLanguagePair() {
		return languagePair;
	}

	/**
	 * @param iLanguagePair
	 *            the iLanguagePair to set
	 */
	public void setLanguagePair(int iLanguagePair) {
		this.languagePair = iLanguagePair;
	}

	/**
	 * @return the iDomainCombination
	 */
	public int getDomainCombination() {
		return domainCombination;
	}

	/**
	 * @param iDomainCombination
	 *            the iDomainCombination to set
	 */
	public void setDomainCombination(int iDomainCombination) {
		this.domainCombination = iDomainCombination;
	}

	/**
	 * @return sSourceData - String representing the source file content
	 */
	public String getSourceData() {
		return sourceData;
	}

	/**
	 * @param sSourceData
	 *            the sSourceData to set
	 */
	public void setSourceData(String sSourceData) {
		this.sourceData = sSourceData;
	}

	/**
	 * @return sSourcePath - path of the source file content
	 */
	public String getSourcePath() {
		return sourcePath;
	}

	/**
	 * @param sSourcePath
	 *            the sSourcePath to set
	 */
	public void setSourcePath(String sSourcePath) {
		this.sourcePath = sSourcePath;
	}

	public String getCustomTUDelimiters() {
		return customTUDelimiters;
	}

	public void setCustomTUDelimiters(String sCustomTUDelimiters) {
		this.customTUDelimiters = sCustomTUDelimiters;
	}

	public boolean isCreatePostEditingData() {
		return createPostEditingData;
	}

	public void setCreatePostEditingData(boolean bCreatePostEditingData) {
		this.createPostEditingData = bCreatePostEditingData;
	}

	public boolean isIncludeUnknownTags() {
		return includeUnknownTags;
	}

	public void setIncludeUnknownTags(boolean bIncludeUnknownTags) {
		this.includeUnknownTags = bIncludeUnknownTags;
	}

	public boolean isCustomTuTags() {
		return customTuTags;
	}

	public void setCustomTuTags(boolean bCustomTuTags) {
		this.customTuTags = bCustomTuTags;
	}

	public boolean isSentenceSegment() {
		return sentenceSegment;
	}

	public void setSentenceSegment(boolean bSentenceSegment) {
		this.sentenceSegment = bSentenceSegment;
	}

	public boolean isCreateChoicesData() {
		return createChoicesData;
	}

	public void setCreateChoicesData(boolean bCreateChoicesData) {
		this.createChoicesData = bCreateChoicesData;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean bDebugLog) {
		this.debugLog = bDebugLog;
	}

	public boolean isTranslateWithTmxi() {
		return translateWithTmxi;
	}

	public void setTranslateWithTmxi(boolean bTranslateWithTmxi) {
		this.translateWithTmxi = bTranslateWithTmxi;
	}

	public String getLastError() {
		return lastError;
	}

	/**
	 * @return the sFileExtension
	 */
	public String getFileExtension() {
		// The extension is recomputed on every call and written back to the field. "phrase", "url"
		// and "xliff" get fixed extensions whatever the file name is.
		String sDocumentTypeLower = getDocumentType().toLowerCase();

        if ( sDocumentTypeLower.equals("phrase")) this.fileExtension = "txt";
        else if( sDocumentTypeLower.equals("url")) this.fileExtension = "html";

        /* Define file input extension */
        else if( sDocumentTypeLower.equals("xliff")) this.fileExtension = "xlf";

        /* ALL OTHERS USE THE EXTENSION ON FILE NAME */
        else {
        	String sFileName = getFileName();
        	// Only the part after the last dot counts, so "report.final.docx" gives "docx". A name
        	// with no dot gives "".
        	int dotPos = sFileName.lastIndexOf('.');
        	if (dotPos >= 0) {
        		this.fileExtension = sFileName.substring(dotPos + 1);
        	}
        	else {
        		this.fileExtension = "";
        	}
        }

		return this.fileExtension;
	}

	/**
	 * @return the sTagsNotProcess
	 */
	public String getTagsNotProcess() {
		return tagsNotProcess;
	}

	/**
	 * @param sTagsNotProcess
	 *            the sTagsNotProcess to set
	 */
	public void setTagsNotProcess(String sTagsNotProcess) {
		this.tagsNotProcess = sTagsNotProcess;
	}

	/**
	 * @return the sTagsProcess
	 */
	public String getTagsProcess() {
		return tagsProcess;
	}

	/**
	 * @param sTagsProcess
	 *            the sTagsProcess to set
	 */
	public void setTagsProcess(String sTagsProcess) {
		this.tagsProcess = sTagsProcess;
	}

	/**
	 * @return the oGlossarys
	 */
	public Glossaries getoGlossarys() {
		return glossaries;
	}

	/**
	 * @param oGlossaries
	 *            the oGlossaries to set
	 */
	public void setoGlossarys(Glossaries oGlossaries) {
		this.glossaries = oGlossaries;
	}

	/**
	 * @return the oSpellingDictionaries
	 */
	public SpellingDictionaries getoSpellingDictionaries() {
		return spellingDictionaries;
	}

	/**
	 * @param oSpellingDictionaries
	 *            the oSpellingDictionaries to set
	 */
	public void setoSpellingDictionaries(SpellingDictionaries oSpellingDictionaries) {
		this.spellingDictionaries = oSpellingDictionaries;
	}

	/**
	 * @return the sPriority
	 */
	public String getPriority() {
		return priority;
	}

	/**
	 * @param sPriority
	 *            the sPriority to set
	 */
	public void setPriority(String sPriority) {
		this.priority = sPriority;
	}

	/**
	 * Used internally.
	 * 
	 * @return the bBase64Encode
	 */
	public boolean getBase64Encode() {
		return base64Encode;
	}

	/**
	 * @param bBase64Encode
	 *            the bBase64Encode to set
	 */
	public void setBase64Encode(boolean bBase64Encode) {
		this.base64Encode = bBase64Encode;
	}

	private String fileName = "";

	public String getFileName() {
		return fileName;
	}

	/**
	 * The document type must be set before the file name, because the extension check depends on
	 * it. The name is stored even when the check fails and the exception is thrown.
	 */
	public void setFileName(String sFileName) throws Exception {
		this.fileName = sFileName;
		// Automatically update FileExtension
		getFileExtension();

        boolean bExtensionOk = false;
        // Extensions are compared case-sensitively, so "PAGE.HTML" is rejected for the html type.
        // A type not listed here always fails.
        if( documentType.toLowerCase().equals("html")){
            if( fileExtension.equals("htm") || fileExtension.equals("html"))bExtensionOk = true;
        }
        else if( documentType.toLowerCase().equals("phrase")){
            if( fileExtension.equals("txt")) bExtensionOk = true;
        }
        else if( documentType.toLowerCase().equals("tmx")){
            if( fileExtension.equals("tmx")) bExtensionOk = true;
        }
        else if( documentType.toLowerCase().equals("txt")){
            if( fileExtension.equals("txt")) bExtensionOk = true;
        }
        else if( documentType.toLowerCase().equals("url")){
            // For "url" and "phrase" the extension is forced by getFileExtension, so these checks
            // always pass.
            if( fileExtension.equals("html")) bExtensionOk = true;
        }
        else if( documentType.toLowerCase().equals("xml")){
            if( fileExtension.equals("xml")) bExtensionOk = true;
        }
        else if( documentType.toLowerCase().equals("xliff")){
            if( fileExtension.equals("xlf")) bExtensionOk = true;
        }
        else if( documentType.toLowerCase().equals("doc")){
        	if( fileExtension.equals("doc")) bExtensionOk = true;
        }
        else if( documentType.toLowerCase().equals("docx")){
        	if( fileExtension.equals("docx")) bExtensionOk = true;
        }

        if( !bExtensionOk){
           throw new Exception("Invalid input file extension.");
        }
	}

	/**
	 * Starts a translation job by posting the dataset request
	 * to the API. On success the returned process queue id is
	 * stored as the job id; otherwise lastError is set.
	 */
	public void JobStart() {
		try {
			String dosXmlData = buildDatasetRequest();
			// A null request means the dataset definition could not be had; lastError says why.
			if (dosXmlData == null) return;
			try {

				String apiEndpoint = getApiEndpoint();

				StringBuilder xmlPostData = createSoapEnvelopeStart();
				xmlPostData.append("<" + this.receiverName + " xmlns=\"http://languagestudio.com/\">");

				xmlPostData.append("<sXmlData>");
				// The dataset XML is escaped so it travels as text inside sXmlData rather than as
				// nested SOAP elements.
				xmlPostData.append(Utilities.protectSpecialCharacters(dosXmlData));
				xmlPostData.append("</sXmlData>");

				xmlPostData.append("</" + this.receiverName + ">");
				closeSoapEnvelope(xmlPostData);

				NodeList responseData = postSoapRequest(apiEndpoint, this.receiverName, xmlPostData);
				// postSoapRequest returns null on failure, with lastError already set.
				if (responseData == null) return;

				if (responseData.getLength() > 0) {

					String sCode = Utilities.getDataFromXmlElement(responseData, "code");
					// The response code is compared as text, so anything other than exactly "1" is
					// treated as failure and the description is reported.
					if (!sCode.equals("1")) {
						this.lastError = Utilities.getDataFromXmlElement(responseData, "description");
					} else {
						// jobId is set only when the code is "1". If processqueueid is not a valid
						// UUID, fromString throws, and the inner catch stores that exception's
						// message in lastError.
						this.jobId = UUID.fromString(Utilities.getDataFromXmlElement(responseData, "processqueueid"));
					}
				} else {
					// An empty result list means no usable response was parsed.
					this.lastError = "Can not translate.";
				}
			} catch (Exception e) {
				// Failures while building or posting the envelope are reported with the
				// exception's own message.
				this.lastError = e.getMessage();
			}

		} catch (Exception e) {
			// Failures thrown from buildDatasetRequest are reported with this fixed message.
			this.lastError = "XML document(s) failed to be translated.";
		}
	}

	/**
	 * Builds the XML string that is to be passed to the API as the dataset
	 * request parameter.
	 * 
	 * @return The XML dataset request string data.
	 */
	private String buildDatasetRequest() {

		String dosTempXML = null;
		String dsGUID = "";
		StringBuilder doDSR = new StringBuilder();
		String sDocumentTypeLower = this.documentType.toLowerCase();

		// Decide which dataset definition ID to use based on document type.
		if (sDocumentTypeLower.equals("phrase")) dsGUID = "B82284FD-28E6-4E34-B658-1D40721447BC";
        else if( sDocumentTypeLower.equals("url")) dsGUID = "38292302-6357-4875-B2D4-DC6DD1F37F25";
        else if( sDocumentTypeLower.equals("txt")) dsGUID = "5576B1B0-2702-4B54-BB11-CF8671787D10";
        else if( sDocumentTypeLower.equals("html")) dsGUID = "0FC41A9E-6AE6-4E1C-81A2-7160A08E42BE";
        else if( sDocumentTypeLower.equals("tmx")) dsGUID = "F5EB6B49-6F79-475F-B4FB-FB50878970D2";
        else if( sDocumentTypeLower.equals("xml")) dsGUID = "F5EB6B49-6F79-475F-B4FB-FB5087897022";
        else if( sDocumentTypeLower.equals("doc")) dsGUID = "00000000-0000-0000-0000-000000000334";
        else if( sDocumentTypeLower.equals("docx")) dsGUID = "00000000-0000-0000-0000-000000000334";
        else if( sDocumentTypeLower.equals("xliff")) dsGUID = "00000000-0000-0000-0000-000000000333";
        
        dosTempXML = requestDatasetDefinition(dsGUID);
        if( dosTempXML == null || dosTempXML.length() == 0) return null;

		//
		// Create the dataset request string.
		//
        doDSR.append("\n<datasetreceiver>");
        doDSR.append("\n<datasettype>18</datasettype>");
        doDSR.append("\n<username>");
        doDSR.append(this.config.getUsername());
        doDSR.append("</username>");
        doDSR.append("\n<password>");
        doDSR.append(this.config.getPassword());
        doDSR.append("</password>");
        doDSR.append("\n<accountno>");
        doDSR.append(this.config.getAccountNo());
        doDSR.append("</accountno>");
        doDSR.append("\n<version>2</version>");
        doDSR.append("\n<xmldata>");

        Document oTempDoc = null;
        NodeList oTempNodes = null;
        NodeList oSectionNodes = null;

        String dosXmlDocument = "";

        //
        // Take the default XML document and fill in the details from user input.
        // Traverses the "sections" branch of the document where each child
        // represents a piece of information that needs to be inserted.
        //
        try {
            oTempDoc = Utilities.getXmlDocumentFromXMLString(dosTempXML);
            oTempNodes = Utilities.getNodeListFromXMLDocument(oTempDoc, "sections");
            Element sections = (Element)oTempNodes.item(0);

            // Add the info for each section that was previously defined in the XML
            // definition.
            oSectionNodes = sections.getElementsByTagName("section");

            for (int i=0; i< oSectionNodes.getLength();i++) {
            	
            	Element eTemp = (Element)oSectionNodes.item(i);

                String sSectionTitle = eTemp.getAttribute("title");
                String sVariable = eTemp.getAttribute("variable");
                // inputtype is lower-cased and variable is lower-cased at each comparison, so
                // matching against the definition is case-insensitive.
                String sInputType = eTemp.getAttribute("inputtype").toLowerCase();

                // Set Values from passed datasetreceiver fields.
                if( sInputType.equals("username")){ // Username
                    eTemp.setAttribute("value", config.getUsername());
                }
                else if( sInputType.equals("password")){ // Password
                    eTemp.setAttribute("value", config.getPassword());
                }
                else if( sInputType.equals("accountno")){ // Account Number
                    eTemp.setAttribute("value", Integer.toString(config.getAccountNo()));
                }
                else if( sInputType.equals("projectno")){ // Project Number
                    eTemp.setAttribute("value", Integer.toString(projectNo));
                }
                else if( sInputType.equals("languagepair")){ // Language Pair Number
                    eTemp.setAttribute("value", Integer.toString(languagePair));
                }
                else if( sInputType.equals("domaincombination")){ // Domain
                    eTemp.setAttribute("value", Integer.toString(domainCombination));
                }
                // Set Files
                else if( sVariable.toLowerCase().equals("source")){ // Source File

                    eTemp.setAttribute("qty", "1");
                    // Walks inputfiles, then its first child, then that child's children. The
                    // first file node found there is filled with the source path, extension and
                    // content.
                    NodeList oFileNodes = sections.getElementsByTagName("inputfiles").item(0).getChildNodes().item(0).getChildNodes();

                    //For now we assume a single file
                    Element eFileTemp = (Element)oFileNodes.item(0);
                    eFileTemp.setAttribute("value", this.sourcePath);
                    eFileTemp.setAttribute("fullpath", this.sourcePath);
                    eFileTemp.setAttribute("fileextension", getFileExtension());
                    // The source content is added as a CDATA section, so markup inside it is
                    // carried as text rather than parsed into the definition document.
                    eFileTemp.appendChild(eFileTemp.getOwnerDocument().createCDATASection(sourceData));
                }
                else if( sInputType.equals("multifilepopup") && sVariable.toLowerCase().equals("glossary")){
                    if(this.glossaries != null && this.glossaries.getLength() > 0) {
                        // qty carries the number of glossaries, which is always at least 1 on this
                        // branch.
                        eTemp.setAttribute("qty", Long.toString(glossaries.getLength()));
                        Element eFirstTaggedFile = (Element)sections.getElementsByTagName("glossary").item(0);
                        eFirstTaggedFile.setTextContent(buildFilesElement("glossary"));
                    }
                    else {
                        sections.removeChild(eTemp); // Remove this section as no glossaries defined
                        // The first "glossary" element under sections is removed along with its
                        // section, so no empty glossary placeholder is left in the request.
                        sections.removeChild(sections.getElementsByTagName("glossary").item(0));
                        // getElementsByTagName returns a live NodeList, so removing eTemp shifts
                        // every later section down one index. Stepping i back makes the next pass
                        // read the section that moved into slot i instead of skipping it.
                        i--;
                    }
                }
                else if( sInputType.equals("multifilepopup") && sVariable.toLowerCase().equals("spelling")){
                    if(this.spellingDictionaries != null && this.spellingDictionaries.getLength() > 0) {
                        // qty carries the number of spelling dictionaries, which is always at
                        // least 1 on this branch.
                        eTemp.setAttribute("qty", Long.toString(spellingDictionaries.getLength()));
                        Element eFirstTaggedFile = (Element)sections.getElementsByTagName("spelling").item(0);
                        eFirstTaggedFile.setTextContent(buildFilesElement("spelling"));
                    }
                    else {
                        sections.removeChild(eTemp); // Remove this section as no spelling dictionaries defined
                        // The first "spelling" element is removed with its section for the same
                        // reason, and i is stepped back because the live list has shrunk.
                        sections.removeChild(sections.getElementsByTagName("spelling").item(0));
                        i--;
                    }
                }
                else if( (sInputType.equals("singlefilepopup") || sInputType.equals("multifilepopup")) && sVariable.toLowerCase().equals("target")){

                    eTemp.setAttribute("qty", "1");

                    // The outputfiles element follows the same layout as inputfiles, and only its
                    // first file node is filled.
                    NodeList oFileNodes = sections.getElementsByTagName("outputfiles").item(0).getChildNodes().item(0).getChildNodes();

                    //For now we assume a single file
                    Element eFileTemp = (Element)oFileNodes.item(0);
                    // The target file has no path. Its extension is the same as the source's, so
                    // the output keeps the input format.
                    eFileTemp.setAttribute("value", "");
                    eFileTemp.setAttribute("fullpath", "");
                    eFileTemp.setAttribute("fileextension", getFileExtension());
                }
                // Text Boxes
                else if( sInputType.equals("textbox") && sVariable.toLowerCase().equals("tagsprocess")){
                    eTemp.setAttribute("value", getTagsProcess());
                }
                else if( sInputType.equals("textbox") && sVariable.toLowerCase().equals("tagsnotprocess")){
                    eTemp.setAttribute("value", getTagsNotProcess());
                }
                else if( sInputType.equals("textbox") && sVariable.toLowerCase().equals("customtudelimiter")){
                    eTemp.setAttribute("value", getCustomTUDelimiters());
                }
                // Check Boxes
                else if( sInputType.equals("checkbox") && sVariable.toLowerCase().equals("savetmxtutfiles")){
                    eTemp.setAttribute("value", Utilities.convertBooleanToString(isCreatePostEditingData()));
                }
                else if( sInputType.equals("checkbox") && sVariable.toLowerCase().equals("logtranslationstep")){
                    eTemp.setAttribute("value", Utilities.convertBooleanToString(isDebugLog()));
                }
                else if( sInputType.equals("checkbox") && sVariable.toLowerCase().equals("keepunknowntag")){
                    eTemp.setAttribute("value", Utilities.convertBooleanToString(isIncludeUnknownTags()));
                }
                else if( sInputType.equals("checkbox") && sVariable.toLowerCase().equals("customusertutags")){
                    eTemp.setAttribute("value", Utilities.convertBooleanToString(isCustomTuTags()));
                }
                else if( sInputType.equals("checkbox") && sVariable.toLowerCase().equals("withsentencesegmentation")){
                    eTemp.setAttribute("value", Utilities.convertBooleanToString(isSentenceSegment()));
                }
                else if( sInputType.equals("checkbox") && sVariable.toLowerCase().equals("createchoicesdata")){
                    eTemp.setAttribute("value", Utilities.convertBooleanToString(isCreateChoicesData()));
                }
                else if( sInputType.equals("checkbox") && sVariable.toLowerCase().equals("translatewithtmxi")){
                    eTemp.setAttribute("value", Utilities.convertBooleanToString(isTranslateWithTmxi()));
                }
                // Hidden Fields
                else if( sInputType.equals("hidden") && sVariable.toLowerCase().equals("base64encode")){
                    eTemp.setAttribute("value", Utilities.convertBooleanToString(getBase64Encode()));
                }
            }

		// The priority section is added after the loop, so the loop never visits it even though
		// the section list is live. It is always sent, with an empty value when no priority was
		// set.
		Element eTemp = oTempDoc.createElement("section");
            eTemp.setAttribute("variable", "priority");
            eTemp.setAttribute("title", "priority");
            eTemp.setAttribute("inputtype","hidden");
            eTemp.setAttribute("value", this.priority);
            // oTempNodes.item(0) is the same "sections" element the loop filled, so the priority
            // section becomes its last child.
            oTempNodes.item(0).appendChild(eTemp);
            dosXmlDocument = Utilities.convertNodeListToString(oTempNodes);
        }
        catch (Exception e) {
            this.lastError = e.getMessage();
        }

        // Remove header, since we only add the XML body to the dataset request XML.
        dosXmlDocument = dosXmlDocument.substring("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".length(), dosXmlDocument.length());

        doDSR.append("\n" + dosXmlDocument);
        doDSR.append("\n</xmldata>");
        doDSR.append("\n</datasetreceiver>");

        return doDSR.toString();
	}

	/**
	 * Used internally to request the XML document that defines the dataset
	 * format.
	 * 
	 * @param documentGuid
	 *            The GUID of the dataset format to be requested.
	 *
	 * @return The XML dataset definition string, or null on failure.
	 */
	private String requestDatasetDefinition(String documentGuid) {
		// lastError is cleared to null here, so after a successful call getLastError returns null
		// rather than "".
		this.lastError = null;
		String datasetDefinition = null;
		try {
			String sDSR = "<datasetdefinitionid>" + documentGuid + "</datasetdefinitionid>";

			String sDatasetType = "22";

			// Create dataset request string.
			StringBuilder dos = new StringBuilder();
			dos.append("<datasetreceiver>");
		    dos.append("<datasettype>");
		    dos.append(sDatasetType);
		    dos.append("</datasettype>");
		    dos.append("<username>");
		    dos.append(this.config.getUsername());
		    dos.append("</username>");
		    dos.append("<password>");
		    dos.append(this.config.getPassword());
		    dos.append("</password>");
		    dos.append("<accountno>");
		    dos.append(this.config.getAccountNo());
		    dos.append("</accountno>");
		    dos.append("<version>2</version>");
		    if( !sDSR.isEmpty()){
		        dos.append("<xmldata>");
		        dos.append(sDSR);
		        dos.append("</xmldata>");
		    }
			dos.append("</datasetreceiver>");
			String xmlDataDatasetList = dos.toString();

			String apiEndpoint = getApiEndpoint();
			
			StringBuilder xmlPostData = createSoapEnvelopeStart();
		    xmlPostData.append("<" + this.receiverName + " xmlns=\"http://languagestudio.com/\">");

		    xmlPostData.append("<sXmlData>");
		    xmlPostData.append(Utilities.protectSpecialCharacters(xmlDataDatasetList));
		    xmlPostData.append("</sXmlData>");

		    xmlPostData.append("</" + this.receiverName + ">");
		    closeSoapEnvelope(xmlPostData);
		    
			NodeList responseData = postSoapRequest(apiEndpoint, this.receiverName, xmlPostData);
			// postSoapRequest returns null on failure, with lastError already set.
			if (responseData == null) return null;

	        Utilities.convertNodeListToString(responseData);
	        String sCode = Utilities.getDataFromXmlElement(responseData, "code");

		    // A non-empty result without an error code is the definition; the whole result is
		    // serialized and returned.
		    if( responseData.getLength() > 0 && (sCode.isEmpty() || sCode.equals("1"))){
				datasetDefinition = Utilities.convertNodeListToString(responseData);
		    }
		    else {
				// An empty or error result leaves the return value null, with the service's
				// description as lastError.
				this.lastError = Utilities.getDataFromXmlElement(responseData, "description");
			}

		} catch (Exception e) {
			this.lastError = e.getMessage();
		}
		return datasetDefinition;
	}

	/*
	 * Used internally to build the "files" XML element for spelling or glossary
	 * dictionaries.
	 */
	private String buildFilesElement(String sType) {
	    StringBuilder dos = new StringBuilder();

	    // Both file types produce an empty files element only when at least one entry exists, and
	    // "" otherwise.
	    if( sType.equals("glossary")){
	        if(this.glossaries != null && this.glossaries.getLength() > 0){
	        	dos.append("\n<files>");
	            dos.append("\n</files>");
	        }
	    }
	    else if( sType.equals("spelling")){
	        if(this.spellingDictionaries != null && this.spellingDictionaries.getLength() > 0){
	        	dos.append("\n<files>");
	            dos.append("\n</files>");
	        }
	    }

	    return dos.toString();
	}
	
	//
	// Operational helper methods.
	//
	/*
	 * Creates and assembles the API endpoint address based on class configuration
	 * variables.
	 */
	private String getApiEndpoint() {
	    String sEndpoint = null;

	    try {
	        URI url = new URI(this.config.getAPIURL());

	        if (this.config.getAPIPort() != 80){
	            String sScheme = url.getScheme() != null ? url.getScheme() : "http";
	            sEndpoint = sScheme + "://" + url.getHost() + ":" + this.config.getAPIPort() + url.getRawPath() + "?op=" + this.receiverName;
	        } else {
	            // With port 80, the configured URL is used unchanged, including any port it
	            // already carries.
	            sEndpoint = this.config.getAPIURL()+ "?op=" + this.receiverName;
	        }
	    } catch(URISyntaxException ex) {
	        // On a malformed URL, null is returned and the message is kept in lastError.
	        this.lastError = ex.getMessage();
	    }

	    return sEndpoint;
	}

	private static StringBuilder createSoapEnvelopeStart() {
	    StringBuilder doBuilder = new StringBuilder();
	    doBuilder.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
	    doBuilder.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
	    doBuilder.append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
	    doBuilder.append("<soap:Body>");

	    return doBuilder;
	}

	private static void closeSoapEnvelope(StringBuilder doBuilder) {
		doBuilder.append("</soap:Body>");
	    doBuilder.append("</soap:Envelope>");
	}

	private NodeList postSoapRequest(String apiEndpoint, String receiverName, StringBuilder xmlData) {
	    String sXmlResponse = "";
	    NodeList dosResponse = null;

	    try {
	    	// The request is written to a temporary file of its own and read back as bytes; the file
	    	// is deleted once read.
	    	String sTempFile = Files.createTempFile("temp", ".xml").toString();
	    	Utilities.writeStringAsFile(xmlData.toString(), sTempFile);
	    	
		    FileInputStream fileInputStream = new FileInputStream(sTempFile);
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    Utilities.copy(fileInputStream, bos);
		    fileInputStream.close();
		    Files.delete(Path.of(sTempFile));
		    byte[] arrPostData = bos.toByteArray();
		    bos.close();

		    HttpURLConnection httpConnection = (HttpURLConnection) new URL(apiEndpoint).openConnection();
		    // Content-Length is the byte count of the posted data, not its character count, so it
		    // matches what is written to the stream.
		    httpConnection.setRequestProperty("Content-Length", String.valueOf(arrPostData.length));
		    httpConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		    // The SOAPAction header and the envelope's element name both come from receiverName,
		    // so the two must stay in step.
		    httpConnection.setRequestProperty("SOAPAction", "http://languagestudio.com/" + receiverName);
		    httpConnection.setRequestMethod("POST");
		    httpConnection.setDoOutput(true);
		    httpConnection.setDoInput(true);
		    OutputStream out = httpConnection.getOutputStream();

		    //Write the content of the request to the outputstream of the HTTP Connection.
		    out.write(arrPostData);
		    out.close();

		    //Ready with sending the request.

		    //Read the response.
		    InputStreamReader isr = new InputStreamReader(httpConnection.getInputStream(), StandardCharsets.UTF_8);
		    BufferedReader in = new BufferedReader(isr);

		    //Write the SOAP message response to a String.
		    String responseString = "";
		    // readLine drops line breaks, so the lines are joined with no separator between them.
		    while ((responseString = in.readLine()) != null) {
		        sXmlResponse = sXmlResponse + responseString;
		    }
		    in.close();

		    //Parse the String output to a org.w3c.dom.Document and be able to reach every node with the org.w3c.dom API.
		    httpConnection.disconnect();
		    // Only elements named receiverName plus "Result" are returned, for example
		    // "ReceiverResult". A missing element gives an empty or null list.
		    dosResponse = Utilities.getNodeListFromXMLString(sXmlResponse, receiverName + "Result");

		} catch (ParserConfigurationException ex) {
			this.lastError = ex.getMessage();
	    } catch (SAXException ex) {
	    	this.lastError = ex.getMessage();
	    } catch (IOException ex) {
	    	this.lastError = ex.getMessage();
	    } catch (ProtocolException ex) {
	    	this.lastError = ex.getMessage();
	    }

	    return dosResponse;
	}
}
