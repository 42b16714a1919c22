/*
 * Tries two extractor slots in order, index 0 labelled plugin and index 1 native, and returns the
 * first result that passes isValidResult, tagged with the slot label and the video's extractor
 * type. At construction, slot 1 and the matching mux selector are filled from the PluginProvider
 * proxy, but only when both are available. Query methods ask the slots in the same order and
 * swallow their exceptions, and the mux methods do the same over muxers. Failures are kept in a
 * TaggedExtractResult and in ExtractTrace, where only the first failure's trace entries survive.
 */
package app.extract.core;

import android.text.TextUtils;

import com.pelnevel.premium.plugin.PluginProvider;
import com.pelnevel.premium.plugin.interfaces.Extractor;
import com.pelnevel.premium.plugin.interfaces.ExtractorProxy;
import com.pelnevel.premium.plugin.interfaces.MuxSelector;
import com.pelnevel.premium.plugin.interfaces.MuxSelectorProxy;
import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.interfaces.PluginProxy;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.models.VideoInfo;

import java.util.List;

import org.json.JSONObject;

public class FallbackExtractor implements Extractor, MuxSelector {
    /**
     * volatile covers only the array references; slot contents are written by loadExtractors
     * during construction.
     */
    private volatile Extractor[] extractors = new Extractor[]{null, null};
    private volatile MuxSelector[] muxers = new MuxSelector[]{null, null};

    FallbackExtractor() {
        this.loadExtractors();
    }

    /**
     * Example: a RuntimeException caused by an IOException yields the IOException; an exception
     * with no cause, or with a non-Exception cause, is wrapped in a new Exception; null yields
     * null.
     */
    private static Exception unwrapException(Throwable cause) {
        if (cause != null) {
            return cause.getCause() != null && cause.getCause() instanceof Exception
                    ? (Exception) cause.getCause() : new Exception(cause);
        } else {
            return null;
        }
    }

    private void loadExtractors() {
        PluginProxy proxy = PluginProxy.create(new PluginProvider(), PluginProvider.class);
        if (proxy == null) {
            return;
        }
        try {
            ExtractorProxy extractor = proxy.getExtractor();
            MuxSelectorProxy selector = proxy.getMuxSelector();
            // Both must be present, so the extractor and mux slots are filled together or not at
            // all.
            if (extractor != null && selector != null) {
                this.extractors[1] = extractor;
                this.muxers[1] = selector;
            }
        } catch (Throwable th) {
            // Loading errors are printed and leave the slots as they were, so construction does
            // not fail.
            th.printStackTrace();
        }
    }

    public ExtractResult extract(
            PageContext pageContext,
            final PartialResultListener listener
    ) throws Exception {
        TaggedExtractResult result = new TaggedExtractResult();
        ExtractFailure pluginFailure = null;
        ExtractResult lastResult = null;

        // Two passes when the plugin slot is empty and one otherwise, so a lone native extractor
        // gets a second try.
        int retries = this.extractors[0] == null ? 2 : 1;
        for (int retry = 0; retry < retries; retry++) {
            for (int extractorIndex = 0; extractorIndex < this.extractors.length; extractorIndex++) {
                Extractor extractor = this.extractors[extractorIndex];
                String source = extractorLabel(extractorIndex);
                if (extractor != null) {
                    try {
                        ExtractTrace.log("start extract form", source);
                        // The wrapper forwards partial results unchanged; a null listener is
                        // passed on as null.
                        lastResult = listener == null ? extractor.extract(pageContext, null) : extractor.extract(pageContext, new PartialResultListener() {
                            @Override
                            public void onPartialResult(ExtractResult partialResult) {
                                listener.onPartialResult(partialResult);
                            }
                        });
                        if (isValidResult(pageContext, lastResult)) {
                            // Example: a valid result from slot 1 whose extractor type is T gets
                            // the source "native;T".
                            source = source + ";" + lastResult.getVideoInfo().getExtractorType();
                            result.copyFrom(lastResult, source);
                            return result;
                        }
                    } catch (Throwable ex) {
                        // Keep the trace of the first failure only; later failures are rolled back.
                        if (pluginFailure == null) {
                            // The result object keeps this failure even if a later slot succeeds,
                            // so a returned result can carry an earlier slot's failure through
                            // getFailure.
                            pluginFailure = new ExtractFailure(unwrapException(ex), source);
                            result.setFailure(pluginFailure);
                            ExtractTrace.markPosition();
                        } else {
                            ExtractTrace.rollbackToMark();
                        }
                        ex.printStackTrace();
                    }
                }
            }
        }
        // A recorded failure wins over a result that was returned but invalid; lastResult is
        // returned only when nothing threw, and it may be null or unusable.
        if (pluginFailure != null) {
            throw pluginFailure;
        }
        return lastResult;
}

    public JSONObject getInjectionCode(String url) throws Exception {
        // The first non-null code wins; a slot that throws is skipped.
        for (Extractor extractor : this.extractors) {
            if (extractor != null) {
                try {
                    JSONObject code = extractor.getInjectionCode(url);
                    if (code != null) {
                        return code;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
        return null;
    }

    public Format getMuxAudioFormat(Format selectedVideoFormat, List<Format> audios) {
        // Unlike hostMatches, the first non-null muxer's answer is returned even when it is null;
        // the next muxer is asked only if this one throws.
        for (MuxSelector muxer : this.muxers) {
            if (muxer != null) {
                try {
                    return muxer.getMuxAudioFormat(selectedVideoFormat, audios);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
        return null;
    }

    public boolean hostMatches(String url) {
        // True if any slot accepts; a slot that throws counts as no match.
        for (Extractor extractor : this.extractors) {
            if (extractor != null) {
                try {
                    if (extractor.hostMatches(url)) {
                        return true;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
        return false;
    }

    public boolean isFormatNeedMux(Format format) {
        // Same rule as getMuxAudioFormat: the first non-null muxer decides unless it throws.
        for (MuxSelector muxer : this.muxers) {
            if (muxer != null) {
                try {
                    return muxer.isFormatNeedMux(format);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
        return false;
    }

    public boolean isJavaScriptControlled(String url) {
        // The first non-null slot decides unless it throws.
        for (Extractor extractor : this.extractors) {
            if (extractor != null) {
                try {
                    return extractor.isJavaScriptControlled(url);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
        return false;
    }

    public boolean isUrlSupported(String url) {
        for (Extractor extractor : this.extractors) {
            if (extractor != null) {
                try {
                    if (extractor.isUrlSupported(url)) {
                        return true;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
        return false;
    }

    public boolean test(String url) {
        for (Extractor extractor : this.extractors) {
            if (extractor != null) {
                try {
                    if (extractor.test(url)) {
                        return true;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Has a side effect: an empty source is filled with the page URL before VideoInfo.isUsable
     * judges the info, so even a rejected result may come back with its source set.
     */
    private static boolean isValidResult(PageContext pageContext, ExtractResult result) {
        if (TextUtils.isEmpty(pageContext.getUrl())) {
            return false;
        }
        VideoInfo videoInfo = result == null ? null : result.getVideoInfo();
        if (videoInfo == null) {
            return false;
        }
        if (TextUtils.isEmpty(videoInfo.getSource())) {
            videoInfo.setSource(pageContext.getUrl());
        }
        if (VideoInfo.isUsable(videoInfo)) {
            return true;
        }
        return false;
    }

    public String describeExtractors() {
        // Each flag is true when that slot is empty.
        return "PluginExtractor: " + (this.extractors[0] == null) + " NativeExtractor: " + (this.extractors[1] == null);
    }

    /**
     * These labels appear in trace logs and in the result's source tag.
     */
    private static String extractorLabel(int index) {
        if (index == 0) {
            return "plugin";
        }
        if (index == 1) {
            return "native";
        }
        return "unknow";
    }
}
