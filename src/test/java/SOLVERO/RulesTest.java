/*
 * Checks helpers that need no server: PhrasePairs.Get joins each pair with a tab and joins pairs
 * with CRLF, without a trailing break. Utilities escapes text, encodes Base64, and reads values
 * out of XML replies.
 */
package SOLVERO;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

/** The rules beneath the jobs: phrase lists, escaping, Base64 and reading XML replies. */
class RulesTest {

    @Test
    void phrasePairsJoinWithCrlf() {
        PhrasePairs pairs = new PhrasePairs();
        pairs.Add(new PhrasePair("colour", "color"));
        pairs.Add(new PhrasePair("centre", "center"));
        assertEquals("colour\tcolor\r\ncentre\tcenter", pairs.Get());
    }

    @Test
    void protectSpecialCharactersEscapesMarkupAndNonAscii() {
        // Markup characters, non-ASCII characters and the newline become decimal references (60,
        // 62, 38, 233, 10), while spaces stay as they are.
        assertEquals("&#60;a&#62; &#38; caf&#233;&#10;", Utilities.protectSpecialCharacters("<a> & café\n"));
        // A leading U+FEFF is dropped completely rather than escaped.
        assertEquals("x", Utilities.protectSpecialCharacters("\uFEFFx"));
    }

    @Test
    void encodeBase64() {
        assertEquals("aGk/", Utilities.encodeBase64(new byte[] {'h', 'i', '?'}));
        // The string is encoded as UTF-8 first: é takes two bytes, so five bytes give eight
        // characters with one '=' of padding.
        assertEquals("Y2Fmw6k=", Utilities.encodeBase64("café"));
    }

    @Test
    void dataFromXmlElementIsReadInsideItsRoot() throws Exception {
        NodeList list = Utilities.getNodeListFromXMLString(
                "<r><Result><ErrorMsg>a</ErrorMsg></Result><JobStatus><ErrorMsg>b</ErrorMsg></JobStatus></r>", "r");
        // Both elements hold an ErrorMsg; the lookup must return the one under JobStatus, not the
        // first one in the document.
        assertEquals("b", Utilities.getDataFromXmlElement(list, "JobStatus", "ErrorMsg"));
    }
}
