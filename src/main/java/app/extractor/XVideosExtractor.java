/*
 * Scrapes a video page's title and duration from fixed selectors, then pulls download links and a
 * thumbnail out of the inline player script. parsePlayerScript finds the script block, and
 * parsePlayerConfig turns its setter calls into a JSON object. Selected keys from that object
 * become low and high quality DownloadInfo entries. isDeleted and parsePlayerScript are static and
 * are also called by XNXXExtractor. parse wraps the base parse with one retry on the main domain
 * when the alias domain fails.
 */
package app.extractor;

import app.video.extractor.DeletedVideoException;
import app.video.extractor.VideoExtractorException;
import app.video.extractor.ParseException;
import app.extractor.util.DownloadInfos;
import app.extractor.util.DurationParser;
import app.extractor.util.JsoupUtils;
import app.extractor.util.StringUtils;
import app.extractor.util.UrlUtils;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

public class XVideosExtractor extends BaseExtractor {

	/**
	 * Captures from "var html5player" lazily up to the first closing script tag, across line
	 * breaks, so later scripts on the page are excluded.
	 */
	private static final Pattern PLAYER_SCRIPT_PATTERN = Pattern.compile("(var\\s*html5player.*?)</script>", Pattern.DOTALL);
	private static final Pattern PLAYER_SET_PATTERN = Pattern.compile("html5player\\.set([^(]+)\\((.*?)\\);");
	/**
	 * Shared with XNXXExtractor, so it is filled when the class loads; only setter names in this
	 * set are copied into the JSON built by parsePlayerConfig.
	 */
	private static final Set<String> KNOWN_PLAYER_KEYS = new HashSet<>(Arrays.asList(
			"VideoUrlHigh",
			"VideoUrlLow",
			"ThumbUrl",
			"VideoTitle"
			       ));

	public XVideosExtractor() {
		super("xvideos.com", "/video\\d+/.*");
		setAliases("xvideos2.com");
	}

	/**
	 * Retries once on xvideos.com when an xvideos2.com URL fails, then rethrows VideoExtractorException
	 * and IOException unchanged and wraps anything else.
	 */
	@Override
	public VideoInfo parse(URI uri, Map<String, Object> options) throws VideoExtractorException, IOException {
		try {
			// Any failure, runtime ones included, lands in the catch below. When a retry happens,
			// this first exception is dropped.
			return super.parse(uri, options);
		} catch (Exception e) {
			if (uri.getHost().contains("xvideos2.com")) {
				String newUrl = uri.toString();
				// replace swaps every occurrence in the whole URL string, path and query included,
				// not only the host.
				newUrl = newUrl.replace("xvideos2.com", "xvideos.com");
				try {
					return super.parse(new URI(newUrl), options);
				} catch (VideoExtractorException extractException) {
					throw extractException;
				} catch (IOException io) {
					throw io;
				} catch (Exception retryException) {
					throw new VideoExtractorException("Extract with xvideos2 and xvideos failed!", retryException);
				}
			}
			if (e instanceof VideoExtractorException) {
				throw (VideoExtractorException) e;
			}
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new VideoExtractorException("Extract with xvideos failed!", e);
		}
	}

	@Override
	protected VideoInfo extractVideoInfo(Document document, Map<String, Object> options) throws IOException, VideoExtractorException {
		if (isDeleted(document)) {
			throw new DeletedVideoException("video source had been deleted, url : " + document.location());
		}
		try {
			VideoInfo videoInfo = new VideoInfo();
			// first() gives null when no heading matches, and the resulting NullPointerException
			// is turned into a ParseException by the catch below.
			videoInfo.setTitle(document.select("#main>h2").first().ownText());

			String duration = JsoupUtils.selectText(document, "#main .duration");
			// A leading minus is stripped before parsing, so "- 10 min" becomes "10 min".
			if (StringUtils.isNotEmpty(duration) && duration.charAt(0) == '-') {
				duration = duration.substring(1).trim();
			}
			videoInfo.setDuration(DurationParser.parseDuration(duration));

			parsePlayerScript(videoInfo, document);

			return videoInfo;
		} catch (NullPointerException e){
			throw new ParseException("Select the html elements is failure. the url is: " + document.location() + ";===== content is:" + document.toString(), e);
		} catch (JSONException e) {
			throw new ParseException("json format has changed. the url is: " + document.location() + ";===== content is:" + document.toString());
		}
	}

	public static boolean isDeleted(Document document) {
		String description = JsoupUtils.selectAttr(document, "meta[name=description]", "content");
		// Both words are matched case-sensitively, and a null description counts as not deleted.
		return description != null && (description.contains("deleted") || description.contains("unavailable"));
	}

	public static void parsePlayerScript(VideoInfo videoInfo, Document document) throws IOException, VideoExtractorException, JSONException {
		Matcher playerScriptMatcher = PLAYER_SCRIPT_PATTERN.matcher(document.html());
		if (!playerScriptMatcher.find()) {
			throw new ParseException("html html elements has changed, the html url is: " + document.location());
		}
		// Throws ParseException when the script block contains no setter calls at all.
		JSONObject playerOptions = parsePlayerConfig(playerScriptMatcher.group(1));

		// Get URL of media
		String lowUrl = playerOptions.optString("VideoUrlLow");
		String highUrl = playerOptions.optString("VideoUrlHigh");
		String imageUrl = playerOptions.optString("ThumbUrl");
		List<DownloadInfo> downloadInfoList = new ArrayList<>();
		if (StringUtils.isNotEmpty(lowUrl)) {
			final DownloadInfo downloadInfo = DownloadInfos.create("MP4 Low Quality", "mp4", document.location(), Collections.singletonList(lowUrl), 0L);
			downloadInfoList.add(downloadInfo);
		}
		if (StringUtils.isNotEmpty(highUrl)) {
			final DownloadInfo downloadInfo = DownloadInfos.create("MP4 High Quality", "mp4", document.location(), Collections.singletonList(highUrl), 0L);
			downloadInfoList.add(downloadInfo);
		}
		videoInfo.setDownloadInfoList(downloadInfoList);
		videoInfo.setThumbnail(UrlUtils.resolveUrl(document.location(), imageUrl));
		videoInfo.setExpires((int) TimeUnit.MINUTES.toSeconds(15));
	}

	private static JSONObject parsePlayerConfig(String playerConfigScript) throws ParseException, JSONException {
		final Matcher matcher = PLAYER_SET_PATTERN.matcher(playerConfigScript);
		// Builds text like {"VideoUrlLow": 'a', "VideoUrlHigh": 'b'}. Arguments are inserted as
		// written, and org.json's parser accepts single-quoted strings.
		final StringBuilder jsonLikeStringBuilder = new StringBuilder("{");
		// init decides whether a comma goes before the next pair, while found records any setter
		// match, known or not.
		boolean init = true;
		boolean found = false;
		while (matcher.find()) {
			final String fieldName = matcher.group(1);
			if (KNOWN_PLAYER_KEYS.contains(fieldName)) {
				if (!init) {
					jsonLikeStringBuilder.append(",");
				} else {
					init = false;
				}
				jsonLikeStringBuilder.append(String.format("\"%s\": %s", fieldName, matcher.group(2)));
			}
			// Set for unknown setters too, so a script with only unknown setters yields an empty
			// object rather than an error.
			found = true;
		}

		if (!found) {
			throw new ParseException(PLAYER_SET_PATTERN + playerConfigScript);
		}

		jsonLikeStringBuilder.append('}');
		return new JSONObject(jsonLikeStringBuilder.toString());
	}

}
