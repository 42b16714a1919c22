/*
 * Callback through which a failure is reported as an Exception.
 */
package app.net.callback

interface ErrorListener {
    fun onError(e: Exception)
}
