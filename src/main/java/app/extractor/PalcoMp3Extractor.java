/*
 * Finds the song named by the page URL inside the JSON passed to the page's _palcoq.push call. It
 * returns that song's title, the artist photo and at most one mp3 download. getPathPattern lets
 * the base template build the mp3 meta key from the same URL segment.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;

import app.extractor.util.DownloadInfos;
import app.extractor.util.JsoupUtils;
import app.extractor.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PalcoMp3Extractor extends BaseExtractor {
	/**
	 * The lazy group captures the argument of the first push call, up to the first ");" that
	 * follows it.
	 */
	public static final Pattern palcoPushPattern = Pattern.compile("_palcoq.push\\((.*?)\\);");
	public static final Pattern artistUrlPattern = Pattern.compile("palcomp3.com/[-_\\w]+/([-_\\w]+)");

	public PalcoMp3Extractor() {
		super("m.palcomp3.com", "/[-_\\w]+/[-_\\w]+");
		super.setAliases("palcomp3.com");
		// Names the mp3 meta key, e.g. "PalcoMp3_song-name".
		setDisplayName("PalcoMp3");
	}

	@SneakyThrows
	@Override
	VideoInfo extractVideoInfo(Document doc, Map<String, Object> extras) throws IOException {
		VideoInfo videoInfo = new VideoInfo();
		List<DownloadInfo> downloadInfos = new ArrayList<>();

		// 头像
		videoInfo.setThumbnail(JsoupUtils.selectAttr((Element) doc, "img.art-foto", "src"));

		// 从url中提取artist和是哪一首歌曲
		String url = doc.location();
		Matcher artistUrlMatcher = artistUrlPattern.matcher(url);
		Matcher matcher = palcoPushPattern.matcher(doc.html());
		if (matcher.find() && artistUrlMatcher.find()) {
			// 对应标题，歌曲下载dns、download url
			String artistDns = artistUrlMatcher.group(1);
			String json = matcher.group(1);

			// 最后一组包含了该歌手歌曲的配置信息
			JSONArray palcoArray = new JSONArray(json);
			JSONArray musicaArray = palcoArray.getJSONObject(palcoArray.length() - 1).getJSONArray("musicas");
			for (int i = 0; i < musicaArray.length(); i++) {
				JSONObject musicUrlObj = musicaArray.getJSONObject(i);// dns,nome,mp3
				String artistUrl = musicUrlObj.getString("dns");
				if (artistUrl.equals(artistDns)) {
					videoInfo.setTitle(musicUrlObj.getString("nome"));
					// mp3音乐链接
					String downloadUrl = musicUrlObj.getString("mp3");
					// An entry without an mp3 link still sets the title but adds no download.
					if (StringUtils.isNotBlank(downloadUrl)) {
						DownloadInfo downloadInfo = DownloadInfos.create(downloadUrl, url);
						downloadInfos.add(downloadInfo);
					}
					// Stops at the first matching dns, so later duplicates are ignored.
					break;
				}
			}
		}
		// When either pattern misses or no entry matches, an empty list is returned rather than an
		// error, and the base parse then skips renaming and the meta key.
		videoInfo.setDownloadInfoList(downloadInfos);
		return videoInfo;
	}

	@Override
	protected String getPathPattern() {
		return "palcomp3.com/[-_\\w]+/([-_\\w]+)";
	}
}
