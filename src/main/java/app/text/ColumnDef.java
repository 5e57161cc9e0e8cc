/*
 * Adds no members; it links ColumnType to BoolColumn in the inheritance chain.
 */
package app.text;

class ColumnDef extends BoolColumn {
}
