/*
 * JUnit tests that pin the policy helpers' edge cases. They cover inclusive native-code bounds,
 * the three-part version format and its numeric order, and the refusal of absolute paths,
 * backslashes, empty segments and dot segments. They also check that a download resumes only on a
 * 206 whose Content-Range starts at the offset, and they check the hex checksum of a known input.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MainResourcePolicyTest {
    @Test
    public void compatibleNeedsChannelAndNativeCodeInRange() {
        assertTrue(MainResourcePolicy.compatible("android", "android", 1, 2, 2));
        assertFalse(MainResourcePolicy.compatible("ios", "android", 1, 2, 2));
        assertFalse(MainResourcePolicy.compatible("android", "android", 3, 4, 2));
        assertFalse(MainResourcePolicy.compatible("android", "android", 0, 1, 2));
    }

    @Test
    public void revisionOrdersVersionsAndRejectsInvalidOnes() {
        assertEquals(1000001, MainResourcePolicy.revision("1.0.1"));
        assertTrue(MainResourcePolicy.revision("1.9.9") < MainResourcePolicy.revision("1.10.0"));
        // "1.1000.0" fails on the regex because each part allows at most three digits; there is no
        // numeric range check.
        for (String version : new String[] {"1.0", "1.0.x", "1.1000.0", ""}) {
            assertEquals(version, -1, MainResourcePolicy.revision(version));
        }
    }

    @Test
    public void safePathKeepsAssetsInsideTheResourceFolder() {
        assertTrue(MainResourcePolicy.safePath("assets/main/index.jsc"));
        // "x/" fails only because the trailing empty segment is kept, and "assets//x" fails on its
        // empty middle segment.
        for (String key : new String[] {"../index.jsc", "assets/../../x", "/data/x", "assets\\x", "assets//x", "./x", "x/", ""}) {
            assertFalse(key, MainResourcePolicy.safePath(key));
        }
    }

    @Test
    public void useRangeOnlyForPartialAnswerAtTheOffset() {
        assertTrue(MainResourcePolicy.useRange(10, 206, "bytes 10-99/100"));
        assertFalse(MainResourcePolicy.useRange(10, 200, null));
        assertFalse(MainResourcePolicy.useRange(10, 206, "bytes 0-99/100"));
        // Offset 0 never resumes, even on a 206 that matches, because there is nothing to
        // continue.
        assertFalse(MainResourcePolicy.useRange(0, 206, "bytes 0-99/100"));
    }

    @Test
    public void checksumIsLowerCaseHexDigest() throws Exception {
        File file = File.createTempFile("checksum", ".txt");
        Files.writeString(file.toPath(), "abc");
        // The expected value is the well-known SHA-256 test vector for "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ApkUpdatePolicy.checksum(file, "SHA-256"));
        file.delete();
    }
}
