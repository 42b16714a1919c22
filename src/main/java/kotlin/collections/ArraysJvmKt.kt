/*
 * Exposes an array as a List by delegating to ArraysUtilJVM.asList.
 */
package kotlin.collections

public fun <T> Array<out T>.asList(): List<T> {
    return ArraysUtilJVM.asList(this)
}
