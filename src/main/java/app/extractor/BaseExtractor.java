/*
 * Fetches a page and turns it into a VideoInfo through a fixed template. parse builds the URL,
 * user agent and headers, downloads the HTML, parses it with Jsoup and hands the document to the
 * subclass's extractVideoInfo. Subclasses adjust the steps only through the protected hooks. After
 * extraction each download is tagged by its position, and an mp3 result may also get a meta key
 * taken from the page location.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;

import app.video.extractor.VideoExtractorException;
import app.http.Header;
import app.extractor.util.CollectionUtils;
import app.extractor.util.HttpUtil;
import app.extractor.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public abstract class BaseExtractor extends SiteFilter {
	public BaseExtractor(String host, String... pathPatterns) {
		super(host, pathPatterns);
	}

	protected void addHeaders(List<Header> headers) {
	}

	protected String getUserAgent() {
		return "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1";
	}

	/**
	 * Package-private, so only subclasses in this package can implement it. It may return null or
	 * an empty list, and parse then skips both renaming and the meta key.
	 */
	abstract VideoInfo extractVideoInfo(Document doc, Map<String, Object> extras) throws VideoExtractorException, IOException;

	/**
	 * Joins alias, extension and position. For example, alias "MP4", ext "mp4" and index 0 give
	 * "MP4:mp4:0".
	 */
	protected String formatDownloadName(DownloadInfo downloadInfo, int index) {
		return String.format("%s:%s:%d", downloadInfo.getFormatAlias(), downloadInfo.getFormatExt(), index);
	}

	protected void renameDownloads(VideoInfo videoInfo) {
		for (int i = 0; i < videoInfo.getDownloadInfoList().size(); i++) {
			DownloadInfo downloadInfo = videoInfo.getDownloadInfoList().get(i);
			downloadInfo.setTag(formatDownloadName(downloadInfo, i));
		}
	}

	/**
	 * The return value is ignored by parse.
	 */
	protected String matchesHost(String url) {
		return url;
	}

	protected URI normalizeUri(URI uri) {
		return uri;
	}

	protected String getPathPattern() {
		return null;
	}

	@Override
	public VideoInfo parse(URI uri, Map<String, Object> extras) throws VideoExtractorException, IOException {
		String url = normalizeUri(uri).toString();
		// extras must be non-null, and both values are cast, so a non-String value throws
		// ClassCastException.
		String cookie = (String) extras.get("cookie");
		String userAgent = (String) extras.get("userAgent");
		userAgent = StringUtils.isBlank(userAgent) ? getUserAgent() : userAgent;

		matchesHost(url);

		List<Header> headers = HttpUtil.createHeaders(url, userAgent);
		if (StringUtils.isNotBlank(cookie)) {
			headers.add(new Header("Cookie", cookie));
		}
		addHeaders(headers);

		String html = HttpUtil.fetch(url, headers);
		// Passing url as the base URI makes doc.location() return it, and both the subclasses and
		// the meta-key step below read that value.
		Document doc = Jsoup.parse(html, url);
		VideoInfo videoInfo = extractVideoInfo(doc, extras);
		if (videoInfo != null && CollectionUtils.isNotEmpty(videoInfo.getDownloadInfoList())) {
			renameDownloads(videoInfo);

			// Only the first download's extension decides the mp3 case.
			String formatExt = videoInfo.getDownloadInfoList().get(0).getFormatExt();
			if (StringUtils.isNotBlank(getPathPattern()) && "mp3".equalsIgnoreCase(formatExt)) {
				// The pattern needs a capture group, and group 1 becomes the key suffix, giving
				// "<display name>_<group 1>".
				Matcher matcher = Pattern.compile(getPathPattern()).matcher(doc.location());
				if (matcher.find()) {
					videoInfo.setMetaKey(String.format("%s_%s", getDisplayName(), matcher.group(1)));
				}
			}
		}
		return videoInfo;
	}
}
