/*
 * Parses a path, a cover flag and a cover folder; cover is false unless the key is present and
 * true, and both Uris are null when absent.
 */
package app.options;

import android.net.Uri;

import com.facebook.react.bridge.ReadableMap;

public class ThumbnailOptions {
  public Uri path;
  public boolean cover;
  public Uri coverFolder;

  public ThumbnailOptions(ReadableMap options) {
    this.path = options.hasKey("path") ? Uri.parse(options.getString("path")) : null;
    this.cover = options.hasKey("cover") && options.getBoolean("cover");
    this.coverFolder = options.hasKey("coverFolder") ? Uri.parse(options.getString("coverFolder")) : null;
  }
}
