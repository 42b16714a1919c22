/*
 * Abstracts loading a possibly absent string and storing one back. Loading may throw I/O,
 * interruption or execution errors.
 */
package app.net.callback

import java.io.IOException
import java.util.concurrent.ExecutionException

interface StringLoader {
    @Throws(IOException::class, InterruptedException::class, ExecutionException::class)
    fun load(): String?
    fun store(string: String)
}
