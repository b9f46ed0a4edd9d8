/*
 * Computes a file's MD5 as lowercase hex, reading it in 8 KB chunks so a large file is never held
 * in memory whole.
 */
package cn.seldanix.process_utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MathProxy {
    /**
     * Hex MD5 of the file at path, or "0" when it can't be read.
     */
    public static String getFileMd5(String path) {
        try (InputStream input_stream = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input_stream.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder md5 = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each of the 16 digest bytes becomes two padded hex digits, so the result has 32
                // characters; a byte of 10 gives 0a and -1 gives ff.
                md5.append(String.format("%02x", b));
            }
            return md5.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing or unreadable file yields "0", which can never equal a 32-character
            // digest.
            return "0";
        }
    }
}
