/*
 * Reads a folder Uri, a size range and an extension filter from a JavaScript map, each key
 * optional.
 */
package app.options;

import android.net.Uri;

import com.facebook.react.bridge.ReadableMap;

public class FileFilterOptions {
  public Uri path;
  public int minFileSize;
  public int maxFileSize;
  public String extensionFilter;

    public FileFilterOptions(ReadableMap options) {
      this.path = options.hasKey("path") ? Uri.parse(options.getString("path")) : null;
      this.minFileSize = options.hasKey("minFileSize") ? options.getInt("minFileSize") : 0;
      // Default upper bound is 1024*1024*1024 = 1073741824 bytes; int fields keep sizes below
      // 2^31.
      this.maxFileSize = options.hasKey("maxFileSize") ? options.getInt("maxFileSize") : 1024 * 1024 * 1024;
      this.extensionFilter = options.hasKey("extensionFilter") ? options.getString("extensionFilter") : "";
    }
}
