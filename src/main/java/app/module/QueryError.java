package app.module;

/**
 * Query failures reported to JS; the constant name is the error message.
 */
public enum QueryError {
  /**
   * Renaming a constant changes the message JS receives.
   */
  EMPTY_CURSOR
}
