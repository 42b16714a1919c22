package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;

import app.extractor.util.DownloadInfos;
import app.extractor.util.ExtractorHelper;
import app.extractor.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Extractor of the animeyt.tv site.
 */
public class AnimeytExtractor extends BaseExtractor {
    // e.g. javascript:dr.mirrorPlay(3);
    private static final Pattern MIRROR_PLAY_PATTERN = Pattern.compile(
            "javascript:dr\\.mirrorPlay\\((\\d+)\\);");
    // e.g. if (mirror == 2) { dr.mirrorPlayer("https://player.example/e/1");
    private static final Pattern MIRROR_PLAYER_PATTERN = Pattern.compile(
            "\\(mirror\\s+==\\s+(\\d+)\\)\\s+\\{\\s+.*\\s*dr\\.mirrorPlayer\\(\"([^\"]+)\"\\)");

    public AnimeytExtractor() {
        super("animeyt.tv", "/ver/[\\w-]+");
    }

    @Override
    protected VideoInfo extractVideoInfo(Document htmlSource, Map<String, Object> params)
            throws IOException {
        VideoInfo videoInfo = new VideoInfo();
        ExtractorHelper.fillBasicInfo(htmlSource, videoInfo);
        fillVideoInfo(videoInfo, htmlSource);
        return videoInfo;
    }

    /**
     * Fill download field of {@code videoInfo}.
     *
     * @param videoInfo  to be filled
     * @param htmlSource parsed html source
     * @throws IOException on failure
     */
    protected void fillVideoInfo(VideoInfo videoInfo, Document htmlSource) throws IOException {
        Elements videoNodes = htmlSource.select(".ver-anime__mirror");
        Map<String, String> mirrorMapping = parseMirrorLinks(videoNodes);
        Map<String, String> mirrorPlayers = parseMirrorPlayers(htmlSource.html(), mirrorMapping);
        ArrayList<DownloadInfo> downloads = new ArrayList<>();

        for (Map.Entry<String, String> e : mirrorPlayers.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            // Empty sources and the site's own api player are left out.
            if (StringUtils.isNotEmpty(value) && !value.contains("api.animeyt.tv")) {
                // Keys are mirror names when a name was found, so the label reads like "Opción
                // <name> MP4".
                downloads.add(DownloadInfos.create("Opci\u00f3n " + key + " MP4", "mp4",
                        htmlSource.location(), Collections.singletonList(value), 0));
            }
        }

        videoInfo.setDownloadInfoList(downloads);


    }

    /**
     * Helper method to analyze the mirrorPlay javascript event and
     * parse the number of the mirror and its text.
     *
     * @param nodes mirrorPlay nodes
     * @return a mapping number -> text
     */
    protected Map<String, String> parseMirrorLinks(Elements nodes) {
        Map<String, String> mirrorMapping = new HashMap<>();
        if (nodes != null) {
            for (Element node : nodes) {
                Matcher matcher = MIRROR_PLAY_PATTERN.matcher(node.attr("href"));
                if (!matcher.find()) {
                    continue;
                }

                String key = matcher.group(1);
                // Links with the same mirror number overwrite each other; the last one wins.
                String name = node.text();
                mirrorMapping.put(key, name);
            }
        }
        return mirrorMapping;
    }

    /**
     * Helper method to parse the mirror players source into a mapping of number and source URL.
     * Use this with {@link #parseMirrorLinks(Elements)} to get the player of mirror with a
     * readable name.
     *
     * @param html            to analyze
     * @param mirrorNames (number -> name) mappings
     * @return a mapping name -> source
     */
    protected Map<String, String> parseMirrorPlayers(String html, Map<String, String>
            mirrorNames) {
        Map<String, String> resultSet = new HashMap<>();
        Matcher matcher = MIRROR_PLAYER_PATTERN.matcher(html);
        // The pattern needs "{", whitespace and the mirrorPlayer call close together; ".*" does
        // not cross line breaks.
        while (matcher.find()) {
            String mirrorNumber = matcher.group(1);
            // Players whose number has no matching mirror link are dropped.
            if (mirrorNames.containsKey(mirrorNumber)) {
                // Keyed by name, so two mirrors with the same text keep only the last player
                // found.
                resultSet.put(mirrorNames.get(mirrorNumber), matcher.group(2));
            }
        }
        return resultSet;
    }
}
