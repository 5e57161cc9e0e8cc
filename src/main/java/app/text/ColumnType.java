/*
 * Declares an empty subclass of ColumnDef, inheriting through BoolColumn, TaskQueue and
 * BatchWriter.
 */
package app.text;

class ColumnType extends ColumnDef {
}
