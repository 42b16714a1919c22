package app.extractor.util;

public class JsoupUtils {

    /**
     * Each helper returns null for a null element instead of throwing.
     */
    public static String text(org.jsoup.nodes.h_2 element) {
        return element == null ? null : element.G();
    }

    public static String attr(org.jsoup.nodes.h_2 element, String attributeKey) {
        return element == null ? null : element.a(attributeKey);
    }

    public static String attr2(org.jsoup.nodes.h_2 element, String attributeKey) {
        return element == null ? null : element.b(attributeKey);
    }

    /**
     * Selects with the CSS query, then takes the first match; the element itself must not be null.
     */
    public static String selectText(org.jsoup.nodes.f_2 element, String cssQuery) {
        return text(element.h(cssQuery).h());
    }

    public static String selectAttr(org.jsoup.nodes.f_2 element, String cssQuery, String attributeKey) {
        return attr2(element.h(cssQuery).h(), attributeKey);
    }

    public static String selectAttr(org.jsoup.nodes.h_2 element, String cssQuery, String attributeKey) {
        return attr(element.h(cssQuery).h(), attributeKey);
    }
}
