/*
 * Provides a shared result cache that holds up to 100 entries and uses the default get and put.
 */
package app.extract.core

object ExtractCache : ExtractResultCache(100)
