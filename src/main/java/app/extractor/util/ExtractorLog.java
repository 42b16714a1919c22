/*
 * Formats log messages and hands them, with a level and an optional throwable, to the error
 * listener of the VideoExtractorManager instance; the info, warn and error helpers only pick the
 * level.
 */
package app.extractor.util;

import app.video.extractor.LogLevel;
import app.video.extractor.VideoExtractorManager;

public class ExtractorLog {
    public static void log(LogLevel level, String msg, Object[] args, Throwable throwable) {
        // Without arguments the message is passed unformatted, so a literal % in it cannot break
        // String.format.
        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }
        VideoExtractorManager.getInstance().getErrorListener().onError(level, msg, throwable);
    }

    public static void info(String msg, Object... args) {
        log(LogLevel.INFO, msg, args, null);
    }

    public static void warn(String msg, Object... args) {
        log(LogLevel.WARN, msg, args, null);
    }

    public static void warn(Throwable throwable, String msg, Object... args) {
        log(LogLevel.WARN, msg, args, throwable);
    }

    public static void error(String msg, Object... args) {
        log(LogLevel.ERROR, msg, args, null);
    }
}
