/*
 * Static helpers for XML, text and Base64. They parse XML strings into DOM documents or node
 * lists, read the text of the first matching element, turn child elements into tag/value rows,
 * write a node back out as text, escape characters as numeric references, read and write whole
 * files, copy streams, and produce Base64 text split into 76-character lines. No method keeps
 * state between calls. The XML readers take a NodeList, such as one from getNodeListFromXMLString,
 * and work only from its first item.
 */
package SOLVERO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import biz.source_code.base64Coder.Base64Coder;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class Utilities {	
	
	// Uses the first node of nl as the root and collects every descendant named tagName at any
	// depth. Each match becomes a String[n][2] holding the name and text content of each of its
	// direct child nodes. An empty nl makes item(0) null, so the getElementsByTagName call throws
	// NullPointerException. When nothing matches, a message is printed and the list comes back
	// empty.
	public static ArrayList convertNodeList2ArrayList(NodeList nl, String tagName) throws TransformerConfigurationException, TransformerException {
		ArrayList lst = new ArrayList();
		Element entry = (Element)nl.item(0);
		NodeList enfants = entry.getElementsByTagName(tagName);
		int nb_enfants=enfants.getLength();
		if (nb_enfants > 0) {
			for (int i=0;i<nb_enfants;i++) {
				Element enfant = (Element)enfants.item(i);
				// The child count includes text nodes, so whitespace between child elements
				// appears as rows named "#text".
				int nb_attributs = enfant.getChildNodes().getLength();
				String[][] enfantTab = new String[nb_attributs][2];
				for (int j=0;j<nb_attributs;j++) {
					String tag = enfant.getChildNodes().item(j).getNodeName();
					String value = enfant.getChildNodes().item(j).getTextContent();
					enfantTab[j][0] = tag;
					enfantTab[j][1] = value;
				}
				lst.add(enfantTab);
			}
		}
		else {
			System.out.println("ERROR : No data in NodeList.");
		}
		return lst;
	}
	
	// Removes only the numeric reference for U+FEFF; a literal U+FEFF character is left in place.
	public static String deleteTagBOMB(String bombString) {
		return bombString.replace("&#65279;", "");
    }

    // Replaces control, markup and non-ASCII characters with numeric character references
    public static String protectSpecialCharacters(String retString) {
		if (retString == null)
			return null;
		boolean hasSpecialChars = false;
		StringBuffer processedString=new StringBuffer();
		for(int i=0;i<retString.length();++i) {
			char c=retString.charAt(i);
			// Example: "a<é" keeps 'a', turns '<' (60) into "&#60;" and turns 'é' (233, above '~'
			// which is 126) into "&#233;". Quotes and apostrophes are not matched and pass
			// through. A character outside the BMP gives one reference for each surrogate half.
			boolean special = (c < 32);
			boolean attribute = ((c == '<') || (c == '&') || (c == '>'));
			boolean toescape = attribute || special || (c > '~');
			if (!toescape) {
				processedString.append(c);
			} else {
				processedString.append("&#" + ((int) c) + ";");
				hasSpecialChars = true;
			}
		}
		// When nothing needed escaping, the same input instance is returned.
		if (!hasSpecialChars)
			return retString;
		// The escaping step turns character 65279 into "&#65279;", so this call drops it from the
		// result.
		retString = deleteTagBOMB(processedString.toString());
		return retString;
		
     }
        
    // Locks in and then out, and copies blocks of up to 256 bytes until read returns -1. Neither
    // stream is flushed or closed here.
    public static void copy(InputStream in, OutputStream out) throws IOException {
        synchronized (in) {
          synchronized (out) {
            byte[] buffer = new byte[256];
            while (true) {
              int bytesRead = in.read(buffer);
              if (bytesRead == -1) break;
              out.write(buffer, 0, bytesRead);
            }
          }
        }
    }
	
	public static String readFileAsString(String filePath) throws java.io.FileNotFoundException, java.io.IOException {
        // The buffer is sized from File.length(), cast to int, and filled by one read call whose
        // count is not checked. The bytes are decoded with the platform default charset.
        byte[] buffer = new byte[(int) new File(filePath).length()];
        BufferedInputStream f = new BufferedInputStream(new FileInputStream(filePath));
        f.read(buffer);
        f.close();
        return new String(buffer);
    }
	
	// Same sizing and single read as readFileAsString, but the raw bytes are returned.
	public static byte[] readFileAsByte(String filePath) throws java.io.FileNotFoundException, java.io.IOException {
        byte[] buffer = new byte[(int) new File(filePath).length()];
        BufferedInputStream f = new BufferedInputStream(new FileInputStream(filePath));
        f.read(buffer);
        f.close();
        return buffer;
    }
	
	public static void writeStringAsFile(String inputStr, String fileName) throws java.io.FileNotFoundException, java.io.IOException {
        // An empty file name writes nothing. Otherwise any existing file is replaced, and println
        // adds the platform line separator after the text.
        if (!fileName.equals("")) {
	        FileOutputStream fichier = new FileOutputStream( fileName );
	        PrintStream ecrivain = new PrintStream( fichier );
	        ecrivain.println(inputStr);
	        ecrivain.close();
	        fichier.close();
        }
    }
	
	// Only the first child is examined. For "<a>x<b/>y</a>" it returns "x", and for "<a><b/>x</a>"
	// it returns "" because that first child is an element.
	public static String getCharacterDataFromElement(Element e) {
	    String strRet = "";
	    Node child = e.getFirstChild();
	    if (child instanceof CharacterData) {
	      CharacterData cd = (CharacterData) child;
	      strRet = cd.getData(); 
	    }
	    return strRet;
	}
	
	// Returns "" when nList is empty, when no descendant matches, or when the first match does not
	// begin with character data.
	public static String getDataFromXmlElement(NodeList nList, String elementName) {
		String strRet = "";
		if (nList.getLength() > 0) {
			Element e = (Element)nList.item(0);
		    NodeList nl = e.getElementsByTagName(elementName);
		    if (nl.getLength() > 0) {
		      e = (Element) nl.item(0);
		      strRet = getCharacterDataFromElement(e);
		    }
		}
	    return strRet;
	}
		
	// With rootName "A" and elementName "B", only B elements under the first A are searched; B
	// elements under a later A are ignored.
	public static String getDataFromXmlElement(NodeList nList, String rootName, String elementName) {
		String strRet = "";
		if (nList.getLength() > 0) {
			Element e = (Element)nList.item(0);
		    NodeList nl = e.getElementsByTagName(rootName);
		    if (nl.getLength() > 0) {
		    	// elementName is searched inside the first rootName element.
		    	e = (Element) nl.item(0);
		    	nl = e.getElementsByTagName(elementName);
		    	if (nl.getLength() > 0) {
		    		e = (Element) nl.item(0);
		    		strRet = getCharacterDataFromElement(e);
		    	}
		    }
		}
	    return strRet;
	}
	
	// Because the factory is namespace aware, getElementsByTagName matches the qualified name
	// exactly as written, including any prefix.
	public static NodeList getNodeListFromXMLString(String xmlString, String nodeName) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Refuse external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new InputSource(new StringReader(xmlString)));
		return doc.getElementsByTagName(nodeName);
	}
	
	public static Document getXmlDocumentFromXMLString(String xmlString) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Refuse external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(new InputSource(new StringReader(xmlString)));
	}
	
	// A plain lookup; none of the declared exceptions can come from this body.
	public static NodeList getNodeListFromXMLDocument(Document doc, String nodeName) throws ParserConfigurationException, SAXException, IOException {
		return doc.getElementsByTagName(nodeName);
	}
	
	// Only the first node of the list is serialised, using an identity Transformer with default
	// output settings.
	public static String convertNodeListToString(NodeList node) throws TransformerConfigurationException, TransformerException {
		StringWriter sw = new StringWriter();
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.transform(new DOMSource(node.item(0)), new StreamResult(sw));
        return sw.toString();
	}
	
	// Gives "True" and "False" with capital letters, unlike Boolean.toString.
	public static String convertBooleanToString(boolean bValue) {
		String strRet;
		if (bValue)
			strRet = "True";
		else
			strRet = "False";
		return strRet;
	}
	
	// length must be at least bytes.length, or arraycopy throws IndexOutOfBoundsException.
	public static byte[] zeroPad(int length, byte[] bytes) {
        byte[] padded = new byte[length]; // initialized to zero by JVM
        System.arraycopy(bytes, 0, padded, 0, bytes.length);
        return padded;
    }
	
	public static String encodeBase64(String s) {
		StringBuffer base64 = new StringBuffer();
		String set = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		byte b[]=null;
		try {
			// If the UTF-8 lookup throws, the bytes come from the platform default charset
			// instead.
			b = s.getBytes("UTF-8");
		} catch (Exception e) {
			b = s.getBytes();
		}
		// Example: "ab" is 2 bytes, so pad = (3 - 2) % 3 = 1 and the bytes become 0x61 0x62 0x00.
		// Then j = 0x616200 splits into 6-bit indices 24, 22, 8 and 0, giving "YWIA", which the
		// padding step turns into "YWI=". When the length is a multiple of 3, pad is 0 and nothing
		// is replaced.
		int pad = (3 - b.length % 3) % 3;
		b = zeroPad(b.length + pad, b);
		for ( int i = 0 ;  i < b.length ; i += 3 ) {
			int j = ( (b[i] & 0xff) << 16 ) + ( (b[i + 1] & 0xff) << 8 ) + (b[i + 2] & 0xff);
			base64.append( set.charAt( ( j >> 18 ) & 0x3f ) ) .append( set.charAt( ( j >> 12 ) & 0x3f ) ).append( set.charAt( ( j >> 6 ) & 0x3f ) ) .append( set.charAt( j & 0x3f ) );
		}
		// The characters that only the zero padding fills are written as '='.
		base64.replace(base64.length() - pad, base64.length(), "==".substring(0, pad));
		
		return base64.toString();
	}
	
	// The byte-array variant hands the work to the Base64Coder library instead of the table used
	// for strings.
	public static String encodeBase64(byte[] bytes) {
		char[] charArray = Base64Coder.encode(bytes);
	
		return new String(charArray);
	}
	
	// Each chunk of up to 76 characters is followed by CRLF, including the last one. For example,
	// 100 characters give 76 + CRLF + 24 + CRLF, and an empty input gives "".
	public static String splitLines(String s) {
		String returnedString = "";
		for (int i=0; i<s.length(); i+=76) {
			returnedString += s.substring(i, Math.min(s.length(),i+76));
			returnedString += "\r\n";
		}
		return returnedString;
	}
	
}
