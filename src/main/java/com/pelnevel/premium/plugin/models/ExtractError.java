/*
 * Outcome codes for one extraction; ExtractResult stores the chosen code by its name in JSON.
 */
package com.pelnevel.premium.plugin.models;

public enum ExtractError {

    OK,
    EXTRAS_REQUIRED,
    IO_EXCEPTION,
    NO_VIDEO,
    NOT_SUPPORTED,
    UNHANDLED_EXCEPTION,
    OTHER
}
