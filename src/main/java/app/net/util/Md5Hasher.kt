/*
 * Computes the MD5 of a string's UTF-8 bytes, which is Kotlin's toByteArray default, and renders
 * it as lowercase hex. Null input returns null. A fresh MessageDigest is created on each call, so
 * calls share no digest state.
 */
package app.net.util

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Md5Hasher {
    @Throws(NoSuchAlgorithmException::class)
    private fun createDigest(algorithm: String): MessageDigest {
        return MessageDigest.getInstance(algorithm)
    }

    fun toHex(digest: ByteArray): String {
        val bigInt = BigInteger(1, digest)
        // Signum 1 keeps the value non-negative when the top bit is set. %032x pads with leading
        // zeros, which BigInteger drops, so a 16-byte digest always yields 32 digits.
        return String.format("%032x", bigInt)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun md5(value: String?): String? {
        if (value == null) return null
        return toHex(createDigest("MD5").let {
            it.update(value.toByteArray())
            it.digest()
        })
    }
}
