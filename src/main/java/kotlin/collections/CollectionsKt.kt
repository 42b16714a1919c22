/*
 * Builds a single-element list and converts a typed array to Array<Any?>. The conversion reuses a
 * varargs array that is already Object[] and copies otherwise.
 */
package kotlin.collections

import java.util.Arrays
import java.util.Collections

/**
 * Returns an immutable list containing only the specified object [element].
 */
public fun <T> listOf(element: T): List<T> = Collections.singletonList(element)

@JvmName("copyToArrayOfAny")
internal fun <T> Array<T>.copyToArrayOfAny(isVarargs: Boolean): Array<Any?> =
    if (isVarargs && this.javaClass == Array<Any?>::class.java)
        /**
         * A non-Object[] array such as String[] is copied, so storing other types into the result
         * cannot throw ArrayStoreException.
         */
        @Suppress("UNCHECKED_CAST")
        this as Array<Any?>
    else
        Arrays.copyOf(this, this.size, Array<Any?>::class.java)
