package app.video.extractor;

import com.alvatix.video.videoextractor.model.VideoInfo;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

public abstract interface UriFilter{
  
  /**
   * Through VideoExtractorManager this runs only after accepts(url) returned true and reset() was called.
   */
  public abstract VideoInfo extract(URI url,Map<String,Object> params) throws VideoExtractorException,IOException;
  
    public abstract boolean accepts(URI url);

  /**
   * VideoExtractorManager calls this before every extract call.
   */
  public abstract void reset();
}
