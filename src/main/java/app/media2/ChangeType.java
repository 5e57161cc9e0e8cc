/*
 * Lists the five kinds of change a record can carry.
 */
package app.media2;

public enum ChangeType {
  NONE,
  ADDED,
  DELETED,
  IGNORED,
  UPDATED;
}
