/*
 * Builds the process-wide extraction setup once. A CompositeExtractor router is wrapped by a
 * PipelineExtractor that runs five steps before it, and a FallbackExtractor is registered as the
 * router's first entry. Callers extract through getExtractor and add site extractors through
 * registerExtractor, which puts them into the same router the pipeline ends in.
 */
package app.extract.core;

import app.extractor.chain.CachingExtractor;
import app.extractor.chain.ExtractorStep;
import app.extractor.chain.InstagramMultiSelectExtractor;
import app.extractor.chain.LoggingExtractor;
import app.extractor.chain.PrepareInterceptor;
import app.extractor.chain.ValidateInterceptor;

import com.pelnevel.premium.plugin.interfaces.Extractor;
import com.pelnevel.premium.plugin.interfaces.MuxSelector;

import java.util.ArrayList;
import java.util.List;

public class ExtractorRegistry {
    private final PipelineExtractor handler;
    private final CompositeExtractor extractor = new CompositeExtractor();
    private final FallbackExtractor nativeExtractor;

    private ExtractorRegistry() {
        // Steps run in this list order; PipelineExtractor appends the router call after them.
        List<ExtractorStep> interceptors = new ArrayList<ExtractorStep>();
        interceptors.add(new PrepareInterceptor());
        interceptors.add(new ValidateInterceptor());
        interceptors.add(new CachingExtractor());
        interceptors.add(new LoggingExtractor());
        interceptors.add(new InstagramMultiSelectExtractor());
        handler = new PipelineExtractor(extractor, interceptors);

        this.nativeExtractor = new FallbackExtractor();
        // Registered before any outside registerExtractor call, so it is the first hostMatches
        // candidate for every URL.
        this.registerExtractor(this.nativeExtractor);
    }

    public static ExtractorRegistry getInstance() {
        return RegistryHolder.INSTANCE;
    }

    public Extractor getExtractor() {
        return handler;
    }

    /**
     * Picks the audio to pair with a video-only format, through the fallback extractor's muxers.
     */
    public MuxSelector getMuxSelector() {
        return nativeExtractor;
    }

    public void registerExtractor(Extractor extractor) {
        this.extractor.addExtractor(extractor);
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and class
     * initialization makes that happen once.
     */
    static class RegistryHolder {
        static final ExtractorRegistry INSTANCE = new ExtractorRegistry();
    }
}
