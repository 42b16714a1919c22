/*
 * Extracts download links for movie and episode pages. parseUri normalizes the URL so that a
 * "-full-...-download" slug with nothing after it ends in "/", fetches the page with a referer
 * header, and then fills downloads, title, thumbnail and duration in that order. Any step can stop
 * the work with VideoExtractorException. Download buttons on a blogspot host are followed through
 * redirects and probed for size and type, while the others take their format from the URL
 * extension. Titles come from the URL slug, and for episodes also from the matching item in the
 * episode list.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;
import com.pelnevel.premium.plugin.utils.UrlExtensionUtil;

import app.video.extractor.VideoExtractorException;
import app.extractor.util.DownloadInfos;
import app.extractor.util.HttpUtil;
import app.extractor.util.JsoupUtils;
import app.extractor.util.StringUtils;
import app.http.Header;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class JoyMoviesExtractor extends SiteFilter{
    private static final String[] urlPatterns = new String[] {
            "/episode/[\\w-]+/?\\d*",
            "/movie/[\\w-]+/?"
    };
    /**
     * Group 1 is the slug before "-full-<word>-download" and group 2 is the digits after the next
     * "/"; for example, ".../episode/show-x-full-hd-download/12" gives "show-x" and "12".
     */
    private static final Pattern titlePattern =
            Pattern.compile("joymovies\\.com/[\\w]+/([\\w-]+).*?-full-[a-z]+-download.*?/(\\d*)");
    private static final Pattern durationPattern =
            Pattern.compile("Duration.*?strong>\\s+(\\d+)");
    /**
     * Group 1 is an optional slash and group 2 is optional digits following the download suffix.
     */
    private static final Pattern suffixPattern =
            Pattern.compile("-full-[a-z]+-download.*?(/?)(\\d*)");

    public JoyMoviesExtractor() {
        super("joymovies.com", urlPatterns);
    }

    private String normalizeUrl(String uri) throws VideoExtractorException {
        Matcher matcher = suffixPattern.matcher(uri);
        if(matcher.find()) {
            // When neither a slash nor digits follow the suffix, a "/" is appended:
            // ".../film-full-hd-download" gains one, while ".../film-full-hd-download/" is
            // unchanged. URLs without the suffix are rejected.
            if (StringUtils.isEmpty(matcher.group(2)) && StringUtils.isEmpty(matcher.group(1))) {
                uri += "/";
            }
        } else {
            throw new VideoExtractorException("uri match failed");
        }

        return uri;
    }

    private void setTitle(VideoInfo videoInfo, Document document) throws VideoExtractorException {
        Matcher matcher = titlePattern.matcher(document.location());

        if (!matcher.find()) { throw new VideoExtractorException("not find video title"); }

        // The "episode" check runs first, so it wins for a URL that contains both words.
        if (document.location().contains("episode")) {
            videoInfo.setTitle(episodeTitle(matcher, document));
        } else if (document.location().contains("movie")) {
            videoInfo.setTitle(movieTitle(matcher));
        } else {
            throw new VideoExtractorException("url not supported");
        }

    }

    @Override
    public VideoInfo parseUri(URI uri, Map<String, Object> params) throws VideoExtractorException, IOException {
        List<Header> headers = new LinkedList<>();
        headers.add(new Header("referer", "http://joymovies.com/"));
        String realUri = normalizeUrl(uri.toString());

        // realUri is passed as the base URI so that document.location() returns it; setTitle and
        // the download entries rely on that value.
        return buildVideoInfo(Jsoup.parse(HttpUtil.fetch(realUri, headers), realUri));
    }

    private void setThumbnail(VideoInfo videoInfo, Document document) {
        videoInfo.setThumbnail(
                JsoupUtils.selectAttr(document, "meta[property=og:image]", "content"));
    }

    VideoInfo buildVideoInfo(Document document) throws VideoExtractorException, IOException {
        VideoInfo videoInfo = new VideoInfo();

        // 地址
        addDownloads(videoInfo, document);

        // 标题
        setTitle(videoInfo, document);

        // 缩略图
        setThumbnail(videoInfo, document);

        // 时长
        setDuration(videoInfo, document);

        return videoInfo;
    }

    private void addDownloads(VideoInfo videoInfo, Document document) throws VideoExtractorException, IOException {
        ArrayList<Element> downloadButtons = document.select("div.download_btn");

        if (downloadButtons.isEmpty()) { throw new VideoExtractorException("not find download button"); }

        List<DownloadInfo> downloadInfoList = new LinkedList<>();


        for (int i = 0; i < downloadButtons.size(); i++) {
            String downloadUrl = JsoupUtils.selectAttr(downloadButtons.get(i), "a", "href");

            String format = "mp4";
            String quality;
            long fileSize = 0;

            // Blogspot links are resolved through redirects and probed with a header request:
            // Content-Length gives the size, and Content-Type "video/mp4" gives format "mp4", with
            // anything not split into two parts falling back to "mp4". Quality depends on
            // position: the first button is "720P" and later ones are "360P".
            if (downloadUrl.contains("bp.blogspot.com")) {
                downloadUrl = HttpUtil.resolveRedirect(downloadUrl);

                for (Header header :HttpUtil.fetchHeaders(downloadUrl, null)) {
                    if ("Content-Length".equals(header.getName())) {
                        fileSize = Long.valueOf(header.getValue());
                    } else if ("Content-Type".equals(header.getName())) {
                        String[] contentTypeArr = header.getValue().split("/");
                        if (contentTypeArr.length == 2) {
                            format = contentTypeArr[1];
                        } else {
                            format = "mp4";
                        }
                    }
                }
                quality = i == 0 ? "720P" : "360P";
            } else {
                // 构造 DownloadInfo
                format = UrlExtensionUtil.getExtension(downloadUrl);
                quality = format.toUpperCase();
            }
            downloadInfoList.add(DownloadInfos.create(quality, format,
                    document.location(), downloadUrl, fileSize));
        }

        videoInfo.setDownloadInfoList(downloadInfoList);
    }

    private void setDuration(VideoInfo videoInfo, Element document)
            throws VideoExtractorException {
        ArrayList<Element> elements = document.select("div.mvic-info");

        // A missing info block is an error, but a block without a Duration entry only leaves the
        // duration unset.
        if (elements.isEmpty()) { throw new VideoExtractorException("not find div.mvic-info"); }

        Element divInfo = elements.get(0);

        Matcher matcher = durationPattern.matcher(divInfo.html());

        if (!matcher.find()) { return; }
        // The number is read as minutes; "Duration:</strong> 95" gives 5700 seconds.
        videoInfo.setDuration(Integer.valueOf(matcher.group(1)) * 60);
    }

    /**
     * With no episode list the slug alone is the title. Otherwise the first anchor whose href
     * contains the episode id, or the first anchor when the id is empty, gives "slug - anchor
     * title - position", where position counts from 1. If no anchor matches, it throws.
     */
    private String episodeTitle(Matcher title, Document document) throws VideoExtractorException {
        String episodeId = title.group(2);
        boolean emptyEpisode = StringUtils.isEmpty(episodeId);

        ArrayList<Element> elements = document.select("div.ml-item > a");

        if (elements.isEmpty()) {
            return title.group(1);
        }

        for (int i = 0; i < elements.size(); i++) {
            Node node = elements.get(i);

            if (node.attr("href").contains(episodeId) || emptyEpisode) {
                return title.group(1) + " - " + node.attr("title") + " - " + (i + 1);
            }
        }
        throw new VideoExtractorException("not find episode title");
    }

    private String movieTitle(Matcher title) {
        return title.group(1);
    }
}
