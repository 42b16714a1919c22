package app.extractor.util.codec;

import org.jsoup.parser.Parser;

/**
 * Decodes the HTML character references of an attribute value.
 */
public class DataDecoder {
    /**
     * Attribute rules: a legacy name without ';' before a letter, digit or '=' stays as written, so
     * "&region=" inside a URL survives.
     */
    public static String decode(String value) {
        // Passing true selects the attribute-value rules described above.
        return Parser.unescapeEntities(value, true);
    }
}
