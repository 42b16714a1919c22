package app.net.util

import java.io.File
import java.io.IOException
import okio.buffer
import okio.sink
import okio.source

object FileText {
    @Throws(IOException::class)
    fun readText(file: File): String {
        // Reads the entire file into memory, decoding it as UTF-8, and closes it.
        return file.source().buffer().use { it.readUtf8() }
    }

    @Throws(IOException::class)
    fun writeText(file: File, text: String) {
        // Replaces the file's contents with the text encoded as UTF-8.
        file.sink().buffer().writeUtf8(text).emit().close()
    }
}
