package SOLVERO;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The rules beneath the jobs: phrase lists, escaping and Base64. */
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
        assertEquals("&#60;a&#62; &#38; caf&#233;&#10;", Utilities.protectSpecialCharacters("<a> & café\n"));
        assertEquals("x", Utilities.protectSpecialCharacters("\uFEFFx"));
    }

    @Test
    void encodeBase64Bytes() {
        assertEquals("aGk/", Utilities.encodeBase64(new byte[] {'h', 'i', '?'}));
    }
}
