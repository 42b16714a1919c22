/*
 * Declares an internal open subclass of ArraysUtilJVM that adds no members.
 */
package kotlin.collections

internal open class ArrayUtils : ArraysUtilJVM()
