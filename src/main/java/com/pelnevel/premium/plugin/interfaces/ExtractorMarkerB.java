/*
 * Empty interface with no members; implementing it adds no methods.
 */
package com.pelnevel.premium.plugin.interfaces;

public interface ExtractorMarkerB {
}
