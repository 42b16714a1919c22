/*
 * Finds the first listing link whose href names the delegate's site and passes that URL to a
 * JoyMoviesExtractor. It returns the delegate's result unchanged and gives it a fresh, empty
 * extras map.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.VideoInfo;

import app.video.extractor.VideoExtractorException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FilmywapExtractor extends BaseExtractor {
    private final static String[] paths = new String[]{
            "/[0-9a-z]+/[0-9a-z-]+\\.html"
    };

    private static final Pattern pathPattern = Pattern.compile("\\w+");
    /**
     * Created once in the constructor and reused for every page.
     */
    private JoyMoviesExtractor delegate;

    public FilmywapExtractor() {
        super("filmywap.com", paths);
        delegate = new JoyMoviesExtractor();
    }

    @Override
    VideoInfo extractVideoInfo(Document doc, Map<String, Object> extras) throws VideoExtractorException, IOException {
        String joyMoviesUrl = findJoyMoviesLink(doc);
        try {
            // The caller's extras are not passed on.
            return delegate.parseUri(new URI(joyMoviesUrl), new HashMap<String, Object>());
        } catch (URISyntaxException e) {
            throw new VideoExtractorException("url is wrong", e);
        }
    }

    private String findJoyMoviesLink(Document doc) throws VideoExtractorException {

        Elements elements = doc.select("#main > div.rows > div.listed > a");
        // Separate messages tell a missing link block apart from links that all point elsewhere.
        if (elements.isEmpty()) {
            throw new VideoExtractorException("not find download button");
        }
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            if (element.attr("href").contains("joymovies.com")) {
                return element.attr("href");
            }
        }
         throw new VideoExtractorException("href not contain joymovies.com");
    }
}
