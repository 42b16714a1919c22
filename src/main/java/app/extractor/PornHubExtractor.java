/*
 * Collects the title, duration, thumbnail and download links from a video page. parseHtmlDownloads
 * prefers the JSON assigned to a flashvars_<digits> variable and turns each non-playlist
 * mediaDefinitions entry into an MP4 download. If that variable is absent, it falls back to the
 * src of the player's video element. Either way the links are marked to expire after 900 seconds,
 * and createDownload gives every entry the same shape.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;

import app.video.extractor.VideoExtractorException;
import app.extractor.util.DownloadInfos;
import app.extractor.util.DurationParser;
import app.extractor.util.JsoupUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

public class PornHubExtractor extends BaseExtractor {
	/**
	 * Group 1 starts after "=" and, being greedy, ends at the last "}" followed by ";" on the same
	 * line, so it includes the closing brace.
	 */
	private static final Pattern flashVarsPattern = Pattern.compile("flashvars_\\d+\\s*=\\s*(.+\\});");

	public PornHubExtractor() {
		super("pornhub.com", "/view_video.php\\?viewkey=[\\w\\-]+");
		setAliases("pornhub.net");
	}

	/**
	 * Whitespace-only strings count as present here.
	 */
	private boolean isBlank(String str) {
		return str == null || str.isEmpty();
	}

	@SneakyThrows
	protected void parseHtmlDownloads(VideoInfo videoInfo, Document doc) throws IOException, VideoExtractorException {
		String thumbnail = JsoupUtils.selectAttr(doc, "img.mainImage", "src");
		// A missing src, or one that does not start with http, falls back to data-src.
		if (thumbnail == null || !thumbnail.startsWith("http")) {
			thumbnail = JsoupUtils.selectAttr(doc, "img.mainImage", "data-src");
		}
		videoInfo.setThumbnail(thumbnail);

		String html = doc.html();
		Matcher m = flashVarsPattern.matcher(html);
		if (!m.find()) {

			String videoUrl = JsoupUtils.selectAttr(doc, "div#js-player > video[src]", "src");
			if (!isBlank(videoUrl)) {
				if (isBlank(videoInfo.getThumbnail())) {
					videoInfo.setThumbnail(JsoupUtils.selectAttr(doc, "div#js-player > img[src]", "src"));
				}
				// Takes a token like "720P" from a "/720P_" or "_720P_" part of the URL. Without
				// one, the label falls back to "480 P".
				Pattern resolutionPattern = Pattern.compile("[/_]([0-9]+P)_");
				Matcher resolutionMatcher = resolutionPattern.matcher(videoUrl);
				String resolution;
				if (resolutionMatcher.find()) {
					resolution = resolutionMatcher.group(1);
				} else {
					resolution = "480 P";
				}
				List<DownloadInfo> downloadInfos = new ArrayList<>();
				DownloadInfo downloadInfo = createDownload(resolution, videoUrl, doc.location());
				downloadInfos.add(downloadInfo);
				videoInfo.setDownloadInfoList(downloadInfos);
				videoInfo.setExpires((int) TimeUnit.MINUTES.toSeconds(15));

				return;
			}

			// Reached only when neither the flashvars JSON nor a player video src exists.
			throw new VideoExtractorException("regular expression match html failed");
		}

		List<DownloadInfo> downloadInfos = new ArrayList<>();
		String json = m.group(1);
		JSONObject flashVarsJson = new JSONObject(json);
		JSONArray definitionArray = flashVarsJson.getJSONArray("mediaDefinitions");
		for (int i = 0; i < definitionArray.length(); i++) {
			JSONObject definitionObj = definitionArray.getJSONObject(i);
			String downloadUrl = definitionObj.optString("videoUrl");
			if (!isBlank(downloadUrl)) {
				String urlNoQuery = downloadUrl.split("\\?")[0];
				// Extension of the URL without its query, so ".../v.m3u8?t=1" gives "m3u8" and is
				// skipped.
				String formatAlias = urlNoQuery.substring(urlNoQuery.lastIndexOf(".") + 1);
				if ("m3u8".equalsIgnoreCase(formatAlias) || "m3u".equalsIgnoreCase(formatAlias)) {
					// filter m3u8
					continue;
				}
				// getString throws if quality is missing. A value of "720" becomes the alias "720
				// P".
				String quality = definitionObj.getString("quality");
				DownloadInfo downloadInfo = createDownload(quality + " P", downloadUrl, doc.location());
				downloadInfos.add(downloadInfo);
			}
		}
		// If every entry is a playlist or lacks a videoUrl, the list is empty but no error is
		// raised.
		videoInfo.setDownloadInfoList(downloadInfos);
		videoInfo.setExpires((int) TimeUnit.MINUTES.toSeconds(15));
	}

	private DownloadInfo createDownload(String resolution, String downloadUrl, String pageUrl) throws IOException {
		if (downloadUrl.startsWith("//")) {
			downloadUrl = "http:" + downloadUrl;
		}
		return DownloadInfos.create(resolution.toUpperCase(), "mp4", pageUrl, Collections.singletonList(downloadUrl), 0L);
	}

	@Override
	VideoInfo extractVideoInfo(Document doc, Map<String, Object> extras) throws VideoExtractorException, IOException {
		VideoInfo videoInfo = new VideoInfo();
		videoInfo.setTitle(JsoupUtils.selectText(doc, "h1.floatLeft"));
		videoInfo.setDuration(DurationParser.parseDuration(JsoupUtils.selectText(doc, "div#videoPlayerPlaceholder div.duration")));

		parseHtmlDownloads(videoInfo, doc);
		return videoInfo;
	}
}
