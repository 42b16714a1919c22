/*
 * Runs extraction through an ordered list of ExtractorStep objects whose last step calls the
 * wrapped extractor. extract packs the context and listener into an ExtractRequest and hands it to
 * a ChainRunner starting at step 0. The query methods skip the steps and go straight to the
 * delegate. The delegate's results, partial and final, are tagged as coming from the network.
 */
package app.extract.core;

import com.pelnevel.premium.plugin.interfaces.Extractor;
import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.models.VideoInfo;

import app.extractor.chain.ChainRunner;
import app.extractor.chain.ExtractorStep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PipelineExtractor implements Extractor {

    private final Extractor delegate;
    private final List<ExtractorStep> interceptors;

    public PipelineExtractor(Extractor delegate, List<ExtractorStep> interceptors) {
        this.delegate = delegate;
        if (interceptors == null) {
            interceptors = new ArrayList<ExtractorStep>();
        }
        // The adapter is appended to the caller's own list, which this object then keeps, so the
        // delegate is always the last step; a null list gives a chain with only the adapter.
        interceptors.add(new InterceptorAdapter(delegate));
        this.interceptors = interceptors;
    }


    public ExtractResult runPipeline(PageContext context, boolean enabled, PartialResultListener listener) throws java.lang.Exception {
        ExtractRequest.Builder builder = ExtractRequest.newBuilder();
        builder.setContext(context);
        builder.setListener(listener);
        builder.setEnabled(enabled);
        ExtractRequest request = builder.build();
        return new ChainRunner(0, interceptors, request).proceed(request);
    }

    public ExtractResult extract(PageContext context, PartialResultListener listener) throws Exception {
        // Extraction through this method always runs with the enabled flag false.
        return runPipeline(context, false, listener);
    }

    public JSONObject getInjectionCode(String url) throws Exception {
        return delegate.getInjectionCode(url);
    }

    public boolean hostMatches(String url) {
        return delegate.hostMatches(url);
    }

    public boolean isJavaScriptControlled(String url) {
        return delegate.isJavaScriptControlled(url);
    }

    public boolean isUrlSupported(String url) {
        return delegate.isUrlSupported(url);
    }

    public boolean test(String url) {
        return delegate.test(url);
    }


    /**
     * Final step: it calls the delegate and does not pass the chain on.
     */
    private class InterceptorAdapter implements ExtractorStep {
        private final Extractor delegate;

        public InterceptorAdapter(Extractor extractor) {
            delegate = extractor;
        }

        public ExtractResult process(ExtractorChain chain)
                throws java.lang.Exception {
            ExtractRequest request = chain.request();
            final PageContext pageContext = request.getContext();
            final PartialResultListener listener = request.getListener();
            // The delegate always receives a non-null listener here, so it takes its listener
            // branch even when the request has none; the wrapper tags each partial result before
            // forwarding it.
            ExtractResult result = delegate.extract(pageContext, new PartialResultListener() {
                public void onPartialResult(ExtractResult partialResult) {
                    VideoInfo videoInfo = partialResult.getVideoInfo();
                    if (videoInfo != null) {
                        videoInfo.setExtractFrom(VideoInfo.ExtractFrom.NETWORK);
                    }
                    listener.onPartialResult(partialResult);
                }
            });
            // A null final result is returned as null without tagging.
            VideoInfo videoInfo = result == null ? null : result.getVideoInfo();
            if (videoInfo != null) {
                videoInfo.setExtractFrom(VideoInfo.ExtractFrom.NETWORK);
            }
            return result;
        }
    }
}
