/*
 * A ParseException subtype carrying only a message, with no cause.
 */
package app.video.extractor;

public class DeletedVideoException  extends ParseException {
  public DeletedVideoException(String msg){
    super(msg);
  }
}
