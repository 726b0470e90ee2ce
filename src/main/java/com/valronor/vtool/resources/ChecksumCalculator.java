package com.valronor.vtool.resources;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.valronor.vtool.fingerprint.Md5Hasher;

/**
 * MD5 checksums as lower-case hex, computed as the fingerprints compute them.
 */
public class ChecksumCalculator {

    private final Md5Hasher hasher = new Md5Hasher();

    public ChecksumCalculator() throws NoSuchAlgorithmException {
    }

    public String calculate(final File file) {
        return hasher.hashFile(file);
    }

    public String calculate(final String text) {
        return hasher.hashBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    public String calculateChecksum(final String text) {
        return calculate(text);
    }

    public static String computeChecksum(final MessageDigest digest, final File file) throws IOException {
        return new Md5Hasher().hashFile(file);
    }
}
