/*
 * Checked exception wrapping the cause of a failed extraction attempt, thrown by
 * FallbackExtractor.
 */
package app.extract.core;

import java.util.List;

public class ExtractFailure extends Exception {
    public ExtractFailure(Exception ex, String from) {
        super(ex);
    }

    public void attachTrace(List<ExtractTrace.TraceItem> err) {
    }
}
