/*
 * Mutable holder for one URL's processing state, passed to Processor hooks. It carries the URL, a
 * map of extra values, the VideoInfo result, an exception, a handled flag and the UriFilter in
 * use. equals, hashCode and toString cover all six fields.
 */
package app.processor;

import com.alvatix.video.videoextractor.model.VideoInfo;

import app.video.extractor.UriFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * processor context
 * 用于统一传递视频信息
 */
public class ProcessorContext {
    private String url;
    private Map<String, Object> extras;
    private VideoInfo videoInfo;
    private Exception exception;
    private boolean handled;
    private UriFilter extractor;

    /**
     * Starts with an empty HashMap of extras; the URL, video info and extractor stay null until
     * set, and the URL has no setter.
     */
    public ProcessorContext() {
        this.extras = new HashMap<>();
    }

    /**
     * Part of the canEqual pattern: equals asks the other object to accept this one, so a subclass
     * that overrides canEqual can refuse equality in both directions and keep it symmetric.
     */
    public boolean canEqual(Object other) {
        return other instanceof ProcessorContext;
    }

    public UriFilter getExtractor() {
        return this.extractor;
    }

    public Map<String, Object> getExtras() {
        return this.extras;
    }

    public String getUrl() {
        return this.url;
    }

    public VideoInfo getVideoInfo() {
        return this.videoInfo;
    }

    /**
     * Compares every field null-safely. videoInfo, handled, extractor and the extras map's
     * contents can change after construction, so a context used as a hash key or set member must
     * not be modified while stored.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ProcessorContext)) {
            return false;
        }
        ProcessorContext other = (ProcessorContext) o;
        if (!other.canEqual(this)) {
            return false;
        }
        String thisUrl = getUrl();
        String thatUrl = other.getUrl();
        if (thisUrl == null ? thatUrl != null : !thisUrl.equals(thatUrl)) {
            return false;
        }
        Map<String, Object> thisExtras = getExtras();
        Map<String, Object> thatExtras = other.getExtras();
        if (thisExtras == null ? thatExtras != null : !thisExtras.equals(thatExtras)) {
            return false;
        }
        VideoInfo thisVideoInfo = getVideoInfo();
        VideoInfo thatVideoInfo = other.getVideoInfo();
        if (thisVideoInfo == null ? thatVideoInfo != null : !thisVideoInfo.equals(thatVideoInfo)) {
            return false;
        }
        Exception thisException = getException();
        Exception thatException = other.getException();
        if (thisException == null ? thatException != null : !thisException.equals(thatException)) {
            return false;
        }
        if (isHandled() != other.isHandled()) {
            return false;
        }
        UriFilter thisExtractor = getExtractor();
        UriFilter thatExtractor = other.getExtractor();
        if (thisExtractor == null ? thatExtractor != null : !thisExtractor.equals(thatExtractor)) {
            return false;
        }
        return true;
    }

    public boolean isHandled() {
        return this.handled;
    }

    /**
     * Folds the fields in equals order with the multiplier 31. A null field adds 0 and the flag
     * adds 1231 or 1237, the values Boolean.hashCode uses, so equal contexts always hash alike.
     */
    @Override
    public int hashCode() {
        int result = 1;
        String url = getUrl();
        result = (result * 31) + (url == null ? 0 : url.hashCode());
        Map<String, Object> extras = getExtras();
        result = (result * 31) + (extras == null ? 0 : extras.hashCode());
        VideoInfo videoInfo = getVideoInfo();
        result = (result * 31) + (videoInfo == null ? 0 : videoInfo.hashCode());
        Exception exception = getException();
        result = (result * 31) + (exception == null ? 0 : exception.hashCode());
        result = (result * 31) + (isHandled() ? 1231 : 1237);
        UriFilter extractor = getExtractor();
        return (result * 31) + (extractor == null ? 0 : extractor.hashCode());
    }

    @Override
    public String toString() {
        return "ProcessorContext(url=" + getUrl() + ", extras=" + getExtras() + ", videoInfo=" + getVideoInfo() + ", exception=" + getException() + ", handled=" + isHandled() + ", extractor=" + getExtractor() + ")";
    }

    public void setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    /**
     * Stores the caller's extras map itself rather than a copy, so later changes on either side
     * are shared; a null map stays null, and getExtras then returns null.
     */
    public ProcessorContext(String url, Map<String, Object> extras, VideoInfo videoInfo) {
        this.url = url;
        this.extras = extras;
        this.videoInfo = videoInfo;
    }

    public Exception getException() {
        return this.exception;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public void setExtractor(UriFilter extractor) {
        this.extractor = extractor;
    }
}
