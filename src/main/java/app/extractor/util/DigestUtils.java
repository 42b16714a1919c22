/*
 * Computes MD5 digests of bytes or of a string's UTF-8 bytes, as raw bytes or hex text; each call
 * builds its own MessageDigest.
 */
package app.extractor.util;

import app.codec.HexCodec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
    public static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm becomes an unchecked IllegalArgumentException wrapping the
            // original.
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] md5(byte[] data) {
        return getDigest("MD5").digest(data);
    }

    public static byte[] md5Bytes(String data) {
        return md5(StringUtils.getBytes(data));
    }

    public static String md5Hex(String data) {
        return HexCodec.toHexString(md5Bytes(data), true);
    }
}
