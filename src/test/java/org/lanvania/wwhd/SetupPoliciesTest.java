/*
 * Plain JUnit tests of the static setup policies, all called with literal inputs. They cover which
 * key roles a loss or a replacement touches and how a text document is recognised as holding two
 * keys. They also check how openBoth cleans up when one role fails to open, when recovery restarts
 * a job, and how stages and the update prompt are presented.
 */
package org.lanvania.wwhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SetupPoliciesTest {
    /**
     * 32 hex digits in mixed case, the length of one key line in the documents below.
     */
    private static final String KEY = "0123456789abcdef0123456789ABCDEF";
    private static final String[] DISC = { "disc" };
    private static final String[] BOTH = { "disc", "common" };

    /**
     * Feeds the text to isMultiKeyDocument as UTF-8 bytes.
     */
    private static boolean multi(String text) throws IOException {
        return SetupKeyRecoveryPolicy.isMultiKeyDocument(
            new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void lostAndReplacedRoles() {
        // When the last two arguments are equal and non-empty, both roles are lost. When they
        // differ, or are both empty, only the named role is lost.
        assertArrayEquals(BOTH, SetupKeyRecoveryPolicy.lostKeys("disc", "u", "u"));
        assertArrayEquals(new String[] { "common" }, SetupKeyRecoveryPolicy.lostKeys("common", "u", "v"));
        assertArrayEquals(DISC, SetupKeyRecoveryPolicy.lostKeys("disc", "", ""));

        // A multi-key document replaces both roles unless the other role keeps a working selection.
        assertArrayEquals(BOTH, SetupKeyRecoveryPolicy.replacementKeys("disc", true, "a", "", false, false));
        // When the two values differ, only disc is replaced unless the last flag is set. When they
        // match, the fifth flag widens the replacement to both roles. Without the multi-key flag,
        // only disc is replaced.
        assertArrayEquals(DISC, SetupKeyRecoveryPolicy.replacementKeys("disc", true, "a", "b", false, false));
        assertArrayEquals(BOTH, SetupKeyRecoveryPolicy.replacementKeys("disc", true, "a", "b", false, true));
        assertArrayEquals(BOTH, SetupKeyRecoveryPolicy.replacementKeys("disc", true, "a", "a", true, false));
        assertArrayEquals(DISC, SetupKeyRecoveryPolicy.replacementKeys("disc", true, "a", "a", false, false));
        assertArrayEquals(DISC, SetupKeyRecoveryPolicy.replacementKeys("disc", false, "a", "", true, true));
    }

    @Test
    public void multiKeyDocuments() throws IOException {
        // A leading byte-order mark, leading spaces and trailing text after a key (#, ;, // or a
        // plain word) still leave two keys. A 33-digit line, or a single key, does not count.
        assertTrue(multi("\uFEFF" + KEY + "\n" + KEY));
        assertTrue(multi("  " + KEY + "# disc\n" + KEY + "; common\n"));
        assertTrue(multi(KEY + "// disc\n" + KEY + " common"));
        assertFalse(multi(KEY + "0\n" + KEY));
        assertFalse(multi(KEY));

        // Two keys and their two newlines take 66 chars, so the padding brings the document to
        // exactly 1024 * 1024 chars, all ASCII. That size is still accepted, and one more char is
        // refused.
        char[] padding = new char[1024 * 1024 - 66];
        Arrays.fill(padding, ' ');
        String atLimit = KEY + "\n" + KEY + "\n" + new String(padding);
        assertTrue(multi(atLimit));
        assertFalse(multi(atLimit + " "));
    }

    @Test
    public void openBothClosesWhatItOpenedOnAFailure() throws Exception {
        List<String> closed = new ArrayList<>();
        IOException discError = new IOException("disc");
        try {
            // disc opens and common throws. openBoth must close the disc resource and rethrow
            // common's error.
            SetupKeyRecoveryPolicy.openBoth(role -> {
                if (role.equals("disc")) return (AutoCloseable) () -> closed.add(role);
                throw new IOException(role);
            });
            fail();
        } catch (IOException expected) {
            assertEquals("common", expected.getMessage());
        }
        assertEquals(List.of("disc"), closed);
        // When both fail, the disc role's error is the one thrown.
        try {
            SetupKeyRecoveryPolicy.openBoth(role -> {
                throw role.equals("disc") ? discError : new IOException(role);
            });
            fail();
        } catch (IOException expected) {
            // assertSame shows that the disc exception itself is rethrown, not a copy or a
            // wrapper.
            assertSame(discError, expected);
        }
    }

    @Test
    public void recoveryAndPresentation() {
        // With a paused state, the job starts with every flag false. Running, failed and null
        // never start it here, and complete starts it only when the last flag is true.
        assertTrue(SetupRecoveryPolicy.shouldStart("paused", false, false, false));
        assertFalse(SetupRecoveryPolicy.shouldStart("running", true, true, true));
        assertFalse(SetupRecoveryPolicy.shouldStart(null, false, true, true));
        assertFalse(SetupRecoveryPolicy.shouldStart("failed", false, true, true));
        assertTrue(SetupRecoveryPolicy.shouldStart("complete", false, true, true));
        assertFalse(SetupRecoveryPolicy.shouldStart("complete", false, true, false));

        // stageLabel maps shaders to READING_SHADERS and returns other stages unchanged.
        assertEquals(SetupPresentation.READING_SHADERS, SetupPresentation.stageLabel("shaders"));
        assertEquals("import", SetupPresentation.stageLabel("import"));
        // showUpdate needs its flag to be true and a state that is neither complete nor failed. A
        // null state passes.
        assertTrue(SetupPresentation.showUpdate(true, null));
        assertFalse(SetupPresentation.showUpdate(true, "complete"));
        assertFalse(SetupPresentation.showUpdate(true, "failed"));
        assertFalse(SetupPresentation.showUpdate(false, "running"));
    }
}
