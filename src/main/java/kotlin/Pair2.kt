/*
 * Defines a serializable two-value holder with value-based equality and hashing. getFirstValue and
 * getSecondValue return first and second.
 */
package kotlin

import java.io.Serializable

class Pair2<out A, out B>(
    val first: A,
    val second: B
) : Serializable {

    override fun toString(): String = "($first, $second)"

    fun getFirstValue(): A {
        return first
    }

    fun getSecondValue(): B {
        return second
    }

    override fun equals(other: Any?): Boolean {
        return this === other
                || (other is Pair2<*, *>) && (first == other.first) && (second == other.second)
    }

    override fun hashCode(): Int {
        var result = first?.hashCode() ?: 0
        // A null counts as 0, so (null, null) hashes to 0, and (a, b) hashes to 31 times the hash
        // of a plus the hash of b.
        result = 31 * result + (second?.hashCode() ?: 0)
        return result
    }
}
