/*
 * Null-tolerant jsoup helpers: each returns null when the element is null or the CSS query matches
 * nothing.
 */
package app.extractor.util;

public class JsoupUtils {

    public static String text(org.jsoup.nodes.Element element) {
        return element == null ? null : element.text();
    }

    public static String absUrl(org.jsoup.nodes.Element element, String attributeKey) {
        return element == null ? null : element.absUrl(attributeKey);
    }

    public static String attr(org.jsoup.nodes.Element element, String attributeKey) {
        return element == null ? null : element.attr(attributeKey);
    }

    public static String selectText(org.jsoup.nodes.Document element, String cssQuery) {
        return text(element.select(cssQuery).first());
    }

    /**
     * The Document overload returns the raw attribute, while the Element overload returns it
     * resolved to an absolute URL; a Document argument picks this one by its static type.
     */
    public static String selectAttr(org.jsoup.nodes.Document element, String cssQuery, String attributeKey) {
        return attr(element.select(cssQuery).first(), attributeKey);
    }

    public static String selectAttr(org.jsoup.nodes.Element element, String cssQuery, String attributeKey) {
        return absUrl(element.select(cssQuery).first(), attributeKey);
    }
}
