/*
 * Carries one extraction run's page context, partial-result listener and enabled flag through the
 * step chain. Instances come only from Builder, which copies its three fields at build time;
 * fields left unset stay null or false. Only the listener can be replaced after building.
 */
package app.extract.core;

import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.PageContext;

public class ExtractRequest {
    private PageContext  context;
    private PartialResultListener listener;
    /**
     * PipelineExtractor.extract sets this to false; runPipeline passes its argument through.
     */
    private boolean enabled;

    public static Builder newBuilder() {
        return new Builder();
    }

    public PageContext getContext() {
        return context;
    }

    public PartialResultListener getListener() {
        return listener;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    private ExtractRequest(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener;
        this.enabled = builder.enabled;
    }

    /**
     * Replaces the listener on this request object, so any holder of the same request sees the new
     * one.
     */
    public void setListener(PartialResultListener listener) {
        this.listener = listener;
    }


    /**
     * {@code ExtractRequest} builder static inner class.
     */
    public static final class Builder {
        private PageContext context;
        private PartialResultListener listener;
        private boolean enabled;

        /**
         * Private, so builders come only from newBuilder.
         */
        private Builder() {
        }

        public Builder setContext(PageContext context) {
            this.context = context;
            return this;
        }

        public Builder setListener(PartialResultListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public ExtractRequest build() {
            return new ExtractRequest(this);
        }
    }
}
