/*
 * Adapts YoutubeExtractor to the plugin's site interface. extract reads flags from the PageContext
 * extras and may reject retry requests when the retry switch is off. It then calls buildVideoInfo,
 * which runs the fast or full YoutubeExtractor path, reports the outcome through ReportUtil,
 * converts the ExtractedVideo and applies codec mappings to its formats. When pending stream URLs
 * remain, extract first hands the partial result to the listener. It then clones the info and lets
 * refreshVideoInfo collect the rest, using the video id, jsUrl and sts saved on the
 * YoutubeVideoInfo.
 */
package com.pelnevel.premium.plugin.sites;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelnevel.premium.plugin.ExtractFailureLogger;
import com.pelnevel.premium.plugin.PluginReportConfig;
import com.pelnevel.premium.plugin.common.ExtractException;
import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.models.VideoInfo;
import com.pelnevel.premium.plugin.utils.ReportUtil;
import com.pelnevel.premium.plugin.utils.YoutubeUrlUtils;
import com.pelnevel.premium.plugin.youtube.RobotCheckState;
import com.pelnevel.premium.plugin.youtube.StreamFormat;
import com.pelnevel.premium.plugin.youtube.ExtractedVideo;
import com.pelnevel.premium.plugin.youtube.YoutubeCodec;
import com.pelnevel.premium.plugin.youtube.YoutubeExtractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import app.context.AppContext;

public class Youtube extends AbstractSite {

	public static final String TAG = "Youtube";

	/**
	 * One YoutubeExtractor per site instance; extract sets its Context, and attachRecaptchaInfo
	 * and reportResult read it back, so they see whatever extract last set.
	 */
	private final YoutubeExtractor youtubeHelper = new YoutubeExtractor();

    public Youtube() {
        // Passes null for all three constructor arguments; the overrides below do host and URL
        // matching through YoutubeUrlUtils instead.
        super(null, null, null);
    }

	@Override
	public JSONObject getInjectionCode(String sourceCode) throws Exception {
		return super.getInjectionCode(sourceCode);
	}

	@Override
	public boolean hostMatches(String url) {
        return YoutubeUrlUtils.isYoutubeUrl(url);
	}

	@Override
	public boolean isUrlSupported(String url) {
        // Needs both the plugin-availability check and a video or playlist id; a URL with only a
        // playlist id still counts as supported.
        return YoutubeUrlUtils.isPluginAvailable(null) && (YoutubeUrlUtils.hasVideoId(url) || YoutubeUrlUtils.hasPlaylistId(url));
	}

	@Override
	public boolean isJavaScriptControlled(String url) {
        // A video id takes precedence, so a URL that also carries a playlist is not
        // JavaScript-controlled; only playlist-only URLs return true.
        if (YoutubeUrlUtils.hasVideoId(url)) {
            return false;
        }
        if (YoutubeUrlUtils.hasPlaylistId(url)) {
            return true;
        }
        return false;
	}

	@Override
	public ExtractResult extract(PageContext pageContext, PartialResultListener listener)
			throws Exception {
		ExtractResult result = new ExtractResult();
		result.setContext(pageContext);

		Context c = null;
		// Any Throwable from AppContext or setContext is printed and swallowed; c then stays null
		// and the retry gate below is skipped.
		try {
			c = AppContext.getContext();
			youtubeHelper.setContext(c);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// retry 关闭，failed
		if (c != null) {
			boolean retryEnable = PluginReportConfig.isYoutubeRetryEnabled(c);
			if (!retryEnable) {
				boolean isYoutubeRetryRequest = isRetryRequest(pageContext
						.getFrom());
				if (isYoutubeRetryRequest) {
					Log.d(TAG, String.format(
							"extract failed: url=%s, from=%s, retry disabled",
							pageContext.getUrl(), pageContext.getFrom()));
					// The exception gets login and robot-check state attached before it is thrown.
					ExtractException exception = new ExtractException(
							16, "Failed: retry disabled");
					attachRecaptchaInfo(exception, pageContext.getUrl());
					throw exception;
				}
			}
		}

        boolean forAjaxExtractor = false;
        boolean forDescriptor = false;
        boolean isMuxPlayerEnable = false;
        // Each extra counts only when it is a Boolean; missing or other-typed values leave its
        // flag false.
        Object value = pageContext.getExtra("fast_mode");
        if (value instanceof Boolean) {
            forAjaxExtractor = (Boolean) value;
        }
        Object fromPlayer = pageContext.getExtra("from_player");
        if (fromPlayer != null && fromPlayer instanceof Boolean) {
            forDescriptor = (Boolean) fromPlayer;
        }
        Object playMux = pageContext.getExtra("is_play_mux_enabled");
        if (playMux != null && playMux instanceof Boolean) {
            isMuxPlayerEnable = (Boolean)playMux;
        }
        YoutubeVideoInfo youtubeVideoInfo = buildVideoInfo(pageContext, forAjaxExtractor, forDescriptor, isMuxPlayerEnable);

        result.setVideoInfo(youtubeVideoInfo);

        // The two-phase path runs only when pending stream URLs remain and fast mode is off; with
        // fast mode on, the partial info is returned as is, with hasMoreData still set.
        if (youtubeVideoInfo != null && youtubeVideoInfo.hasMoreData() && !forAjaxExtractor) {
            // 说明先返回了部分数据，再返回全部数据
            if (listener != null) {
                listener.onPartialResult(result);
            }

            // 继续提取剩余数据
            YoutubeVideoInfo realVideoInfo;
            try {
                // The listener already holds the first result, so the remaining streams are filled
                // into a clone rather than into the object passed out. If cloning fails, the flag
                // is cleared on the original and only the partial result is returned.
                realVideoInfo = youtubeVideoInfo.clone();
            } catch (CloneNotSupportedException e) {
                youtubeVideoInfo.setHasMoreData(false);
                return result;
            }

            // The boolean result is not checked; if collecting fails, realResult carries the
            // cloned partial formats with hasMoreData still set.
            refreshVideoInfo(realVideoInfo);

            ExtractResult realResult = new ExtractResult();
            realResult.setContext(pageContext);
            realResult.setVideoInfo(realVideoInfo);
            return realResult;
        }

        return result;
	}

	/**
	 * Appends six values in this order: a constant false, the helper's login check for the URL,
	 * the current RobotCheckState value, the app-level login flag, and whether login and
	 * robot-check cookies exist for the URL. The same exception is returned.
	 */
	public ExtractException attachRecaptchaInfo(ExtractException exception, String url) {
		boolean dummyRecaptcha = false;
		boolean loggedIn = this.youtubeHelper.isLoggedIn(url);
		boolean youtubeLogin = ReportUtil.isYoutubeLogin(this.youtubeHelper.getContext());
		boolean hasLoginCookie = ReportUtil.hasYoutubeLoginCookie(url, this.youtubeHelper.getContext());
		boolean hasRobotCheckCookie = ReportUtil.hasRobotCheckCookie(url, this.youtubeHelper.getContext());
		exception.setExtraMsg(String.format("recaptcha: %s, %s, %s, %s, %s, %s", dummyRecaptcha, loggedIn, RobotCheckState.recaptchaState.get(), youtubeLogin, hasLoginCookie, hasRobotCheckCookie));
		return exception;
	}

	/**
	 * fastMode selects the ajax path, which does not use fromRetry. Every outcome is reported: a
	 * returned video counts as success even with no formats, and any exception, including an
	 * ExtractException, is reported as failure and rewrapped as ERR_UNKNOWN.
	 */
	private ExtractedVideo fetchYoutubeData(Uri uri, boolean fastMode, boolean fromRetry) throws ExtractException {
		try {
			ExtractedVideo videoInfo ;
			if (fastMode) {
				videoInfo = youtubeHelper.extractAjaxVideo(uri.toString());
			} else {
				videoInfo = youtubeHelper.extractVideo(uri.toString(), fromRetry);
			}
			reportResult(videoInfo, uri.toString());
			return videoInfo;
		} catch (Exception e) {
			reportResult(null, uri.toString());
			throw new ExtractException(ExtractException.ERR_UNKNOWN, e);
		}
	}

    public void reportResult(ExtractedVideo videoInfo, String url) {
        if (videoInfo != null) {
            ReportUtil.report(youtubeHelper.getContext(), "extract_success", url, RobotCheckState.recaptchaState.get(), videoInfo);
        } else {
            ReportUtil.report(youtubeHelper.getContext(), "extract_failed", url, RobotCheckState.recaptchaState.get(), videoInfo);
        }
	}

	/**
	 * A URL without a video id fails with ERR_INVALID_URL before any network call. Fast mode is
	 * forced off for player requests. A failed fetch leaves extractedVideo null, so the fetch
	 * exception is rethrown. The label becomes "youtubeapi" only when no streams came back and the
	 * plugin is disabled. An unavailable video yields null, which extract passes on as the
	 * result's video info.
	 */
	private YoutubeVideoInfo buildVideoInfo(PageContext pageContext, boolean ajaxExtractor, boolean fromPlayer, boolean playMux) throws ExtractException {
		boolean fastMode;
		String url = pageContext.getUrl();
		ExtractedVideo extractedVideo = null;
        ExtractException innerExpcetion = null;
		Uri uri = Uri.parse(url);
		String videoId = YoutubeUrlUtils.getVideoIdFromUri(uri);
		if (TextUtils.isEmpty(videoId)) {
			throw new ExtractException(ExtractException.ERR_INVALID_URL, "can't parse videoId:" + uri.toString());
		}

		if (!fromPlayer) {
            // descriptor提取不需要快速提取
            fastMode = ajaxExtractor;
        } else  {
            fastMode = false;
        }

		boolean pluginDisabled = PluginReportConfig.isPluginDisabled(AppContext.getContext());
        long startTime = System.currentTimeMillis();
        try {
            extractedVideo = fetchYoutubeData(uri, fastMode, false);
        } catch (ExtractException e) {
            innerExpcetion = e;
        }
        long costTime = System.currentTimeMillis() - startTime;
        String extractor = "youtubeweb";
        if (!hasStreams(extractedVideo) && pluginDisabled) {
            extractor = "youtubeapi";
        }
        if (innerExpcetion != null) {
            if (hasStreams(extractedVideo)) {
                // 标记为成功并记录为异常记录
                ExtractFailureLogger.logExtractFailure(pageContext.getUrl(), "youtube", "youtubeweb", costTime, pageContext.getFrom(), innerExpcetion);
            }  else {
                // 没有可用的流时，抛出web提取的异常
                throw innerExpcetion;
            }
        }
        YoutubeVideoInfo youtubeVideoInfo = toVideoInfo(extractedVideo);
        if (youtubeVideoInfo != null) {
            fillFormats(extractedVideo, youtubeVideoInfo);
            youtubeVideoInfo.setExtractorType(extractor);
        }
        // For player requests without mux support, formats whose codec needs native muxing are
        // removed in place through the iterator; tags unknown to YoutubeCodec are kept.
        if (youtubeVideoInfo != null && fromPlayer && !playMux) {
            // 过滤需要合流的Youtube format
            List<Format> formats = youtubeVideoInfo.getFormats();
            Iterator<Format> it = formats.iterator();
            while(it.hasNext()) {
                Format f = it.next();
                YoutubeCodec codec = YoutubeCodec.queryCodec(f.getTag());
                if (codec != null && codec.isNeedNativeMux()) {
                    it.remove();
                }
            }
        }
        return youtubeVideoInfo;
    }

	/**
	 * Returns false, leaving the info unchanged, when there are no pending urls or when collecting streams
	 * throws or returns null. On success it adds formats and clears the more-data flag.
	 */
	public boolean refreshVideoInfo(YoutubeVideoInfo youtubeVideoInfo) throws ExtractException {
		Set<String> pendingUrls = youtubeVideoInfo.pendingUrls;
		if (pendingUrls == null) {
			return false;
		}

		ExtractedVideo extractedVideo;
		try {
            // Uses the videoId, jsUrl and sts that toVideoInfo copied from the first pass,
            // together with the pending URL set.
            extractedVideo = youtubeHelper.collectStreams(youtubeVideoInfo.videoId, pendingUrls, youtubeVideoInfo.jsUrl, youtubeVideoInfo.sts);
        } catch (Exception e) {
		    return false;
        }

        if (extractedVideo == null) {
		    return false;
        }

        // fillFormats appends to the formats already on the info, so the partial formats stay and
        // the new ones join them before sorting.
        fillFormats(extractedVideo, youtubeVideoInfo);
        youtubeVideoInfo.setHasMoreData(false);

        return true;
	}

	/**
	 * hasMoreData is set only when the pending set is non-empty; an empty set is still stored in
	 * pendingUrls but leaves the flag false.
	 */
	private static YoutubeVideoInfo toVideoInfo(ExtractedVideo videoInfo) {
		if (videoInfo == null || videoInfo.unavailable) {
		    return null;
        }

        YoutubeVideoInfo youtubeVideoInfo = new YoutubeVideoInfo();
        youtubeVideoInfo.videoId = videoInfo.videoId;
        youtubeVideoInfo.setTitle(videoInfo.title);
        youtubeVideoInfo.setThumbnailUrl(videoInfo.thumbnailUrl);
        youtubeVideoInfo.setDurationInSecond(videoInfo.duration);
        youtubeVideoInfo.setExtractFrom(videoInfo.extractFrom);
        youtubeVideoInfo.pendingUrls = videoInfo.pendingUrls;
        if (youtubeVideoInfo.hasPendingUrls()) {
            youtubeVideoInfo.setHasMoreData(true);
        }
        youtubeVideoInfo.jsUrl = videoInfo.jsUrl;
        youtubeVideoInfo.sts = videoInfo.sts;
        youtubeVideoInfo.setArtist(videoInfo.artist);
        youtubeVideoInfo.setAlert(videoInfo.alertMessage);
        return youtubeVideoInfo;
	}

	/**
	 * Each stream yields its converted Format, and the HD, WebM and WebM-to-MP3 mappings are tried
	 * on it in that order, each looked up by the Format's tag. An extra MP3 Format may then be
	 * added from the original stream. Results are appended to the existing formats rather than
	 * replacing them; a null formats list leaves the info unchanged.
	 */
	private static void fillFormats(ExtractedVideo videoInfo, VideoInfo youtubeVideoInfo) {
        if (videoInfo.formats == null) {
            return;
        }
        List<Format> formats = new ArrayList<Format>();
        for (StreamFormat streamFormat : videoInfo.formats) {
            Format format = YoutubeUrlUtils.toFormat(streamFormat);
            formats.add(format);
            applyHDCodec(format);
            applyWebMCodec(format);
            applyWebM2Mp3Codec(format);
            format = createMp3Format(streamFormat);
            if (format != null) {
                formats.add(format);
            }
        }
        youtubeVideoInfo.addFormats(formats);
        youtubeVideoInfo.sortFormats();
    }

    /**
     * Builds a separate Format so the stream's own entry keeps its codec; returns null unless the
     * mock codec for the stream's tag is an MP3 tag.
     */
    private static Format createMp3Format(StreamFormat streamFormat) {
        YoutubeCodec youtubeCodec = YoutubeCodec.getMockCodec(streamFormat.getTag());
        if (youtubeCodec != null) {
            if (YoutubeCodec.isMp3Tag(youtubeCodec.getTag())) {
                Format format = YoutubeUrlUtils.toFormat(streamFormat);
                YoutubeUrlUtils.applyCodec(youtubeCodec, format);
                return format;
            }
        }
        return null;
    }

    /**
     * Changes the format in place when the mock codec for its tag is an HD tag, and returns
     * whether a mapping was applied.
     */
    private static boolean applyHDCodec(Format format) {
        YoutubeCodec youtubeCodec = YoutubeCodec.getMockCodec(format.getTag());
        if (youtubeCodec != null) {
            if (YoutubeCodec.isYoutubeHDTag(youtubeCodec.getTag())) {
                YoutubeUrlUtils.applyCodec(youtubeCodec, format);
                return true;
            }
        }
        return false;
    }

	/**
	 * Same lookup as applyHDCodec, gated on the WebM tag check instead.
	 */
	private static boolean applyWebMCodec(Format format) {
		YoutubeCodec youtubeCodec = YoutubeCodec.getMockCodec(format.getTag());
		if (youtubeCodec != null) {
			if (YoutubeCodec.isYoutubeWebMTag(youtubeCodec.getTag())) {
				YoutubeUrlUtils.applyCodec(youtubeCodec, format);
                return true;
			}
		}
        return false;
	}

	/**
	 * Same lookup again, gated on the WebM-to-MP3 tag check.
	 */
	private static boolean applyWebM2Mp3Codec(Format format) {
		YoutubeCodec youtubeCodec = YoutubeCodec.getMockCodec(format.getTag());
		if (youtubeCodec != null) {
			if (YoutubeCodec.isWebM2Mp3Tag(youtubeCodec.getTag())) {
                YoutubeUrlUtils.applyCodec(youtubeCodec, format);
				return true;
            }
		}
		return false;
	}

	private static boolean hasStreams(ExtractedVideo extractedVideo) {
		return extractedVideo != null && extractedVideo.formats != null && !extractedVideo.formats.isEmpty();
	}

	/**
	 * Carries the first-pass state that refreshVideoInfo needs; clone returns this subtype so
	 * extract can fill an object other than the one already sent to the listener.
	 */
	private static class YoutubeVideoInfo extends VideoInfo {
		@Override
		public YoutubeVideoInfo clone() throws CloneNotSupportedException {
			return (YoutubeVideoInfo)super.clone();
		}

		public String videoId;
		public Set<String> pendingUrls;
		public String jsUrl;
		public String sts;

		public boolean hasPendingUrls() {
			return pendingUrls != null && pendingUrls.size() > 0;
		}
	}

	/**
	 * True only for a non-null source starting with EXTRACT_FROM_RETRY; the prefix match also
	 * accepts longer names that begin with it.
	 */
	private static boolean isRetryRequest(String from) {
		if (from == null || !from.startsWith("EXTRACT_FROM_RETRY")) {
			return false;
		} else {
			return true;
		}
	}
}
