/*
 * Wraps the rest of the extraction chain with tracing, timing and failure logging, and turns a
 * missing or unusable result into an exception. process records the start in ExtractTrace, runs
 * the chain, and measures elapsed time with the monotonic SystemClock.elapsedRealtime. Each
 * failure path goes through logFailure, which logs the URL, error and origin and builds an
 * ExtractFailure carrying the current trace. A successful result is returned unchanged.
 */
package app.extractor.chain;

import android.os.SystemClock;
import android.util.Log;

import com.pelnevel.premium.plugin.common.ExtractException;
import com.pelnevel.premium.plugin.common.ExtractionException;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.models.VideoInfo;

import app.extract.core.ExtractFailure;
import app.extract.core.ExtractRequest;
import app.extract.core.ExtractTrace;
import app.extract.core.TaggedExtractResult;
import app.extract.core.UrlHostUtils;

public class LoggingExtractor implements ExtractorStep {
    /**
     * The name comparisons also match an exception whose class has one of these names but fails
     * instanceof, such as one loaded by another class loader.
     */
    private boolean isKnownExtractException(Exception ex) {
        return ex instanceof ExtractException
                || ex instanceof ExtractionException
                || "com.pelnevel.premium.plugin.common.ExtractException".equals(ex.getClass().getName())
                || "com.pelnevel.premium.plugin.common.ExtractionException".equals(ex.getClass().getName());
    }
    /**
     * Runs the rest of the chain and logs its start, duration and failures.
     * Throws if the result is missing or its VideoInfo is not usable.
     *
     * @param chain chain to process
     */
    @Override
    public ExtractResult process(ExtractorChain chain) throws Exception {
        ExtractRequest request = chain.request();
        PageContext context = request.getContext();
        ExtractTrace.log("Start:", context.getUrl());
        logStart(context);
        long start = SystemClock.elapsedRealtime();
        ExtractResult result;
        long end;
        try {
            result = chain.proceed(request);
            end = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            ExtractTrace.logException(e);
            Log.d("extractor", e.toString());

            if (isKnownExtractException(e)) {
                logFailure(context, 0, e);
            } else {
                logFailure(context, 0, new ExtractException(e));
            }
            throw e;
        } catch (Throwable e){
            Exception wrapper = new Exception(e);
            logFailure(context, 0, new ExtractException(wrapper));
            throw wrapper;
        }
        long duration = end - start;
        if (result == null) {
            ExtractException ex = new ExtractException(ExtractException.ERR_UNKNOWN, "Result should not be null");
            logFailure(context, duration, ex);
            throw ex;
        } else {
            // The source stays "unknow" unless the result is a TaggedExtractResult.
            String source = "unknow";
            if (result instanceof TaggedExtractResult) {
                TaggedExtractResult tagged = (TaggedExtractResult) result;
                source = tagged.getSource();
                // non-fatal error reported along with the result
                ExtractFailure failure = tagged.getFailure();
                // A failure attached to a tagged result is logged but does not stop the result
                // from being returned.
                if (failure != null) {
                    logFailure(context, duration, failure);
                }
            }
            // reject results whose videoInfo is not usable
            VideoInfo videoInfo = result.getVideoInfo();
            // A null VideoInfo also fails here; the message then says videoInfo=null instead of
            // listing the source and format count.
            if (!VideoInfo.isUsable(videoInfo)) {
                String msg = videoInfo == null
                        ? "Invalid VideoInfo: " + "videoInfo=null"
                        : "Invalid VideoInfo: " + "source="
                                + videoInfo.getSource()
                                + " | formats.count="
                                + videoInfo.getFormatCount();
                ExtractException ex = new ExtractException(ExtractException.ERR_UNKNOWN, msg);
                logFailure(context, duration, ex);
                throw ex;
            }
            logSuccess(context, duration, source);
            return result;
        }
    }

    /**
     * Walks the cause chain starting with ex itself and returns the first known extract exception,
     * or null when none is found.
     */
    private Exception findExtractException(Exception ex) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof Exception && isKnownExtractException((Exception) t)) {
                return (Exception) t;
            }
        }
        return null;
    }

    private void logStart(PageContext context) {
        if (!UrlHostUtils.isYoutubeSupported(context.getUrl())) return;
    }

    private void logSuccess(PageContext context, long duration, String source) {
        if (!UrlHostUtils.isYoutubeSupported(context.getUrl())) return;
    }

    /**
     * An ExtractFailure is used as is; any other exception is wrapped with source "unknow", and
     * the current trace is attached either way.
     */
    private void reportError(String url, Exception ex) {
        ExtractFailure e = null;
        if (ex instanceof ExtractFailure) {
            e = (ExtractFailure) ex;
        } else {
            e = new ExtractFailure(ex, "unknow");
        }
        e.attachTrace(ExtractTrace.getTrace());
    }


    private void logFailure(PageContext context, long duration, Exception ex) {
        String url = context.getUrl();
        Log.e("extractor", "Failed to proceed videoInfo: url="+url+", err="+ex + " from:" + context.getFrom());
        Throwable rootEx = getRootCause(ex);
        String rootErrTag = rootEx.toString();
        Exception datumEx = findExtractException(ex);
        reportError(url, ex);
    }

    /**
     * Follows getCause to the last link. A throwable without a cause is its own root, and null
     * gives null.
     */
    private Throwable getRootCause(Throwable throwable) {
        Throwable t = throwable;
        while (t != null && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}
