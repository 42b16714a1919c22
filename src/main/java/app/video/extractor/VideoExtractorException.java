/*
 * Checked exception for extraction failures that can carry an ErrorContext and an integer error
 * code, and can report itself to the shared manager's error listener.
 */
package app.video.extractor;

public class VideoExtractorException extends Exception
{
  private static final long serialVersionUID = -1903728252400571709L;
  private ErrorContext context;
  /**
   * Stays 0 unless one of the code-taking constructors sets it.
   */
  private int errorCode = 0;
  
  public VideoExtractorException(String message) {
    super(message);
  }
  
  public VideoExtractorException(String message, Throwable cause) {
    super(message, cause);
  }
  
  public VideoExtractorException(String message, Throwable cause, ErrorContext context) {
    this(message, cause);
    this.context = context;
  }
  
  public VideoExtractorException(String message, Throwable cause, ErrorContext context, int errorCode) {
    this(message, cause);
    this.context = context;
    this.errorCode = errorCode;
  }
  
  public VideoExtractorException(String message, ErrorContext context, int errorCode) {
    this(message);
    this.context = context;
    this.errorCode = errorCode;
  }
  
  public ErrorContext getContext() {
    return this.context;
  }
  
  public int getErrorCode() {
    return this.errorCode;
  }
  
  public void setContext(ErrorContext context) {
    this.context = context;
  }

  /**
   * Needs VideoExtractorManager.init to have run with a non-null listener; before init,
   * getInstance returns null.
   */
  public void logError() {
    VideoExtractorManager.getInstance().getErrorListener().onError(LogLevel.ERROR, getMessage(), this);
  }
}
