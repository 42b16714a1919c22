/*
 * Copies an artist filter and batch and sort settings out of a JavaScript options map; missing
 * keys give a null artist, batch 0 of size 0, no sort field and ascending order.
 */
package app.options;

import com.facebook.react.bridge.ReadableMap;

import app.module.SortField;
import app.module.SortOrder;

public class ArtistQueryOptions {
  public String artist;
  public int batchNumber;
  public int batchSize;
  public SortField sortBy;
  public SortOrder sortOrder;

  public ArtistQueryOptions(ReadableMap options) {
    this.artist = options.hasKey("artist") ? options.getString("artist") : null;
    this.batchSize = options.hasKey("batchSize") ? options.getInt("batchSize") : 0;
    this.batchNumber = options.hasKey("batchNumber") ? options.getInt("batchNumber") : 0;
    // valueOf needs the exact constant name, such as "TITLE", and throws IllegalArgumentException
    // otherwise.
    this.sortBy = options.hasKey("sortBy") ? SortField.valueOf(options.getString("sortBy")) : null;
    this.sortOrder = options.hasKey("sortOrder") ? SortOrder.valueOf(options.getString("sortOrder")) : SortOrder.ASC;
  }
}
