package app.extractor.util;

import com.alvatix.video.videoextractor.model.DownloadInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HlsParser {

    /**
     * Matches KEY=value pairs up to the next comma or line end; a quoted value may hold commas,
     * e.g. CODECS="avc1,mp4a" stays one pair, and its quotes are stripped.
     */
    private static Map<String, String> parseAttributes(String input) {
        Matcher m = Pattern.compile("[-A-Z0-9]+=((\\\".*?\\\")|(.*?))(?=,|$)").matcher(input);
        Map<String, String> attributes = new HashMap<>();
        while (m.find()) {
            String[] split = m.group().split("=");
            String value = split[1];
            if (value.length() >= 2 && value.charAt(0) == '\"' && value.charAt(value.length() - 1) == '\"') {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(split[0], value);
        }
        return attributes;
    }

    /**
     * Media playlists carry #EXT-X-TARGETDURATION, so only a text with #EXTM3U and without that
     * tag is treated as a master playlist.
     */
    private static boolean isPlaylist(String text) {
        return text != null && text.contains("#EXTM3U") && !text.contains("#EXT-X-TARGETDURATION");
    }

    /**
     * Returns one DownloadInfo per variant, an empty list when the content is not a master
     * playlist, or null when a variant line cannot be parsed.
     */
    public static List<DownloadInfo> parse(String url) throws IOException {
        String index = HttpUtil.fetch(url);
        if (!isPlaylist(index)) {
            return new ArrayList<>();
        }
        // Null comes back on any parse error and is passed on.
        List<Variant> result = parseVariants(index);
        if (result == null) {
            return null;
        }
        List<DownloadInfo> downloadInfoList = new ArrayList<>(result.size());
        for (Variant variant : result) {
            downloadInfoList.add(toDownloadInfo(url, variant));
        }
        return downloadInfoList;
    }

    private static List<Variant> parseVariants(String index) {
        if (index == null) {
            return null;
        }
        BufferedReader input = null;
        try {
            input = new BufferedReader(new StringReader(index));
            // variant is non-null only between a stream tag and its URI line; a URI line with no
            // pending tag is ignored, and a second tag before a URI replaces the first.
            Variant variant = null;
            List<Variant> variantList = new LinkedList<>();
            while (true) {
                String line = input.readLine();
                if (line == null) {
                    break;
                } else if (line.startsWith("#")) {
                    if (line.startsWith("#EXT-X-STREAM-INF")) {
                        variant = new Variant();
                        Map<String, String> attrs = parseAttributes(line);
                        // A missing or non-numeric BANDWIDTH throws here, and the catch below
                        // turns the whole result into null.
                        int bandwidth = Integer.parseInt(attrs.get("BANDWIDTH"));
                        String codec = attrs.get("CODECS");
                        if (attrs.containsKey("FRAME-RATE")) {
                            // The frame rate is a decimal number, e.g. 29.970.
                            float framerate = Float.parseFloat(attrs.get("FRAME-RATE"));
                        }
                        variant.resolution = attrs.get("RESOLUTION");
                    }
                } else if (!line.trim().isEmpty()) {
                    if (variant != null) {
                        variant.uri = line;
                        variantList.add(variant);
                        variant = null;
                    }
                }
            }
            return variantList;
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(input);
        }
    }

    private static String resolveUrl(String base, String path) {
        if (path == null || path.length() == 0) {
            return path;
        }
        if (path.startsWith("http")) {
            return path;
        }
        String result = null;
        if (path.startsWith("/")) {
            URI baseUri = URI.create(base);
            try {
                result = new URI(baseUri.getScheme(), baseUri.getAuthority(), path, null, null).toString();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            result = base.substring(0, base.lastIndexOf('/') + 1) + path;
        }
        return result;
    }

    private static DownloadInfo toDownloadInfo(String base, Variant variant) {
        // Uses the four-argument create, whose order is url then referer, so the referer is null
        // and the size 0.
        return DownloadInfos.create(formatResolution("ts", variant.resolution), "ts", resolveUrl(base, variant.uri), null);
    }

    /**
     * Labels by the smaller dimension: 1280x720 and 720x1280 both give 720P; with fewer than two
     * parts the label is the upper-cased extension.
     */
    private static String formatResolution(String ext, String resolution) {
        int r;
        // A variant without RESOLUTION, such as an audio-only stream, gets the extension label.
        String[] dim = resolution == null ? new String[0] : resolution.split("x");
        int w = 0;
        int h = 0;
        if (dim.length >= 2) {
            w = Integer.valueOf(dim[0]);
            h = Integer.valueOf(dim[1]);
            if (w >= h) {
                r = h;
            } else {
                r = w;
            }
            return r + "P";
        }
        return ext.toUpperCase();
    }

    private static class Variant {
        public String resolution;
        public String uri;

        private Variant() {
        }
    }
}
