/*
 * Packs major, minor and patch into one int, and ordering, equality and hashing all use that
 * packed code. Each part must lie in 0..255, or else construction throws IllegalArgumentException.
 */
package kotlin

public class Version(private val major: Int, private val minor: Int, private val patch: Int) : Comparable<Version> {

    companion object {
        @JvmField
        val CURRENT: Version = Version(1, 3, 71)
    }

    private val code = encode(major, minor, patch)

    private fun encode(major: Int, minor: Int, patch: Int): Int {
        require(major in 0..255 && minor in 0..255 && patch in 0..255) { "Version components are out of range: $major.$minor.$patch" }
        // For example, 1.3.71 packs to 65536 + 768 + 71 = 66375.
        return major.shl(16) + minor.shl(8) + patch
    }

    override fun toString(): String {
        return "$major.$minor.$patch"
    }

    override fun compareTo(other: Version): Int {
        // Codes are at most 16777215, so the subtraction cannot overflow and its sign gives the
        // order.
        return this.code - other.code
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is Version && this.code == other.code
    }

    override fun hashCode(): Int = code
}
