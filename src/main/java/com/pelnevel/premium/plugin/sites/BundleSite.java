/*
 * Wraps the shared VideoExtractorManager singleton as one site. The first instance initializes the
 * manager with an HTTP client and logger and registers a fixed set of extractors. Every instance
 * then reads the manager's site rules, which replace the base class regexes in hostMatches and
 * isUrlSupported. extract first adds cookie and user-agent extras for a few hosts, passes all page
 * extras as parameters to the manager, and converts the library's result into the plugin's
 * VideoInfo and Format models. On extraction failure it sends the collected request details,
 * formatted by formatMap, to MethodTracker and rethrows.
 */
package com.pelnevel.premium.plugin.sites;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import com.alvatix.video.videoextractor.model.DetailPageRules;
import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.DownloadPartInfo;
import com.alvatix.video.videoextractor.model.SiteSupportRules;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelnevel.premium.plugin.MethodTracker;
import com.pelnevel.premium.plugin.common.ExtractorLogger;
import com.pelnevel.premium.plugin.common.SiteExtractLog;
import com.pelnevel.premium.plugin.common.UrlConnectionHttpClient;
import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.models.VideoInfo;
import com.pelnevel.premium.plugin.sites.inject.SiteInjectCode;
import com.pelnevel.premium.plugin.utils.HttpClientUtils;

import app.context.AppContext;
import app.video.extractor.ErrorContext;
import app.video.extractor.VideoExtractorException;
import app.video.extractor.VideoExtractorManager;
import app.video.extractor.UriFilter;

import app.extractor.AnimeflvExtractor;
import app.extractor.AnimeytExtractor;
import app.extractor.BeegVideoExtractor;
import app.extractor.Cima4uExtractor;
import app.extractor.FilmywapExtractor;
import app.extractor.FourSharedMp3Extractor;
import app.extractor.FourSharedVideoExtractor;
import app.extractor.IgMeExtractor;
import app.extractor.InstagramExtractor;
import app.extractor.JoyMoviesExtractor;
import app.extractor.MetaTubeExtractor;
import app.extractor.MusicalLyExtractor;
import app.extractor.MusicalLyPageExtractor;
import app.extractor.PalcoMp3Extractor;
import app.extractor.PornHubExtractor;
import app.extractor.RedTubeExtractor;
import app.extractor.TwitterExtractor;
import app.extractor.VimeoExtractor;
import app.extractor.XNXXExtractor;
import app.extractor.XVideosExtractor;
import app.extractor.util.UrlUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BundleSite extends AbstractSite {

  private DetailPageRules.SiteRules siteRules;

  public BundleSite() {
    // Null pattern arrays switch off the inherited regex matching; both matching methods are
    // overridden to use siteRules instead.
    super(SiteInjectCode.LOCAL_BUNDLE, null, null);
    try {
      // Only the construction that finds no manager initializes it and registers extractors; later
      // instances reuse that manager, so registerExtractors runs once per manager.
      if (VideoExtractorManager.getInstance() == null) {
        VideoExtractorManager.init(new UrlConnectionHttpClient(), new ExtractorLogger());
        registerExtractors();
      }
      siteRules = VideoExtractorManager.getInstance().getSiteRules();

    } catch (IOException | InvocationTargetException e) {
      Log.e("site:bundle", "initialize VideoExtractorManager failed");
      // With an empty rule list, hostMatches and isUrlSupported return false for every URL, so
      // this site never claims a page.
      siteRules = new DetailPageRules.SiteRules(null, new ArrayList<SiteSupportRules>());
    }
  }

  private void registerExtractors() {
    final VideoExtractorManager manager = VideoExtractorManager.getInstance();
    List<UriFilter> handlers = new ArrayList<>();
    handlers.add(new BeegVideoExtractor());
    handlers.add(new MetaTubeExtractor());
    handlers.add(new FourSharedMp3Extractor());
    handlers.add(new FourSharedVideoExtractor());
    handlers.add(new AnimeytExtractor());
    handlers.add(new VimeoExtractor());
    handlers.add(new InstagramExtractor());
    handlers.add(new PalcoMp3Extractor());
    handlers.add(new PornHubExtractor());
    handlers.add(new TwitterExtractor());
    handlers.add(new RedTubeExtractor());
    handlers.add(new AnimeflvExtractor());
    handlers.add(new FilmywapExtractor());
    handlers.add(new JoyMoviesExtractor());
    handlers.add(new XNXXExtractor());
    handlers.add(new XVideosExtractor());
    handlers.add(new Cima4uExtractor());
    handlers.add(new IgMeExtractor());
    handlers.add(new MusicalLyPageExtractor());
    handlers.add(new MusicalLyExtractor());
    manager.addExtractors(handlers);
  }

  @Override
  public ExtractResult extract(PageContext pageContext, PartialResultListener listener)
    throws Exception {
    // Must run before the extras are copied below, otherwise a freshly fetched cookie or user
    // agent would not reach the manager's parameters.
    prepareRequestHeaders(pageContext, listener);
    Map<String, Object> params = new HashMap<>();
    SiteExtractLog siteLog = new SiteExtractLog();
    // Every extra goes into both the extraction parameters and the failure log.
    for (String key : pageContext.getExtraKeys()) {
      params.put(key, pageContext.getExtra(key));
      siteLog.putInfo(key, pageContext.getExtra(key));
    }
    ExtractResult extractResult = new ExtractResult();
    extractResult.setContext(pageContext);
    try {
      siteLog.putInfo("url", pageContext.getUrl());
      com.alvatix.video.videoextractor.model.VideoInfo extractedInfo =
        VideoExtractorManager.getInstance().extract(pageContext.getUrl(), params);
      extractResult.setVideoInfo(toVideoInfo(extractedInfo));
      // Expiry is in seconds and is converted to an absolute time in milliseconds, e.g. 3600
      // becomes now plus 3,600,000 ms; zero or less leaves no expiration.
      if (extractedInfo != null && extractedInfo.getExpires() > 0) {
        extractResult.setExpiration(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(extractedInfo.getExpires()));
      }

    } catch (VideoExtractorException ex) {
      Log.d("site:bundle", ex.toString());
      ex.logError();
      // The error context may carry the fetched response body under "body", which is kept in the
      // log to show what the extractor received.
      ErrorContext ctx = ex.getContext();
      if (ctx != null && ctx.getParams() != null) {
        String body = (String) ctx.getParams().get("body");
        if (body != null) {
          siteLog.putInfo("body", body);
        }
      }
      siteLog.putInfo("extract_msg", Log.getStackTraceString(ex));
      // The log is reported before rethrowing, so callers still get the original exception.
      MethodTracker.trackArray(formatMap(siteLog.getExtractInfo()));
      throw ex;
    } catch (URISyntaxException e) {
      siteLog.putInfo("extract_msg", Log.getStackTraceString(e));
      MethodTracker.trackArray(formatMap(siteLog.getExtractInfo()));
      throw e;
    }
    return extractResult;
  }

  @Override
  public boolean hostMatches(String url) {
    try {
      // The URL is normalized before parsing; a URISyntaxException makes the method return false.
      URI parsedUrl = new URI(UrlUtils.normalizeUrl(url));

      String host = parsedUrl.getHost();
      if (host == null) {
        return false;
      }
      host = host.toLowerCase();

      // A host is claimed when any rule's host suffix matches it under domainMatches.
      for (SiteSupportRules supportRules : siteRules.getSiteList()) {
        if (domainMatches(host, supportRules.getHostSuffix())) {
          return true;
        }
      }
    } catch (URISyntaxException e) {
      // ignore
    }
    return false;
  }

  @Override
  public boolean isUrlSupported(String url) {
    try {
      URI parsedUrl = new URI(UrlUtils.normalizeUrl(url));

      String host = parsedUrl.getHost().toLowerCase();

      String path = UrlUtils.getPathAndQuery(parsedUrl);

      // Only patterns from rules whose suffix matches the host are tried, and String.matches needs
      // the whole path and query to fit one of them.
      for (SiteSupportRules supportRules : siteRules.getSiteList()) {
        if (domainMatches(host, supportRules.getHostSuffix())) {
          if (supportRules.getVideoPagePatternList() != null) {
            for (String pattern : supportRules.getVideoPagePatternList()) {
              if (path.matches(pattern)) {
                return true;
              }
            }
          }
        }
      }
    } catch (URISyntaxException e) {
      // ignore
    }
    return false;
  }

  /**
   * Equal lengths require an exact match; otherwise the host must end with a dot plus the domain.
   * For domain "site.com", both "m.site.com" and "site.com" match, but "mysite.com" does not
   * because no dot precedes the suffix.
   */
  private boolean domainMatches(String host, String domain) {
    if (host == null || domain == null) {
      return false;
    }
    host = host.toLowerCase();
    domain = domain.toLowerCase();

    if (host.length() == domain.length()) {
      return host.equals(domain);
    } else {
      return host.endsWith("." + domain);
    }

  }

  // Prepare extra request headers dynamically.
  private void prepareRequestHeaders(PageContext pageContext, PartialResultListener listener) {
    String url = pageContext.getUrl();
    // These checks look for substrings anywhere in the full URL, not only in the host.
    if (url.contains("animeflv.net")
      || url.contains("animeyt.tv")
      || url.contains("pornhub.com")
      || url.contains("instagram.com")
    ) {
      // Headers are fetched only when neither cookie nor userAgent is already set; if the caller
      // supplied either one, nothing is added.
      if (pageContext.getExtra("cookie") == null
        && pageContext.getExtra("userAgent") == null) {

        String cookie = HttpClientUtils.getCookies(pageContext.getUrl(), listener);
        if (!TextUtils.isEmpty(cookie)) {
          pageContext.putExtra("cookie", cookie);
        }
        String userAgent = BundleSite.getUserAgent(listener);
        if (userAgent != null) {
          pageContext.putExtra("userAgent", userAgent);
        }
      }

    }
  }

  /**
   * Null in gives null out. The format list is set only when the download list exists, and entries
   * that toFormat rejects are dropped, so the list can be empty.
   */
  private static VideoInfo toVideoInfo(com.alvatix.video.videoextractor.model.VideoInfo videoInfo) {
    if (videoInfo == null) {
      return null;
    }
    VideoInfo result = new VideoInfo();
    result.setTitle(videoInfo.getTitle());
    result.setThumbnailUrl(videoInfo.getThumbnail());
    result.setDurationInSecond(videoInfo.getDuration());
    result.setMetaKey(videoInfo.getMetaKey());
    if (videoInfo.getDownloadInfoList() != null) {
      List<Format> formats = new ArrayList<>();
      for (int i = 0; i < videoInfo.getDownloadInfoList().size(); i++) {
        Format format =
          toFormat(videoInfo.getDownloadInfoList().get(i));
        if (format != null) {
          formats.add(format);
        }
      }
      result.setFormats(formats);
    }
    return result;
  }

  /**
   * Builds a format from only the first part and that part's first URL, plus the part headers. It
   * returns null when there are no parts or the first part has no URL, and any further parts are
   * ignored.
   */
  private static Format toFormat(DownloadInfo downloadInfo) {
    if (downloadInfo == null) {
      return null;
    }
    List<DownloadPartInfo> partInfoList = downloadInfo.getPartList();
    if (partInfoList == null || partInfoList.isEmpty()) {
      return null;
    }
    DownloadPartInfo part = partInfoList.get(0);
    if (part == null || part.getUrlList().size() <= 0) {
      Log.e("site:bundle", "Invalid part");
      return null;
    }
    Format result = new Format();
    result.setDownloadUrl(part.getUrlList().get(0));
    result.setHeaders(Format.toListHeaders(part.getHeaders()));
    result.setTag(downloadInfo.getTag());
    result.setAlias(downloadInfo.getFormatAlias());
    result.setSize(downloadInfo.getSize());
    result.setExt(downloadInfo.getFormatExt());

    return result;
  }

  /**
   * Obtains the application from AppContext; a failure getting or casting it yields null.
   */
  public static String getUserAgent(PartialResultListener listener) {
    Application app;
    try {
      app = (Application) AppContext.getContext();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    return getUserAgent(app);
  }

  public static String getUserAgent(Context context) {
    if (context == null) {
      return null;
    }

    // From API 17 the framework's default user agent is returned directly; any exception there
    // yields null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        return WebSettings.getDefaultUserAgent(context);
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }
    // Older releases lack that method, so the hidden WebSettingsClassic class is built by
    // reflection with a null WebViewClassic and asked for its user-agent string; any reflection
    // failure yields null.
    try {
      Class<?> webSettingsClassicClass = Class.forName("android.webkit.WebSettingsClassic");
      Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
      Constructor<?> constructor = webSettingsClassicClass.getDeclaredConstructor(
        Context.class,
        webViewClassicClass);
      constructor.setAccessible(true);
      Method getUserAgentString = webSettingsClassicClass.getMethod("getUserAgentString");
      Object settingInstance = constructor.newInstance(context, null);
      return (String) getUserAgentString.invoke(settingInstance);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private static String formatMap(Map<String, Object> map) {
    if (map == null || map.size() == 0) {
      return "";
    }
    GsonBuilder builder = new GsonBuilder();
    // HTML escaping is off so characters such as < and = in bodies and URLs stay readable.
    builder.disableHtmlEscaping();
    Gson gson = builder.create();
    StringBuilder sb = new StringBuilder("{\n");
    for (String key : map.keySet()) {
      sb.append("\t");
      sb.append(key);
      sb.append(":");
      appendValue(gson, sb, map.get(key));
      sb.append("\n");
    }
    sb.append("}");
    return sb.toString();
  }

  /**
   * Numbers and strings are appended as they are, without quotes. Other objects go through Gson,
   * and if Gson throws, their toString is used.
   */
  private static void appendValue(Gson helper, StringBuilder sb, Object value) {
    if (value == null) {
      sb.append("null");
    } else if (value.getClass().isPrimitive()
      || value instanceof Number
      || value instanceof String) {
      sb.append(value);
    } else {
      try {
        sb.append(helper.toJson(value));
      } catch (Exception e) {
        sb.append(value);
      }
    }
  }
}
