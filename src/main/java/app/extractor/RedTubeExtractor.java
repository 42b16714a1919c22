/*
 * Extracts downloads from a video page in up to two ways. parseVideo first scans each script
 * element for a "mainRoll:" object, which supplies the poster, duration and media definitions and
 * marks the links to expire after 600 seconds. Failing that, it reads the sources of the VR player
 * together with the og title and image. If both fail, it throws with the page URL and full HTML
 * attached, choosing its message and code by whether the page shows the removed-video notice.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;
import com.pelnevel.premium.plugin.utils.UrlExtensionUtil;

import app.video.extractor.ErrorContext;
import app.video.extractor.VideoExtractorException;
import app.extractor.util.DownloadInfos;
import app.extractor.util.JsoupUtils;
import app.extractor.util.UrlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class RedTubeExtractor extends BaseExtractor {

	public RedTubeExtractor() {
		super("redtube.com", "/\\d+");
		setAliases("redtube.net");
	}

	@SneakyThrows
	private boolean tryParseMainRoll(VideoInfo videoInfo, String url, String script) {
		String mainRollJson = extractMainRollJson(script);
		if (mainRollJson == null) {
			return false;
		}
		// The wrapped text has an unquoted mainRoll key, which the org.json parser accepts.
		JSONObject mainRollJsonObject = new JSONObject(mainRollJson);
		JSONObject mainRoll = mainRollJsonObject.getJSONObject("mainRoll");
		parsePosterAndDuration(videoInfo, mainRoll);
		parseMediaDefinitions(videoInfo, mainRoll, url);
		videoInfo.setExpires((int) TimeUnit.MINUTES.toSeconds(10));
		return true;
	}

	private boolean tryParseSources(VideoInfo videoInfo, Document doc) {
		// Only direct source children of the player's dl8-video element are read. The quality
		// attribute becomes the alias, and the extension comes from the URL.
		Elements sourceElements = doc.select("#vr-video-player > dl8-video > source");
		if (sourceElements.isEmpty()) {
			return false;
		}

		List<DownloadInfo> downloadInfos = new ArrayList<>();
		for (int index = 0; index < sourceElements.size(); index++) {
			String downloadUrl = sourceElements.get(index).attr("src");
			String extName = UrlExtensionUtil.getExtension(downloadUrl);
			DownloadInfo downloadInfo = DownloadInfos.create(sourceElements.get(index).attr("quality"), extName, doc.location(), downloadUrl, 0L);
			downloadInfos.add(downloadInfo);
		}

		videoInfo.setDownloadInfoList(downloadInfos);
		videoInfo.setTitle(JsoupUtils.selectAttr(doc, "meta[property=og:title]", "content"));
		videoInfo.setThumbnail(JsoupUtils.selectAttr(doc, "meta[property=og:image]", "content"));
		return true;
	}

	/**
	 * Takes the text from "mainRoll:" up to "features", drops everything after the last comma, and
	 * wraps it in braces. Example: "mainRoll:{..},features" becomes "{mainRoll:{..}}". Null when
	 * there is no such text.
	 */
	private String extractMainRollJson(String script) {
		int mainRollStart = script.indexOf("mainRoll:");
		if (mainRollStart < 0) {
			return null;
		}
		String mainRollContent = script.substring(mainRollStart);
		int mainRollEnd = mainRollContent.indexOf("features");
		if (mainRollEnd < 0) {
			return null;
		}
		String mainRollJson = mainRollContent.substring(0, mainRollEnd);
		int lastComma = mainRollJson.lastIndexOf(",");
		if (lastComma < 0) {
			return null;
		}
		return "{" + mainRollJson.substring(0, lastComma) + "}";
	}

	@SneakyThrows
	private void parsePosterAndDuration(VideoInfo videoInfo, JSONObject mainRoll) {
		String poster = mainRoll.getString("poster");
		// Any backslash still in the parsed poster string is removed before normalizing.
		videoInfo.setThumbnail(UrlUtils.normalizeUrl(poster.replaceAll("\\\\", "")));
		// Duration arrives as a string, and non-numeric text throws NumberFormatException.
		videoInfo.setDuration(Integer.parseInt(mainRoll.getString("duration")));
	}

	@SneakyThrows
	private void parseMediaDefinitions(VideoInfo videoInfo, JSONObject mainRoll, String pageUrl) {
		List<DownloadInfo> downloadInfos = new ArrayList<>();
		JSONArray definitionArray = mainRoll.getJSONArray("mediaDefinition");
		for (int i = 0; i < definitionArray.length(); i++) {
			JSONObject objFormat = definitionArray.getJSONObject(i);
			String downloadUrl = objFormat.getString("videoUrl");
			downloadUrl = UrlUtils.normalizeUrl(downloadUrl);
			if (downloadUrl.isEmpty()) {
				continue;
			}
			String extName = UrlExtensionUtil.getExtension(downloadUrl);
			// Alias example: quality "720" gives "720  MP4", with two spaces, because the second
			// argument already starts with a space. Without a quality, the uppercased extension
			// takes its place.
			DownloadInfo downloadInfo = DownloadInfos.create(String.format("%s %s", objFormat.optString("quality", extName.toUpperCase()), " MP4"), extName, pageUrl, Collections.singletonList(downloadUrl), 0L);
			downloadInfos.add(downloadInfo);
		}
		videoInfo.setDownloadInfoList(downloadInfos);
	}

	protected void parseVideo(VideoInfo videoInfo, Document doc) throws VideoExtractorException {
		Elements scripts = doc.getElementsByTag("SCRIPT");
		// Scripts are tried in document order, and the first one that yields a mainRoll wins.
		for (int i = 0; i < scripts.size(); i++) {
			if (tryParseMainRoll(videoInfo, doc.location(), scripts.get(i).html())) {
				return;
			}
		}

		if (tryParseSources(videoInfo, doc)) {
			return;
		}

		boolean isRemoved = isRemoved(doc);
		Map<String, Object> data = new HashMap<>();
		data.put("url", doc.location());
		data.put("body", doc.html());
		ErrorContext context = new ErrorContext(data);
		// The removed-notice check picks both the message and the code, 12 or 6.
		throw new VideoExtractorException(isRemoved ? "video was removed" : "parse html failed", context, isRemoved ? 12 : 6);
	}

	@Override
	protected VideoInfo extractVideoInfo(Document doc, Map<String, Object> extras) throws IOException, VideoExtractorException {
		VideoInfo videoInfo = new VideoInfo();
		// Set here from og:title. tryParseSources sets it again from the same tag, while the
		// mainRoll path keeps this value.
		videoInfo.setTitle(JsoupUtils.selectAttr(doc, "meta[property=og:title]", "content"));
		parseVideo(videoInfo, doc);
		return videoInfo;
	}

	private boolean isRemoved(Document doc) {
		Elements items = doc.select("div.removed-video-info");
		return !items.isEmpty();
	}
}
