package app.video.extractor;

/**
 * Severity of a message passed to ExtractErrorListener.
 */
public enum LogLevel {
    /**
     * Declared from least to most severe, so ordinal order follows severity.
     */
    DEBUG,
    INFO,
    WARN,
    ERROR
}
