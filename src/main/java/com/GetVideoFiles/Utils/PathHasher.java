package com.GetVideoFiles.Utils;

import app.codec.HexCodec;
import app.extractor.util.DigestUtils;

/**
 * Names cached covers: the lower-case hex MD5 of the given bytes, safe as a file name.
 */
public class PathHasher {
    public static String hash(byte[] bytes) {
        // MD5 gives 16 bytes, so every name is 32 hex characters long.
        return HexCodec.toHexString(DigestUtils.md5(bytes), true);
    }
}
