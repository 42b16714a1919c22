/*
 * An ExtractResult that also carries the label of the slot that produced it and the first failure
 * seen along the way.
 */
package app.extract.core;

import com.pelnevel.premium.plugin.models.ExtractResult;

public class TaggedExtractResult extends ExtractResult {
    private ExtractFailure failure = null;
    private String source = "unknow";

    public void setFailure(ExtractFailure failure) {
        this.failure = failure;
    }

    public String getSource() {
        return source;
    }

    public ExtractFailure getFailure() {
        return failure;
    }

    /**
     * Copies the other result's fields through the setters and sets the label; a null other
     * changes nothing, so the source stays "unknow" unless it was set before.
     */
    public void copyFrom(ExtractResult other, String source) {
        if(other != null) {
            this.setError(other.getError());
            this.setExpiration(other.getExpiration());
            this.setId(other.getId());
            this.setMessage(other.getMessage());
            this.setContext(other.getContext());
            this.setVideoInfo(other.getVideoInfo());
            this.source = source;
        }
    }
}
