package app.extractor.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    /**
     * Closes without throwing; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException is swallowed; a runtime exception from close still propagates.
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
