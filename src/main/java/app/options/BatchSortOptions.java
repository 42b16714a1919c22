/*
 * Parses batch and sort settings like the artist options but without an artist filter: missing
 * keys give batch 0, size 0, no sort field and ascending order.
 */
package app.options;

import com.facebook.react.bridge.ReadableMap;

import app.module.SortField;
import app.module.SortOrder;

public class BatchSortOptions {
  public int batchNumber;
  public int batchSize;
  public SortField sortBy;
  public SortOrder sortOrder;

  public BatchSortOptions(ReadableMap options) {
    this.batchSize = options.hasKey("batchSize") ? options.getInt("batchSize") : 0;
    this.batchNumber = options.hasKey("batchNumber") ? options.getInt("batchNumber") : 0;
    // Lowercase values such as "title" fail valueOf.
    this.sortBy = options.hasKey("sortBy") ? SortField.valueOf(options.getString("sortBy")) : null;
    this.sortOrder = options.hasKey("sortOrder") ? SortOrder.valueOf(options.getString("sortOrder")) : SortOrder.ASC;
  }
}
