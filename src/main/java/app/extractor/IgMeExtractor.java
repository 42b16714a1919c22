/*
 * Reuses InstagramExtractor for the ig.me host, matching one-segment paths.
 */
package app.extractor;

public class IgMeExtractor extends InstagramExtractor {
    public IgMeExtractor() {
        super("ig.me", "/[^/]+(?:/$|/\\?[^/]*)?$");
    }
}
