package app.module.query.options;

import com.facebook.react.bridge.ReadableMap;

import app.module.SortField;
import app.module.SortOrder;

public class VideoQueryOptions {
  public int minDuration;
  public SortField sortBy;
  public SortOrder sortOrder;
  public int batchSize;
  public int batchNumber;
  public boolean cover;
  public String coverFolder;

  /**
   * Missing keys fall back to defaults; sortOrder defaults to ASC.
   */
  public VideoQueryOptions(ReadableMap options) {
    this.minDuration = options.hasKey("minDuration") ? options.getInt("minDuration") : 0;
    // valueOf is case-sensitive and throws IllegalArgumentException for a name that is no
    // constant; an absent sortBy stays null.
    this.sortBy = options.hasKey("sortBy") ? SortField.valueOf(options.getString("sortBy")) : null;
    this.sortOrder = options.hasKey("sortOrder") ? SortOrder.valueOf(options.getString("sortOrder")) : SortOrder.ASC;
    this.batchSize = options.hasKey("batchSize") ? options.getInt("batchSize") : 0;
    this.batchNumber = options.hasKey("batchNumber") ? options.getInt("batchNumber") : 0;
    // Absent means false.
    this.cover = options.hasKey("cover") && options.getBoolean("cover");
    this.coverFolder = options.hasKey("coverFolder") ? options.getString("coverFolder") : null;
  }
}
