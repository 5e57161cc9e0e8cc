/*
 * Declares an empty subclass of BaseListFragment; TaskQueue and its subclasses inherit through it.
 */
package app.text;

class BatchWriter extends BaseListFragment {
}
