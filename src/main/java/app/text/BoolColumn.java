/*
 * Adds no members to TaskQueue; ColumnDef, and through it ColumnType, extend this class.
 */
package app.text;

class BoolColumn extends TaskQueue {
}
