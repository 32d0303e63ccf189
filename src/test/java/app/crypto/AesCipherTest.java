/*
 * Checks that AesCipher.decode returns text that differs from its input, and that encode turns
 * that text back into the original; encode is expected to return an empty string unchanged.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AesCipherTest {

    /** decode() stores (encrypts), encode() reads back (decrypts): the names are the code's own. */
    @Test
    public void storedTextReadsBack() {
        String stored = AesCipher.decode("ABCD-123456-EFGHI");
        assertNotEquals("ABCD-123456-EFGHI", stored);
        assertEquals("ABCD-123456-EFGHI", AesCipher.encode(stored));
        assertEquals("", AesCipher.encode(""));
    }
}
