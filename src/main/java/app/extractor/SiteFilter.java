package app.extractor;

import app.extractor.util.UrlUtils;
import app.video.extractor.VideoExtractorException;
import app.video.extractor.VideoExtractorManager;
import app.video.extractor.UriFilter;

import com.alvatix.video.videoextractor.model.VideoInfo;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

public abstract class SiteFilter implements UriFilter {

    private String host;

    private String[] pathPatterns;

    private String displayName;

    private String[] aliases;

    public SiteFilter(String host, String... pathPatterns) {
        this.host = host.toLowerCase();
        this.pathPatterns = pathPatterns;
    }

    protected void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String[] getAliases() {
        return aliases;
    }

    public String getHost() {
        return host;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String[] getPathPatterns() {
        // A clone is returned so callers cannot change the patterns this filter uses.
        return pathPatterns.clone();
    }

    /**
     * Tells whether or not this host or his aliases are domain name or a subdomain from this host.
     */
    private boolean matchesHost(String testHost) {
        boolean matches = domainMatches(testHost, host);
        // The loop stops at the first match; aliases may be null, and then only the main host
        // counts.
        for (int i = 0; !matches && this.aliases != null && i < this.aliases.length; i++)
            matches = domainMatches(testHost, this.aliases[i]);
        return matches;
    }

    /**
     * Set the aliases of the host
     */
    protected void setAliases(String... aliases) {
        this.aliases = aliases;
    }

    /**
     * Tells whether or not {@code testHost} represents the same host as {@code domain} or
     * if {@code testHost} is a subdomain from {@code domain}.
     */
    private boolean domainMatches(String testHost, String domain) {
        // Both sides are lowercased, so aliases set in any case still compare correctly.
        testHost = testHost.toLowerCase();
        domain = domain.toLowerCase();
        int delta = testHost.length() - domain.length();
        // A longer host matches only when it ends with the domain and the character just before it
        // is a dot, so "a.example.com" matches "example.com" but "badexample.com" does not. Equal
        // lengths need exact equality; a shorter host never matches.
        return delta > 0 ? (testHost.endsWith(domain) && testHost.charAt(delta - 1) == '.') : testHost.equals(domain);
    }

    /**
     * Tells whether or not this filter accepts the given URI.<br>
     * By default this method checks if {@code uri} is a subDomain of the {@code host}.
     * So it returns {@code false} when the host doesn't
     * match. When the host matches it tests if the entire URL matches any of the provided {@link #pathPatterns}.
     *
     * @param uri URI to test
     */
    @Override
    public boolean accepts(URI uri) {
        String pathAndQuery = UrlUtils.getPathAndQuery(uri);
        // A URI with no host, or one that is not a valid server name, is not accepted.
        if (uri.getHost() == null || !matchesHost(uri.getHost())) {
            return false;
        }

        for (String pathPattern : pathPatterns) {
            // String.matches needs the whole path and query to match the pattern, not just a part
            // of it.
            if (pathAndQuery.matches(pathPattern)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public VideoInfo extract(URI uri, Map<String, Object> params) throws VideoExtractorException, IOException {
        return parse(uri, params);
    }

    public VideoInfo parse(URI uri, Map<String, Object> params) throws VideoExtractorException, IOException {
        return parseUri(uri, params);
    }

    public VideoInfo parseUri(URI uri, Map<String, Object> params) throws VideoExtractorException, IOException {
        throw new VideoExtractorException("extract not supported by " + getClass().getSimpleName());
    }

    @Override
    public void reset() {
        VideoExtractorManager.getInstance().getStore().remove("all");
    }
}
