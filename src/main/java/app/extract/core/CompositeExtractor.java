/*
 * Routes each extraction call to the first registered extractor whose hostMatches accepts the URL,
 * and fills an empty video source with the page URL. extract looks the extractor up to three times
 * with growing delays. If none is found, it logs the registered class names and the fallback's
 * slot state to ExtractTrace and throws. The other query methods do one lookup and answer false or
 * null when nothing matches. The extractor list is guarded by this object's monitor, which
 * addExtractor and findExtractor share.
 */
package app.extract.core;

import android.text.TextUtils;

import com.pelnevel.premium.plugin.common.ExtractException;
import com.pelnevel.premium.plugin.interfaces.Extractor;
import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.utils.BlockingObservableHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class CompositeExtractor implements Extractor {
    /**
     * Registration order matters: findExtractor returns the first match, so an earlier entry
     * shadows later ones for the same host.
     */
    private List<Extractor> extractors = new ArrayList();

    /**
     * Mutates the result in place and returns the same object; nothing changes if the context,
     * result or video info is null, or the source is already set.
     */
    private static ExtractResult applyPageUrl(final PageContext pageContext, ExtractResult result) {
        if(pageContext != null && result != null && result.getVideoInfo() != null && TextUtils.isEmpty(result.getVideoInfo().getSource())) {
            result.getVideoInfo().setSource(pageContext.getUrl());
        }

        return result;
    }

    public ExtractResult extract(final PageContext pageContext, final PartialResultListener listener) throws Exception {
        // pageContext must be non-null; its URL drives both the lookup and the error message.
        String url = pageContext.getUrl();
        Extractor extractor = null;

        // Retry the lookup with a growing delay before giving up.
        for(int i = 0; i < 3; ++i) {
            // Attempt i waits i*2 seconds before looking up, so the waits are 0, 2 and 4 seconds,
            // about 6 seconds in all before giving up; the loop stops at the first non-null
            // extractor.
            extractor = BlockingObservableHelper.blockingGet(this.extractorForAttempt(url, i));
            if(extractor != null) {
                break;
            }
        }

        if(extractor == null) {
            FallbackExtractor fallback = null;
            ExtractTrace.log("Can't find a proper extractor for url:", url);
            StringBuilder info = new StringBuilder();
            info.append("extractors: ");
            // Copied under the lock addExtractor holds, so a registration meanwhile cannot break
            // the iteration.
            List<Extractor> registered;
            synchronized(this) {
                registered = new ArrayList(this.extractors);
            }
            Iterator<Extractor> iterator = registered.iterator();

            while(iterator.hasNext()) {
                Extractor registeredExtractor = iterator.next();
                info.append(registeredExtractor.getClass().getSimpleName());
                info.append(", ");
                // If several FallbackExtractor instances are registered, the last one seen is the
                // one described.
                if(registeredExtractor instanceof FallbackExtractor) {
                    fallback = (FallbackExtractor)registeredExtractor;
                }
            }

            info.append("\n");
            if(fallback != null) {
                info.append("SiteExtractor: ");
                info.append(fallback.describeExtractors());
                info.append("\n");
            }

            ExtractTrace.log(info.toString());
            // Reached only after all three lookups came back empty; the message carries the
            // registered count and the URL.
            throw new ExtractException(ExtractException.ERR_INVALID_URL, "Can't find a proper extractor:" + this.extractors.size() + " url:" + url);
        } else {
            ExtractResult result;
            if(listener == null) {
                result = extractor.extract(pageContext, null);
                applyPageUrl(pageContext, result);
                return result;
            } else {
                // Partial results are wrapped so they get the same source fill as the final result
                // before reaching the caller's listener.
                result = extractor.extract(pageContext, new PartialResultListener() {
                    public void onPartialResult(ExtractResult extractResult) {
                        listener.onPartialResult(CompositeExtractor.applyPageUrl(pageContext, extractResult));
                    }
                });
                applyPageUrl(pageContext, result);
                return result;
            }
        }
    }

    public JSONObject getInjectionCode(String pageUrl) throws Exception {
        Extractor extractor = this.findExtractor(pageUrl);
        return extractor == null?null:extractor.getInjectionCode(pageUrl);
    }

    public boolean hostMatches(String url) {
        return this.findExtractor(url) != null;
    }

    public boolean isJavaScriptControlled(String url) {
        Extractor extractor = this.findExtractor(url);
        return extractor != null && extractor.isJavaScriptControlled(url);
    }

    public boolean isUrlSupported(String url) {
        Extractor extractor = this.findExtractor(url);
        return extractor != null && extractor.isUrlSupported(url);
    }

    public boolean test(String string) {
        Extractor extractor = this.findExtractor(string);
        return extractor != null && extractor.test(string);
    }

    /**
     * Synchronized with findExtractor and with the copy in extract, so the list never changes
     * during an iteration.
     */
    public synchronized void addExtractor(Extractor extractor) {
        this.extractors.add(extractor);
    }

    /**
     * Returns the first extractor in registration order whose hostMatches is true, or null for an
     * empty list or no match; each hostMatches call runs under this object's lock.
     */
    private synchronized Extractor findExtractor(String url) {
        Iterator<Extractor> iterator = this.extractors.iterator();

        Extractor extractor;
        do {
            if(!iterator.hasNext()) {
                return null;
            }

            extractor = iterator.next();
        } while(!extractor.hostMatches(url));

        return extractor;
    }

    private Observable<Extractor> extractorForAttempt(String url, int attempt) {
        // Observable.delay emits the URL after attempt*2 seconds and map then runs the lookup, so
        // the lookup sees extractors registered during the wait.
        return Observable.just(url).delay(attempt * 2, TimeUnit.SECONDS).map(new Func1<String, Extractor>() {
            public Extractor call(String s) {
                return findExtractor(s);
            }
        });
    }
}
