/*
 * Extends Extractor without adding any members of its own.
 */
package com.pelnevel.premium.plugin.interfaces;

public interface ExtendedExtractor extends Extractor {
}
