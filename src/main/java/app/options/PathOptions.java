/*
 * Keeps only the optional "path" key, parsed to a Uri or left null when absent.
 */
package app.options;

import android.net.Uri;

import com.facebook.react.bridge.ReadableMap;

public class PathOptions {
  public Uri path;

  public PathOptions(ReadableMap options) {
    this.path = options.hasKey("path") ? Uri.parse(options.getString("path")) : null;
    // cover settings are read but not kept
    if(options.hasKey("cover"))
      options.getBoolean("cover");
    if(options.hasKey("coverFolder"))
      Uri.parse(options.getString("coverFolder"));
  }
}
