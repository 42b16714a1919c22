/*
 * Subtype of VideoExtractorException that adds no state, only the message and message-plus-cause
 * constructors.
 */
package app.video.extractor;

public class ParseException extends VideoExtractorException {
    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParseException(String message) {
        super(message);
    }
}
