/*
 * Callback that receives extraction errors with a log level, message and throwable.
 */
package app.video.extractor;

public abstract interface ExtractErrorListener {
  public abstract void onError(LogLevel level, String message, Throwable throwable);
}
