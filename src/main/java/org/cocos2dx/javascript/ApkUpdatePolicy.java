/*
 * Hashes a file's bytes with the named MessageDigest algorithm, reading 64 KiB at a time, and
 * returns the digest as lowercase hex.
 */
package org.cocos2dx.javascript;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

public final class ApkUpdatePolicy {
    private ApkUpdatePolicy() {}

    public static String checksum(File file, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[65536];
            int count;
            while ((count = input.read(bytes)) != -1) digest.update(bytes, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff and formatting with %02x gives exactly two lowercase digits per byte,
        // so a SHA-256 result is 64 characters.
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }
}
