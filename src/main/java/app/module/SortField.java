/*
 * Sortable columns, each carrying the lowercase column name that getValue returns.
 */
package app.module;

public enum SortField {
  ARTIST("artist"),
  ALBUM("album"),
  TITLE("title"),
  DATE_ADDED("date_added"),
  DATE_MODIFIED("date_modified");
  private final String value;

  SortField(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
