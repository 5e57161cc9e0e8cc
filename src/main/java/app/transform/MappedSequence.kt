/*
 * Applies transformer lazily to each element, and each iterator() call starts a new underlying
 * iterator.
 */
package app.transform

class MappedSequence<T, R>(private val sequence: Sequence<T>, private val transformer: (T) -> R) :
  Sequence<R> {
  override fun iterator(): Iterator<R> = object : Iterator<R> {
    private val iterator = sequence.iterator()
    override fun next(): R = transformer(iterator.next())
    override fun hasNext() = iterator.hasNext()
  }
}
