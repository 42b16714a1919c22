/*
 * Defines one link of the extraction chain: a step reads the request from its chain and may call
 * proceed to delegate to later steps.
 */
package app.extractor.chain;

import app.extract.core.ExtractRequest;
import com.pelnevel.premium.plugin.models.ExtractResult;

public interface ExtractorStep {
    ExtractResult process(ExtractorChain chain) throws Exception;

    interface ExtractorChain {
        ExtractResult proceed(ExtractRequest request) throws Exception;

        ExtractRequest request();
    }
}
