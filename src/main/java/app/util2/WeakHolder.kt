/*
 * Holds an object only through a WeakReference, so it can still be garbage-collected while the
 * holder is kept.
 */
package app.util2

import java.lang.ref.WeakReference

class WeakHolder<T>(val weakRef: WeakReference<T>)
