package kotlin.collections

/**
 * Returns `true` if element is found in the array.
 */
public operator fun <T> Array<out T>.contains(element: T): Boolean {
    return indexOf(element) >= 0
}

/**
 * Returns the index of the first occurrence of the specified element in the array, or -1 if the specified
 * element is not contained in the array.
 */
public fun <T> Array<out T>.indexOf(element: T): Int {
    // A null element matches only null items.
    if (element == null) {
        this.forEachIndexed { index, item ->
            if (item == null)
                return index
        }
    }
    else {
        // Otherwise the element's equals decides, and the first match wins.
        this.forEachIndexed { index, item ->
            if (element == item)
                return index
        }
    }
    // No match, which includes an empty array.
    return -1
}

/**
 * Returns a [MutableList] filled with all elements of this array.
 */
public fun <T> Array<out T>.toMutableList(): MutableList<T> {
    // Copies into a new list, so changes never reach the array.
    return ArrayList(ArraysUtilJVM.asList(this))
}
