package com.dywx.premium.core.udid.impl

import android.content.Context
import app.net.callback.ErrorListener
import app.net.callback.StringLoader
import app.net.util.FileText
import app.net.util.Md5Hasher
import java.io.File
import java.util.UUID

/**
 * The id of this install: kept in a file in the app's files dir; when none is stored and create is true, the
 * MD5 of a random UUID is made and stored. Failures go to the ErrorListener, and an id is still returned.
 */
object UdidGenerator {

    fun getUdid(context: Context, errorListener: ErrorListener, create: Boolean): String {
        val loader = FileStringLoader(File(context.filesDir, "udid"))
        try {
            val stored = loader.load()
            // An empty file counts as no stored id.
            if (!stored.isNullOrEmpty()) {
                return stored
            }
        } catch (e: Exception) {
            // A failed read falls through, so a new id may be created and stored over the file.
            errorListener.onError(e)
        }
        if (!create) {
            // Returns the empty string, not null, when nothing is stored and create is false.
            return ""
        }
        val udid = Md5Hasher.md5(UUID.randomUUID().toString())!!
        try {
            // If storing fails the new id is still returned, and the next call makes a different
            // one.
            loader.store(udid)
        } catch (e: Exception) {
            errorListener.onError(e)
        }
        return udid
    }

    private class FileStringLoader(private val file: File) : StringLoader {
        override fun load(): String? = if (file.exists()) FileText.readText(file) else null

        override fun store(string: String) = FileText.writeText(file, string)
    }
}
