/*
 * Keeps a per-thread log of extraction events as numbered TraceItems, so concurrent extractions
 * never mix their traces. log and logException append through record. markPosition and
 * rollbackToMark let a caller drop the entries added after a point, as FallbackExtractor does to
 * keep only its first failure's trace. Every method works on the calling thread's instance, which
 * getInstance creates on first use.
 */
package app.extract.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ExtractTrace {

    private static final ThreadLocal<ExtractTrace> threadInstance = new ThreadLocal();

    private final List<TraceItem> items = new ArrayList();
    /**
     * Id for the next item; rollbackToMark decrements it once per removed item, so ids resume from
     * the mark.
     */
    private int nextId = 0;
    /**
     * Item count at the last markPosition call, or -1 when no mark is set.
     */
    private int mark = -1;
    private boolean enabled = true;

    private ExtractTrace() {
    }

    private static void record(String type, String message) {
        ExtractTrace instance = getInstance();
        if (instance.enabled) {
            instance.items.add(
                    new TraceItem(instance.nextId++, type, System.currentTimeMillis(), message)
            );
        }
    }

    /**
     * Returns the live list, not a copy, so later records show up in it.
     */
    public static List<TraceItem> getTrace() {
        return getInstance().items;
    }

    public static void rollbackToMark() {
        ExtractTrace instance = getInstance();
        if (instance.mark < 0) {
            return;
        }

        // Removes items from the end down to the mark. Example: three items with ids 0 to 2, mark
        // set to 3, then two more with ids 3 and 4; rollback removes indices 4 and 3, and nextId
        // drops from 5 to 3.
        for (int index = instance.items.size() - 1; index >= instance.mark; index--) {
            instance.items.remove(index);
            instance.nextId--;
        }

        // The mark is single-use: a second rollback without a new markPosition does nothing.
        instance.mark = -1;
    }

    public static void markPosition() {
        ExtractTrace instance = getInstance();
        instance.mark = instance.items.size();
    }

    private static Throwable rootCause(Throwable throwable) {
        while (throwable != null && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        return throwable;
    }

    public static void log(String... messages) {
        if (!getInstance().enabled || messages == null || messages.length <= 0) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        // Each message is followed by one space, so log("a", "b") records "a b ".
        for (String message : messages) {
            builder.append(message);
            builder.append(" ");
        }

        record("log", builder.toString());
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            return;
        }

        if (getInstance().enabled) {
            // Only the innermost cause's stack trace is recorded; the outer wrappers are dropped.
            Throwable root = rootCause(throwable);
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            root.printStackTrace(printWriter);
            printWriter.flush();
            record("exception", stringWriter.toString());
        }
    }

    public static ExtractTrace getInstance() {
        ExtractTrace instance = threadInstance.get();
        // No locking is needed because each thread only reads and writes its own ThreadLocal slot.
        if (instance == null) {
            instance = new ExtractTrace();
            threadInstance.set(instance);
        }
        return instance;
    }

    public static class TraceItem {
        private int id;
        private String message;
        private long timestamp;
        private String type;

        public TraceItem(int id, String type, long timestamp, String message) {
            this.id = id;
            this.type = type;
            this.timestamp = timestamp;
            this.message = message;
        }

        public int getId() {
            return this.id;
        }

        public String getMessage() {
            return this.message;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public String getType() {
            return this.type;
        }

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("TraceContext.TraceItem(");
            builder.append("id=").append(getId());
            builder.append(", type=").append(getType());
            builder.append(", timestamp=").append(getTimestamp());
            builder.append(", message=").append(getMessage());
            builder.append(")");
            return builder.toString();
        }
    }
}
