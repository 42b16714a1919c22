/*
 * Routes extraction requests to the first site extractor whose host matches a URL, with inputs and
 * results passed as JSON strings. extract parses a page context and strips the extract_from marker
 * from its URL. For YouTube URLs not opened from the player, it first waits up to ten seconds on
 * an availability check, which can abort with a toast and a cancel task posted to the main thread.
 * The query methods resolve the site through findSite and answer false or null when none matches.
 */
package com.pelnevel.premium.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.pelnevel.premium.plugin.common.AvailabilityChecker;
import com.pelnevel.premium.plugin.common.ExtractSourceTracker;
import com.pelnevel.premium.plugin.common.ExtractUrlUtils;
import com.pelnevel.premium.plugin.common.ExtractionException;
import com.pelnevel.premium.plugin.interfaces.ExtendedExtractor;
import com.pelnevel.premium.plugin.interfaces.Extractor;
import com.pelnevel.premium.plugin.interfaces.IExtractorWrapper;
import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.interfaces.PartialResultListenerProxy;
import com.pelnevel.premium.plugin.models.ExtractError;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.PageContext;
import app.context.AppContext;
import com.pelnevel.premium.plugin.utils.YoutubeUrlUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ExtractorWrapper implements IExtractorWrapper {

  public static final String TAG = "ExtractorWrapper";
  private final List<ExtendedExtractor> mSites;
  private final Handler mainHandler;
  private final ExtractSourceTracker extractSourceTracker;

  public ExtractorWrapper(List<ExtendedExtractor> sites) {
    // A null list becomes an empty one, so every lookup then finds no site instead of failing.
    mSites = sites == null ? new LinkedList<>() : sites;
    mainHandler = new Handler(Looper.getMainLooper());
    extractSourceTracker = new ExtractSourceTracker();
  }

  /**
   * The first extractor whose hostMatches accepts the URL wins, so list order decides overlaps; a
   * null or empty URL returns null without asking any extractor.
   */
  private ExtendedExtractor findSite(String url) {
    if (url == null || url.isEmpty()) {
      return null;
    }
    for (ExtendedExtractor site : mSites) {
      if (site.hostMatches(url)) {
        return site;
      }
    }
    return null;
  }

  public String extract(String pageContext, Object callback) throws Exception {
    PageContext pageParams = PageContext.fromJSON(new JSONObject(pageContext));
    // The extract_from value must be read before removeQueryParam strips it; the value "player"
    // marks the request with the from_player extra and skips the availability check.
    String extractFrom = ExtractUrlUtils.getExtractFrom(pageParams.getUrl());
    boolean fromPlayer = "player".equals(extractFrom);
    String cleanUrl = ExtractUrlUtils.removeQueryParam(pageParams.getUrl(), "extract_from");
    pageParams.setUrl(cleanUrl);
    if (fromPlayer) {
      pageParams.putExtra("from_player", true);
    }
    Context context = AppContext.getContext();
    if (!fromPlayer && YoutubeUrlUtils.isYoutubeUrl(pageParams.getUrl())) {
      AvailabilityChecker availabilityChecker = AvailabilityChecker.with(context);
      // checkAndWait can block the calling thread for up to 10,000 ms before isAvailable is read.
      availabilityChecker.checkAndWait(TimeUnit.SECONDS.toMillis(10));
      if (!availabilityChecker.isAvailable(true)) {
        // An unavailable result aborts only when the tracker reports the callback as tracked;
        // otherwise extraction falls through to the normal site lookup.
        ExtractSourceTracker.TrackResult trackResult = extractSourceTracker.track(callback);
        if (trackResult.isTracked()) {
          final String message = "Code:" + AvailabilityChecker.sHttpStatus + " This website is not available in your country or region.";
          if (trackResult.getContext() != null) {
            // The toast is posted through the main-looper handler because extract may run on
            // another thread, and Toast must be shown from the main thread.
            mainHandler.post(new Runnable() {
              @Override public void run() {
                Toast.makeText(trackResult.getContext(), message, Toast.LENGTH_SHORT).show();
              }
            });
            Log.i(TAG, "from choose format fragment");
          }
          if (trackResult.getCancelTask() != null) {
            mainHandler.post(trackResult.getCancelTask());
          }
          // The thrown ExtractionException carries the same message as the toast, including the
          // HTTP status the checker recorded.
          throw new ExtractionException(ExtractError.NOT_SUPPORTED, message);
        }
      }
    }
    Extractor extractor = findSite(pageParams.getUrl());
    if (extractor == null) {
      throw new ExtractionException(ExtractError.NOT_SUPPORTED, "No site for " + pageParams.getUrl());
    }
    // When wrap returns null, the extractor gets no partial-result listener; otherwise each
    // partial result is forwarded to the proxy as it arrives.
    final PartialResultListenerProxy proxy = PartialResultListenerProxy.wrap(callback);
    ExtractResult result = extractor.extract(pageParams, proxy == null ? null
        : new PartialResultListener() {
          @Override public void onPartialResult(ExtractResult result) {
            proxy.onPartialResult(result);
          }
        });
    // A null result from the extractor becomes a null string instead of an exception.
    if (result != null) {
      return result.toJSON().toString();
    }
    return null;
  }

  public String getInjectionCode(String url) throws Exception {
    Extractor extractor = findSite(url);
    JSONObject result = extractor != null ? extractor.getInjectionCode(url) : null;
    return result != null ? result.toString() : null;
  }

  /**
   * True means some extractor claims the host, even if isUrlSupported would reject this particular
   * URL.
   */
  public Boolean hostMatches(String url) {
    return findSite(url) != null;
  }

  @Override public Boolean isJavaScriptControlled(String url) {
    Extractor extractor = findSite(url);
    return extractor != null && extractor.isJavaScriptControlled(url);
  }

  @Override public Boolean isUrlSupported(String url) {
    Extractor extractor = findSite(url);
    return extractor != null && extractor.isUrlSupported(url);
  }

  @Override public Boolean test(String url) {
    Extractor extractor = findSite(url);
    return extractor != null && extractor.test(url);
  }
}
