/*
 * Extracts metadata, duration, download links and a thumbnail from a parsed video page. It reuses
 * XVideosExtractor's deletion check and player-script parser first. When that parser throws,
 * parseLegacyPlayer scans the page for a constructor call and reads links from fixed positions
 * among its quoted arguments. Both parsers write into the same VideoInfo, which is returned once
 * one of them succeeds. If both fail, their two messages are merged into one exception.
 */
package app.extractor;

import app.video.extractor.DeletedVideoException;
import app.video.extractor.ErrorContext;
import app.video.extractor.VideoExtractorException;
import app.video.extractor.ParseException;
import app.extractor.util.DownloadInfos;
import app.extractor.util.DurationParser;
import app.extractor.util.ExtractorHelper;
import app.extractor.util.JsoupUtils;
import app.extractor.util.StringUtils;
import app.extractor.util.UrlUtils;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;

public class XNXXExtractor extends BaseExtractor {

	/**
	 * Greedy and DOTALL, so group 1 runs from the first "new HTML5Player(" to the last ")"
	 * followed by ";" anywhere later in the page. It can therefore hold text well past the call
	 * itself.
	 */
	public static final Pattern HTML5_PLAYER_PATTERN = Pattern.compile("new\\s*HTML5Player\\s*\\((.+)\\)\\s*;", Pattern.DOTALL);

	/**
	 * Lazy, so each match ends at the next quote: 'a','b' yields a and b, and a value holding a
	 * quote is cut short there.
	 */
	public static final Pattern QUOTED_VALUE_PATTERN = Pattern.compile("'(.*?)'");

	public XNXXExtractor() {
		super("xnxx.com", "/video[-\\w]+/.*");
		setAliases("xnxx.xxx");
	}

	@Override
	VideoInfo extractVideoInfo(Document document, Map<String, Object> extractOptions) throws VideoExtractorException, IOException {
		final boolean isDeleted = XVideosExtractor.isDeleted(document);
		if (isDeleted) {
			throw new DeletedVideoException("url is " + document.location());
		}
		// The URL and raw page body go into every VideoExtractorException thrown below.
		Map<String, Object> errorContext = new HashMap<>();
		errorContext.put("url", document.location());
		errorContext.put("body", document.html());
		final ErrorContext context = new ErrorContext(errorContext);
		VideoInfo videoInfo = new VideoInfo();
		try {
			ExtractorHelper.fillMetaInfo(document, videoInfo);
			// The second selector is tried only when the first returns null, and any throw from
			// either selector or the parser becomes the exception below.
			String duration = JsoupUtils.selectText(document, "#video-content-metadata .clock+.value");
			if (duration == null) {
				duration = JsoupUtils.selectText(document, "div[align=left] font:contains(length) font");
			}
			videoInfo.setDuration(DurationParser.parseDuration(duration));
		} catch (Throwable e) {
			throw new VideoExtractorException("fail to parse meta info", e, context, 6);
		}
		// first test html player v3
		Exception exception = null;
		// A failure here is held rather than thrown, so the legacy parser still gets a turn on the
		// same VideoInfo.
		try {
			XVideosExtractor.parsePlayerScript(videoInfo, document);
		} catch (Exception e) {
			exception = e;
		}
		if (exception == null) {
			return videoInfo;
		}
		try {
			parseLegacyPlayer(videoInfo, document);
		} catch (Exception ve2) {
			// Only each exception's toString() goes into the message, and neither is attached as a
			// cause.
			String trace3 = exception.toString();
			String trace2 = ve2.toString();
			throw new VideoExtractorException("both v3 and v2 parse failed. v3 exception : " + trace3 + "; v2 exception : " + trace2,
					context, 6);
		}
		return videoInfo;
	}

	protected void parseLegacyPlayer(VideoInfo videoInfo, Document document) throws IOException, ParseException {
		Matcher matcher = HTML5_PLAYER_PATTERN.matcher(document.html());
		// A page without the constructor call fails at once with an empty message, which
		// extractVideoInfo folds into its combined error.
		if (!matcher.find()) {
			throw new ParseException("");
		}
		try {
			String params = matcher.group(1);
			Matcher paramMatcher = QUOTED_VALUE_PATTERN.matcher(params);
			List<String> values = new ArrayList<>();
			while (paramMatcher.find()) {
				values.add(paramMatcher.group(1));
			}

			// Values are positional. For new HTML5Player('a','b','lo.mp4','hi.mp4','t.jpg'); index
			// 2 is the low link, 3 the high link and 4 the thumbnail. With fewer than five values
			// only the expiry is set, and no error is raised.
			if (values.size() >= 5) {
				String url = values.get(2);
				String urlHD = values.get(3);
				String thumb = values.get(4);

				List<DownloadInfo> downloadInfoList = new ArrayList<>();
				// Empty links are skipped, so the list can end up empty.
				if (StringUtils.isNotEmpty(url)) {
					final DownloadInfo downloadInfo = DownloadInfos.create("MP4 Low Quality", "mp4", document.location(), Collections.singletonList(url), 0L);
					downloadInfoList.add(downloadInfo);
				}
				if (StringUtils.isNotEmpty(urlHD)) {
					final DownloadInfo downloadInfo = DownloadInfos.create("MP4 High Quality", "mp4", document.location(), Collections.singletonList(urlHD), 0L);
					downloadInfoList.add(downloadInfo);
				}
				videoInfo.setDownloadInfoList(downloadInfoList);
				videoInfo.setThumbnail(UrlUtils.resolveUrl(document.location(), thumb));
			}
			// 15 minutes gives 900 seconds, the same expiry that
			// XVideosExtractor.parsePlayerScript sets.
			videoInfo.setExpires((int) TimeUnit.MINUTES.toSeconds(15));
		} catch (Throwable e) {
			throw new ParseException("url is : " + document.location(), e);
		}

	}
}
