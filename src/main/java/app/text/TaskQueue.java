/*
 * Adds no members to BatchWriter; BoolColumn extends this class to continue the chain.
 */
package app.text;

class TaskQueue extends BatchWriter {
}
