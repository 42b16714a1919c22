package com.GetVideoFiles.Utils;

import app.module.SortField;
import app.module.SortOrder;

/**
 * Builds a MediaStore sort order such as "title DESC".
 */
public class SortClauseBuilder {
    public static String build(SortField sortBy, SortOrder sortOrder) {
        // sortBy must not be null; VideoQueryOptions leaves it null when the key is absent.
        return sortBy.getValue() + " " + sortOrder.getValue();
    }
}
