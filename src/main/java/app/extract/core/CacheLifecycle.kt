/*
 * Declares an empty marker interface with a companion object, which ExtractResultCache implements.
 */
package app.extract.core

interface CacheLifecycle {
    companion object
}
