/*
 * Wraps an optional parameter map for a VideoExtractorException; the map is stored by reference
 * and stays null with the no-argument constructor.
 */
package app.video.extractor;

import java.util.Map;

public class ErrorContext
{
  private Map<String, Object> params;
  
  public ErrorContext() {}
  
  public ErrorContext(Map<String, Object> params) {
    this.params = params;
  }
  
  public Map<String, Object> getParams() {
    return this.params;
  }
  
  public void setParams(Map params) {
    this.params = params;
  }
}
