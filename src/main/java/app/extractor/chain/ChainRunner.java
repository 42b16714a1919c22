/*
 * Walks the list of steps by index. Each proceed call hands the step at index a new runner for
 * index + 1, so a step calls proceed to run everything after it and gets back their result.
 */
package app.extractor.chain;

import app.extract.core.ExtractRequest;

import com.pelnevel.premium.plugin.models.ExtractResult;

import java.util.List;

public class ChainRunner implements ExtractorStep.ExtractorChain {
    private final int index;
    private final List<ExtractorStep> steps;
    private final ExtractRequest chainRequest;

    public ChainRunner(int index, List<ExtractorStep> steps, ExtractRequest chainRequest) {
        this.index = index;
        this.steps = steps;
        this.chainRequest = chainRequest;
    }

    @Override
    public ExtractResult proceed(ExtractRequest request) throws Exception {
        // A step at the end of the list that calls proceed reaches this error, so the last step
        // must produce a result without calling proceed.
        if (index >= steps.size()) {
            throw new AssertionError("extractor chain index out of bound");
        }
        // The next runner keeps chainRequest and does not take the request argument, so changes
        // reach later steps only through the shared request object.
        ExtractorStep.ExtractorChain next = new ChainRunner(index + 1, steps, chainRequest);
        ExtractorStep step = steps.get(index);
        return step.process(next);
    }

    @Override
    public ExtractRequest request() {
        return chainRequest;
    }
}
