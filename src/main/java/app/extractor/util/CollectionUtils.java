/*
 * Null-safe emptiness checks: a null collection counts as empty, so isNotEmpty(null) is false.
 */
package app.extractor.util;

import java.util.Collection;

/**
 * CollectionUtils
 */

public class CollectionUtils {
    public static boolean isEmpty(Collection obj) {
        return obj == null || obj.isEmpty();
    }

    public static boolean isNotEmpty(Collection obj) {
        return !isEmpty(obj);
    }
}
