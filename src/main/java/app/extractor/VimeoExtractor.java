/*
 * Resolves a Vimeo page to its player configuration and builds a VideoInfo with one download per
 * progressive file. extractVideoInfo finds the config URL in the player element's data attribute
 * or in an inline on-demand script, fetches that config, and hands it to buildVideoInfo. Each
 * download entry is tagged with its quality label, and formatDownloadName returns that tag as the
 * file name.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;
import com.pelnevel.premium.plugin.utils.UrlExtensionUtil;

import app.extractor.util.DownloadInfos;
import app.extractor.util.HttpUtil;
import app.extractor.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class VimeoExtractor extends BaseExtractor {
  private static final Pattern titlePagePattern =
      Pattern.compile("vod_title_page_config\\s*=\\s*(.*?)</script>", Pattern.DOTALL);

  /**
   * Registers paths for numeric videos, staff picks and on-demand pages. The last pattern excludes
   * the discover and startselling pages.
   */
  public VimeoExtractor() {
    super("vimeo.com",
        "/\\d+",
        "/\\d+/.*",
        "/channels/staffpicks",
        "/channels/staffpicks/\\d+",
        "/ondemand/\\w+",
        "/ondemand/(?!discover$|startselling$)[^/]+/\\d+");
  }

  /**
   * Metadata comes from config.video, and downloads come from config.request.files.progressive.
   */
  private static VideoInfo buildVideoInfo(JSONObject json, String pageUrl)
      throws JSONException, IOException {
    VideoInfo videoInfo = new VideoInfo();
    // The default expiry is 15 minutes, that is 900 seconds, and it is replaced by request.expires
    // when present.
    videoInfo.setExpires((int) TimeUnit.MINUTES.toSeconds(15));
    JSONObject video = json.getJSONObject("video");
    videoInfo.setTitle(video.getString("title"));
    videoInfo.setDuration(video.getInt("duration"));
    // The thumbnail is thumbs.base with a "_320.jpg" suffix.
    videoInfo.setThumbnail(video.getJSONObject("thumbs").getString("base") + "_320.jpg");

    List<DownloadInfo> result = new ArrayList<>();

    JSONObject request = json.getJSONObject("request");
    if (request.has("expires")) {
      videoInfo.setExpires(request.getInt("expires"));
    }
    JSONObject files = request.getJSONObject("files");
    JSONArray progressive = files.getJSONArray("progressive");
    for (int i = 0; i < progressive.length(); i++) {
      JSONObject item = progressive.getJSONObject(i);
      String url = item.getString("url");
      String fmtAlias = UrlExtensionUtil.getExtension(url);
      // For example, quality "720p" with an extension of mp4 gives the label "720P - MP4".
      String qualityLabel = String.format("%s - %s",
          item.getString("quality").toUpperCase(), fmtAlias.toUpperCase());
      DownloadInfo info = DownloadInfos.create(qualityLabel, fmtAlias, pageUrl, Collections.singletonList(url), 0);
      info.setTag(String.format("%s", qualityLabel));
      result.add(info);
    }
    // Orders entries ascending by the integer that precedes the first "P" in each format alias.
    Collections.sort(result, new Comparator<DownloadInfo>() {

      @Override public int compare(DownloadInfo first, DownloadInfo second) {
        return Integer.valueOf(first.getFormatAlias().substring(0, first.getFormatAlias().indexOf("P"))).intValue()
            - Integer.valueOf(second.getFormatAlias().substring(0,
                second.getFormatAlias().indexOf("P"))).intValue();
      }
    });
    videoInfo.setDownloadInfoList(result);
    return videoInfo;
  }

  @Override VideoInfo extractVideoInfo(Document doc, Map<String, Object> extras) throws IOException {

    Element pageConfigNode = doc.select(".player.js-player").first();
    String configUrl = null;
    if (pageConfigNode != null) {
      configUrl = pageConfigNode.dataset().get("config-url");
    } else {
      // Pages without the player element take the config from the vod_title_page_config script. A
      // malformed block there throws IOException.
      Matcher matcher = titlePagePattern.matcher(doc.html());
      if (matcher.find()) {
        String data = matcher.group(1);
        try {
          JSONObject json = new JSONObject(data);
          configUrl = json.getJSONObject("player").getString("config_url");
        } catch (JSONException e) {
          throw new IOException("cannot parser config");
        }
      }
    }
    // When neither source yields a URL, the method returns null.
    if (StringUtils.isNotBlank(configUrl)) {
      String jsonConfig = HttpUtil.fetch(configUrl);
      try {
        JSONObject json = new JSONObject(jsonConfig);
        // This is set on extras before the infos are built.
        DownloadInfos.enableGetForVideoSize(extras);
        return buildVideoInfo(json, doc.location());
      } catch (JSONException e) {
        throw new IOException("cannot parser config");
      }
    }
    return null;
  }

  /**
   * The quality label set as the tag in buildVideoInfo becomes the file name, and the index is not
   * used.
   */
  @Override
  protected String formatDownloadName(DownloadInfo downloadInfo, int index) {
    return downloadInfo.getTag();
  }


}
